// Part of the replacement server stand-in: partners, sales points, goods and campaigns.
package stubserver;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Seeded from partners.json. Dates in the seed are days from the server's start, so campaigns keep
 * running or finished whenever the server runs. Images are full URLs of the server's generated PNGs.
 */
final class PartnersApi {

    private static final String[] MERCHANT_TEXTS = {"name", "url", "shortInfo", "bonusesPercentage", "isFixedBonusesPercentage",
            "workingHours", "contacts", "mobileInfo", "fullInfo", "lastUpdateTime", "comment"};
    private static final String[] CAMPAIGN_TEXTS = {"title", "shortDescr", "fullDescr", "conditionsDescr", "bannerId", "bannerTitle", "bannerLink"};
    private static final String[] CAMPAIGN_MOBILE_TEXTS = {"mobileDescr", "reward", "mobileConditions", "vkUrl", "fbUrl", "instUrl", "comment"};

    private final State st;
    private final Map<Integer, JSONObject> merchants, campaigns;
    /** By client id, then by client property (a campaign's ticketsParameter): the client's tickets. */
    private final Map<Integer, Map<String, List<JSONObject>>> tickets = new HashMap<>();
    private final LocalDateTime started = LocalDateTime.now().withNano(0);

    private PartnersApi(State st, JSONObject seed) throws Exception {
        this.st = st;
        merchants = StubServer.byId(seed, "merchants");
        campaigns = StubServer.byId(seed, "campaigns");
        for (JSONObject t : StubServer.list(seed, "tickets"))
            tickets.computeIfAbsent(t.getInt("clientId"), k -> new HashMap<>()).put(t.getString("property"), StubServer.list(t, "values"));
    }

    static void register(StubServer s) throws Exception {
        new PartnersApi(s.state, StubServer.load("partners.json")).handlers(s);
    }

    private void handlers(StubServer s) {
        s.xml("cli_GetMerchantList", c -> {
            Xml x = Xml.ok();
            for (JSONObject m : merchants.values())
                merchant(x, m, c, false);
            return x;
        });
        s.xml("cli_GetMerchant", c -> {
            JSONObject m = merchants.get(c.num("merchantId", -1));
            return m == null ? Xml.error(-39, "Merchant not found") : merchant(Xml.ok(), m, c, false);
        });
        // merchantId 0: every merchant, each with its sales points.
        s.xml("cli_GetSalesPointList", c -> {
            int id = c.num("merchantId", -1);
            if (id != 0 && !merchants.containsKey(id))
                return Xml.error(-39, "Merchant not found");
            Xml x = Xml.ok();
            for (JSONObject m : merchants.values())
                if (id == 0 || m.getInt("id") == id)
                    merchant(x, m, c, true);
            return x;
        });
        s.xml("cli_GetMerchantItems", c -> {
            JSONObject m = merchants.get(c.num("merchantId", -1));
            if (m == null)
                return Xml.error(-39, "Merchant not found");
            Xml x = Xml.ok().open("items");
            List<JSONObject> items = StubServer.list(m, "items");
            for (int i = 0; i < items.size(); i++) {
                JSONObject it = items.get(i);
                x.open("item").add("imagePath", c.image("items/" + m.getInt("id") + "_" + i + ".png"))
                        .add("title", it.getString("title"))
                        .add("isFixedPrice", it.getBoolean("isFixedPrice"))
                        .add("price", it.getInt("price"))
                        .add("bonusPercentage", it.getInt("bonusPercentage"))
                        .add("bonuses", it.getInt("price") * it.getInt("bonusPercentage") / 100)
                        .add("link", it.getString("link")).close();
            }
            return x;
        });
        s.xml("cli_GetCampaigns", c -> {
            Xml x = Xml.ok().open("campaigns");
            for (JSONObject cp : campaigns.values())
                campaign(x, cp, c);
            return x;
        });
        s.xml("cli_GetCampaignInfo", c -> {
            JSONObject cp = campaigns.get(c.num("id", -1));
            return cp == null ? Xml.error(-39, "Campaign not found") : campaign(Xml.ok(), cp, c);
        });
        // The client's tickets for one property (a campaign's ticketsParameter).
        s.xmlAuth("cli_GetClientPropertyValue", c -> {
            List<JSONObject> values = tickets.getOrDefault(c.client.id, new HashMap<>())
                    .getOrDefault(c.str("clientPropertySysName"), new ArrayList<>());
            Xml x = Xml.ok().open("clientPropertyValues", "globalCount", values.size());
            for (JSONObject v : values)
                x.open("clientPropertyValue").add("value", v.getInt("value")).add("dtwhen", date(v.getInt("days"))).close();
            return x;
        });
    }

    /** A Merchant element: its own tags first, then its cities, then (withPoints) its sales points. */
    private Xml merchant(Xml x, JSONObject m, Call c, boolean withPoints) throws Exception {
        int id = m.getInt("id");
        x.open("Merchant").add("id", id);
        for (String k : MERCHANT_TEXTS)
            x.add(k, m.get(k));
        x.add("hasItems", m.getJSONArray("items").length() > 0)
                .add("mobileLogoSquare", c.image("merchants/" + id + "_square.png"))
                .add("mobileLogoWide", c.image("merchants/" + id + "_wide.png"))
                .add("mobileImg", c.image("merchants/" + id + "_visual.png"))
                .open("cities");
        JSONArray cities = m.getJSONArray("cities");
        for (int i = 0; i < cities.length(); i++)
            x.city(st.city(cities.getInt(i)));
        x.close();
        if (withPoints) {
            x.open("points");
            for (JSONObject p : StubServer.list(m, "points"))
                x.open("point").add("id", p.getInt("id")).add("merchantId", id).add("title", p.getString("title"))
                        .add("contacts", p.getString("contacts")).add("address", p.getString("address"))
                        .add("city", st.city(p.getInt("cityId")).russianName).add("alive", p.getBoolean("alive"))
                        .add("latitude", p.getDouble("latitude")).add("longitude", p.getDouble("longitude")).close();
            x.close();
        }
        return x.close();
    }

    /** A campaign element; a custom one carries customCampaignClass, timeLeft and customProperties. */
    private Xml campaign(Xml x, JSONObject cp, Call c) throws Exception {
        int id = cp.getInt("id");
        boolean custom = cp.has("customCampaignClass");
        if (custom)
            x.open("campaign", "customCampaignClass", cp.getString("customCampaignClass"));
        else
            x.open("campaign");
        x.add("id", id).add("merchantId", cp.getInt("merchantId"))
                .add("dtStart", date(cp.getInt("startDays"))).add("dtStop", date(cp.getInt("stopDays")));
        for (String k : CAMPAIGN_TEXTS)
            x.add(k, cp.get(k));
        x.add("mobileImgWide", c.image("campaigns/" + id + "_wide.png"))
                .add("mobileImgSquare", c.image("campaigns/" + id + "_square.png"));
        for (String k : CAMPAIGN_MOBILE_TEXTS)
            x.add(k, cp.get(k));
        if (custom) {
            long left = Duration.between(LocalDateTime.now(), started.plusDays(cp.getInt("stopDays"))).getSeconds();
            x.add("timeLeft", Math.max(0, left)).open("customProperties")
                    .add("yotubeLink", cp.getString("yotubeLink")).add("ticketsParameter", cp.getString("ticketsParameter"));
            for (JSONObject w : StubServer.list(cp, "winners"))
                x.open("winner").add("place", w.getInt("place")).add("name", w.getString("name"))
                        .add("cardNumber", w.getString("cardNumber")).add("ticketNumber", w.getInt("ticketNumber"))
                        .add("prize", w.getString("prize")).close();
            x.close();
        }
        return x.close();
    }

    private String date(int days) {
        return Xml.date(started.plusDays(days));
    }
}
