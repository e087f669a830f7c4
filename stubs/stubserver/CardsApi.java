// Part of the replacement server stand-in: cards, card accounts and bonuses, operations, tokens and invoices (XML cli_*).
package stubserver;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stubserver.State.Client;

/**
 * Seeded from cards.json. A card whose clientId is 0 is in the pool, free to bind. Other areas move
 * a client's bonuses with {@link #debit} and {@link #credit}; every move is kept as a transaction and
 * shows in cli_GetClientTransactions.
 */
final class CardsApi {

    static final class Card {
        int id, clientId, regTypeId;
        String number, dtBound;
        boolean blocked, virtual, hidden;
        final List<Account> accounts = new ArrayList<>();
    }

    static final class Account {
        int id, type;
        double bonuses;
        boolean blocked;
        String burnDate, merchantName;
    }

    private static final class Trn {
        int id, cardId, merchantId;
        String date, merchantName;
        double amount, charged, withdrawn;
    }

    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.000000");
    private static final Random RANDOM = new Random();

    private static List<Card> cards;
    private static List<Trn> trns;
    private static List<JSONObject> tokens, tokenOperations, invoices;

    private CardsApi() {
    }

    static void register(StubServer s) {
        try {
            load(StubServer.load("cards.json"));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        s.xmlAuth("cli_GetCards", c -> {
            Xml x = tokens(Xml.ok(), c.client).open("cards");
            for (Card card : cards)
                if (card.clientId == c.client.id) {
                    x.open("card").add("id", card.id).add("clientId", card.clientId).add("cardNum", card.number)
                            .add("blocked", card.blocked).add("bonuses", money(balance(card))).add("blockedBonuses", money(0))
                            .add("temporary", false).add("test", false).add("virtual", card.virtual).add("hidden", card.hidden)
                            .add("clientRegTypeId", card.regTypeId).add("dtBound", card.dtBound);
                    for (Account a : card.accounts)
                        x.open("cardAccount").add("id", a.id).add("bonuses", money(a.bonuses)).add("blockedBonuses", money(0))
                                .add("blocked", a.blocked).add("test", false).add("burnDate", a.burnDate)
                                .add("isPaymentAllowed", !a.blocked).add("cardaccounttypeid", a.type)
                                .add("merchantName", a.merchantName).close();
                    x.close();
                }
            return x;
        });
        s.xmlAuth("cli_BindCardToClient", c -> {
            String num = c.str("cardNum");
            if (num == null || !num.matches("\\d{16}"))
                return Xml.error(-51, "A 16-digit card number is needed");
            Card card = byNumber(num);
            if (card == null)
                return Xml.error(-26, "Card not found");
            if (card.clientId != 0)
                return Xml.error(-27, "Card already registered");
            card.clientId = c.client.id;
            card.regTypeId = c.num("clientRegType", 1);
            card.dtBound = LocalDateTime.now().format(DATE);
            return Xml.ok();
        });
        s.xmlAuth("cli_GetSecureHashCodeForCard", c -> {
            Card card = byNumber(c.str("cardNum"));
            if (card == null || card.clientId != c.client.id)
                return Xml.error(-26, "Card not found");
            if (card.blocked)
                return Xml.error(-19, "Card blocked");
            return Xml.ok().add("secureHashCode", card.number + ":" + Long.toHexString(RANDOM.nextLong()))
                    .add("shortCode", String.format("%06d", RANDOM.nextInt(1000000))).add("lifeTime", 60000);
        });
        s.xmlAuth("cli_GetClientTransactions", c -> {
            int cardId = c.num("cardId", 0);
            if (cardId != 0 && card(c.client, cardId) == null)
                return Xml.error(-26, "Card not found");
            List<Trn> mine = new ArrayList<>();
            for (Trn t : trns) {
                Card card = card(c.client, t.cardId);
                if (card != null && (cardId == 0 || cardId == t.cardId))
                    mine.add(0, t);
            }
            // Newest first by page; the app flips each page it receives.
            List<Trn> page = page(mine, c);
            Collections.reverse(page);
            Xml x = Xml.ok().open("operations");
            for (Trn t : page)
                x.open("ClientOperation").add("trnId", t.id).add("trnReqDate", t.date).add("cardNum", card(c.client, t.cardId).number)
                        .add("merchantId", t.merchantId).add("merchantName", t.merchantName).add("srcTrnAmountChange", money(t.amount))
                        .add("bonusesCharged", money(t.charged)).add("bonusesWithdrawn", money(t.withdrawn))
                        .add("bonusesChargedRev", money(0)).add("bonusesWithdrawnRev", money(0)).close();
            return x;
        });
        s.xmlAuth("cli_GetClientTokens", c -> tokens(Xml.ok(), c.client));
        s.xmlAuth("cli_GetClientTokenOperations", c -> {
            Xml x = Xml.ok().open("tokenOperations");
            for (JSONObject o : tokenOperations)
                if (o.getInt("clientId") == c.client.id)
                    x.open("tokenOperation").add("operationDate", o.get("operationDate")).add("tokenType", o.get("tokenType"))
                            .add("merchantId", o.get("merchantId")).add("operationType", o.get("operationType"))
                            .add("tokenCount", o.get("tokenCount")).close();
            c.client.unreadTokenOperationsCount = 0;
            return x;
        });
        s.xmlAuth("cli_GetCommitableTrnRequests", c -> {
            Xml x = Xml.ok().open("trnRequests");
            for (JSONObject o : page(invoices(c.client), c)) {
                x.open("trnRequest");
                for (String k : new String[] {"id", "merchantId", "merchantName", "ref", "dtCreated", "srcTrnAmountChange",
                        "discountPercent", "paidBonusAmount", "bonusAmount"})
                    x.add(k, o.get(k));
                x.close();
            }
            return x;
        });
        s.xmlAuth("cli_CommitTransaction", c -> {
            JSONObject inv = invoice(c);
            if (inv == null)
                return Xml.error(-21, "Request not found");
            int result = move(c.client, inv.getInt("cardId"), -inv.getLong("paidBonusAmount") / 100.0,
                    inv.getLong("srcTrnAmountChange") / 100.0, inv.getInt("merchantId"), inv.getString("merchantName"));
            if (result != 0)
                return Xml.error(result, "Not committed");
            invoices.remove(inv);
            return Xml.ok();
        });
        s.xmlAuth("cli_CancelTransaction", c -> {
            JSONObject inv = invoice(c);
            if (inv == null)
                return Xml.error(-21, "Request not found");
            invoices.remove(inv);
            return Xml.ok();
        });
    }

    private static void load(JSONObject seed) throws JSONException {
        cards = new ArrayList<>();
        JSONArray list = seed.getJSONArray("cards");
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.getJSONObject(i);
            Card c = new Card();
            c.id = o.getInt("id");
            c.clientId = o.getInt("clientId");
            c.number = o.getString("cardNum");
            c.regTypeId = o.optInt("clientRegTypeId");
            c.dtBound = o.optString("dtBound", null);
            c.blocked = o.optBoolean("blocked");
            c.virtual = o.optBoolean("virtual");
            c.hidden = o.optBoolean("hidden");
            JSONArray accounts = o.getJSONArray("accounts");
            for (int j = 0; j < accounts.length(); j++) {
                JSONObject a = accounts.getJSONObject(j);
                Account acc = new Account();
                acc.id = a.getInt("id");
                acc.type = a.getInt("type");
                acc.bonuses = a.getDouble("bonuses");
                acc.blocked = a.optBoolean("blocked");
                acc.burnDate = a.optString("burnDate", null);
                acc.merchantName = a.getString("merchantName");
                c.accounts.add(acc);
            }
            cards.add(c);
        }
        trns = new ArrayList<>();
        list = seed.getJSONArray("transactions");
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.getJSONObject(i);
            Trn t = new Trn();
            t.id = o.getInt("id");
            t.cardId = o.getInt("cardId");
            t.date = o.getString("date");
            t.merchantId = o.getInt("merchantId");
            t.merchantName = o.getString("merchantName");
            t.amount = o.getDouble("amount");
            t.charged = o.getDouble("charged");
            t.withdrawn = o.getDouble("withdrawn");
            trns.add(t);
        }
        tokens = objects(seed.getJSONArray("tokens"));
        tokenOperations = objects(seed.getJSONArray("tokenOperations"));
        invoices = objects(seed.getJSONArray("invoices"));
    }

    /** The client's card with this id, or null. */
    static Card card(Client client, int cardId) {
        for (Card c : cards)
            if (c.id == cardId && c.clientId == client.id)
                return c;
        return null;
    }

    private static Card byNumber(String number) {
        for (Card c : cards)
            if (c.number.equals(number))
                return c;
        return null;
    }

    /** The client's cards, in seed and binding order. */
    static List<Card> cards(Client client) {
        List<Card> out = new ArrayList<>();
        for (Card c : cards)
            if (c.clientId == client.id)
                out.add(c);
        return out;
    }

    /** Bonuses of the card's unblocked default (type 1) accounts. */
    static double balance(Card card) {
        double sum = 0;
        for (Account a : card.accounts)
            if (a.type == 1 && !a.blocked)
                sum += a.bonuses;
        return sum;
    }

    /**
     * Takes bonuses from the card's default account (cardId 0: the client's first unblocked card)
     * and records it: 0, or -26 no such card, -19 card blocked, -50 account blocked, -17 too few bonuses.
     */
    static int debit(Client client, int cardId, double bonuses, int merchantId, String merchantName) {
        return move(client, cardId, -bonuses, bonuses, merchantId, merchantName);
    }

    /** Adds bonuses to the card's default account (cardId 0 as in debit) and records it: 0, -26, -19 or -50. */
    static int credit(Client client, int cardId, double bonuses, int merchantId, String merchantName) {
        return move(client, cardId, bonuses, bonuses, merchantId, merchantName);
    }

    private static int move(Client client, int cardId, double bonuses, double amount, int merchantId, String merchantName) {
        Card card = null;
        for (Card c : cards(client))
            if (cardId == 0 ? card == null && !c.blocked : c.id == cardId)
                card = c;
        if (card == null)
            return -26;
        if (card.blocked)
            return -19;
        Account acc = null;
        for (Account a : card.accounts)
            if (a.type == 1 && acc == null)
                acc = a;
        if (acc == null || acc.blocked)
            return -50;
        if (Math.round((acc.bonuses + bonuses) * 100) < 0)
            return -17;
        acc.bonuses = Math.round((acc.bonuses + bonuses) * 100) / 100.0;
        Trn t = new Trn();
        t.id = trns.isEmpty() ? 1 : trns.get(trns.size() - 1).id + 1;
        t.cardId = card.id;
        t.date = LocalDateTime.now().format(DATE);
        t.merchantId = merchantId;
        t.merchantName = merchantName;
        t.amount = amount;
        t.charged = Math.max(bonuses, 0);
        t.withdrawn = Math.max(-bonuses, 0);
        trns.add(t);
        return 0;
    }

    private static Xml tokens(Xml x, Client client) throws JSONException {
        x.open("tokens");
        for (JSONObject o : tokens)
            if (o.getInt("clientId") == client.id)
                x.open("token").add("tokenType", o.get("tokenType")).add("tokenCount", o.get("tokenCount")).close();
        return x.close();
    }

    private static List<JSONObject> invoices(Client client) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject o : invoices)
            if (o.getInt("clientId") == client.id)
                out.add(o);
        return out;
    }

    private static JSONObject invoice(Call c) throws JSONException {
        for (JSONObject o : invoices(c.client))
            if (o.getInt("id") == c.num("trnReqId", -1))
                return o;
        return null;
    }

    /** The pageNum-th (from 1) slice of pageSize items. */
    private static <T> List<T> page(List<T> all, Call c) {
        int size = c.num("pageSize", 10), from = (c.num("pageNum", 1) - 1) * size;
        return new ArrayList<>(all.subList(Math.min(Math.max(from, 0), all.size()), Math.min(Math.max(from, 0) + size, all.size())));
    }

    private static List<JSONObject> objects(JSONArray list) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < list.length(); i++)
            out.add(list.getJSONObject(i));
        return out;
    }

    private static String money(double v) {
        return String.format(Locale.ROOT, "%.2f", v);
    }
}
