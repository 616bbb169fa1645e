/*
 * Thin wrappers over one private SharedPreferences file, game_prefs, which holds flags such as
 * user_agreed.
 */
package com.calveno.survivorio.andcn.official;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's own preferences file. Payment preferences live in a file of their own and are not
 * touched by clear.
 */
public class SharedPreferencesUtils {
    private static final String PREF_NAME = "game_prefs";

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        return getPrefs(context).getBoolean(key, defaultValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        // apply() updates memory at once and writes to disk in the background, so a following
        // getBoolean already sees the new value.
        getPrefs(context).edit().putBoolean(key, value).apply();
    }

    public static void clear(Context context) {
        // Removes every key in game_prefs, including user_agreed.
        getPrefs(context).edit().clear().apply();
    }
}
