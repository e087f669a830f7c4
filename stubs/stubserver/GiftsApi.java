// Part of the replacement server stand-in: purchases and gifts (possessions).
package stubserver;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import stubserver.State.Client;

/**
 * Possessions: one per unit of an item, owned by a client, with a redeem status (1 active, 2 in
 * processing, 3 received, 4 blocked, 5 waiting) and validity dates; the app gets them grouped.
 * Operations: a client's history rows (types as the app names them: 1 received, 2 given to a
 * friend, 3 received from a friend, 4 redeemed, 5 delivery ordered, 6 bought, 7 won), each with
 * one operation id per possession. Seeded from gifts.json; shop items become possessions through
 * {@link #addPosessions}.
 */
public final class GiftsApi {

    static final class Item {
        int id, redeemType, shareType, deliveryDays, minQuantity;
        String title, img, details, deliveryInfo, comment, points, pointsComment;
        final List<String> wishes = new ArrayList<>();
    }

    static final class Posession {
        final int id;
        final Item item;
        Client owner;
        int status;
        boolean gift;
        final LocalDate activation, expiration;
        String code;

        Posession(int id, Item item, Client owner, int status, boolean gift, LocalDate activation, LocalDate expiration) {
            this.id = id;
            this.item = item;
            this.owner = owner;
            this.status = status;
            this.gift = gift;
            this.activation = activation;
            this.expiration = expiration;
        }

        boolean active() {
            LocalDate today = LocalDate.now();
            return status == 1 && !activation.isAfter(today) && !expiration.isBefore(today);
        }
    }

    static final class Operation {
        final List<Integer> ids = new ArrayList<>();
        final int type;
        final Item item;
        final LocalDateTime date;
        String from, sname, to, sharedName;
        final List<Posession> moved = new ArrayList<>();
        boolean hidden;

        Operation(int type, Item item, LocalDateTime date, int count) {
            this.type = type;
            this.item = item;
            this.date = date;
            for (int i = 0; i < count; i++)
                ids.add(++lastOperationId);
        }
    }

    private static final Map<Integer, Item> items = new HashMap<>();
    private static final List<Posession> posessions = new ArrayList<>();
    private static final Map<Client, List<Operation>> operations = new HashMap<>();
    private static final Random random = new Random();
    private static int lastId, lastOperationId, qrLifeTime;
    private static String wishTitle;
    private static JSONObject animations;

    private GiftsApi() {
    }

    private interface OwnedHandler {
        Xml handle(Call c, List<Posession> list) throws Exception;
    }

    static void register(StubServer s) throws Exception {
        State st = s.state;
        seed(st, StubServer.load("gifts.json"));

        s.xmlAuth("cli_GetGroupedPosessions", c -> {
            c.client.unreadPosessionOperationsCount = 0;
            Map<String, List<Posession>> groups = new LinkedHashMap<>();
            for (Posession p : posessions)
                if (p.owner == c.client)
                    groups.computeIfAbsent(p.item.id + "/" + p.status + "/" + p.gift + "/" + p.activation + "/" + p.expiration,
                            k -> new ArrayList<>()).add(p);
            Xml x = Xml.ok().open("posessions");
            for (List<Posession> group : groups.values()) {
                Posession p = group.get(0);
                Item it = p.item;
                LocalDate minDelivery = LocalDate.now().plusDays(1);
                x.open("posession").add("itemId", it.id).add("img", c.image(it.img)).add("sdescr", it.title)
                        .add("fullDescription", it.details).add("deliveryInfo", it.deliveryInfo).add("comment", it.comment)
                        .add("activation", p.activation + " 00:00:00").add("expiration", p.expiration + " 23:59:59")
                        .add("redeemStatus", p.status).add("redeemType", it.redeemType).add("shareType", it.shareType)
                        .add("deliveryDays", it.deliveryDays).add("minQuantity", it.minQuantity).add("posessionCount", group.size())
                        .add("deliveryMinDate", (p.activation.isAfter(minDelivery) ? p.activation : minDelivery) + " 00:00:00")
                        .add("isGift", p.gift).open("idsInGroup");
                for (Posession q : group)
                    x.add("id", q.id);
                x.close().close();
            }
            return x;
        });

        s.xmlAuth("cli_GetPosessionOperations", c -> {
            List<Operation> shown = new ArrayList<>();
            for (Operation o : operations.getOrDefault(c.client, new ArrayList<>()))
                if (!o.hidden)
                    shown.add(o);
            shown.sort((a, b) -> b.date.compareTo(a.date));
            Xml x = Xml.ok().open("operations");
            for (Operation o : c.page(shown)) {
                x.open("operation").add("operationType", o.type).add("operationDate", Xml.date(o.date))
                        .add("from", o.from).add("itemImage", c.image(o.item.img)).add("sname", o.sname)
                        .add("currentStatus", o.moved.isEmpty() ? 1 : o.moved.get(0).status)
                        .add("to", o.to).add("sharedName", o.sharedName).add("posessionCount", o.ids.size()).open("ids");
                for (int id : o.ids)
                    x.add("id", id);
                x.close().close();
            }
            return x;
        });

        s.xmlAuth("cli_HidePosessionOperation", c -> {
            List<String> ids = c.list("posessionOperation");
            boolean found = false;
            for (Operation o : operations.getOrDefault(c.client, new ArrayList<>()))
                for (int id : o.ids)
                    if (ids.contains(String.valueOf(id)) && !o.hidden) {
                        o.hidden = true;
                        found = true;
                    }
            return found ? Xml.ok() : Xml.error(-39, "Operation not found");
        });

        owned(s, "cli_GetWhereToRedeem", (c, list) -> Xml.ok().add("points", list.get(0).item.points)
                .add("comment", list.get(0).item.pointsComment));

        owned(s, "cli_GetSecureHashCodeForPosession", (c, list) -> {
            for (Posession p : list)
                if (!(p.active() || p.status == 2) || p.status != c.num("status", -1))
                    return Xml.error(-41, "Posession " + p.id + " cannot be redeemed");
            if (list.size() != c.num("quantity", -1))
                return Xml.error(-41, "quantity does not match posessionId");
            String code = String.format("%06d", random.nextInt(1000000));
            for (Posession p : list)
                p.code = code;
            return Xml.ok().add("secureHashCode", UUID.randomUUID().toString().replace("-", "") + code)
                    .add("shortCode", code).add("lifeTime", qrLifeTime);
        });

        owned(s, "cli_PosessionRedeemNotification", (c, list) -> {
            Item it = list.get(0).item;
            for (Posession p : list)
                if (!p.active() || p.item != it || (it.redeemType != 2 && it.redeemType != 3))
                    return Xml.error(-41, "Posession " + p.id + " cannot be delivered");
            if (list.size() != c.num("quantity", -1) || list.size() < it.minQuantity)
                return Xml.error(-41, "quantity must match posessionId and be at least " + it.minQuantity);
            if (c.str("recipientAddress", "").trim().isEmpty())
                return Xml.error(-41, "Empty recipientAddress");
            LocalDate date;
            try {
                date = LocalDate.parse(c.str("deliveryDate").split(" ")[0]);
            } catch (RuntimeException e) {
                return Xml.error(-41, "deliveryDate must be yyyy-MM-dd 00:00:00");
            }
            if (date.isBefore(LocalDate.now().plusDays(1)) || date.isAfter(LocalDate.now().plusDays(it.deliveryDays)))
                return Xml.error(-41, "deliveryDate out of range");
            for (Posession p : list)
                p.status = 2;
            operation(c.client, 5, it, list.size());
            return Xml.ok();
        });

        owned(s, "cli_SharePosession", (c, list) -> {
            for (Posession p : list)
                if (!p.active() || p.item.shareType != 1 || p.item != list.get(0).item)
                    return Xml.error(-41, "Posession " + p.id + " cannot be shared");
            if (list.size() != c.num("quantity", -1))
                return Xml.error(-41, "quantity does not match posessionId");
            String phone = c.str("recipientPhoneNum", "");
            Client friend = st.client(phone.length() == 11 && phone.startsWith("7") ? phone.substring(1) : phone);
            if (friend == null)
                return Xml.error(-54, "Phone not registered");
            if (friend == c.client)
                return Xml.error(-41, "Cannot share with yourself");
            for (Posession p : list) {
                p.owner = friend;
                p.gift = true;
            }
            friend.unreadPosessionOperationsCount++;
            Operation out = operation(c.client, 2, list.get(0).item, list.size());
            out.to = friend.name();
            out.sharedName = c.str("recipientName");
            out.moved.addAll(list);
            operation(friend, 3, list.get(0).item, list.size()).from = c.client.name();
            return Xml.ok();
        });

        s.xmlAuth("cli_GetAnimations", c -> {
            Item it = items.get(c.num("itemId", -1));
            if (it == null || it.redeemType != 4)
                return Xml.error(-39, "No animations for item " + c.str("itemId"));
            return Xml.ok().open("animations").add("activatedAnimation", animations.opt("activated"))
                    .add("disabledAnimation", animations.opt("disabled")).add("enabledAnimation", animations.opt("enabled")).close();
        });

        owned(s, "cli_ActivatePosession", (c, list) -> {
            if (list.size() != 1)
                return Xml.error(-39, "Posession not found");
            Posession p = list.get(0);
            if (!p.active() || p.item.redeemType != 4 || p.item.wishes.isEmpty())
                return Xml.error(-41, "Posession " + p.id + " cannot be activated");
            p.status = 3;
            operation(c.client, 4, p.item, 1);
            return Xml.ok().add("title", wishTitle).add("oracle", p.item.wishes.get(random.nextInt(p.item.wishes.size())));
        });
    }

    /**
     * Gives the client quantity new active possessions of a shop item, valid 90 days from today, and
     * records the purchase (operation 6). The item comes from gifts.json, else from the shop's items.
     */
    static void addPosessions(Client client, int itemId, int quantity) {
        Item it = items.get(itemId);
        if (it == null) {
            JSONObject s = ShopApi.items.get(itemId);
            it = new Item();
            it.id = itemId;
            it.title = s.optString("displayTitle", s.optString("title"));
            it.img = "shop/" + itemId + ".png";
            it.details = s.optString("fullDescription", "");
            it.deliveryInfo = s.optString("deliveryInfo", "");
            it.comment = "";
            it.redeemType = it.deliveryInfo.isEmpty() ? 1 : 3;
            it.shareType = 1;
            it.deliveryDays = 14;
            it.minQuantity = 1;
            it.points = "Любой пункт выдачи Smart Shopping";
            it.pointsComment = "Покажите QR-код сотруднику";
            items.put(itemId, it);
        }
        for (int i = 0; i < quantity; i++)
            posessions.add(new Posession(++lastId, it, client, 1, false, LocalDate.now(), LocalDate.now().plusDays(90)));
        client.unreadPosessionOperationsCount++;
        operation(client, 6, it, quantity);
    }

    /** How many possessions of the item with the status the client owns. */
    public static int count(Client owner, int itemId, int status) {
        int n = 0;
        for (Posession p : posessions)
            if (p.owner == owner && p.item.id == itemId && p.status == status)
                n++;
        return n;
    }

    /** The short code last issued for the possession (cli_GetSecureHashCodeForPosession), or null. */
    public static String code(int posessionId) {
        for (Posession p : posessions)
            if (p.id == posessionId)
                return p.code;
        return null;
    }

    private static void seed(State st, JSONObject seed) throws Exception {
        qrLifeTime = seed.getInt("qrLifeTime");
        wishTitle = seed.getString("wishTitle");
        animations = seed.getJSONObject("animations");
        for (JSONObject o : StubServer.list(seed, "items")) {
            Item it = new Item();
            it.id = o.getInt("id");
            it.title = o.getString("title");
            it.img = "items/" + it.id + ".png";
            it.details = o.getString("details");
            it.deliveryInfo = o.getString("deliveryInfo");
            it.comment = o.getString("comment");
            it.redeemType = o.getInt("redeemType");
            it.shareType = o.getInt("shareType");
            it.deliveryDays = o.getInt("deliveryDays");
            it.minQuantity = o.getInt("minQuantity");
            it.points = o.getString("points");
            it.pointsComment = o.getString("pointsComment");
            JSONArray wishes = o.optJSONArray("wishes");
            for (int j = 0; wishes != null && j < wishes.length(); j++)
                it.wishes.add(wishes.getString(j));
            items.put(it.id, it);
        }
        for (JSONObject o : StubServer.list(seed, "posessions"))
            for (int j = 0; j < o.getInt("count"); j++)
                posessions.add(new Posession(++lastId, items.get(o.getInt("item")), st.client(o.getString("phone")), o.getInt("status"),
                        o.getBoolean("gift"), LocalDate.now().plusDays(o.getInt("from")), LocalDate.now().plusDays(o.getInt("to"))));
        for (JSONObject o : StubServer.list(seed, "operations")) {
            Operation op = new Operation(o.getInt("type"), items.get(o.getInt("item")),
                    LocalDateTime.now().minusDays(o.getInt("daysAgo")), o.getInt("count"));
            op.from = o.optString("from", null);
            op.sname = o.optString("sname", null);
            operations.computeIfAbsent(st.client(o.getString("phone")), k -> new ArrayList<>()).add(op);
        }
    }

    private static Operation operation(Client client, int type, Item item, int count) {
        Operation op = new Operation(type, item, LocalDateTime.now(), count);
        operations.computeIfAbsent(client, k -> new ArrayList<>()).add(op);
        return op;
    }

    /** A call on the client's possessions "posessionId": -39 unless the client owns each of them. */
    private static void owned(StubServer s, String name, OwnedHandler h) {
        s.xmlAuth(name, c -> {
            List<Posession> list = owned(c);
            return list == null ? Xml.error(-39, "Posession not found") : h.handle(c, list);
        });
    }

    /** The call's possessions ("posessionId", one element per id), or null unless the client owns each of them. */
    private static List<Posession> owned(Call c) {
        List<Posession> list = new ArrayList<>();
        for (String id : c.list("posessionId")) {
            Posession found = null;
            for (Posession p : posessions)
                if (String.valueOf(p.id).equals(id.trim()) && p.owner == c.client)
                    found = p;
            if (found == null)
                return null;
            list.add(found);
        }
        return list.isEmpty() ? null : list;
    }
}
