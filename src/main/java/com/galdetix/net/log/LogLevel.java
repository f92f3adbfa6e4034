package com.galdetix.net.log;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 <p>Set your global networking debug logging level (verbosity) with this enum. You can access log levels
 using {@link com.galdetix.net.executor.Executor#setLogLevel(LogLevel)} or {@link com.galdetix.net.executor.Executor#getLogLevel()}.</p>
 <p>Each log level also has a helper method accessible via
 {@link com.galdetix.net.log.LogLevel#log()} that may be used to easily add checks around
 unnecessary execution of code when not in debug mode.</p>
 @see com.galdetix.net.log.Logger
 @see com.galdetix.net.log.C4Logger */
public enum LogLevel {
    /**
     * Order matters: C4Logger compares ordinals, so each level includes everything below it.
     * Reordering changes what is logged.
     */
    NONE,
    BASIC,
    HEADERS,
    FULL;

    public static final String PREF_DEBUG_LOG_LEVEL = "_debug_log_level";
    /**
     * values() returns a new array on each call. This cached copy is indexed by stored ordinals.
     */
    public static final LogLevel[] LOG_LEVELS = LogLevel.values();

    /** Get the user's selected log level from the default shared preferences, {@link #FULL} if none is stored.
     */
    public static LogLevel getSelectedLogLevel(Context ctx) {
        // The stored int is an ordinal; a value outside 0..3 throws
        // ArrayIndexOutOfBoundsException.
        return LOG_LEVELS[PreferenceManager.getDefaultSharedPreferences(ctx).getInt(PREF_DEBUG_LOG_LEVEL, LogLevel.FULL.ordinal())];
    }


    public boolean log() {
        return this != LogLevel.NONE;
    }

    @Override
    public String toString() {
        return name();
    }
}
