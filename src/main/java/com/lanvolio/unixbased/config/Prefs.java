/*
 * Opens the app's private SharedPreferences file named settings, so every caller through getPrefs
 * shares the same stored values.
 */
package com.lanvolio.unixbased.config;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Prefs.java<br/>
 * Preference manager
 * <br/>
 */
public class Prefs {
    public static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }
}
