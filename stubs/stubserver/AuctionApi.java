// Part of the replacement server stand-in: auctions, participants and bids.
package stubserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stubserver.State.Client;

/**
 * Auctions from auction.json, their times in minutes from the server's start: announced before
 * Starts, active until Expires, then finished and won by the top bet. The client who won the last
 * finished auction may not take part (412). A participant session (cli session -> SessionId) lives
 * participantMinutes; bets need a live one (403) and must reach the top bet plus the step, or the
 * start price when there is none (406).
 */
public final class AuctionApi {

    static final Map<Integer, Auction> auctions = new LinkedHashMap<>();
    static final Map<String, Participant> participants = new HashMap<>();
    private static int lastBetId;

    private AuctionApi() {
    }

    static final class Auction {
        final int id, startPrice, step;
        final String name;
        final JSONObject item;
        final long starts, expires;
        /** In the order placed, so by rising amount. */
        final List<Bet> bets = new ArrayList<>();

        Auction(int id, String name, JSONObject item, int startPrice, int step, long starts, long expires) {
            this.id = id;
            this.name = name;
            this.item = item;
            this.startPrice = startPrice;
            this.step = step;
            this.starts = starts;
            this.expires = expires;
        }

        Bet top() {
            return bets.isEmpty() ? null : bets.get(bets.size() - 1);
        }
    }

    static final class Bet {
        final int id, amount;
        final Client client;
        final long when;

        Bet(int id, Client client, int amount, long when) {
            this.id = id;
            this.client = client;
            this.amount = amount;
            this.when = when;
        }
    }

    static final class Participant {
        final String id = UUID.randomUUID().toString();
        final Client client;
        long expires;

        Participant(Client client, long expires) {
            this.client = client;
            this.expires = expires;
        }
    }

    static void register(StubServer s) throws Exception {
        JSONObject seed = StubServer.load("auction.json");
        State st = s.state;
        long t0 = System.currentTimeMillis(), minute = 60000;
        long lifetime = seed.getInt("participantMinutes") * minute;
        auctions.clear();
        participants.clear();
        lastBetId = 0;
        Map<Integer, JSONObject> items = new HashMap<>();
        for (JSONObject o : StubServer.list(seed, "items"))
            items.put(o.getInt("id"), new JSONObject().put("Id", o.getInt("id")).put("Name", o.getString("name"))
                    .put("Img", s.baseUrl() + "/images/auction/" + o.getInt("id") + ".png").put("Descr", o.optString("descr", ""))
                    .put("Merchant", o.getInt("merchant")).put("RedeemType", o.getInt("redeemType")));
        for (JSONObject o : StubServer.list(seed, "auctions")) {
            Auction a = new Auction(o.getInt("id"), o.getString("name"), items.get(o.getInt("item")), o.getInt("startPrice"),
                    o.getInt("step"), t0 + o.getLong("starts") * minute, t0 + o.getLong("expires") * minute);
            JSONArray bets = o.getJSONArray("bets");
            for (int j = 0; j < bets.length(); j++)
                a.bets.add(new Bet(++lastBetId, st.client(bets.getJSONArray(j).getString(0)), bets.getJSONArray(j).getInt(1),
                        t0 + bets.getJSONArray(j).getLong(2) * minute));
            auctions.put(a.id, a);
        }

        s.xml("cli_GetCurrentTime", c -> Xml.ok().add("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date())));

        s.jsonAuth("POST", "/auction/participate", c -> {
            if (c.client == lastWinner())
                return Reply.status(412, "won the previous auction");
            Participant p = participant(c.client);
            if (p == null || p.expires <= System.currentTimeMillis()) {
                if (p != null)
                    participants.remove(p.id);
                p = new Participant(c.client, System.currentTimeMillis() + lifetime);
                participants.put(p.id, p);
            }
            return Reply.ok(new JSONObject().put("SessionId", p.id).put("ExpirationDate", p.expires));
        });
        s.json("GET", "/auction/anounce", c -> Reply.ok(auctions(a -> System.currentTimeMillis() < a.starts)));
        s.json("GET", "/auction/active", c -> {
            long now = System.currentTimeMillis();
            return Reply.ok(auctions(a -> a.starts <= now && now < a.expires));
        });
        s.json("GET", "/auction/betCount", c -> {
            Auction a = auctions.get(c.num("auctionId", -1));
            return a == null ? Reply.status(404, "no such auction") : Reply.ok(new JSONObject().put("BetCount", a.bets.size()));
        });
        s.json("GET", "/auction/winnerBet", c -> {
            Auction a = auctions.get(c.num("auctionId", -1));
            return a == null || a.top() == null ? Reply.status(404, "no bets") : Reply.ok(json(a.top(), a));
        });
        s.json("GET", "/auction/fullBetsHistory", c -> {
            Auction a = auctions.get(c.num("auctionId", -1));
            if (a == null)
                return Reply.status(404, "no such auction");
            JSONObject out = new JSONObject();
            JSONArray leaders = new JSONArray();
            for (int i = a.bets.size() - 1; i >= 0 && leaders.length() < 5; i--)
                leaders.put(json(a.bets.get(i), a));
            out.put("Leaders", leaders);
            Participant p = participants.get(c.str("sessionId"));
            for (int i = a.bets.size() - 1; p != null && i >= 0; i--)
                if (a.bets.get(i).client == p.client) {
                    out.put("My", json(a.bets.get(i), a));
                    break;
                }
            return Reply.ok(out);
        });
        s.json("POST", "/auction/placeBet", c -> {
            Participant p = participants.get(c.str("SessionId"));
            long now = System.currentTimeMillis();
            if (p == null || p.expires <= now)
                return Reply.status(403, "participant session unknown or expired");
            if (p.client == lastWinner())
                return Reply.status(412, "won the previous auction");
            JSONObject bet = c.json.optJSONObject("Bet");
            Auction a = bet == null ? null : auctions.get(bet.optInt("AuctionId"));
            if (a == null || now < a.starts || a.expires <= now)
                return Reply.status(406, "auction not active");
            int min = a.top() == null ? a.startPrice : a.top().amount + a.step;
            if (bet.optInt("Amount") < min)
                return Reply.status(406, "the bet must be at least " + min);
            Bet b = new Bet(++lastBetId, p.client, bet.getInt("Amount"), now);
            a.bets.add(b);
            return Reply.ok(json(b, a));
        });
        s.json("GET", "/auction/history", c -> {
            JSONArray out = new JSONArray();
            long before = c.has("time") ? Long.parseLong(c.str("time")) : Long.MAX_VALUE;
            for (Auction a : latestFirst())
                if (a.top() != null && a.expires <= System.currentTimeMillis() && a.expires < before && out.length() < c.num("pageSize", 10))
                    out.put(new JSONObject().put("Bet", json(a.top(), a)).put("Auction", json(a)));
            return Reply.ok(out);
        });
    }

    /** The current participant session id of the client with this phone, or null. */
    public static String participant(StubServer s, String phone) {
        synchronized (s.state) {
            Participant p = participant(s.state.client(phone));
            return p == null ? null : p.id;
        }
    }

    /** Makes the participant session of the client with this phone expire now. */
    public static void expireParticipant(StubServer s, String phone) {
        synchronized (s.state) {
            participant(s.state.client(phone)).expires = System.currentTimeMillis();
        }
    }

    private static Participant participant(Client c) {
        for (Participant p : participants.values())
            if (p.client == c)
                return p;
        return null;
    }

    /** The winner of the auction that finished last, or null. */
    private static Client lastWinner() {
        for (Auction a : latestFirst())
            if (a.expires <= System.currentTimeMillis() && a.top() != null)
                return a.top().client;
        return null;
    }

    private static JSONArray auctions(Predicate<Auction> which) throws JSONException {
        JSONArray out = new JSONArray();
        for (Auction a : auctions.values())
            if (which.test(a))
                out.put(json(a));
        return out;
    }

    private static List<Auction> latestFirst() {
        List<Auction> out = new ArrayList<>(auctions.values());
        out.sort((x, y) -> Long.compare(y.expires, x.expires));
        return out;
    }

    private static JSONObject json(Auction a) throws JSONException {
        return new JSONObject().put("Id", a.id).put("Name", a.name).put("StartPrice", a.startPrice).put("BetAmountStep", a.step)
                .put("Starts", a.starts).put("Expires", a.expires).put("Item", a.item);
    }

    private static JSONObject json(Bet b, Auction a) throws JSONException {
        return new JSONObject().put("Id", b.id).put("AuctionId", a.id).put("Amount", b.amount).put("When", b.when)
                .put("Cli", new JSONObject().put("Id", b.client.id).put("Name", String.valueOf(b.client.name())));
    }
}
