/*
 * Wraps one private SharedPreferences file named "info" behind typed getters and setters. The
 * constructor creates a single editor, and every put reuses it and calls apply. Writes therefore
 * commit asynchronously, but later reads through the same preferences see them at once.
 */
package com.tallavia.Flashlight;

import android.content.Context;
import android.content.SharedPreferences;

import app.access.PrefsHandle;

public class PrefsStore implements PrefsHandle {
    private final SharedPreferences prefs;
    private final SharedPreferences.Editor editor;

    PrefsStore(Context context) {
        prefs = context.getSharedPreferences("info", Context.MODE_PRIVATE);
        editor = prefs.edit();
        editor.apply();
    }

    boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    int getInt(String key, int defValue) {
        return prefs.getInt(key, defValue);
    }

    Long getLong(String key, long defValue) {
        return prefs.getLong(key, defValue);
    }

    /**
     * Stores the current value plus one. For example, with the key absent and defValue 0, it
     * stores 1.
     */
    void incrementInt(String key, int defValue) {
        int value = getInt(key, defValue) + 1;

        editor.putInt(key, value).apply();
    }

    void putBoolean(String key, boolean value) {
        editor.putBoolean(key, value).apply();
    }

    void putInt(String key, int value) {
        editor.putInt(key, value).apply();
    }

    void putLong(String key, long value) {
        editor.putLong(key, value).apply();
    }
}
