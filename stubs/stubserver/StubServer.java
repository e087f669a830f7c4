// Part of the replacement server stand-in: the HTTP server on 127.0.0.1 and its handler registry.
package stubserver;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the app's servers (not available here). XML calls: POST /j/LS/site/AREA/NAME,
 * dispatched by NAME. JSON calls: by method and exact path (any host name maps here), their
 * parameters from the query and a JSON object or form body. GET of
 * any path ending in .png/.jpg/.jpeg: a generated solid-colour PNG. Areas register their
 * handlers in their own class, called from {@link #start(int)}, and read their seed data with
 * {@link #load}. Requests are handled one at a time while holding the lock of {@link #state}.
 */
public final class StubServer {

    public interface XmlHandler {
        Xml handle(Call call) throws Exception;
    }

    public interface JsonHandler {
        Reply handle(Call call) throws Exception;
    }

    public final State state;
    private final HttpServer http;
    private final Map<String, XmlHandler> xml = new HashMap<>();
    private final Map<String, JsonHandler> json = new HashMap<>();

    private StubServer(int port) throws Exception {
        state = new State(load("seed.json"));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::dispatch);
    }

    /** A seed file beside this class, e.g. "cards.json". */
    static JSONObject load(String resource) throws Exception {
        try (InputStream in = StubServer.class.getResourceAsStream(resource)) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** The objects of the JSON array o[key]. */
    static List<JSONObject> list(JSONObject o, String key) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        JSONArray a = o.getJSONArray(key);
        for (int i = 0; i < a.length(); i++)
            out.add(a.getJSONObject(i));
        return out;
    }

    /** The objects of the JSON array o[key] by their "id". */
    static Map<Integer, JSONObject> byId(JSONObject o, String key) throws Exception {
        Map<Integer, JSONObject> out = new LinkedHashMap<>();
        for (JSONObject e : list(o, key))
            out.put(e.getInt("id"), e);
        return out;
    }

    /** port 0 = a free port. */
    public static StubServer start(int port) {
        System.setProperty("java.awt.headless", "true");
        try {
            StubServer s = new StubServer(port);
            LoginApi.register(s);
            MainApi.register(s);
            CardsApi.register(s);
            PartnersApi.register(s);
            GiftsApi.register(s);
            ShopApi.register(s);
            AuctionApi.register(s);
            TaxiApi.register(s);
            s.http.start();
            return s;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** The code carried by the last SMS sent to the 10-digit phone, or null. */
    public String lastSms(String phone) {
        return state.lastSms(phone);
    }

    /** XML call NAME (POST /j/LS/site/AREA/NAME), open to anyone. */
    public void xml(String name, XmlHandler h) {
        xml.put(name, h);
    }

    /** XML call that needs the "sessionId" parameter: result -20 for an unknown one, else call.client is set. */
    public void xmlAuth(String name, XmlHandler h) {
        xml(name, call -> {
            call.client = state.session(call.str("sessionId"));
            return call.client == null ? Xml.error(-20, "Session unknown or expired") : h.handle(call);
        });
    }

    /** JSON call: method ("GET", "POST", "PATCH"...) and exact path, e.g. "/client/login/pin". */
    public void json(String method, String path, JsonHandler h) {
        json.put(method + " " + path, h);
    }

    /** JSON call that needs "sessionId" (body or query): 401 for an unknown one, else call.client is set. */
    public void jsonAuth(String method, String path, JsonHandler h) {
        json(method, path, call -> {
            call.client = state.session(call.str("sessionId"));
            return call.client == null ? Reply.status(401, "session unknown") : h.handle(call);
        });
    }

    private void dispatch(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Reply reply;
            synchronized (state) {
                reply = answer(ex, method, path, body);
            }
            ex.getResponseHeaders().set("Content-Type", reply.type);
            ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(reply.body);
            }
        } finally {
            ex.close();
        }
    }

    private Reply answer(HttpExchange ex, String method, String path, String body) {
        try {
            XmlHandler xh = xml.get(path.substring(path.lastIndexOf('/') + 1));
            if (method.equals("POST") && path.startsWith("/j/LS/") && xh != null) {
                String text = xh.handle(new Call(ex.getRequestHeaders(), Xml.parse(body), null, body)).toString();
                return new Reply(200, "text/xml; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
            }
            JsonHandler jh = json.get(method + " " + path);
            if (jh != null) {
                Map<String, Object> params = query(ex.getRequestURI().getRawQuery());
                JSONObject obj = body.trim().startsWith("{") ? new JSONObject(body) : null;
                if (obj != null)
                    for (Iterator<String> it = obj.keys(); it.hasNext(); ) {
                        String k = it.next();
                        params.put(k, obj.get(k));
                    }
                else if (String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).contains("x-www-form-urlencoded"))
                    params.putAll(query(body));
                String raw = ex.getRequestURI().getRawQuery();
                return jh.handle(new Call(ex.getRequestHeaders(), params, obj, raw == null ? body : raw));
            }
            if (method.equals("GET") && path.toLowerCase().matches(".*\\.(png|jpe?g)"))
                return new Reply(200, "image/png", image(path));
            return new Reply(404, "text/plain", ("no handler for " + method + " " + path).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            return new Reply(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static Map<String, Object> query(String raw) {
        Map<String, Object> params = new LinkedHashMap<>();
        for (String part : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = part.split("=", 2);
            params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return params;
    }

    /** A 64x64 PNG in one colour chosen by the path. */
    private static byte[] image(String path) throws IOException {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((path.hashCode() & 0xffff) / 65536f, 0.5f, 0.85f);
        int[] row = new int[64];
        Arrays.fill(row, rgb);
        for (int y = 0; y < 64; y++)
            img.setRGB(0, y, 64, 1, row, 0, 64);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    public static void main(String[] args) {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(s.baseUrl());
    }
}
