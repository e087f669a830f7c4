/*
 * Checks the first start with a stored session. The splash must leave the push token in the app's
 * preferences, and that token must match the one the server seed holds. Leaving the splash must
 * then show LoginWithPinFragment.
 */
package lpm.kz.kopilka;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import lpm.kz.kopilka.activities.LoginActivity;
import lpm.kz.kopilka.activities.SplashActivity;
import lpm.kz.kopilka.fragments.LoginWithPinFragment;
import lpm.kz.kopilka.utilities.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** LoginActivity's other first screens are in LoginTest: LoginFragment from the start, a pending code. */
    @Test
    public void splashSendsThePushTokenAndATapWithAStoredSessionOpensPinLogin() {
        StubServer server = AppHost.server();
        Context context = RuntimeEnvironment.getApplication();
        // The session is stored before the splash is built so that its start finds it.
        AppHost.storeSession(AppHost.SEED_SESSION, AppHost.SEED_PHONE);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Polls until the token saved under "registration_id" equals the seed's pushToken. The
        // seed is read while holding the server state's lock, which the server's threads also use.
        // An empty stored token never counts as a match.
        AppHost.waitUntil("the push token on the server", () -> {
            String token = Preferences.getString("registration_id", "", context);
            synchronized (server.state) {
                return !token.isEmpty() && token.equals(AppHost.seed().pushToken);
            }
        });
        LoginActivity login = AppHost.leaveSplash(splash);
        // The fragment class shown is what tells PIN login apart from the other first screens.
        assertEquals(LoginWithPinFragment.class, AppHost.shown(login).getClass());
    }
}
