// Part of the replacement server stand-in: cards, card accounts and bonuses, operations, tokens and invoices (XML cli_*).
package stubserver;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.json.JSONObject;

import stubserver.State.Client;

/**
 * Seeded from cards.json. A card whose clientId is 0 is in the pool, free to bind. Other areas move
 * a client's bonuses with {@link #debit} and {@link #credit} (or ask with {@link #canDebit}); every
 * move is kept as a transaction and shows in cli_GetClientTransactions.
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

    private static final Random RANDOM = new Random();

    private static List<Card> cards;
    private static List<JSONObject> trns, tokens, tokenOperations, invoices;

    private CardsApi() {
    }

    static void register(StubServer s) throws Exception {
        load(StubServer.load("cards.json"));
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
            card.dtBound = Xml.date(LocalDateTime.now());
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
            List<JSONObject> mine = new ArrayList<>();
            for (JSONObject t : trns)
                if (card(c.client, t.getInt("cardId")) != null && (cardId == 0 || cardId == t.getInt("cardId")))
                    mine.add(0, t);
            // Newest first by page; the app flips each page it receives.
            List<JSONObject> page = c.page(mine);
            Collections.reverse(page);
            Xml x = Xml.ok().open("operations");
            for (JSONObject t : page)
                x.open("ClientOperation").add("trnId", t.get("id")).add("trnReqDate", t.get("date"))
                        .add("cardNum", card(c.client, t.getInt("cardId")).number).add("merchantId", t.get("merchantId"))
                        .add("merchantName", t.get("merchantName")).add("srcTrnAmountChange", money(t.getDouble("amount")))
                        .add("bonusesCharged", money(t.getDouble("charged"))).add("bonusesWithdrawn", money(t.getDouble("withdrawn")))
                        .add("bonusesChargedRev", money(0)).add("bonusesWithdrawnRev", money(0)).close();
            return x;
        });
        s.xmlAuth("cli_GetClientTokens", c -> tokens(Xml.ok(), c.client));
        s.xmlAuth("cli_GetClientTokenOperations", c -> {
            Xml x = Xml.ok().open("tokenOperations");
            for (JSONObject o : mine(tokenOperations, c.client))
                x.open("tokenOperation").add("operationDate", o.get("operationDate")).add("tokenType", o.get("tokenType"))
                        .add("merchantId", o.get("merchantId")).add("operationType", o.get("operationType"))
                        .add("tokenCount", o.get("tokenCount")).close();
            c.client.unreadTokenOperationsCount = 0;
            return x;
        });
        s.xmlAuth("cli_GetCommitableTrnRequests", c -> {
            Xml x = Xml.ok().open("trnRequests");
            for (JSONObject o : c.page(mine(invoices, c.client))) {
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

    private static void load(JSONObject seed) throws Exception {
        cards = new ArrayList<>();
        for (JSONObject o : StubServer.list(seed, "cards")) {
            Card c = new Card();
            c.id = o.getInt("id");
            c.clientId = o.getInt("clientId");
            c.number = o.getString("cardNum");
            c.regTypeId = o.optInt("clientRegTypeId");
            c.dtBound = o.optString("dtBound", null);
            c.blocked = o.optBoolean("blocked");
            c.virtual = o.optBoolean("virtual");
            c.hidden = o.optBoolean("hidden");
            for (JSONObject a : StubServer.list(o, "accounts")) {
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
        trns = StubServer.list(seed, "transactions");
        tokens = StubServer.list(seed, "tokens");
        tokenOperations = StubServer.list(seed, "tokenOperations");
        invoices = StubServer.list(seed, "invoices");
    }

    /** The client's card with this id (0: the client's first unblocked card), or null. */
    static Card card(Client client, int cardId) {
        for (Card c : cards)
            if (c.clientId == client.id && (cardId == 0 ? !c.blocked : c.id == cardId))
                return c;
        return null;
    }

    private static Card byNumber(String number) {
        for (Card c : cards)
            if (c.number.equals(number))
                return c;
        return null;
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
    static int debit(Client client, int cardId, double bonuses, int merchantId, String merchantName) throws Exception {
        return move(client, cardId, -bonuses, bonuses, merchantId, merchantName);
    }

    /** Adds bonuses to the card's default account (cardId 0 as in debit) and records it: 0, -26, -19 or -50. */
    static int credit(Client client, int cardId, double bonuses, int merchantId, String merchantName) throws Exception {
        return move(client, cardId, bonuses, bonuses, merchantId, merchantName);
    }

    /** What debit would answer, taking nothing. */
    static int canDebit(Client client, int cardId, double bonuses) {
        Card card = card(client, cardId);
        if (card == null)
            return -26;
        if (card.blocked)
            return -19;
        Account acc = account(card);
        if (acc == null || acc.blocked)
            return -50;
        return Math.round((acc.bonuses - bonuses) * 100) < 0 ? -17 : 0;
    }

    private static int move(Client client, int cardId, double bonuses, double amount, int merchantId, String merchantName) throws Exception {
        int result = canDebit(client, cardId, -bonuses);
        if (result != 0)
            return result;
        Card card = card(client, cardId);
        Account acc = account(card);
        acc.bonuses = Math.round((acc.bonuses + bonuses) * 100) / 100.0;
        trns.add(new JSONObject().put("id", trns.isEmpty() ? 1 : trns.get(trns.size() - 1).getInt("id") + 1).put("cardId", card.id)
                .put("date", Xml.date(LocalDateTime.now())).put("merchantId", merchantId).put("merchantName", merchantName)
                .put("amount", amount).put("charged", Math.max(bonuses, 0)).put("withdrawn", Math.max(-bonuses, 0)));
        return 0;
    }

    /** The card's default (first type 1) account, or null. */
    private static Account account(Card card) {
        for (Account a : card.accounts)
            if (a.type == 1)
                return a;
        return null;
    }

    private static Xml tokens(Xml x, Client client) throws Exception {
        x.open("tokens");
        for (JSONObject o : mine(tokens, client))
            x.open("token").add("tokenType", o.get("tokenType")).add("tokenCount", o.get("tokenCount")).close();
        return x.close();
    }

    /** The entries whose clientId is the client's. */
    private static List<JSONObject> mine(List<JSONObject> all, Client client) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject o : all)
            if (o.getInt("clientId") == client.id)
                out.add(o);
        return out;
    }

    private static JSONObject invoice(Call c) throws Exception {
        for (JSONObject o : mine(invoices, c.client))
            if (o.getInt("id") == c.num("trnReqId", -1))
                return o;
        return null;
    }

    private static String money(double v) {
        return String.format(Locale.ROOT, "%.2f", v);
    }
}
