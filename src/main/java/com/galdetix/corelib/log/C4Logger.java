/*
 * Wraps a log4j Logger so callers can log at six levels, each with a throwable variant, a
 * printf-style F variant and a plain S variant. Every logging call checks useLogcat and sends the
 * message either to android.util.Log under the app-name tag or to the wrapped log4j logger, never
 * both. Wrappers are cached by name in a static map, so the first getLogger call for a name fixes
 * its useLogcat setting until clearLoggers empties the cache. Log-file access goes through the
 * first RollingFileAppender attached directly to the wrapped logger.
 */
package com.galdetix.corelib.log;

import java.io.File;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Appender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.RollingFileAppender;

/**
 * Attempts to extend org.apache.log4j.Logger by supporting formatted -F 
 * methods and special logging Logs (to Logcat on Android, for example).
 */
public class C4Logger {
	Logger logger;
	/**
	 * Chosen once at construction; when true, log4j appenders and levels are bypassed for
	 * messages.
	 */
	boolean useLogcat;
	/**
	 * Used as the logcat tag for every message.
	 */
	String appName;
	
	private C4Logger(Logger logger, String appName, boolean useLogcat) {
		this.useLogcat = useLogcat;
		this.logger = logger;
		this.appName = appName;
	}
	
	/**
	 * Keyed by logger name and not synchronized; the root logger is never stored here.
	 */
	static Map<String, C4Logger> loggerMap = new HashMap<String, C4Logger>();
	static void clearLoggers() {
		loggerMap.clear();
	}

	/**
	 * Builds a fresh wrapper on each call rather than caching it.
	 */
	static C4Logger createRootLogger() {
		return new C4Logger(Logger.getRootLogger(), Log.getAppName(), Log.useLogcat());
	}
	
	/**
	 * Only appenders added to this logger itself are searched, not those inherited from parent
	 * loggers; returns null when none is a RollingFileAppender.
	 */
	private RollingFileAppender getFileAppender() {
		Enumeration e = logger.getAllAppenders();
		while (e.hasMoreElements()) {
			Appender a = (Appender) e.nextElement();
			if (a instanceof RollingFileAppender) {
				return (RollingFileAppender)a;
			}
		}
		return null;
	}
	
	static C4Logger getLogger(String name) {
		return getLogger(name, Log.useLogcat());
	}
	
	/**
	 * Maps log4j levels to logcat priorities, with FATAL going to wtf; ALL, OFF or any custom
	 * level throws.
	 */
	private void logcat(Level l, String s) {
		switch (l.toInt()) {
		case Level.TRACE_INT: android.util.Log.v(appName, s); break;
		case Level.DEBUG_INT: android.util.Log.d(appName, s); break;
		case Level.INFO_INT:  android.util.Log.i(appName, s); break;
		case Level.WARN_INT:  android.util.Log.w(appName, s); break;
		case Level.ERROR_INT: android.util.Log.e(appName, s); break;
		case Level.FATAL_INT: android.util.Log.wtf(appName, s); break;
		default: throw new RuntimeException("Unrecognized log level for logcat: " + l);
		}
	}
	
	private void logcat(Level l, String s, Throwable t) {
		switch (l.toInt()) {
		case Level.TRACE_INT: android.util.Log.v(appName, s, t); break;
		case Level.DEBUG_INT: android.util.Log.d(appName, s, t); break;
		case Level.INFO_INT:  android.util.Log.i(appName, s, t); break;
		case Level.WARN_INT:  android.util.Log.w(appName, s, t); break;
		case Level.ERROR_INT: android.util.Log.e(appName, s, t); break;
		case Level.FATAL_INT: android.util.Log.wtf(appName, s, t); break;
		default: throw new RuntimeException("Unrecognized log level for logcat: " + l);
		}
	}
	
	
	
	/**
	 * With no arguments the format string is returned untouched, so infoF("100%") logs "100%"
	 * instead of String.format throwing on the lone percent sign.
	 */
	private String stringFormat(String fmt, Object... args) {
		if (args.length == 0) return fmt;
		else return String.format(fmt, args);
	}

	public void debug(String s, Throwable t) {
		if (useLogcat) logcat(Level.DEBUG, s, t);
		else logger.debug(s, t);
	}

	public void debugF(String fmt, Object... args) {
		// The message is formatted before the level check, so the formatting cost is paid even
		// when log4j would discard the message.
		if (useLogcat) logcat(Level.DEBUG, stringFormat(fmt, args));
		else logger.debug(stringFormat(fmt, args));
	}

	public void debugS(String s) {
		if (useLogcat) logcat(Level.DEBUG, s);
		else logger.debug(s);
	}

	public void error(String s, Throwable t) {
		if (useLogcat) logcat(Level.ERROR, s, t);
		else logger.error(s, t);
	}

	public void errorF(String fmt, Object... args) {
		if (useLogcat) logcat(Level.ERROR, stringFormat(fmt, args));
		else logger.error(stringFormat(fmt, args));
	}

	public void errorS(String s) {
		if (useLogcat) logcat(Level.ERROR, s);
		else logger.error(s);
	}

	public void fatal(String s, Throwable t) {
		if (useLogcat) logcat(Level.FATAL, s, t);
		else logger.fatal(s, t);
	}

	public void fatalF(String fmt, Object... args) {
		if (useLogcat) logcat(Level.FATAL, stringFormat(fmt, args));
		else logger.fatal(stringFormat(fmt, args));
	}

	public void fatalS(String s) {
		if (useLogcat) logcat(Level.FATAL, s);
		else logger.fatal(s);
	}

	public Level getLevel() {
		// Log4j returns null here unless a level was set on this logger explicitly.
		return logger.getLevel();
	}

	public File getLogFile() {
		RollingFileAppender rfa = getFileAppender();
		// No rolling file appender means no file, so callers must handle null.
		if (rfa == null) return null;
		return new File(rfa.getFile());
	}

	public void info(String s, Throwable t) {
		if (useLogcat) logcat(Level.INFO, s, t);
		else logger.info(s, t);
	}

	public void infoF(String fmt, Object... args) {
		if (useLogcat) logcat(Level.INFO, stringFormat(fmt, args));
		else logger.info(stringFormat(fmt, args));
	}

	public void infoS(String s) {
		if (useLogcat) logcat(Level.INFO, s);
		else logger.info(s);
	}

	public void setLevel(Level l) {
		logger.setLevel(l);
	}

	public void trace(String s, Throwable t) {
		if (useLogcat) logcat(Level.TRACE, s, t);
		else logger.trace(s, t);
	}
	public void traceF(String fmt, Object... args) {
		if (useLogcat) logcat(Level.TRACE, stringFormat(fmt, args));
		else logger.trace(stringFormat(fmt, args));
	}

	public void traceS(String s) {
		if (useLogcat) logcat(Level.TRACE, s);
		else logger.trace(s);
	}

	public void truncateAndRollOver() {
		RollingFileAppender rfa = getFileAppender();
		// Does nothing when no rolling file appender is attached.
		if (rfa != null) rfa.rollOver();
	}

	public void warn(String s, Throwable t) {
		if (useLogcat) logcat(Level.WARN, s, t);
		else logger.warn(s, t);
	}

	public void warnF(String fmt, Object... args) {
		if (useLogcat) logcat(Level.WARN, stringFormat(fmt, args));
		else logger.warn(stringFormat(fmt, args));
	}

	public void warnS(String s) {
		if (useLogcat) logcat(Level.WARN, s);
		else logger.warn(s);
	}

	static C4Logger getLogger(String name, boolean useLogcat) {
		// A cached wrapper is returned even if its useLogcat differs from the argument.
		C4Logger l = loggerMap.get(name);
		if (l == null) {
			l = new C4Logger(Logger.getLogger(name), Log.getAppName(), useLogcat);
			loggerMap.put(name, l);
		}
		return l;
	}

	/**
	 * Set the log level, using a string.
	 * @param levelStr Desired log level. Any invalid string will default to DEBUG.
	 */
	public void setLevel(String levelStr) {
		logger.setLevel(Level.toLevel(levelStr));
	}
}
