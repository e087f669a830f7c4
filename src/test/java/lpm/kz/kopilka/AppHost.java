package lpm.kz.kopilka;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import lpm.kz.kopilka.activities.LoginActivity;
import lpm.kz.kopilka.activities.MainActivity;
import lpm.kz.kopilka.activities.SplashActivity;
import lpm.kz.kopilka.fragments.KFragment;
import lpm.kz.kopilka.utilities.DB;
import lpm.kz.kopilka.utilities.Preferences;

import stubserver.State;
import stubserver.StubServer;

/** The host's part for tests and the start command: one replacement server per JVM, waiting on the app. */
public final class AppHost {

    /** The seed client of stubs/stubserver/seed.json and its open session. */
    public static final String SEED_PHONE = "7011234567";
    public static final String SEED_SESSION = "seed-session";

    private static StubServer server;

    private AppHost() {
    }

    /** This host has no geocoding service: an empty answer at once instead of the platform's 15 s wait. */
    @Implements(Geocoder.class)
    public static class NoGeocoder {
        @Implementation
        protected List<Address> getFromLocationName(String locationName, int maxResults) {
            return new ArrayList<>();
        }
    }

    /** Starts the replacement server once and points the app's kopilka.server setting at it. */
    public static synchronized StubServer server() {
        if (server == null) {
            server = StubServer.start(0);
            System.setProperty("kopilka.server", server.baseUrl());
        }
        return server;
    }

    public static State.Client seed() {
        return server().state.client(SEED_PHONE);
    }

    /** A new server session for the client with this phone. */
    public static String newSession(String phone) {
        synchronized (server().state) {
            return server.state.openSession(server.state.client(phone));
        }
    }

    /** The session and phone on the device, as a login leaves them. */
    public static void storeSession(String session, String phone) {
        Context context = RuntimeEnvironment.getApplication();
        Preferences.setString("cookie", session, context);
        Preferences.setProfileString("PROFILE_PREFERENCES_CELL_PHONE", phone, context);
    }

    public static void device(String androidId) {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
    }

    /** MainActivity as the seed client sees it after logging in, once its home screen has loaded. */
    public static MainActivity loggedIn() {
        server();
        return loaded(startMain(SEED_SESSION, SEED_PHONE));
    }

    /** MainActivity started on a device holding this session and phone. */
    public static MainActivity startMain(String session, String phone) {
        storeSession(session, phone);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Waits until the main screen has the client's profile, the balance and the cities, and every
     * server call it queued (AsyncTask runs them one at a time) has been answered.
     */
    public static MainActivity loaded(MainActivity main) {
        waitUntil("the profile, balance and cities", () -> !Preferences.getProfile(main).getCityId().isEmpty()
                && !text(main, R.id.textViewBalance).equals("0") && !DB.getInstance(main).getAllCities().isEmpty());
        AtomicBoolean answered = new AtomicBoolean();
        AsyncTask.SERIAL_EXECUTOR.execute(() -> answered.set(true));
        waitUntil("the queued calls", answered::get);
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** Runs the main looper until the condition holds; network answers arrive on other threads. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("timed out waiting for " + what);
    }

    /** Waits until the server has taken a call, then lets its answer reach the app. */
    public static void answered(String what, BooleanSupplier taken) {
        waitUntil(what, taken);
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper's delayed tasks for the given time (Handler.postDelayed, timers). */
    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }

    public static void toast(String text) {
        waitUntil("the toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Waits until the activity asks to start one of the type. */
    public static void opens(Activity from, Class<? extends Activity> type) {
        waitUntil(type.getSimpleName() + " to start", () -> {
            Intent next = shadowOf(from).peekNextStartedActivity();
            return next != null && next.getComponent().getClassName().equals(type.getName());
        });
    }

    /** Starts the activity that the given one asked for, as the system would. */
    public static <T extends Activity> T follow(Activity from, Class<T> expected) {
        opens(from, expected);
        return Robolectric.buildActivity(expected, shadowOf(from).getNextStartedActivity()).setup().get();
    }

    /** Taps the splash screen as a user does and gives the LoginActivity it opens. */
    public static LoginActivity leaveSplash(SplashActivity splash) {
        splash.findViewById(R.id.rootLayout).performClick();
        idleFor(400);
        return follow(splash, LoginActivity.class);
    }

    /** The fragment shown in the activity's frame. */
    public static Fragment shown(FragmentActivity activity) {
        activity.getSupportFragmentManager().executePendingTransactions();
        return activity.getSupportFragmentManager().findFragmentById(R.id.frameLayout);
    }

    /** Waits until the activity's frame shows a fragment of the type, and gives it. */
    public static <T extends Fragment> T screen(FragmentActivity activity, Class<T> type) {
        waitUntil(type.getSimpleName(), () -> type.isInstance(shown(activity)));
        return type.cast(shown(activity));
    }

    /** The titles of the drawer's rows, in order. */
    public static List<String> drawerRows(MainActivity main) {
        List<String> out = new ArrayList<>();
        ListView list = main.findViewById(R.id.listViewDrawer);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            out.add(((KFragment) list.getAdapter().getItem(i)).getTitle());
        }
        return out;
    }

    /** Taps the drawer row with this title (a group row opens or closes its sub-rows) and gives the screen shown. */
    public static Fragment drawer(MainActivity main, String title) {
        idleFor(10);
        int i = drawerRows(main).indexOf(title);
        if (i < 0) {
            fail("no drawer row " + title);
        }
        ((ListView) main.findViewById(R.id.listViewDrawer)).performItemClick(null, i, i);
        Fragment shown = shown(main);
        idleFor(10);
        return shown;
    }

    /** Visible texts of a view tree, in order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence t = ((TextView) view).getText();
            if (t != null && t.length() > 0) {
                out.add(t.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The first view of the type in the tree. */
    public static <T extends View> T find(View root, Class<T> type) {
        return find(root, type, null);
    }

    /** The first TextView in the tree showing the text. */
    public static TextView withText(View root, String text) {
        return find(root, TextView.class, text);
    }

    private static <T extends View> T find(View root, Class<T> type, String text) {
        T found = search(root, type, text);
        if (found == null) {
            fail("no " + type.getSimpleName() + (text == null ? "" : " " + text));
        }
        return found;
    }

    private static <T extends View> T search(View v, Class<T> type, String text) {
        if (type.isInstance(v) && (text == null || text.equals(((TextView) v).getText().toString()))) {
            return type.cast(v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = search(((ViewGroup) v).getChildAt(i), type, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The list's row showing the text, scrolled into view; null if none does. */
    public static View row(ListView list, String text) {
        for (int p = 0; p < list.getCount(); p++) {
            for (int i = 0; i < list.getChildCount(); i++) {
                if (texts(list.getChildAt(i)).contains(text)) {
                    return list.getChildAt(i);
                }
            }
            list.setSelection(p + 1);
            idleFor(50);
        }
        return null;
    }

    /** The map of the screen's MapView (the Maps stand-in). */
    public static GoogleMap map(View screen) {
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) screen.findViewById(R.id.mapView)).getMapAsync(m -> map[0] = m);
        idleFor(10);
        return map[0];
    }

    /** The content of the newest popup window (popup menu, picker). */
    public static View popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    /** A private field's value (a static one when target is a Class). */
    public static Object field(Object target, String name) throws Exception {
        return declared(target, name).get(target instanceof Class ? null : target);
    }

    public static void setField(Object target, String name, Object value) throws Exception {
        declared(target, name).set(target instanceof Class ? null : target, value);
    }

    /** Calls a private method by name and argument count (a static one when target is a Class). */
    public static Object call(Object target, String name, Object... args) throws Exception {
        for (Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target instanceof Class ? null : target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static Field declared(Object target, String name) throws Exception {
        Field f = (target instanceof Class ? (Class<?>) target : target.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
