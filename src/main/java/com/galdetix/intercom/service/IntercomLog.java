/*
 * Static logging facade for the intercom code. Each of d, e, f, i, w and v sends a message to
 * Android logcat if a flag is set, and otherwise to a corelib logger. initialize reads the debug
 * and logcat flags from system properties and switches from the root logger to one named
 * "intercom". set_level records a level and applies it to that logger. Logcat messages are wrapped
 * as "*** message ***" with the tag passed separately; the corelib logger, which takes no tag,
 * gets "*** tag::message ***". All state is static and shared across the process.
 */
package com.galdetix.intercom.service;

import intercom.logging.IntercomLogFormat;

import com.galdetix.corelib.log.C4Logger;
import com.galdetix.corelib.log.Log;
import com.galdetix.corelib.os.SystemProperties;

import java.io.File;

public class IntercomLog {
    /**
     * Starts as the root logger so messages logged before initialize still go somewhere;
     * initialize replaces it.
     */
    private static C4Logger intercom_log_ = Log.getRootLogger();
    /**
     * Tracks only what set_level last applied; this Warn default is not pushed to the logger when
     * the class loads.
     */
    private static loglvl cur_level_ = loglvl.Warn;
    private static boolean enable_logcat_ = false;
    private static boolean enable_debug_ = false;
    private static String TAG = "IntercomLogger";
    private static final String app_name_ = "intercom";
    private static final String enable_debug_prop_name_ = "persist.c4.prf.enable.debug";
    private static final String enable_logcat_prop_name_ = "persist.c4.prf.enable.logcat";

    public enum loglvl {
        All,
        Trace,
        Debug,
        Info,
        Warn,
        Error,
        Fatal,
        Off,
    }

    public static boolean get_debug() {
        return enable_debug_;
    }

    public static loglvl get_level() {
        return cur_level_;
    }

    public static boolean get_logcat() {
       return enable_logcat_;
    }

    /**
     * Example: d("Svc", "up") writes "*** Svc::up ***" at debug level to the corelib logger, or
     * "*** up ***" under tag "Svc" to logcat.
     */
    public static void d(String tag, String message) {
        if (IntercomLog.get_logcat()) {
            android.util.Log.d(tag, format_msg(message));
        } else {
            if (null != intercom_log_) {
                intercom_log_.debugS(format_msg(tag, message));
            }
        }
    }

    public static void e(String tag, String message) {
        if (IntercomLog.get_logcat()) {
            android.util.Log.e(tag, format_msg(message));
        } else {
            if (null != intercom_log_) {
                intercom_log_.errorS(format_msg(tag, message));
            }
        }
    }

    public static void f(String tag, String message) {
        if (IntercomLog.get_logcat()) {
            // Fatal messages go to logcat through Log.wtf, Android's call for conditions that
            // should never happen.
            android.util.Log.wtf(tag, format_msg(message));
        } else {
            if (null != intercom_log_) {
                intercom_log_.fatalS(format_msg(tag, message));
            }
        }
    }

    public static void i(String tag, String message) {
        if (IntercomLog.get_logcat()) {
            android.util.Log.i(tag, format_msg(message));
        } else {
            if (null != intercom_log_) {
                intercom_log_.infoS(format_msg(tag, message));
            }
        }
    }
    public static void w(String tag, String message) {
        if (IntercomLog.get_logcat()) {
            android.util.Log.w(tag, format_msg(message));
        } else {
            if (null != intercom_log_) {
                intercom_log_.warnS(format_msg(tag, message));
            }
        }
    }

    public static void v(String tag, String message) {
        if (IntercomLog.get_logcat()) {
            android.util.Log.v(tag, format_msg(message));
        } else {
            if (null != intercom_log_) {
                intercom_log_.traceS(format_msg(tag, message));
            }
        }
    }

    public static void initialize() {
        final String enableDebug = SystemProperties.get(enable_debug_prop_name_);
        // An empty property leaves the flag unchanged; any other value turns it on only if it
        // equals "true" ignoring letter case, and off otherwise.
        if(!enableDebug.isEmpty()) {
            IntercomLog.set_debug(enableDebug.toLowerCase().equals("true"));
        }

        final String enableLogcat = SystemProperties.get(enable_logcat_prop_name_);
        if(!enableLogcat.isEmpty()) {
            IntercomLog.set_logcat(enableLogcat.toLowerCase().equals("true"));
        }

        // Runs on every initialize, so later log calls go to the "intercom" logger instead of the
        // root one.
        intercom_log_ = Log.getLogger(app_name_);
        // The level changes only when debug is on; otherwise neither cur_level_ nor the logger's
        // level is touched.
        if (IntercomLog.get_debug())
            IntercomLog.set_level(loglvl.Debug);
    }

    /**
     * Only creates or deletes a marker file; it does not change enable_logcat_, so routing in d, e
     * and the others stays as it was. An existing file when enabling, or a missing one when
     * disabling, logs nothing.
     */
    public static void log_cat(boolean enable) {
        final String cmd_file = "/data/local/tmp/c4.logging.use.logcat";
        if (enable) {
            try {
                File fout = new File(cmd_file);
                if (!fout.exists()) {
                    boolean created = fout.createNewFile();
                    if (created) {
                        d(TAG, "LogCat enable succeeded");
                    } else {
                        w(TAG, "LogCat enable failed");
                    }
                }
            } catch(Exception e) {
                e(TAG, IntercomLogFormat.newBuilder("LogCat enable exception: ").append(e.toString()).toString());
            }
        } else {
            try {
                File fin = new File(cmd_file);
                if (fin.exists()) {
                    boolean deleted = fin.delete();
                    if (deleted) {
                        d(TAG, "LogCat disable succeeded");
                    } else {
                        w(TAG, "LogCat disable failed");
                    }
                }
            } catch(Exception e) {
                e(TAG, IntercomLogFormat.newBuilder("LogCat disable exception: ").append(e.toString()).toString());
            }
        }
    }

    public static void log_level(loglvl lvl) {
        // Maps each enum constant to the level-name string the corelib logger accepts; every
        // listed constant has its own case, so default is not reached by any of them.
        switch (lvl) {
            case All:
                intercom_log_.setLevel("ALL");
                break;
            case Trace:
                intercom_log_.setLevel("TRACE");
                break;
            case Debug:
                intercom_log_.setLevel("DEBUG");
                break;
            case Info:
                intercom_log_.setLevel("INFO");
                break;
            case Warn:
                intercom_log_.setLevel("WARN");
                break;
            case Error:
                intercom_log_.setLevel("ERROR");
                break;
            case Fatal:
                intercom_log_.setLevel("FATAL");
                break;
            case Off:
                intercom_log_.setLevel("OFF");
                break;
            default:
                intercom_log_.setLevel("WARN");
                break;
        }
    }

    public static void set_debug(boolean debug) {
        enable_debug_ = debug;
    }

    public static void set_level(loglvl lvl) {
        // Records the level before applying it, so get_level returns what was asked for.
        cur_level_ = lvl;
        log_level(lvl);
    }

    public static void set_logcat(boolean logcat) {
        enable_logcat_ = logcat;
    }

    private static String format_msg(String message) {
        return IntercomLogFormat.joinThree("*** ", message, " ***");
    }

    private static String format_msg(String tag, String message) {
        return IntercomLog.format_msg(IntercomLogFormat.joinThree(tag, "::", message));
    }
}
