/*
 * Reads and writes ints in the private preference file ottweb. It gets the file through LitePal's
 * stored application context, so it relies on LitePal having been initialised.
 */
package com.example.ottweb.utils;

import android.content.Context;
import android.content.SharedPreferences;

import org.litepal.LitePalApplication;

public class SharedPreferencesUtil {
    private static final String NAME = "ottweb";

    private static SharedPreferences getPreferences() {
        return LitePalApplication.getContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static int getInt(String key, int defValue) {
        return getPreferences().getInt(key, defValue);
    }

    public static void saveInt(String key, int value) {
        // apply updates the in-memory values at once and writes to disk asynchronously.
        getPreferences().edit().putInt(key, value).apply();
    }
}
