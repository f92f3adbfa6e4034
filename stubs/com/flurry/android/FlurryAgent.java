/*
 * Stand-in for the Flurry analytics agent (not served here): the calls the app makes, writing
 * sessions and events to the Android log instead of sending them.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Logs sessions and events to the Android log, timing each timed event from its start to its end;
 * unlike the Flurry SDK, it sends nothing.
 */
public final class FlurryAgent {
    private static final String TAG = "FlurryAgent";
    private static final Map<String, Long> sTimedEvents = new HashMap<>();
    private static long sContinueSessionMillis;
    private static String sApiKey;

    private FlurryAgent() {
    }

    public static void setContinueSessionMillis(long millis) {
        sContinueSessionMillis = millis;
    }

    public static void onStartSession(Context context, String apiKey) {
        sApiKey = apiKey;
        Log.i(TAG, "session started for " + apiKey + " (continues for " + sContinueSessionMillis + " ms)");
    }

    public static void onEndSession(Context context) {
        Log.i(TAG, "session ended for " + sApiKey);
    }

    public static void logEvent(String eventName, Map<String, String> parameters) {
        Log.i(TAG, "event " + eventName + " " + parameters);
    }

    public static synchronized void logEvent(String eventName, boolean timed) {
        if (timed) {
            sTimedEvents.put(eventName, System.currentTimeMillis());
        }
        Log.i(TAG, "event " + eventName + (timed ? " started" : ""));
    }

    public static synchronized void endTimedEvent(String eventName) {
        Long start = sTimedEvents.remove(eventName);
        Log.i(TAG, "event " + eventName + " ended"
                + (start == null ? "" : " after " + (System.currentTimeMillis() - start) + " ms"));
    }
}
