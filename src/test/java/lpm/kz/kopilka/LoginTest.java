/*
 * Robolectric tests of registration, PIN, password and fingerprint login, PIN recovery, profile
 * changes and logout, run against the stub server. setUp fixes the device id and maps the seed
 * session back to the seed client, because two tests end that session. member() creates clients
 * with a known PIN and password on that device. Screens are driven through type() and click(), and
 * AppHost's screen, opens and toast assert the fragment, the next activity or the toast. start()
 * builds a new LoginActivity, as an app restart would, and keeps it in started so a test can stop
 * or recreate it. Server state is read under its monitor.
 */
package lpm.kz.kopilka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static lpm.kz.kopilka.AppHost.opens;
import static lpm.kz.kopilka.AppHost.screen;
import static lpm.kz.kopilka.AppHost.text;
import static lpm.kz.kopilka.AppHost.toast;

import android.app.Activity;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.Locale;

import keystore.AndroidKeyStoreProvider;
import lpm.kz.kopilka.activities.LoginActivity;
import lpm.kz.kopilka.activities.MainActivity;
import lpm.kz.kopilka.activities.SplashActivity;
import lpm.kz.kopilka.fragments.AddBirthDateFragment;
import lpm.kz.kopilka.fragments.AddCityFragment;
import lpm.kz.kopilka.fragments.AddEmailFragment;
import lpm.kz.kopilka.fragments.AddGenderFragment;
import lpm.kz.kopilka.fragments.LoginConfirmationFragment;
import lpm.kz.kopilka.fragments.LoginFragment;
import lpm.kz.kopilka.fragments.LoginWithPasswordFragment;
import lpm.kz.kopilka.fragments.LoginWithPinFragment;
import lpm.kz.kopilka.fragments.NewPasswordFragment;
import lpm.kz.kopilka.fragments.ProfileFragment;
import lpm.kz.kopilka.fragments.RegisterNameFragment;
import lpm.kz.kopilka.objects.City;
import lpm.kz.kopilka.utilities.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;

import stubserver.State.Client;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * The device id each test starts on; member() registers clients on it, so a different id
     * counts as a new device.
     */
    private static final String DEVICE = "test-device";
    /** The last LoginActivity that start() opened. */
    private static ActivityController<LoginActivity> started;

    private final StubServer server = AppHost.server();
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Set before every test, since some tests switch to "new-device" partway through.
        AppHost.device(DEVICE);
        synchronized (server.state) {
            // Put back each time because the logout tests remove the seed session from the server.
            server.state.sessions.put(AppHost.SEED_SESSION, AppHost.seed());
        }
    }

    @Test
    public void registerFromTheStartScreen() {
        String phone = "7015550101";
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals("ru-RU", Locale.getDefault().toLanguageTag());
        LoginActivity login = AppHost.leaveSplash(splash);
        assertTrue(AppHost.shown(login) instanceof LoginFragment);
        type(login, R.id.editTextCellPhone, "+7 701 555 01 01");
        // The formatted "+7 701 555 01 01" is reduced to ten digits.
        assertEquals(phone, text(login, R.id.editTextCellPhone));
        click(login, R.id.buttonLogin);
        screen(login, LoginConfirmationFragment.class);
        assertEquals("+7" + phone, text(login, R.id.textViewContacts));
        // "00:5x" means the resend countdown has started and is within its first ten seconds.
        AppHost.waitUntil("the countdown", () -> text(login, R.id.text_timeLeft).startsWith("Доступно через: 00:5"));
        type(login, R.id.editTextActivationCode, server.lastSms(phone));
        screen(login, NewPasswordFragment.class);
        setPin(login, "2468");
        screen(login, RegisterNameFragment.class);
        type(login, R.id.editTextFirstName, "Анна");
        type(login, R.id.editTextLastName, "Смирнова");
        click(login, R.id.buttonNext);
        screen(login, AddBirthDateFragment.class);
        click(login, R.id.editTextBirthDate);
        // The latest year offered is the one of a 16-year-old.
        NumberPicker years = (NumberPicker) ((ViewGroup) AppHost.popup().findViewById(R.id.popwin_wheels)).getChildAt(2);
        assertEquals(LocalDate.now().getYear() - 16, years.getMaxValue());
        // Confirmed without turning the wheels, so the default year, now − 38, is taken.
        AppHost.popup().findViewById(R.id.popwin_confirm).performClick();
        int year = LocalDate.now().getYear() - 38;
        assertTrue(text(login, R.id.editTextBirthDate).endsWith(" " + year));
        click(login, R.id.buttonNext);
        screen(login, AddGenderFragment.class);
        click(login, R.id.radioButtonFemale);
        click(login, R.id.buttonNext);
        screen(login, AddCityFragment.class);
        Spinner cities = login.findViewById(R.id.spinnerCity);
        // The city list arrives from the server; picking waits until all three entries are there.
        AppHost.waitUntil("the cities", () -> cities.getCount() == 3);
        pick(cities, "Астана");
        click(login, R.id.buttonNext);
        screen(login, AddEmailFragment.class);
        type(login, R.id.editTextEmail, "anna@example.com ");
        click(login, R.id.buttonNext);
        dialog("Спасибо за регистрацию").getActionButton(DialogAction.POSITIVE).performClick();
        MainActivity main = AppHost.follow(login, MainActivity.class);
        AppHost.waitUntil("the name in the drawer", () -> text(main, R.id.textViewName).equals("Анна Смирнова"));

        Client c = server.state.client(phone);
        assertSame(c, signedIn());
        // Picking female and Астана is expected to store 2 for both sexId and cityId.
        assertEquals("2468 Анна Смирнова 2 2 anna@example.com true",
                c.pin + " " + c.firstName + " " + c.lastName + " " + c.sexId + " " + c.cityId + " " + c.email + " " + c.regComplete);
        assertEquals(year, c.birthDate.getYear());
        // Registration also records the device that completed it.
        assertTrue(c.devices.contains(DEVICE));
    }

    @Test
    public void leavingWhileTheRegistrationIsSentLetsItStartAgain() {
        String phone = "7015550104";
        type(start(), R.id.editTextCellPhone, phone);
        click(started.get(), R.id.buttonLogin);
        // The activity is destroyed while the registration request is still out.
        started.pause().stop().destroy();
        // Only once the server has sent the SMS does the test start over.
        AppHost.answered("the SMS", () -> server.lastSms(phone) != null);
        LoginActivity login = start();
        // The new activity starts on the phone screen, not the code screen, and the same phone can
        // be registered again.
        assertTrue(AppHost.shown(login) instanceof LoginFragment);
        type(login, R.id.editTextCellPhone, phone);
        click(login, R.id.buttonLogin);
        screen(login, LoginConfirmationFragment.class);
    }

    @Test
    public void registrationRefusesKnownPhoneAndWrongCode() {
        LoginActivity login = start();
        type(login, R.id.editTextCellPhone, AppHost.SEED_PHONE);
        click(login, R.id.buttonLogin);
        toast("Пользователь с таким номером уже зарегестрирован");
        assertTrue(AppHost.shown(login) instanceof LoginFragment);

        String phone = "7015550102";
        // "870155501029" becomes "7015550102": the leading 8 is dropped and the extra last digit
        // is cut.
        type(login, R.id.editTextCellPhone, "870155501029");
        assertEquals(phone, text(login, R.id.editTextCellPhone));
        click(login, R.id.buttonLogin);
        screen(login, LoginConfirmationFragment.class);
        type(login, R.id.editTextActivationCode, wrong(server.lastSms(phone)));
        // A wrong code still leads to the PIN screen; it is rejected only when the PIN is sent
        // with it.
        screen(login, NewPasswordFragment.class);
        setPin(login, "1357");
        toast("Введен неверный код безопасности");
        screen(login, LoginConfirmationFragment.class);
        // The rejected attempt creates no client on the server.
        assertNull(server.state.client(phone));

        // The app restarts while the code is pending: LoginActivity opens the code screen, still registering.
        LoginActivity again = start();
        screen(again, LoginConfirmationFragment.class);
        type(again, R.id.editTextActivationCode, server.lastSms(phone));
        screen(again, NewPasswordFragment.class);
        setPin(again, "1357");
        screen(again, RegisterNameFragment.class);
        // The PIN is stored on the client once the correct code and PIN are sent.
        assertEquals("1357", server.state.client(phone).pin);
    }

    @Test
    public void pinLoginRefusesWrongPinAndUnknownPhone() {
        member("7015550202");
        LoginActivity login = pinScreen("7015550202");
        type(login, R.id.editTextPin, "9999");
        toast("Введен неверный PIN-код");
        // A wrong PIN clears the field and keeps the PIN screen.
        assertEquals("", text(login, R.id.editTextPin));
        assertTrue(AppHost.shown(login) instanceof LoginWithPinFragment);

        login = pinScreen("7015550299");
        type(login, R.id.editTextPin, "1234");
        toast("Пользователь с таким номером не зарегестрирован");
        screen(login, LoginFragment.class);
        // For an unknown phone the stored profile phone is cleared as well.
        assertEquals("", Preferences.getProfileString("PROFILE_PREFERENCES_CELL_PHONE", context));
    }

    @Test
    public void pinLoginFromNewDeviceNeedsSmsCode() {
        Client c = member("7015550203");
        // The client is registered on DEVICE only, so logging in from this id asks for an SMS
        // code.
        AppHost.device("new-device");
        LoginActivity login = pinScreen(c.phone);
        type(login, R.id.editTextPin, "1234");
        toast("Вы зашли с нового устройства, Вам выслано SMS с кодом безопасности");
        screen(login, LoginConfirmationFragment.class);
        type(login, R.id.editTextActivationCode, wrong(server.lastSms(c.phone)));
        toast("Введен неверный код-безопасности");
        // A wrong code does not register the new device.
        assertFalse(c.devices.contains("new-device"));

        // A restart goes straight back to the code screen while the check is pending.
        LoginActivity again = start();
        screen(again, LoginConfirmationFragment.class);
        type(again, R.id.editTextActivationCode, server.lastSms(c.phone));
        opens(again, MainActivity.class);
        assertTrue(c.devices.contains("new-device"));
        assertSame(c, signedIn());
    }

    @Test
    public void logInWithPassword() {
        Client c = member("7015550301");
        passwordScreen(c.phone);
        // The activity is recreated as on a configuration change, and must come back on the
        // password screen.
        LoginActivity login = started.recreate().get();
        AppHost.idleFor(100);
        assertTrue(AppHost.shown(login) instanceof LoginWithPasswordFragment);
        type(login, R.id.editTextPassword, "password1");
        click(login, R.id.buttonNext);
        opens(login, MainActivity.class);
        assertSame(c, signedIn());
    }

    @Test
    public void passwordLoginRefusals() {
        member("7015550302");
        LoginActivity login = passwordScreen("7015550302");
        // Under eight characters is refused with the length toast; "password2" then reaches the
        // server and is refused there.
        type(login, R.id.editTextPassword, "short");
        click(login, R.id.buttonNext);
        toast("Пароль должен содержать не менее 8 символов");
        type(login, R.id.editTextPassword, "password2");
        click(login, R.id.buttonNext);
        toast("Введен неверный пароль");
        assertTrue(AppHost.shown(login) instanceof LoginWithPasswordFragment);

        login = passwordScreen("7015550399");
        type(login, R.id.editTextPassword, "password1");
        click(login, R.id.buttonNext);
        toast("Пользователь с таким номером не зарегестрирован");
        screen(login, LoginFragment.class);
    }

    @Test
    public void passwordLoginFromNewDeviceSetsNewPin() {
        Client c = member("7015550303");
        AppHost.device("new-device");
        // A password login from a new device goes through an SMS code and then asks for a new PIN.
        LoginActivity login = passwordScreen(c.phone);
        type(login, R.id.editTextPassword, "password1");
        click(login, R.id.buttonNext);
        screen(login, LoginConfirmationFragment.class);
        type(login, R.id.editTextActivationCode, server.lastSms(c.phone));
        screen(login, NewPasswordFragment.class);
        setPin(login, "8642");
        opens(login, MainActivity.class);
        assertEquals("8642", c.pin);
        assertTrue(c.devices.contains("new-device"));
    }

    @Test
    public void recoverPinWithResentCode() {
        Client c = member("7015550401");
        LoginActivity login = pinScreen(c.phone);
        click(login, R.id.textViewRemember);
        toast("Вам выслано SMS с кодом безопасности");
        screen(login, LoginConfirmationFragment.class);
        AppHost.waitUntil("the countdown", () -> text(login, R.id.text_timeLeft).startsWith("Доступно через: 00:5"));

        // The minute has passed.
        Preferences.setString("nextResend", String.valueOf(System.currentTimeMillis() - 61000), context);
        AppHost.waitUntil("the resend button", () -> login.findViewById(R.id.text_timeLeft).getVisibility() == View.GONE);
        click(login, R.id.buttonResend);
        toast("Вам повторно отправлено SMS с кодом безопасности");
        type(login, R.id.editTextActivationCode, server.lastSms(c.phone));
        screen(login, NewPasswordFragment.class);
        // Three digits fail the length check, and the next pair fails on mismatch.
        type(login, R.id.editTextPassword, "975");
        type(login, R.id.editTextRepeatPassword, "975");
        click(login, R.id.buttonNext);
        toast("PIN-код должен состоять из 4 символов");
        type(login, R.id.editTextPassword, "9753");
        type(login, R.id.editTextRepeatPassword, "9754");
        click(login, R.id.buttonNext);
        toast("PIN-коды должны совпадать");
        setPin(login, "9753");
        opens(login, MainActivity.class);
        assertEquals("9753", c.pin);
        assertSame(c, signedIn());
    }

    @Test
    public void logInWithPinThenWithFingerprint() {
        // Installs a keystore provider and a fake enrolled sensor, so the app offers fingerprint
        // login.
        AndroidKeyStoreProvider.install();
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        shadowOf(context.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        ShadowFingerprintManager sensor = Shadow.extract(context.getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        Client c = member("7015550501");
        LoginActivity login = pinScreen(c.phone);
        type(login, R.id.editTextPin, "1234");
        opens(login, MainActivity.class);
        assertSame(c, signedIn());
        String stored = PreferenceManager.getDefaultSharedPreferences(context).getString("pin", null);
        assertNotNull(stored);
        // The PIN is kept in preferences, but not as the plain "1234".
        assertNotEquals("1234", stored);

        LoginActivity again = start();
        screen(again, LoginWithPinFragment.class);
        assertEquals(View.VISIBLE, again.findViewById(R.id.layoutFingerprint).getVisibility());
        // A successful scan is expected to fill the PIN field and log in without typing.
        sensor.authenticationSucceeds();
        opens(again, MainActivity.class);
        assertEquals("1234", text(again, R.id.editTextPin));
        assertSame(c, signedIn());
    }

    @Test
    public void changePhoneAndLogOut() {
        Client c = member("7015550601");
        // A session is created for this client and stored in the app, so start() opens the PIN
        // screen.
        String session = AppHost.newSession(c.phone);
        AppHost.storeSession(session, c.phone);
        LoginActivity login = start();
        screen(login, LoginWithPinFragment.class);
        click(login, R.id.textViewChangePhone);
        screen(AppHost.follow(login, LoginActivity.class), LoginFragment.class);
        // Changing the phone ends the session on the server and clears the stored phone.
        assertNull(server.state.session(session));
        assertEquals("", Preferences.getProfileString("PROFILE_PREFERENCES_CELL_PHONE", context));

        ProfileFragment profile = profile(AppHost.loggedIn());
        profile.getView().findViewById(R.id.buttonLogOut).performClick();
        dialog(context.getString(R.string.fragment_profile_log_out)).getActionButton(DialogAction.POSITIVE).performClick();
        opens(profile.getActivity(), LoginActivity.class);
        // Logout ends the seed session too; setUp puts it back for the next test.
        assertNull(server.state.session(AppHost.SEED_SESSION));
        assertEquals("", Preferences.getString("cookie", "", context));
    }

    @Test
    public void profileShowsAndChangesCityPasswordAndPin() {
        ProfileFragment profile = profile(AppHost.loggedIn());
        View view = profile.getView();
        AppHost.waitUntil("the profile", () -> AppHost.texts(view).containsAll(Arrays.asList(
                "Иван Петров", "AB12CD", "12 апреля 1985", "+77011234567", "Алматы", "ivan@example.com")));
        Client c = AppHost.seed();

        view.findViewById(R.id.imageViewCity).performClick();
        MaterialDialog cityDialog = dialog(context.getString(R.string.fragment_profile_change_city));
        Spinner cities = cityDialog.getCustomView().findViewById(R.id.spinnerCity);
        pick(cities, "Караганда");
        cityDialog.getActionButton(DialogAction.POSITIVE).performClick();
        toast(context.getString(R.string.fragment_profile_city_changed));
        AppHost.waitUntil("the new city", () -> AppHost.texts(view).contains("Караганда"));
        // Караганда is expected to be stored as cityId 8.
        assertEquals(8, c.cityId);

        view.findViewById(R.id.imageViewPass).performClick();
        MaterialDialog pass = dialog(context.getString(R.string.fragment_profile_change_pass));
        // A three-letter password and a mismatched pair are refused, and the dialog stays open.
        fill(pass, "password1", "abc", "abc");
        fill(pass, "password1", "secret12", "secret13");
        assertTrue(pass.isShowing());
        // A wrong old password reaches the server, which refuses it and leaves the password
        // unchanged.
        fill(pass, "wrong-old", "secret12", "secret12");
        toast("Неверно указан пароль клиента");
        assertEquals("password1", c.password);
        // Reopened for the final, valid attempt.
        view.findViewById(R.id.imageViewPass).performClick();
        fill(dialog(context.getString(R.string.fragment_profile_change_pass)), "password1", "secret12", "secret12");
        toast(context.getString(R.string.fragment_profile_pass_changed));
        assertEquals("secret12", c.password);

        // A stored PIN is planted so the test can check that changing the PIN removes it.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("pin", "encoded").apply();
        view.findViewById(R.id.imageViewPinCode).performClick();
        MaterialDialog pin = dialog(context.getString(R.string.fragment_profile_change_pin));
        TextView pinCode = pin.getCustomView().findViewById(R.id.editTextPinCode);
        pinCode.setText("123");
        pin.getActionButton(DialogAction.POSITIVE).performClick();
        // A three-digit PIN keeps the dialog open.
        assertTrue(pin.isShowing());
        pinCode.setText("4321");
        pin.getActionButton(DialogAction.POSITIVE).performClick();
        toast(context.getString(R.string.fragment_profile_pin_changed));
        assertEquals("4321", c.pin);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).contains("pin"));
    }

    @Test
    public void sessionUnknownToTheServerLogsOut() {
        // The app starts with a session the server does not know; the app must log out and clear
        // its stored session and phone.
        MainActivity main = AppHost.startMain("forgotten-session", AppHost.SEED_PHONE);
        toast("Сессия не существует или устарела");
        opens(main, LoginActivity.class);
        assertEquals("", Preferences.getString("cookie", "", context));
        assertEquals("", Preferences.getProfileString("PROFILE_PREFERENCES_CELL_PHONE", context));
    }

    /** A registered client with PIN 1234 and password "password1", known on this device. */
    private Client member(String phone) {
        // Creates the client under the state's monitor, the same lock the other tests use for
        // reads.
        synchronized (server.state) {
            Client c = server.state.newClient(phone);
            c.pin = "1234";
            c.password = "password1";
            c.devices.add(DEVICE);
            return c;
        }
    }

    private Client signedIn() {
        synchronized (server.state) {
            // The app's stored cookie is the session key; it maps back to a client, or to null
            // once logged out.
            return server.state.session(Preferences.getString("cookie", "", context));
        }
    }

    private static LoginActivity start() {
        // Assigns started as a side effect, so later stop or recreate calls act on this activity.
        return (started = Robolectric.buildActivity(LoginActivity.class).setup()).get();
    }

    /** From the start screen: the phone, then "log in". */
    private static LoginActivity pinScreen(String phone) {
        LoginActivity login = start();
        type(login, R.id.editTextCellPhone, phone);
        // buttonPreview, not buttonLogin, leads from the phone to the PIN screen.
        click(login, R.id.buttonPreview);
        screen(login, LoginWithPinFragment.class);
        return login;
    }

    private static LoginActivity passwordScreen(String phone) {
        LoginActivity login = pinScreen(phone);
        click(login, R.id.textViewLoginWithPassword);
        screen(login, LoginWithPasswordFragment.class);
        return login;
    }

    private static ProfileFragment profile(MainActivity main) {
        click(main, R.id.relativeLayoutHeader);
        return screen(main, ProfileFragment.class);
    }

    private static void pick(Spinner cities, String name) {
        for (int i = 0; i < cities.getCount(); i++) {
            // Matches by Russian name; if several match, the last one stays selected.
            if (((City) cities.getItemAtPosition(i)).getRussianName().equals(name)) {
                cities.setSelection(i);
            }
        }
    }

    private static void setPin(Activity a, String pin) {
        type(a, R.id.editTextPassword, pin);
        type(a, R.id.editTextRepeatPassword, pin);
        click(a, R.id.buttonNext);
    }

    private static void fill(MaterialDialog d, String old, String pass, String repeat) {
        ((TextView) d.getCustomView().findViewById(R.id.editTextOldPass)).setText(old);
        ((TextView) d.getCustomView().findViewById(R.id.editTextPass)).setText(pass);
        ((TextView) d.getCustomView().findViewById(R.id.editTextRepeatPass)).setText(repeat);
        d.getActionButton(DialogAction.POSITIVE).performClick();
    }

    private static String wrong(String code) {
        // Gives a four-digit code that always differs from the real one.
        return code.equals("0000") ? "1111" : "0000";
    }

    private static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    private static MaterialDialog dialog(String title) {
        // Waits until the latest dialog is a showing MaterialDialog with this exact title.
        AppHost.waitUntil("the dialog " + title, () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d instanceof MaterialDialog && d.isShowing() && title.equals(((MaterialDialog) d).getTitleView().getText().toString());
        });
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }
}
