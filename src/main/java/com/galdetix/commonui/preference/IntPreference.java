/*
 * Wraps a single int preference: get reads it, falling back to the default when the key is absent,
 * and set stores it.
 */
package com.galdetix.commonui.preference;

import android.content.SharedPreferences;

/**
 * One int value kept in SharedPreferences under a fixed key.
 */
public class IntPreference {
    private final SharedPreferences mPreferences;
    private final String mKey;
    private final int mDefaultValue;

    public IntPreference(SharedPreferences preferences, String key, int defaultValue) {
        mPreferences = preferences;
        mKey = key;
        mDefaultValue = defaultValue;
    }

    public int get() {
        return mPreferences.getInt(mKey, mDefaultValue);
    }

    public void set(int value) {
        // apply changes the in-memory value at once and writes it to disk in the background.
        mPreferences.edit().putInt(mKey, value).apply();
    }
}
