// Part of the replacement server stand-in: registration, login and profile calls (JSON /client/..., XML cli_*).
package stubserver;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

import org.json.JSONObject;

import stubserver.State.City;
import stubserver.State.Client;

final class LoginApi {

    private LoginApi() {
    }

    static void register(StubServer s) {
        State st = s.state;

        // JSON: the app reads only "sessionId" (on 200) and branches on the status.
        s.json("POST", "/client/reg/init", c -> {
            String phone = c.str("cellPhoneNum");
            if (st.client(phone) != null)
                return Reply.status(406, "phone already registered");
            st.sendCode(phone, "reg");
            return Reply.ok(new JSONObject());
        });
        s.json("POST", "/client/reg/complete", c -> {
            String phone = c.str("cellPhoneNum");
            if (st.client(phone) != null || !st.checkCode(phone, "reg", c.str("secCode")))
                return Reply.status(406, "wrong security code");
            Client cl = st.newClient(phone);
            cl.pin = c.str("pin");
            return session(st, cl, c);
        });
        s.json("POST", "/client/login/pin", c -> login(st, c, "pin"));
        s.json("POST", "/client/login/password", c -> login(st, c, "password"));
        s.json("POST", "/client/login/recover", c -> {
            Client cl = st.client(c.str("cellPhoneNum"));
            if (cl == null)
                return Reply.status(404, "phone not registered");
            st.sendCode(cl.phone, "login");
            return Reply.ok(new JSONObject());
        });
        s.json("POST", "/client/login/verify", c -> {
            Client cl = st.client(c.str("cellPhoneNum"));
            if (cl == null)
                return Reply.status(404, "phone not registered");
            if (!st.checkCode(cl.phone, "login", c.str("secCode")))
                return Reply.status(403, "wrong security code");
            return session(st, cl, c);
        });
        s.jsonAuth("PATCH", "/client/profile/update", c -> {
            Client cl = c.client;
            if (c.has("birthDate")) {
                try {
                    cl.birthDate = LocalDate.parse(c.str("birthDate"));
                } catch (DateTimeParseException e) {
                    return Reply.status(400, "birthDate must be yyyy-MM-dd");
                }
            }
            if (c.has("cityId")) {
                if (st.city(c.num("cityId", -1)) == null)
                    return Reply.status(400, "unknown cityId");
                cl.cityId = c.num("cityId", -1);
            }
            cl.pin = c.str("pin", cl.pin);
            cl.firstName = c.str("firstname", cl.firstName);
            cl.lastName = c.str("lastname", cl.lastName);
            cl.sexId = c.str("sexId", cl.sexId);
            cl.email = c.str("email", cl.email);
            if (c.has("regComplete"))
                cl.regComplete = "1".equals(c.str("regComplete"));
            return Reply.ok(new JSONObject());
        });

        // XML
        s.xml("cli_GetMobileAppVersion", c -> Xml.ok().add("androidVersion", st.seed.getJSONObject("app").getInt("androidVersion")));
        s.xml("cli_GetCityList", c -> {
            Xml x = Xml.ok().open("cities");
            for (City city : st.cities)
                x.city(city);
            return x;
        });
        s.xmlAuth("cli_GetProfile", c -> {
            Client cl = c.client;
            return Xml.ok().open("client")
                    .add("id", cl.id)
                    .add("firstName", cl.firstName)
                    .add("lastName", cl.lastName)
                    .add("inviteCode", cl.inviteCode)
                    .add("birthDate", cl.birthDate == null ? "01.01.0001" : cl.birthDate.format(DateTimeFormatter.ofPattern("dd.MM.yyyy")))
                    .add("email", cl.email)
                    .add("cityId", cl.cityId)
                    .add("cellPhone", cl.phone)
                    .add("emailSubscriptionStatus", cl.emailSubscribed)
                    .add("androidCount", cl.androidCount)
                    .add("unreadTokenOperationsCount", cl.unreadTokenOperationsCount)
                    .add("unreadPosessionOperationsCount", cl.unreadPosessionOperationsCount)
                    .close();
        });
        s.xmlAuth("cli_UpdatePushToken", c -> {
            c.client.pushToken = c.str("pushToken");
            return Xml.ok();
        });
        s.xmlAuth("cli_CloseClientSession", c -> {
            st.closeSession(c.str("sessionId"));
            return Xml.ok();
        });
        s.xmlAuth("cli_ChangeClientAddress", c -> {
            City city = st.cityByName(c.str("city"));
            if (city == null)
                return Xml.error(-41, "Unknown city");
            c.client.cityId = city.id;
            return Xml.ok();
        });
        s.xmlAuth("cli_ChangeClientPassword", c -> {
            Client cl = c.client;
            if (cl.password != null && !cl.password.equals(c.str("oldPassword")))
                return Xml.error(-5, "Wrong password");
            if (c.str("newPassword", "").isEmpty())
                return Xml.error(-41, "Empty newPassword");
            cl.password = c.str("newPassword");
            return Xml.ok();
        });
        s.xmlAuth("cli_ChangeClientPin", c -> {
            if (c.str("pin", "").isEmpty())
                return Xml.error(-41, "Empty pin");
            c.client.pin = c.str("pin");
            c.client.devices.add(device(c));
            return Xml.ok();
        });
    }

    /** login/pin and login/password: 404 unknown phone, 403 wrong secret, 406 new device (SMS code sent), 200 sessionId. */
    private static Reply login(State st, Call c, String secretKey) throws Exception {
        Client cl = st.client(c.str("cellPhoneNum"));
        if (cl == null)
            return Reply.status(404, "phone not registered");
        String secret = secretKey.equals("pin") ? cl.pin : cl.password;
        if (secret == null || !secret.equals(c.str(secretKey)))
            return Reply.status(403, "wrong " + secretKey);
        if (!cl.devices.contains(device(c))) {
            st.sendCode(cl.phone, "login");
            return Reply.status(406, "new device, security code sent");
        }
        return session(st, cl, c);
    }

    /** Records the device the client came from and opens a session: 200 {"sessionId": ...}. */
    private static Reply session(State st, Client cl, Call c) throws Exception {
        cl.devices.add(device(c));
        cl.pushToken = c.str("pushToken", cl.pushToken);
        return Reply.ok(new JSONObject().put("sessionId", st.openSession(cl)));
    }

    /** The app sends Settings.Secure.ANDROID_ID; a null id arrives absent (JSON) or as "null" (XML). */
    private static String device(Call c) {
        return c.str("deviceId", "null");
    }
}
