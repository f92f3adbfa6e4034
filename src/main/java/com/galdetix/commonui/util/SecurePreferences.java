/*
 * Stores and reads single string values in one private SharedPreferences file, writing each change
 * before put returns.
 */
package com.galdetix.commonui.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * String values kept in the SharedPreferences file prefsName. This is a plain SharedPreferences
 * wrapper: values and keys are stored as given, not encrypted; secretKey and encryptKeys are taken
 * for the callers' sake only.
 */
public class SecurePreferences {
    private final SharedPreferences mPreferences;

    public SecurePreferences(Context context, String prefsName, String secretKey, boolean encryptKeys) {
        mPreferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    /**
     * A null value removes the key.
     */
    public void put(String key, String value) {
        if (value == null) {
            // commit writes synchronously on the calling thread, so a getString right after put
            // sees the new value or the removal.
            mPreferences.edit().remove(key).commit();
        } else {
            mPreferences.edit().putString(key, value).commit();
        }
    }

    /**
     * @return the stored value, or null when there is none
     */
    public String getString(String key) {
        return mPreferences.getString(key, null);
    }
}
