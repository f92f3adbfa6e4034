/*
 * Gives static logging calls in the style of android.util.Log, all funnelled through log(). log()
 * formats the message when arguments are given, prefixes the tag and passes the result to the
 * matching level of com.galdetix.corelib.log.Log. Overloads that take no tag log the bare message.
 * Overloads that end in Object... msg join the parts instead of formatting them.
 */
package com.galdetix.util;

import com.galdetix.corelib.log.Log;

import java.io.File;

import android.content.Context;

/**
 * Android-Log-style logging (tag, message, throwable, format arguments) handed on to
 * com.galdetix.corelib.log.Log, which MyHomeApplication initialises.
 */
public final class Ln
{
    private Ln()
    {
    }

    /**
     * Without arguments the message is never formatted, so a '%' in it is logged as it stands.
     */
    public static void v(String msg) { log('v', null, null, msg); }
    public static void v(String tag, Throwable t) { log('v', tag, t, ""); }
    public static void v(String tag, String fmt, Object... args) { log('v', tag, null, fmt, args); }

    public static void d(String msg) { log('d', null, null, msg); }
    public static void d(String tag, Throwable t) { log('d', tag, t, ""); }
    /**
     * Java prefers this fixed-arity overload to the varargs one when the third argument is a
     * Throwable.
     */
    public static void d(String tag, String msg, Throwable t) { log('d', tag, t, msg); }
    public static void d(String tag, String fmt, Object... args) { log('d', tag, null, fmt, args); }
    public static void d(Throwable t, String fmt, Object... args) { log('d', null, t, fmt, args); }

    public static void i(String msg) { log('i', null, null, msg); }
    public static void i(String tag, Throwable t) { log('i', tag, t, ""); }
    /**
     * The parts are joined with no separator: i("T", null, "a", 1) logs "T: a1".
     */
    public static void i(String tag, Throwable t, Object... msg) { log('i', tag, t, join(msg)); }
    public static void i(String tag, String fmt, Object... args) { log('i', tag, null, fmt, args); }

    public static void w(String msg) { log('w', null, null, msg); }
    public static void w(String tag, Throwable t) { log('w', tag, t, ""); }
    public static void w(String tag, String msg, Throwable t) { log('w', tag, t, msg); }
    public static void w(String tag, Throwable t, Object... msg) { log('w', tag, t, join(msg)); }
    public static void w(String tag, String fmt, Object... args) { log('w', tag, null, fmt, args); }

    public static void e(String msg) { log('e', null, null, msg); }
    public static void e(Throwable t) { log('e', null, t, ""); }
    public static void e(String tag, Throwable t) { log('e', tag, t, ""); }
    public static void e(String tag, String msg, Throwable t) { log('e', tag, t, msg); }
    public static void e(String tag, Throwable t, Object... msg) { log('e', tag, t, join(msg)); }
    public static void e(String tag, String fmt, Object... args) { log('e', tag, null, fmt, args); }
    public static void e(Throwable t, String fmt, Object... args) { log('e', null, t, fmt, args); }

    private static String join(Object[] parts)
    {
        StringBuilder sb = new StringBuilder();
        for (Object part : parts)
        {
            sb.append(part);
        }
        return sb.toString();
    }

    private static void log(char level, String tag, Throwable t, String msg, Object... args)
    {
        // Ln.d("Net", "got %d", 3) logs "Net: got 3". A format that does not fit its arguments
        // makes String.format throw.
        if (args.length > 0)
        {
            msg = String.format(msg, args);
        }
        if (tag != null)
        {
            msg = tag + ": " + msg;
        }
        switch (level)
        {
            case 'v': Log.trace(msg, t); break;
            case 'd': Log.debug(msg, t); break;
            case 'i': Log.info(msg, t); break;
            case 'w': Log.warn(msg, t); break;
            // 'e' and any other letter log as errors.
            default:  Log.error(msg, t); break;
        }
    }

    public static String getStackTraceString(Throwable t)
    {
        return android.util.Log.getStackTraceString(t);
    }

    public static File getLogFile()
    {
        return Log.getLogFile();
    }

    /**
     * Turns debug logging on (DEBUG) or back to warnings only (WARN).
     */
    public static void configureLog(Context context, boolean enabled)
    {
        // The context is not used. Only the level name passed to Log changes.
        Log.setLevel(enabled ? "DEBUG" : "WARN");
    }
}
