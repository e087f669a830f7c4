// Part of the replacement server stand-in: the in-memory state (clients, sessions, cities, SMS codes), seeded from seed.json.
package stubserver;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * seed.json: "clients" (everyone the areas' seeds name), "cities" and "sessions", read here, and
 * "app", read by LoginApi from {@link #seed}.
 */
public final class State {

    public final JSONObject seed;
    /** By 10-digit phone, e.g. 7011234567. */
    public final Map<String, Client> clients = new LinkedHashMap<>();
    public final Map<String, Client> sessions = new HashMap<>();
    public final List<City> cities = new ArrayList<>();
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, String> sms = new ConcurrentHashMap<>();
    private final Random random = new Random();
    private int lastClientId;

    State(JSONObject seed) throws Exception {
        this.seed = seed;
        for (JSONObject o : StubServer.list(seed, "cities"))
            cities.add(new City(o.getInt("id"), o.getString("russianName"), o.getString("kazakhName"), o.getInt("order")));
        for (JSONObject o : StubServer.list(seed, "clients")) {
            Client c = new Client(o.getInt("id"), o.getString("phone"));
            c.pin = o.optString("pin", null);
            c.password = o.optString("password", null);
            c.firstName = o.optString("firstName", null);
            c.lastName = o.optString("lastName", null);
            c.birthDate = o.has("birthDate") ? LocalDate.parse(o.getString("birthDate")) : null;
            c.sexId = o.optString("sexId", null);
            c.cityId = o.optInt("cityId");
            c.email = o.optString("email", null);
            c.emailSubscribed = o.optBoolean("emailSubscribed");
            c.inviteCode = o.optString("inviteCode", c.inviteCode);
            c.pushToken = o.optString("pushToken", "");
            JSONArray devices = o.optJSONArray("devices");
            for (int j = 0; devices != null && j < devices.length(); j++)
                c.devices.add(devices.getString(j));
            c.androidCount = o.optInt("androidCount");
            c.unreadTokenOperationsCount = o.optInt("unreadTokenOperationsCount");
            c.unreadPosessionOperationsCount = o.optInt("unreadPosessionOperationsCount");
            clients.put(c.phone, c);
            lastClientId = Math.max(lastClientId, c.id);
        }
        for (JSONObject o : StubServer.list(seed, "sessions"))
            sessions.put(o.getString("id"), clients.get(o.getString("phone")));
    }

    public Client client(String phone) {
        return phone == null ? null : clients.get(phone);
    }

    public Client newClient(String phone) {
        Client c = new Client(++lastClientId, phone);
        clients.put(phone, c);
        return c;
    }

    /** The session's client, or null for an unknown session id. */
    public Client session(String id) {
        return id == null ? null : sessions.get(id);
    }

    public String openSession(Client c) {
        String id = UUID.randomUUID().toString();
        sessions.put(id, c);
        return id;
    }

    public boolean closeSession(String id) {
        return sessions.remove(id) != null;
    }

    public City city(int id) {
        for (City c : cities)
            if (c.id == id)
                return c;
        return null;
    }

    public City cityByName(String name) {
        for (City c : cities)
            if (c.russianName.equals(name) || c.kazakhName.equals(name))
                return c;
        return null;
    }

    /** Sends a fresh 4-digit code for phone and purpose (e.g. "reg", "login") by "SMS": printed to stdout. */
    public String sendCode(String phone, String purpose) {
        String code = String.format("%04d", random.nextInt(10000));
        codes.put(phone + "/" + purpose, code);
        sms.put(phone, code);
        System.out.println("SMS to +7" + phone + ": code " + code);
        return code;
    }

    /** True if code is the one last sent for phone and purpose; a matching code is used up. */
    public boolean checkCode(String phone, String purpose, String code) {
        return code != null && codes.remove(phone + "/" + purpose, code);
    }

    /** The code carried by the last SMS sent to phone, or null. */
    public String lastSms(String phone) {
        return sms.get(phone);
    }

    public static final class Client {
        public final int id;
        public final String phone;
        public String pin, password, firstName, lastName, sexId, email, inviteCode, pushToken = "";
        public LocalDate birthDate;
        public int cityId;
        public boolean emailSubscribed, regComplete;
        public final Set<String> devices = new LinkedHashSet<>();
        public int androidCount, unreadTokenOperationsCount, unreadPosessionOperationsCount;

        Client(int id, String phone) {
            this.id = id;
            this.phone = phone;
            this.inviteCode = Integer.toString(46656 + id * 7919, 36).toUpperCase();
        }

        /** "First Last", the first name alone, or null without one. */
        String name() {
            return firstName == null ? null : lastName == null ? firstName : firstName + " " + lastName;
        }
    }

    public static final class City {
        public final int id, order;
        public final String russianName, kazakhName;

        City(int id, String russianName, String kazakhName, int order) {
            this.id = id;
            this.russianName = russianName;
            this.kazakhName = kazakhName;
            this.order = order;
        }
    }
}
