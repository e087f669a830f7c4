/*
 * Static helpers store strings and booleans in the default shared preferences, and a full user
 * profile with invite code, city and three counters in the private "PROFILE_PREFS" file. The plain
 * string and boolean getters save the supplied default when the key is missing, so the first
 * default used for a key becomes its stored value. The string getter and setter cope with a
 * missing context, while the boolean and profile methods use the context directly.
 */
package lpm.kz.kopilka.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import lpm.kz.kopilka.objects.Profile;

/**
 * Extending PreferenceActivity lets the static methods use MODE_PRIVATE unqualified; onCreate only
 * calls the superclass.
 */
public class Preferences extends PreferenceActivity {

    /**
     * These are the same key strings as PREFERENCES_SESSION and PREFERENCES_REGISTRATION_ID in
     * KPreferenceManager, so both classes share these entries in the default store.
     */
    public static final String PREFERENCES_SESSION = "cookie";
    public static final String PREFERENCES_GCM_PUSH_TOKEN = "registration_id";

    /**
     * This is the same file as KPreferenceManager's profile store, but every key here carries the
     * PROFILE_PREFERENCES_ prefix, so neither class sees the other's profile fields.
     */
    public static final String PROFILE_PREFERENCES = "PROFILE_PREFS";
    public static final String PROFILE_PREFERENCES_ID = "PROFILE_PREFERENCES_ID";
    public static final String PROFILE_PREFERENCES_FIRST_NAME = "PROFILE_PREFERENCES_FIRST_NAME";
    public static final String PROFILE_PREFERENCES_LAST_NAME = "PROFILE_PREFERENCES_LAST_NAME";
    public static final String PROFILE_PREFERENCES_INVITE_CODE = "PROFILE_PREFERENCES_INVITE_CODE";
    public static final String PROFILE_PREFERENCES_BIRTH_DATE = "PROFILE_PREFERENCES_BIRTH_DATE";
    public static final String PROFILE_PREFERENCES_CELL_PHONE = "PROFILE_PREFERENCES_CELL_PHONE";
    public static final String PROFILE_PREFERENCES_EMAIL = "PROFILE_PREFERENCES_EMAIL";
    public static final String PROFILE_PREFERENCES_CITYID = "PROFILE_PREFERENCES_CITYID";
    public static final String PROFILE_PREFERENCES_IS_SUBSCRIBED = "PROFILE_PREFERENCES_IS_SUBSCRIBED";
    public static final String PROFILE_PREFERENCES_ANDROID_COUNT = "PROFILE_PREFERENCES_ANDROID_COUNT";
    public static final String PROFILE_PREFERENCES_TOKENS_COUNT = "PROFILE_PREFERENCES_TOKENS_COUNT";
    public static final String PROFILE_PREFERENCES_GIFTS_COUNT = "PROFILE_PREFERENCES_GIFTS_COUNT";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * With no context the method returns "" and stores nothing. Otherwise a missing key is first
     * saved with the given default, so getString("k", "a", ctx) followed by getString("k", "b",
     * ctx) returns "a" both times.
     */
    public static String getString(String name, String value, Context context) {
        if (context != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            if (!prefs.contains(name)) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(name, value);
                editor.apply();
            }
            return prefs.getString(name, value);
        } else {
            return "";
        }
    }

    /**
     * Any exception thrown while opening or editing the store is printed and dropped, so the
     * caller gets no sign that the write failed.
     */
    public static void setString(String name, String value, Context context) {

        try {
            SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
            prefs.putString(name, value);
            prefs.apply();

        } catch (Exception e) {

            e.printStackTrace();

        }

    }

    /**
     * Follows the same save-default-on-first-read rule as getString, but has no null-context
     * guard.
     */
    public static boolean getBoolean(String name, boolean value, Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (!prefs.contains(name)) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(name, value);
            editor.apply();
        }
        return prefs.getBoolean(name, value);
    }
    public static void setBoolean(String name, boolean value, Context context) {
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
        prefs.putBoolean(name, value);
        prefs.apply();
    }

    /**
     * Missing text fields read as "", the subscription flag as false and the three counters as 0.
     */
    public static Profile getProfile(Context context) {
        Profile profile = new Profile();
        SharedPreferences prefs = context.getSharedPreferences(PROFILE_PREFERENCES, MODE_PRIVATE);
        profile.setId(prefs.getString(PROFILE_PREFERENCES_ID, ""));
        profile.setFirstName(prefs.getString(PROFILE_PREFERENCES_FIRST_NAME, ""));
        profile.setLastName(prefs.getString(PROFILE_PREFERENCES_LAST_NAME, ""));
        profile.setInviteCode(prefs.getString(PROFILE_PREFERENCES_INVITE_CODE, ""));
        profile.setBirthDate(prefs.getString(PROFILE_PREFERENCES_BIRTH_DATE, ""));
        profile.setCellPhone(prefs.getString(PROFILE_PREFERENCES_CELL_PHONE, ""));
        profile.setEmail(prefs.getString(PROFILE_PREFERENCES_EMAIL, ""));
        profile.setCityId(prefs.getString(PROFILE_PREFERENCES_CITYID, ""));
        profile.setIsSubscribed(prefs.getBoolean(PROFILE_PREFERENCES_IS_SUBSCRIBED, false));
        profile.setAndroidCount(prefs.getInt(PROFILE_PREFERENCES_ANDROID_COUNT, 0));
        profile.setTokensCount(prefs.getInt(PROFILE_PREFERENCES_TOKENS_COUNT, 0));
        profile.setGiftsCount(prefs.getInt(PROFILE_PREFERENCES_GIFTS_COUNT, 0));
        return profile;
    }
    /**
     * All twelve fields go through one editor and a single apply, so they reach the store
     * together.
     */
    public static void setProfile(Context context, Profile profile) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PROFILE_PREFERENCES, MODE_PRIVATE).edit();
        prefs.putString(PROFILE_PREFERENCES_ID, profile.getId());
        prefs.putString(PROFILE_PREFERENCES_FIRST_NAME, profile.getFirstName());
        prefs.putString(PROFILE_PREFERENCES_LAST_NAME, profile.getLastName());
        prefs.putString(PROFILE_PREFERENCES_INVITE_CODE, profile.getInviteCode());
        prefs.putString(PROFILE_PREFERENCES_BIRTH_DATE, profile.getBirthDate());
        prefs.putString(PROFILE_PREFERENCES_CELL_PHONE, profile.getCellPhone());
        prefs.putString(PROFILE_PREFERENCES_EMAIL, profile.getEmail());
        prefs.putString(PROFILE_PREFERENCES_CITYID, profile.getCityId());
        prefs.putBoolean(PROFILE_PREFERENCES_IS_SUBSCRIBED, profile.isSubscribed());
        prefs.putInt(PROFILE_PREFERENCES_ANDROID_COUNT, profile.getAndroidCount());
        prefs.putInt(PROFILE_PREFERENCES_TOKENS_COUNT, profile.getTokensCount());
        prefs.putInt(PROFILE_PREFERENCES_GIFTS_COUNT, profile.getGiftsCount());
        prefs.apply();
    }

    /**
     * Reads one profile field by key, returning "" when it is absent. Use only string-valued keys:
     * the counters and the subscription flag are stored as int and boolean, and
     * SharedPreferences.getString throws ClassCastException for those.
     */
    public static String getProfileString(String name, Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PROFILE_PREFERENCES, MODE_PRIVATE);
        return prefs.getString(name, "");
    }
    /**
     * Writes one profile string without touching the other fields; a later setProfile call
     * overwrites it.
     */
    public static void setProfileString(String name, String value, Context context) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PROFILE_PREFERENCES, MODE_PRIVATE).edit();
        prefs.putString(name, value );
        prefs.apply();
    }
}
