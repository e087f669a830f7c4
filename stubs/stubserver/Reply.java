// Part of the replacement server stand-in: one HTTP answer (status, content type, body).
package stubserver;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public final class Reply {

    final int status;
    final String type;
    final byte[] body;

    Reply(int status, String type, byte[] body) {
        this.status = status;
        this.type = type;
        this.body = body;
    }

    private static Reply json(int status, Object body) {
        return new Reply(status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** body: a JSONObject, JSONArray or anything whose toString() is JSON. */
    public static Reply ok(Object body) {
        return json(200, body);
    }

    /** A non-200 answer with {"message": message}. */
    public static Reply status(int status, String message) {
        return json(status, new JSONObject(java.util.Collections.singletonMap("message", message)));
    }
}
