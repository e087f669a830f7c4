// Part of the replacement server stand-in: home, banners, adverts, promo codes, notifications and push state.
package stubserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import stubserver.State.Client;

/**
 * Seeded from main.json. A notification keeps its push payload ("params") as JSON and is sent as
 * the XML text the app parses. A client's unread notifications are its androidCount, which
 * cli_GetProfile reports; listing or opening a notification reads it. A full-screen advert is shown
 * once to each client of its city. Promo codes credit bonuses through CardsApi, once per client.
 */
final class MainApi {

    private static final String[] TRANSACTION = {"transactionId", "transactionSum", "bonusesCharged", "bonusesWithdrawn", "resultAmount"};

    private final State st;
    private final List<JSONObject> banners, cards, adverts, promoCodes, messages;
    /** By client id: promo codes used, adverts shown. */
    private final Map<Integer, Set<String>> usedCodes = new HashMap<>();
    private final Map<Integer, Set<Integer>> shownAdverts = new HashMap<>();

    private MainApi(State st, JSONObject seed) throws Exception {
        this.st = st;
        banners = StubServer.list(seed, "banners");
        cards = StubServer.list(seed, "cards");
        adverts = StubServer.list(seed, "adverts");
        promoCodes = StubServer.list(seed, "promoCodes");
        messages = StubServer.list(seed, "messages");
        for (Client cl : st.clients.values())
            unread(cl);
    }

    static void register(StubServer s) throws Exception {
        new MainApi(s.state, StubServer.load("main.json")).handlers(s);
    }

    private void handlers(StubServer s) {
        s.xml("cli_GetBannersWithBuiltInAdvertising", c -> {
            Xml x = Xml.ok().open("banners");
            for (JSONObject b : banners)
                x.open("banner").add("id", b.get("id")).add("title", b.get("title")).add("link", b.get("link"))
                        .add("mobileImg", c.image("banners/" + b.get("id") + ".png")).add("mobileTitle", b.get("mobileTitle"))
                        .add("mobileDescription", b.get("mobileDescription")).add("merchantId", b.get("merchantId"))
                        .add("campaignId", b.get("campaignId")).close();
            x.close().open("advertisings");
            for (JSONObject a : cards)
                x.open("advertising").add("id", a.get("id")).add("title", a.get("title")).add("description", a.get("description"))
                        .add("image", c.image("adverts/card_" + a.get("id") + ".png")).add("merchantId", a.get("merchantId"))
                        .add("campaignId", a.get("campaignId")).open("button").add("title", a.get("buttonTitle"))
                        .add("androidURL", a.get("androidURL")).close().close();
            return x;
        });
        s.xml("cli_GetAdvertising", c -> {
            Client cl = st.session(c.str("sessionId"));
            Xml x = Xml.ok().open("advertising");
            for (JSONObject a : adverts) {
                Set<Integer> shown = cl == null ? null : shownAdverts.computeIfAbsent(cl.id, k -> new HashSet<>());
                if (cl == null || a.getInt("cityId") != cl.cityId || !shown.add(a.getInt("id")))
                    continue;
                return x.add("hasAdvert", true).add("id", a.get("id")).add("title", a.get("title"))
                        .add("description", a.get("description")).add("image", c.image("adverts/" + a.get("id") + ".png"))
                        .add("backgroundImage", c.image("adverts/" + a.get("id") + "_bg.png")).add("merchantId", a.get("merchantId"))
                        .add("campaignId", a.get("campaignId")).add("isActual", true);
            }
            return x.add("hasAdvert", false);
        });
        s.xmlAuth("cli_ActivatePromoCode", c -> {
            String code = String.valueOf(c.str("code")).toUpperCase(Locale.ROOT);
            JSONObject promo = null;
            for (JSONObject p : promoCodes)
                if (p.getString("code").equals(code))
                    promo = p;
            if (promo == null)
                return Xml.error(-100, "Промокод не найден");
            Set<String> used = usedCodes.computeIfAbsent(c.client.id, k -> new HashSet<>());
            if (used.contains(code))
                return Xml.error(-101, "Промокод уже активирован");
            int result = CardsApi.credit(c.client, 0, promo.getDouble("bonuses"), 0, "Промокод " + code);
            if (result != 0)
                return Xml.error(result, "Промокод не применён");
            used.add(code);
            return Xml.ok().add("res", promo.get("text"));
        });
        // gateTypes: one element per gate (3 push, 4 in-app); newest first, pageSize a page.
        s.xmlAuth("cli_GetClientTrimmedPMs", c -> {
            List<JSONObject> mine = new ArrayList<>();
            for (JSONObject m : messages)
                if (m.getInt("clientId") == c.client.id && c.list("gateTypes").contains(m.getString("gateType")))
                    mine.add(m);
            mine.sort((a, b) -> b.optString("created").compareTo(a.optString("created")));
            Xml x = Xml.ok().open("clientMessages");
            for (JSONObject m : c.page(mine)) {
                x.open("clientMessage").add("id", m.get("id")).add("created", m.get("created") + ".000000").add("title", m.get("title"))
                        .open("messageData").add("message", m.get("message"))
                        .open("msgCustomFields").add("value", params(m, c)).close().close().close();
                m.put("state", 3);
            }
            unread(c.client);
            return x;
        });
        // gateRef: the message id a push carried as pushID; msgState 5 delivered, 3 opened.
        s.xmlAuth("cli_SetClientPMState", c -> {
            JSONObject m = null;
            for (JSONObject o : messages)
                if (o.getInt("clientId") == c.client.id && o.getString("id").equals(c.str("gateRef"))
                        && o.getString("gateType").equals(c.str("gateType")))
                    m = o;
            if (m == null)
                return Xml.error(-39, "Message not found");
            int state = c.num("msgState", 0);
            if (state != 3 && state != 5)
                return Xml.error(-41, "msgState must be 3 or 5");
            if (m.getInt("state") != 3)
                m.put("state", state);
            unread(c.client);
            return Xml.ok();
        });
        // A purchase can be rated once, from its type-2 notification.
        s.xmlAuth("cli_SetRating", c -> {
            JSONObject m = about(c.client, 2, "transactionId", c.str("transactionId"));
            if (m == null)
                return Xml.error(-21, "Transaction not found");
            int rate = c.num("rate", 0);
            if (rate < 1 || rate > c.num("rateMax", 3))
                return Xml.error(-41, "rate out of range");
            if (m.has("rating"))
                return Xml.error(-102, "Эта покупка уже оценена");
            m.put("rating", new JSONObject().put("rate", rate).put("comment", c.str("comment")));
            return Xml.ok();
        });
        // A campaign question (type-6 notification) is answered once: 1 yes, 2 no.
        s.xmlAuth("cli_SetCampaignResponse", c -> {
            JSONObject m = about(c.client, 6, "campaignId", c.str("campaignId"));
            if (m == null)
                return Xml.error(-39, "No question about this campaign");
            int response = c.num("response", 0);
            if (response != 1 && response != 2)
                return Xml.error(-41, "response must be 1 or 2");
            if (m.has("response"))
                return Xml.error(-103, "Вы уже ответили на этот вопрос");
            m.put("response", response);
            return Xml.ok();
        });
    }

    /** The client's notification of this type whose params key has this value, or null. */
    private JSONObject about(Client cl, int type, String key, String value) throws Exception {
        for (JSONObject m : messages) {
            JSONObject p = m.getJSONObject("params");
            if (m.getInt("clientId") == cl.id && p.getInt("type") == type && p.optString(key).equals(value))
                return m;
        }
        return null;
    }

    private void unread(Client cl) throws Exception {
        int n = 0;
        for (JSONObject m : messages)
            if (m.getInt("clientId") == cl.id && m.getInt("state") != 3)
                n++;
        cl.androidCount = n;
    }

    /** The push payload as the app reads it: &lt;params&gt; with every tag, defaults for unset ones. */
    private static String params(JSONObject m, Call c) throws Exception {
        JSONObject p = m.getJSONObject("params");
        Xml x = Xml.ok().open("params").add("type", p.get("type")).add("title", m.get("title"))
                .add("merchantId", p.optInt("merchantId")).add("campaignId", p.optInt("campaignId")).add("descr", p.optString("descr"))
                .add("img", p.has("img") ? c.image(p.getString("img")) : "");
        for (String k : TRANSACTION)
            x.add(k, p.optString(k, "0"));
        for (String k : new String[] {"cardNum", "androidUrl", "cardId", "btn", "btnNegative"})
            x.add(k, p.optString(k, k.equals("cardId") ? "0" : ""));
        JSONArray locations = p.optJSONArray("locations");
        if (locations != null) {
            x.open("locations");
            for (int i = 0; i < locations.length(); i++) {
                x.open("location");
                for (String k : new String[] {"merchantId", "campaignId", "title", "descr", "latitude", "longitude"})
                    x.add(k, locations.getJSONObject(i).get(k));
                x.close();
            }
            x.close();
        }
        return x.close().body();
    }
}
