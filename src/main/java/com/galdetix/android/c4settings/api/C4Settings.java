/*
 * Reads device-wide integer settings from the system's global table through static helpers on
 * nested holder classes, which cannot be instantiated.
 */
package com.galdetix.android.c4settings.api;

import android.content.ContentResolver;
import android.provider.Settings;

/**
 * The app's device-wide settings.
 */
public final class C4Settings {

    private C4Settings() {}

    /**
     * Settings kept in the system's global settings table.
     */
    public static final class C4Global {

        private C4Global() {}

        /**
         * @throws Settings.SettingNotFoundException when the setting is not set or not a number
         */
        public static int getInt(ContentResolver cr, String name) throws Settings.SettingNotFoundException {
            // No default is applied here, so callers that want a fallback must catch the exception
            // themselves.
            return Settings.Global.getInt(cr, name);
        }
    }
}
