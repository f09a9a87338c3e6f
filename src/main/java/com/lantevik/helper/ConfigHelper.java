/*
 * Thin string storage over one private SharedPreferences file, so every key read or written here
 * shares the same namespace.
 */
package com.lantevik.helper;

import android.content.Context;

/**
 * Keeps the voice settings of ConfigsAPI as strings in SharedPreferences.
 */
public class ConfigHelper {
    private static final String PREFS_NAME = "lantevik_config";

    /** Returns "" for a key never written. */
    public static String readStrConfig(String key, Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(key, "");
    }

    /** Written at once, since ConfigsAPI reads a default straight back after writing it. */
    public static void writeStrConfig(String key, String value, Context context) {
        // commit writes synchronously on the calling thread, and its boolean result is dropped.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(key, value)
                .commit();
    }
}
