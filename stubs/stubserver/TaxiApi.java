// Part of the replacement server stand-in: the taxi API (tariffs, order options, crews, addresses, orders).
package stubserver;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * GET or form POST /common_api/1.0/NAME, seeded from taxi.json (order times in minutes from the
 * server's start). Every call carries the header Signature: the lowercase hex MD5 of its raw query
 * (GET) or body (POST) followed by the shared secret; a wrong one is refused with code 1. Answers
 * are {"code": 0, "descr": .., "data": {..}}; bad parameters give code 100. An order is current
 * until it has a finish_time; the client may only cancel a current one (new_state 5), which
 * finishes it.
 */
final class TaxiApi {

    private static final int WRONG_SIGNATURE = 1, NO_SUCH_ORDER = 2, BAD_PARAMETERS = 100;
    private static final int CLIENT_REFUSED = 5;

    private static String secret;
    private static List<JSONObject> orderParams, crews, addresses;
    private static Map<Integer, JSONObject> tariffs, orders;

    private TaxiApi() {
    }

    static void register(StubServer s) throws Exception {
        JSONObject seed = StubServer.load("taxi.json");
        secret = seed.getString("secret");
        tariffs = StubServer.byId(seed, "tariffs");
        orderParams = StubServer.list(seed, "order_params");
        crews = StubServer.list(seed, "crews");
        addresses = StubServer.list(seed, "addresses");
        orders = StubServer.byId(seed, "orders");
        long t0 = System.currentTimeMillis(), minute = 60000;
        for (JSONObject o : orders.values()) {
            o.put("source_time", time(t0 + o.getLong("source_minutes") * minute)).remove("source_minutes");
            if (o.has("finish_minutes"))
                o.put("finish_time", time(t0 + o.getLong("finish_minutes") * minute)).remove("finish_minutes");
        }

        taxi(s, "GET", "get_tariffs_list", c -> ok(new JSONObject().put("tariffs", new JSONArray(tariffs.values()))));
        taxi(s, "GET", "get_order_params_list", c -> ok(new JSONObject().put("order_params", new JSONArray(orderParams))));
        taxi(s, "GET", "get_crews_coords", c -> ok(new JSONObject().put("crews_coords", new JSONArray(crews))));
        taxi(s, "GET", "get_addresses_like", c -> {
            String street = c.str("street", "").trim().toLowerCase(Locale.ROOT);
            if (street.isEmpty())
                return answer(BAD_PARAMETERS, "street is needed");
            JSONArray out = new JSONArray();
            for (JSONObject a : addresses)
                if (out.length() < c.num("max_addresses_count", 10) && "true".equals(c.str("get_" + a.getString("kind") + "s"))
                        && a.getString("street").toLowerCase(Locale.ROOT).contains(street))
                    out.put(a);
            return ok(new JSONObject().put("addresses", out));
        });
        taxi(s, "GET", "get_current_orders", c -> ok(new JSONObject().put("orders", orders(c.str("phone"), null, null))));
        taxi(s, "GET", "get_finished_orders", c -> {
            if (!c.has("start_time") || !c.has("finish_time"))
                return answer(BAD_PARAMETERS, "start_time and finish_time are needed");
            return ok(new JSONObject().put("orders", orders(c.str("phone"), c.str("start_time"), c.str("finish_time"))));
        });
        taxi(s, "POST", "create_order", c -> {
            if (!c.has("phone") || !c.has("source") || !c.str("source_time", "").matches("\\d{14}"))
                return answer(BAD_PARAMETERS, "phone, source and source_time (yyyyMMddHHmmss) are needed");
            JSONObject tariff = c.has("tariff_id") ? tariffs.get(c.num("tariff_id", 0)) : firstActive();
            if (tariff == null || !tariff.getBoolean("is_active"))
                return answer(BAD_PARAMETERS, "no such active tariff");
            int id = orders.isEmpty() ? 1 : Collections.max(orders.keySet()) + 1;
            JSONObject order = new JSONObject().put("id", id).put("phone", c.str("phone")).put("state_id", 1)
                    .put("tariff_id", tariff.getInt("id")).put("source", c.str("source")).put("source_time", c.str("source_time"))
                    .put("start_time", time(System.currentTimeMillis())).put("destination", c.str("dest"))
                    .put("comment", c.str("comment"));
            for (String[] k : new String[][] {{"source_lat", "source_lat"}, {"source_lon", "source_lon"},
                    {"dest_lat", "destination_lat"}, {"dest_lon", "destination_lon"}})
                if (c.has(k[0]))
                    order.put(k[1], Double.parseDouble(c.str(k[0])));
            orders.put(id, order);
            return ok(new JSONObject().put("order_id", id));
        });
        taxi(s, "POST", "change_order_state", c -> {
            JSONObject order = orders.get(c.num("order_id", -1));
            if (order == null || order.has("finish_time"))
                return answer(NO_SUCH_ORDER, "no such current order");
            if (c.num("new_state", -1) != CLIENT_REFUSED)
                return answer(BAD_PARAMETERS, "the client may only cancel an order");
            order.put("state_id", CLIENT_REFUSED).put("finish_time", time(System.currentTimeMillis()));
            return ok(new JSONObject());
        });
    }

    /** Registers a call that answers only a request whose Signature header is right. */
    private static void taxi(StubServer s, String method, String name, StubServer.JsonHandler h) {
        s.json(method, "/common_api/1.0/" + name, c -> signature(c.raw).equals(c.headers.getFirst("Signature"))
                ? h.handle(c) : answer(WRONG_SIGNATURE, "wrong signature"));
    }

    private static String signature(String raw) throws Exception {
        byte[] md5 = MessageDigest.getInstance("MD5").digest((raw + secret).getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, md5));
    }

    /** The phone's orders: current ones (from null) or those finished between from and to. */
    private static JSONArray orders(String phone, String from, String to) throws Exception {
        JSONArray out = new JSONArray();
        for (JSONObject o : orders.values())
            if (o.getString("phone").equals(phone) && (from == null ? !o.has("finish_time")
                    : o.has("finish_time") && o.getString("finish_time").compareTo(from) >= 0 && o.getString("finish_time").compareTo(to) <= 0))
                out.put(o);
        return out;
    }

    private static JSONObject firstActive() throws Exception {
        for (JSONObject t : tariffs.values())
            if (t.getBoolean("is_active"))
                return t;
        return null;
    }

    private static String time(long millis) {
        return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(millis));
    }

    private static Reply ok(JSONObject data) throws Exception {
        return Reply.ok(new JSONObject().put("code", 0).put("descr", "OK").put("data", data));
    }

    private static Reply answer(int code, String descr) throws Exception {
        return Reply.ok(new JSONObject().put("code", code).put("descr", descr));
    }
}
