/*
 * Lists the web service environments with their base URLs and one shared application id.
 * getSelectedEnvironment picks one by the ordinal stored in the default shared preferences.
 * getBaseUrl lets a system property replace every base URL.
 */
package com.galdetix.net;

import android.content.Context;
import android.preference.PreferenceManager;

import com.galdetix.director.BuildConfig;

/**
 * The web service environments; the debug settings store the chosen one's ordinal under
 * "_debug_environment". The system property "galdetix.cloud.url" (e.g. "http://127.0.0.1:8380")
 * points every environment at another service, such as the stand-in of a run or test.
 */
public enum C4V1Environment implements Environment {
    DEVELOPMENT("https://apis.dev.vendor.example"),
    STAGING("https://apis.stg.vendor.example"),
    PRODUCTION("https://apis.vendor.example");

    public static final String PREF_DEBUG_ENVIRONMENT = "_debug_environment";
    public static final String PROPERTY_URL = "galdetix.cloud.url";
    /**
     * values() is cached so ordinal lookups don't copy the array each time. Reordering the
     * constants changes which environment a stored ordinal selects.
     */
    public static final C4V1Environment[] ENVIRONMENTS = values();

    private static final String APPLICATION_ID = "mobile-navigator";

    private final String mBaseUrl;

    C4V1Environment(String baseUrl) {
        mBaseUrl = baseUrl;
    }

    public static C4V1Environment getSelectedEnvironment(Context context) {
        // The stored int must be a valid index into ENVIRONMENTS. With nothing stored, the ordinal
        // of the constant named by BuildConfig.DEFAULT_ENVIRONMENT is used.
        return ENVIRONMENTS[PreferenceManager.getDefaultSharedPreferences(context)
                .getInt(PREF_DEBUG_ENVIRONMENT, valueOf(BuildConfig.DEFAULT_ENVIRONMENT).ordinal())];
    }

    @Override
    public String getApplicationId() {
        return APPLICATION_ID;
    }

    @Override
    public String getBaseUrl() {
        // The property is read on each call, so setting it at run time affects the next URL that
        // is built.
        return System.getProperty(PROPERTY_URL, mBaseUrl);
    }
}
