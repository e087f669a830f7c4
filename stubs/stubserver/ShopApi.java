// Part of the replacement server stand-in: the bonus shop and mobile top-up.
package stubserver;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sellable categories and items (from shop.json; stock and the bought counter change with each
 * purchase), purchases paid from a card's bonuses, and mobile top-up in two steps: a request that
 * fixes sum and commission, then a commit that takes both from the card. Money in the top-up calls
 * is in hundredths of tenge.
 */
final class ShopApi {

    private static List<JSONObject> categories;
    static Map<Integer, JSONObject> items;
    private static Map<Integer, JSONObject> operators;
    /** Top-ups requested and not yet committed, by cyberSession. */
    private static final Map<String, Pending> pending = new HashMap<>();

    private static final DateTimeFormatter REQUEST_TIME = DateTimeFormatter.ofPattern("y-M-d H:m:s");

    private ShopApi() {
    }

    private static final class Pending {
        final State.Client client;
        final int cardId;
        final long amount, commission;
        final String challenge, requestTime;

        Pending(State.Client client, int cardId, long amount, long commission, String challenge, String requestTime) {
            this.client = client;
            this.cardId = cardId;
            this.amount = amount;
            this.commission = commission;
            this.challenge = challenge;
            this.requestTime = requestTime;
        }
    }

    static void register(StubServer s) throws Exception {
        JSONObject seed = StubServer.load("shop.json");
        categories = StubServer.list(seed, "categories");
        items = StubServer.byId(seed, "items");
        operators = StubServer.byId(seed, "operators");
        pending.clear();
        s.xmlAuth("cli_GetSellableCategories", c -> {
            Xml x = Xml.ok().open("categories");
            for (JSONObject cat : categories)
                x.open("category").add("id", cat.getInt("id")).add("name", cat.getString("name")).close();
            return x;
        });
        s.xmlAuth("cli_GetSellableItems", c -> {
            List<JSONObject> found = new ArrayList<>();
            for (JSONObject it : items.values())
                if (it.optBoolean("isVisible", true) && it.getInt("quantity") > 0
                        && (!c.has("categoryId") || c.str("categoryId").equals(String.valueOf(it.getInt("categoryId")))))
                    found.add(it);
            Xml x = Xml.ok().open("items");
            for (JSONObject it : c.page(found))
                item(x, it, c);
            return x;
        });
        s.xmlAuth("cli_BuyPosession", c -> {
            Map<String, String> bought = c.map("itemList");
            if (bought.isEmpty())
                return Xml.error(-41, "itemList: no <pair> elements");
            Map<JSONObject, Integer> order = new LinkedHashMap<>();
            double cost = 0;
            for (Map.Entry<String, String> e : bought.entrySet()) {
                JSONObject it = items.get(Integer.valueOf(e.getKey().trim()));
                int qty = Integer.parseInt(e.getValue().trim());
                if (it == null || !it.optBoolean("isVisible", true) || qty < it.getInt("minShopQuantity") || qty > it.getInt("quantity"))
                    return Xml.error(-41, "Item " + e.getKey() + " cannot be sold in quantity " + qty);
                order.put(it, qty);
                cost += (double) qty * it.getInt("price");
            }
            int result = CardsApi.debit(c.client, c.num("cardId", -1), cost, 0, "Smart Shopping");
            if (result != 0)
                return Xml.error(result, "Card cannot pay " + cost);
            for (Map.Entry<JSONObject, Integer> e : order.entrySet()) {
                JSONObject it = e.getKey();
                int qty = e.getValue();
                it.put("quantity", it.getInt("quantity") - qty).put("alreadyBought", it.optInt("alreadyBought") + qty);
                GiftsApi.addPosessions(c.client, it.getInt("id"), qty);
            }
            return Xml.ok();
        });

        s.xml("cli_GetCyberplatOperators", c -> {
            Xml x = Xml.ok().open("operators");
            for (JSONObject op : operators.values())
                x.open("Operator").add("id", op.getInt("id")).add("name", op.getString("name"))
                        .add("description", op.getString("description")).add("operatorCode", op.getString("operatorCode"))
                        .add("comissionPercent", op.getInt("comissionPercent")).add("maxComission", op.getInt("maxComission"))
                        .add("isVisible", op.getBoolean("isVisible")).close();
            return x;
        });
        s.xmlAuth("cli_CyberplatTransactionRequest", c -> {
            JSONObject op = operators.get(c.num("operatorId", -1));
            long amount = c.num("amount", -1);
            if (op == null || !op.getBoolean("isVisible"))
                return Xml.error(-41, "Оператор не найден");
            if (c.str("cellPhone") == null || !c.str("cellPhone").matches("\\d{10}"))
                return Xml.error(-44, "Некорректный номер телефона");
            if (amount < 10000)
                return Xml.error(-41, "Сумма должна быть не меньше 100 тг");
            if (!recent(c.str("requestTime")))
                return Xml.error(-41, "Неверное время запроса: " + c.str("requestTime"));
            long commission = commission(op, amount);
            int cardId = c.num("cardId", -1);
            int result = CardsApi.canDebit(c.client, cardId, (amount + commission) / 100.0);
            if (result != 0)
                return Xml.error(result, result == -17 ? "Недостаточно средств на счёте" : result == -19 ? "Карта заблокирована" : "Карта не может оплатить");
            String session = UUID.randomUUID().toString();
            String challenge = UUID.randomUUID().toString().substring(0, 8);
            pending.put(session, new Pending(c.client, cardId, amount, commission, challenge, c.str("requestTime")));
            return Xml.ok().add("reqChallenge", challenge).add("cyberSession", session);
        });
        s.xmlAuth("cli_CyberplatTransactionCommit", c -> {
            Pending p = pending.get(c.str("cyberSession"));
            if (p == null || p.client != c.client || !p.challenge.equals(c.str("reqChallenge")))
                return Xml.error(-48, "Request challenge not found");
            if (!p.requestTime.equals(c.str("requestTime")))
                return Xml.error(-41, "requestTime differs from the request's");
            int result = CardsApi.debit(c.client, p.cardId, (p.amount + p.commission) / 100.0, 0, "Пополнение мобильного");
            if (result != 0)
                return Xml.error(result, "Card cannot pay");
            pending.remove(c.str("cyberSession"));
            return Xml.ok();
        });
    }

    /** Percent of the amount, capped at the operator's maxComission; both in hundredths. */
    private static long commission(JSONObject op, long amount) throws JSONException {
        return Math.min(amount * op.getInt("comissionPercent") / 100, op.getInt("maxComission"));
    }

    /** requestTime "Y-M-D h:m:s" (local time, unpadded) within a day of now. */
    private static boolean recent(String time) {
        try {
            return Duration.between(LocalDateTime.parse(time, REQUEST_TIME), LocalDateTime.now()).abs().toHours() < 24;
        } catch (Exception e) {
            return false;
        }
    }

    private static void item(Xml x, JSONObject it, Call c) throws JSONException {
        JSONArray grid = it.optJSONArray("bonusGrid");
        double top = 0;
        for (int i = 0; grid != null && i < grid.length(); i++)
            top = Math.max(top, grid.getJSONObject(i).getDouble("bonusAmount"));
        x.open("item").add("id", it.getInt("id"))
                .add("displayTitle", it.optString("displayTitle", "null"))
                .add("title", it.getString("title"))
                .add("price", it.getInt("price"))
                .add("quantity", it.getInt("quantity"))
                .add("minShopQuantity", it.getInt("minShopQuantity"))
                .add("bonusPercentage", (int) top)
                .add("deliveryInfo", it.optString("deliveryInfo", "Самовывоз из пункта выдачи"))
                .add("fullDescription", it.optString("fullDescription", it.getString("title")))
                .add("imagePath", c.image("shop/" + it.getInt("id") + ".png"))
                .add("categoryId", it.getInt("categoryId"))
                .add("isVisible", it.optBoolean("isVisible", true))
                .add("alreadyBought", it.optInt("alreadyBought"))
                .open("bonusGrid");
        for (int i = 0; grid != null && i < grid.length(); i++)
            x.open("bonusGridItem").add("bonusQuantity", grid.getJSONObject(i).getInt("bonusQuantity"))
                    .add("bonusAmount", grid.getJSONObject(i).getDouble("bonusAmount")).close();
        x.close().close();
    }
}
