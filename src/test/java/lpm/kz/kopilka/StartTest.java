package lpm.kz.kopilka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import lpm.kz.kopilka.activities.LoginActivity;
import lpm.kz.kopilka.activities.SplashActivity;
import lpm.kz.kopilka.fragments.LoginFragment;
import lpm.kz.kopilka.fragments.LoginWithPinFragment;
import lpm.kz.kopilka.utilities.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private StubServer server;
    private Context context;

    @Before
    public void setUp() {
        server = AppHost.server();
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void splashTapOpensLoginScreen() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        splash.findViewById(R.id.rootLayout).performClick();
        AppHost.idleFor(400);
        LoginActivity login = AppHost.follow(splash, LoginActivity.class);
        assertTrue(AppHost.shown(login, R.id.frameLayout) instanceof LoginFragment);
    }

    @Test
    public void splashStoresPushTokenAndSendsItForASession() {
        Preferences.setString("cookie", "seed-session", context);
        Robolectric.buildActivity(SplashActivity.class).setup();
        AppHost.waitUntil("the push token on the server", () -> {
            synchronized (server.state) {
                return Preferences.getString("registration_id", "", context).equals(server.state.client("7011234567").pushToken);
            }
        });
    }

    @Test
    public void storedSessionWithPhoneOpensPinLogin() {
        Preferences.setString("cookie", "seed-session", context);
        Preferences.setProfileString("PROFILE_PREFERENCES_CELL_PHONE", "7011234567", context);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(LoginWithPinFragment.class, AppHost.shown(login, R.id.frameLayout).getClass());
    }
}
