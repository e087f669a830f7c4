// Part of the replacement server stand-in: one incoming request, XML or JSON, with its parameters.
package stubserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import com.sun.net.httpserver.Headers;

public final class Call {

    public final Headers headers;
    /**
     * Parameters: for XML calls the children of &lt;request&gt; (String, List of String for repeated
     * names, Map of String for &lt;pair&gt; lists); for JSON calls the query parameters and the
     * top-level keys of a JSON object body.
     */
    public final Map<String, Object> params;
    /** The JSON object body, or null. */
    public final JSONObject json;
    /** The raw query string, or the body when the URL has none: what a request signature covers. */
    public final String raw;
    /** The session's client, set for handlers registered with xmlAuth/jsonAuth. */
    public State.Client client;

    Call(Headers headers, Map<String, Object> params, JSONObject json, String raw) {
        this.headers = headers;
        this.params = params;
        this.json = json;
        this.raw = raw;
    }

    public boolean has(String key) {
        return str(key) != null;
    }

    /** The value as text (the first one if repeated); null if absent or JSON null. */
    public String str(String key) {
        Object v = params.get(key);
        if (v instanceof List)
            v = ((List<?>) v).isEmpty() ? null : ((List<?>) v).get(0);
        return v == null || v == JSONObject.NULL ? null : v.toString();
    }

    public String str(String key, String fallback) {
        String v = str(key);
        return v == null ? fallback : v;
    }

    public int num(String key, int fallback) {
        try {
            return Integer.parseInt(str(key).trim());
        } catch (Exception e) {
            return fallback;
        }
    }

    @SuppressWarnings("unchecked")
    public List<String> list(String key) {
        Object v = params.get(key);
        if (v == null)
            return Collections.emptyList();
        return v instanceof List ? (List<String>) v : Collections.singletonList(v.toString());
    }

    @SuppressWarnings("unchecked")
    public Map<String, String> map(String key) {
        Object v = params.get(key);
        return v instanceof Map ? (Map<String, String>) v : Collections.<String, String>emptyMap();
    }

    /** The "pageNum"-th (from 1) slice of "pageSize" items (defaults 1 and 10). */
    public <T> List<T> page(List<T> all) {
        int size = Math.max(1, num("pageSize", 10)), from = Math.max(0, num("pageNum", 1) - 1) * size;
        return new ArrayList<>(all.subList(Math.min(from, all.size()), Math.min(from + size, all.size())));
    }

    /** Full URL of one of the server's generated pictures, on the host the app called. */
    public String image(String path) {
        return "http://" + headers.getFirst("Host") + "/images/" + path;
    }
}
