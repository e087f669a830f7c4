/*
 * Static helpers read and write the app's key-value settings in three stores: the default shared
 * preferences for session, push registration and generic int, string and boolean values, a private
 * "PROFILE_PREFS" file for the user profile, and a private "TAXI_PREFERENCES" file for two route
 * points. The string constants are the keys callers pass in, so a value is found again only when
 * it is written and read with the same key through the same store. Every write goes through apply,
 * which updates the in-memory copy at once and saves to disk in the background.
 */
package lpm.kz.kopilka.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import lpm.kz.kopilka.objects.Profile;

/**
 * Extending PreferenceActivity lets the static methods use MODE_PRIVATE unqualified; onCreate just
 * calls the superclass.
 */
public class KPreferenceManager extends PreferenceActivity {

    /**
     * These keys live in the default preferences store, and Preferences declares the same "cookie"
     * and "registration_id" strings, so both classes reach the same session and token entries.
     */
    public static final String PREFERENCES_SESSION = "cookie";
    public static final String PREFERENCES_REGISTRATION_ID = "registration_id";
    public static final String PREFERENCES_APP_VERSION = "appVersion";

    /**
     * Preferences uses the same file name but different keys ("id" here versus
     * "PROFILE_PREFERENCES_ID" there), so a profile saved by one class is not read back by the
     * other's getter.
     */
    public static final String PROFILE_PREFERENCES = "PROFILE_PREFS";
    public static final String PROFILE_PREFERENCES_ID = "id";
    public static final String PROFILE_PREFERENCES_FIRST_NAME = "firstName";
    public static final String PROFILE_PREFERENCES_LAST_NAME = "lastName";
    public static final String PROFILE_PREFERENCES_BIRTH_DATE = "birthDate";
    public static final String PROFILE_PREFERENCES_CELL_PHONE = "cellPhone";
    public static final String PROFILE_PREFERENCES_EMAIL = "email";
    public static final String PROFILE_PREFERENCES_IS_SUBSCRIBED = "subscribed";

    /**
     * Point A and B coordinates are stored as floats and the addresses as strings, in their own
     * private file separate from the profile.
     */
    public static final String TAXI_PREFERENCES = "TAXI_PREFERENCES";
    public static final String TAXI_PREFERENCES_LAT_A = "latA";
    public static final String TAXI_PREFERENCES_LON_A = "lngA";
    public static final String TAXI_PREFERENCES_ADDRESS_A = "addressA";
    public static final String TAXI_PREFERENCES_LAT_B = "latB";
    public static final String TAXI_PREFERENCES_LON_B = "lngB";
    public static final String TAXI_PREFERENCES_ADDRESS_B = "addressB";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * The first read of a missing key also stores the given default, so that default sticks:
     * getIntPrefValue("x", 5, ctx) on an empty store saves and returns 5, and a later
     * getIntPrefValue("x", 9, ctx) still returns 5.
     */
    public static int getIntPrefValue(String name, int value, Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (!prefs.contains(name)) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(name, value);
            editor.apply();
        }
        return prefs.getInt(name, value);
    }
    public static void setIntPrefValue(String name, int value, Context context) {
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
        prefs.putInt(name, value);
        prefs.apply();
    }

    /**
     * Follows the same rule as getIntPrefValue: the default passed on the first read of a missing
     * key is saved and returned.
     */
    public static String getStringPrefValue(String name, String value, Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (!prefs.contains(name)) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(name, value);
            editor.apply();
        }
        return prefs.getString(name, value);
    }
    public static void setStringPrefValue(String name, String value, Context context) {
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
        prefs.putString(name, value );
        prefs.apply();
    }

    /**
     * Unlike the int and string getters, this one writes nothing, so a missing key reads as true
     * every time.
     */
    public static Boolean getBooleanPrefValue(String name, Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(name, true);
    }
    public static void setBooleanPrefValue(String name, Boolean value, Context context) {
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
        prefs.putBoolean(name, value);
        prefs.apply();
    }

    /**
     * Missing profile fields come back as empty strings and the subscription flag as false, so an
     * empty file yields a blank, unsubscribed Profile.
     */
    public static Profile getProfilePrefValue(Context context) {
        Profile profile = new Profile();
        SharedPreferences prefs = context.getSharedPreferences(PROFILE_PREFERENCES, MODE_PRIVATE);
        profile.setId(prefs.getString(PROFILE_PREFERENCES_ID, ""));
        profile.setFirstName(prefs.getString(PROFILE_PREFERENCES_FIRST_NAME, ""));
        profile.setLastName(prefs.getString(PROFILE_PREFERENCES_LAST_NAME, ""));
        profile.setBirthDate(prefs.getString(PROFILE_PREFERENCES_BIRTH_DATE, ""));
        profile.setCellPhone(prefs.getString(PROFILE_PREFERENCES_CELL_PHONE, ""));
        profile.setEmail(prefs.getString(PROFILE_PREFERENCES_EMAIL, ""));
        profile.setIsSubscribed(prefs.getBoolean(PROFILE_PREFERENCES_IS_SUBSCRIBED, false));
        return profile;
    }
    /**
     * All seven fields go into one editor and one apply, so they reach the store together rather
     * than one at a time.
     */
    public static void setProfilePrefValue(Context context, Profile profile) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PROFILE_PREFERENCES, MODE_PRIVATE).edit();
        prefs.putString(PROFILE_PREFERENCES_ID, profile.getId());
        prefs.putString(PROFILE_PREFERENCES_FIRST_NAME, profile.getFirstName());
        prefs.putString(PROFILE_PREFERENCES_LAST_NAME, profile.getLastName());
        prefs.putString(PROFILE_PREFERENCES_BIRTH_DATE, profile.getBirthDate());
        prefs.putString(PROFILE_PREFERENCES_CELL_PHONE, profile.getCellPhone());
        prefs.putString(PROFILE_PREFERENCES_EMAIL, profile.getEmail());
        prefs.putBoolean(PROFILE_PREFERENCES_IS_SUBSCRIBED, profile.isSubscribed());
        prefs.apply();
    }

    /**
     * Reads one profile field by key, returning "" when it is absent; pair it with the
     * PROFILE_PREFERENCES_* keys that setProfilePrefValue writes.
     */
    public static String getProfileStringPrefValue(String name, Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PROFILE_PREFERENCES, MODE_PRIVATE);
        return prefs.getString(name, "");
    }
    public static void setProfileStringPrefValue(String name, String value, Context context) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PROFILE_PREFERENCES, MODE_PRIVATE).edit();
        prefs.putString(name, value );
        prefs.apply();
    }

    /**
     * The taxi getters default to "" and 0f without writing, so an unset point reads as
     * coordinates 0,0 with an empty address.
     */
    public static String getTaxiStringPrefValue(String name, Context context) {
        SharedPreferences prefs = context.getSharedPreferences(TAXI_PREFERENCES, MODE_PRIVATE);
        return prefs.getString(name, "");
    }
    public static void setTaxiStringPrefValue(String name, String value, Context context) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(TAXI_PREFERENCES, MODE_PRIVATE).edit();
        prefs.putString(name, value);
        prefs.apply();
    }
    public static float getTaxiFloatPrefValue(String name, Context context) {
        SharedPreferences prefs = context.getSharedPreferences(TAXI_PREFERENCES, MODE_PRIVATE);
        return prefs.getFloat(name, 0f);
    }
    public static void setTaxiFloatPrefValue(String name, float value, Context context) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(TAXI_PREFERENCES, MODE_PRIVATE).edit();
        prefs.putFloat(name, value);
        prefs.apply();
    }
}
