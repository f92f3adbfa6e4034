/*
 * Builds and loads a log4j properties file for one application, writes it to disk and reloads it
 * on broadcast intents. initialize() runs the whole sequence: it checks marker paths to choose
 * logcat mode and the storage root, loads default level, layout and pattern, registers a receiver,
 * and places the conf file. It then builds the file text, compares a stored signature to decide
 * whether to rewrite the file, configures log4j from it and replaces the root logger. All state is
 * held in static fields shared by every method, so initialize() must run before the conf-file,
 * reload and level-default methods are used. The static logging methods all forward to the current
 * root logger.
 */
package com.galdetix.corelib.log;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.galdetix.corelib.os.SystemProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Properties;
import java.util.Scanner;

import org.apache.log4j.Level;
import org.apache.log4j.PropertyConfigurator;

public final class Log
{
    /**
     * The three %s slots take the layout class, the conversion pattern and the root level, in that
     * order. They are filled only when the defaults file under C4_CONF_DIR is absent or
     * unreadable. Because the pattern is passed as an argument, its own % signs are not parsed by
     * String.format.
     */
    static final String DEFAULT_CONF_TEMPLATE = "# The default logger configuration.\n" +
        "#\n" +
        "# Set the root appender to a file appender.\n" +
        "#\n" +
        "log4j.appender.rootAppender                 = org.apache.log4j.RollingFileAppender\n" +
        "log4j.appender.rootAppender.MaxFileSize     = 1MB\n" +
        "log4j.appender.rootAppender.MaxBackupIndex  = 15\n" +
        "log4j.appender.rootAppender.Append          = true\n" +
        "#\n" +
        "# Layout for root appender.\n" +
        "#\n" +
        "log4j.appender.rootAppender.layout = %s\n" +
        "log4j.appender.rootAppender.layout.ConversionPattern = %s\n" +
        "#\n" +
        "# Set the root logger log level and appender.\n" +
        "#\n" +
        "log4j.rootLogger = %s, rootAppender\n";

    /**
     * Only the existence of this path is checked; its contents are never read. When it exists,
     * initialize() skips every conf-file step.
     */
    public static final String FEATURE_FILE_USE_LOGCAT =
        "/data/local/tmp/c4.logging.use.logcat";
    private static final String DEFAULT_CONF_DIR = "control4/etc/logging";

    public static final String DEFAULT_LOG_DIR = "control4/var/log/debug";

    /**
     * The existence of this directory is what sets isC4Device_. It also selects /data as the
     * storage root and makes this directory the conf file's location.
     */
    static final String C4_CONF_DIR = "/data/control4/etc/logging";

    /**
     * When present, this file supplies the default level, layout and pattern, and its full text
     * becomes the top section of every generated conf file.
     */
    private static final String C4_DEFAULTS_CONF_FILE = C4_CONF_DIR + "/default_log4j.conf";

    private static final Level DEFAULT_LEVEL = Level.ERROR;

    /**
     * Positional slots: %1 appender name, %3 log directory, %4 file name, %5 conversion pattern.
     * %2 is passed the level but the template never references it.
     */
    static final String FILE_APPENDER_CONF_TEMPLATE =
        "log4j.appender.%1$s                 = org.apache.log4j.RollingFileAppender\n" +
        "log4j.appender.%1$s.MaxFileSize     = 1MB\n" +
        "log4j.appender.%1$s.MaxBackupIndex  = 15\n" +
        "log4j.appender.%1$s.Append          = true\n" +
        "log4j.appender.%1$s.File            = %3$s/%4$s\n" +
        "log4j.appender.%1$s.layout          = org.apache.log4j.PatternLayout\n" +
        "log4j.appender.%1$s.layout.ConversionPattern = %5$s\n";

    /**
     * Slots: %1 logger name, %2 level, %3 an optional "# " prefix, %4 the appender suffix. For
     * example, a logger "net" with no level, default ERROR and no file yields additivity false and
     * a commented-out line "# log4j.logger.net = ERROR, rootAppender".
     */
    static final String NAMED_LOGGER_CONF_TEMPLATE =
        "log4j.additivity.%1$s               = false\n" +
        "%3$slog4j.logger.%1$s                   = %2$s%4$s\n\n";

    /**
     * The single %s receives the log directory joined with getLogFileName(), for example logDir_ +
     * "/myapp.log" for the app name "myapp". The rootLogger line is written commented out.
     */
    static final String FILE_ROOTAPPENDER_CONF_TEMPLATE =
        "# Root appender file.\n" +
        "log4j.appender.rootAppender.File = %s\n\n" +
        "# Enable debug logging for this application.\n" +
        "# log4j.rootLogger = DEBUG, rootAppender\n";

    private static final String LOG4J_DO_NOT_COMPLAIN = "log4j.defaultInitOverride";

    /**
     * Key in the default SharedPreferences under which hasConfContentsChanged() stores the last
     * conf signature.
     */
    static final String PREF_KEY_CONF_CONTENTS = "com.galdetix.log.conf.contents.signature";

    /**
     * Used whenever no defaults file supplies a pattern. It is also used for the root appender
     * when the defaults file has no layout key.
     */
    static final String DEFAULT_CONVERSION_PATTERN = "%d{ISO8601} %d{Z} [%t] %p: %m%n";
    static final String DEFAULT_LAYOUT = "org.apache.log4j.PatternLayout";

    // Use /data on c4 devices, otherwise the app's private log directory.
    private static boolean isC4Device_;

    private Log()
    {
    }

    /**
     * Returns a boolean indicating if straight-to logcat logging is enabled.
     */
    public static boolean useLogcat()
    {
        // Holds whatever the last initialize() found and stays false until initialize() runs.
        return useLogcat_;
    }

    public static void useStdout(boolean stdout)
    {
        useStdout(stdout, "%d{ISO8601} %d{Z} [%t] %p: %m%n");
    }

    public static void useStdout(boolean stdout, String conversionPattern)
    {
        throw new UnsupportedOperationException("NYI!");
    }

    private static BroadcastReceiver receiver_;
    private static Context context_;
    private static File confFile_;
    private static File logDir_;
    private static String appName_;
    private static boolean useLogcat_;
    private static List<NamedLogger> namedLoggers_;
    private static Level defaultLevel_;
    private static Level overrideLevel_;
    private static String defaultLayout_;
    private static String defaultConversionPattern_;

    /**
     * Created at class load so that logging works before initialize(). initializeRootLogger()
     * replaces it after the configuration is loaded, and every static logging method reads this
     * field at call time.
     */
    private static C4Logger rootLogger_ = C4Logger.createRootLogger();

    /**
     * Base name for conf file for this application.
     */
    static String getAppName()
    {
        return appName_;
    }

    public static String getLevel()
    {
        return rootLogger_.getLevel().toString();
    }

    public static void setLevel(String level)
    {
        // log4j's single-argument toLevel falls back to DEBUG for an unrecognised string. This
        // changes only the in-memory root logger, not the conf file.
        rootLogger_.setLevel(Level.toLevel(level));
    }

    public static String getDefaultLevel()
    {
        // defaultLevel_ is set only by a non-null level argument or by loadDefaultValues(). In
        // logcat mode with no level argument this therefore throws even after initialize().
        if (defaultLevel_ == null)
        {
            throw new IllegalStateException("Call Log.initialize() first.");
        }
        return defaultLevel_.toString();
    }

    public static C4Logger getRootLogger()
    {
        return rootLogger_;
    }

    public static File getLogFile()
    {
        return getRootLogger().getLogFile();
    }

    public static File getLogDirectory()
    {
        return logDir_;
    }

    public static String getDefaultLayout()
    {
        return defaultLayout_;
    }

    public static String getDefaultConversionPattern()
    {
        return defaultConversionPattern_;
    }

    public static class NamedLogger
    {
        final String loggerName;
        final Level level;
        final String logFile;


        public NamedLogger(String loggerName, String level, String logFile)
        {
            this.loggerName = loggerName;
            // The null default means an unknown or null level string stays null.
            // prepareNamedLoggersString() then uses defaultLevel_ and comments out the logger
            // line.
            this.level = Level.toLevel(level, null);
            this.logFile = logFile;
        }
    }

    /**
     * Initializes using default values, logging to a log file
     * named after the application.
     * @param appName a unique name to identify this application
     *        among all of the apps that the same user might use for
     *        debugging on a given android device
     */
    public static void initialize(String appName, Context context)
    {
        // A null level, log directory suffix and logger list make the full overload use the
        // defaults file or hard-coded values.
        initialize(appName, null, context, null, null);
    }

    public static void initialize(String appName, String level, Context context)
    {
        initialize(appName, level, context, null, null);
    }

    /**
     * Runs initialization with any combination of these parameters.
     * @param appName a name to distinguish the application from the others
     * @param level the minimum level to report, like WARN, DEBUG, or use null to use defaults
     * @param context context for storage directories
     * @param logDirSuffix the log directory relative to the storage root
     *        (DEFAULT_LOG_DIR if null)
     * @param namedLoggers named loggers to configure in the conf file, or null
     **/
    public static void initialize(String appName, String level, Context context,
        String logDirSuffix, List<NamedLogger> namedLoggers)
    {
        // Prevent message from being logged by log4j
        SystemProperties.set(LOG4J_DO_NOT_COMPLAIN, "true");

        // This check must come before the storage root is chosen, because logcat mode decides
        // whether any conf file work happens at all.
        File useLogcatFeatureFile = new File(FEATURE_FILE_USE_LOGCAT);
        if (useLogcatFeatureFile.exists())
        {
            useLogcat_ = true;
        }
        else
        {
            useLogcat_ = false;
        }

        // isC4Device_ must be set before getExternalDir() is called on the next lines, since it
        // picks /data or the app's private "log" directory.
        File c4ConfDir = new File(C4_CONF_DIR);
        if (c4ConfDir.exists())
        {
            isC4Device_ = true;
        }
        else
        {
            isC4Device_ = false;
        }

        // Use a control4 root directory depending on the storage available
        // (if needed).
        String relativeLogDirSuffix = (logDirSuffix == null) ? DEFAULT_LOG_DIR : logDirSuffix;
        // With a null suffix this becomes getExternalDir(context)/DEFAULT_LOG_DIR. The directory
        // itself is created later by prepConfFile().
        logDir_ = new File(getExternalDir(context), relativeLogDirSuffix);

        appName_ = appName;
        namedLoggers_ = namedLoggers;
        // With a null level, defaultLevel_ and overrideLevel_ keep any values from an earlier
        // initialize() call. Only clearInitializeForTesting() resets them.
        if (level != null)
        {
            defaultLevel_ = Level.toLevel(level);
            // Always set the override level, because if a special level has been set,
            // overrideLevel_ can be non-null even if the level is DEFAULT_LEVEL.
            overrideLevel_ = defaultLevel_;
        }


        // In logcat mode the defaults, the receiver, context_ and confFile_ are all left
        // untouched, so the reload and conf-file methods have nothing to act on.
        if (useLogcat_ == false)
        {
           // This must run before createConfContents(), which reads defaultLevel_, defaultLayout_
           // and defaultConversionPattern_ when formatting the text.
           loadDefaultValues();

           registerReceiver(appName, context);

           // Determine the conf file location from the app name.
            prepConfFile(appName, context);

            // Determine if contents have changed based on a previous signature, and
            // if not, use the previous conf file.
            String confFileContents = createConfContents();

            // hasConfContentsChanged() stores the new signature as a side effect, so a second
            // identical call in the same run returns false. A changed signature with no existing
            // file simply falls through to creation below.
            if (hasConfContentsChanged(context, confFileContents) && confFile_.exists())
            {
                if (!confFile_.delete())
                {
                    errorS("Could not delete the logging conf file! Returning...");
                    // Returning here also skips loadConfFile() and initializeRootLogger(), so the
                    // previous log4j configuration and root logger stay in place.
                    return;
                }
            }
            // An unchanged signature keeps the existing file, including any edits made to it by
            // hand since it was written.
            if (!confFile_.exists())
            {
                createConfFile(confFileContents);
            }
            loadConfFile();
        }
        // Runs in both branches, after log4j has been configured when a conf file was used.
        initializeRootLogger();
    }

    /**
     * Clears the state before the unit test. Do not use this unless you are testing this.
     */
    static void clearInitializeForTesting()
    {
        // Defaults
        defaultLevel_ = null;
        // Nulling the levels lets the next initialize() take its defaults from the file again
        // instead of keeping values from the previous run.
        overrideLevel_ = null;
        defaultLayout_ = null;
        defaultConversionPattern_ = null;
        // Paths
        context_ = null;
        receiver_ = null;

        confFile_ = null;
        appName_ = null;
        namedLoggers_ = null;
        logDir_ = null;

        useLogcat_ = false;

        // Platform-specific
        isC4Device_ = false;

        // Clear any cached loggers.
        C4Logger.clearLoggers();
    }

    /**
     * Loads default values from a file, or without a file, from hard-coded values.
     */
    private static void loadDefaultValues()
    {
        // Only the root level, root appender layout and conversion pattern keys are read from this
        // properties file.
        File defaultConfFile = new File(C4_DEFAULTS_CONF_FILE);
        if (defaultConfFile.exists())
        {
            Properties properties = new Properties();
            try
            {
                properties.load(new FileInputStream(defaultConfFile));

                // Setting the default level should not override the level
                // passed to initialize.
                if (defaultLevel_ == null)
                {
                    // A missing rootLogger key makes getProperty return null, and the split
                    // throws. The catch below then handles it, leaving the layout unset so the
                    // hard-coded values apply. For "ERROR, rootAppender" the first element "ERROR"
                    // becomes the level.
                    String[] levels = properties.getProperty("log4j.rootLogger").split(",");
                    defaultLevel_ = Level.toLevel(levels.length > 0 ? levels[0] : null);
                }

                defaultLayout_ = properties.getProperty("log4j.appender.rootAppender.layout");
                defaultConversionPattern_ =
                    properties.getProperty("log4j.appender.rootAppender.layout.ConversionPattern");

                debugS("Default logging values loaded: " + properties.toString());
            }
            catch (Exception e)
            {
                errorS("Failed to parse existing file " + C4_DEFAULTS_CONF_FILE +
                    ", using hard-coded values.");
            }
        }
        // A file without a layout key also discards any pattern it supplied, because both are
        // reset together here.
        if (defaultLayout_ == null)
        {
            defaultLayout_ = DEFAULT_LAYOUT;
            defaultConversionPattern_ = DEFAULT_CONVERSION_PATTERN;
        }
        if (defaultLevel_ == null)
        {
            defaultLevel_ = DEFAULT_LEVEL;
        }
        // Covers a file that has a layout but no pattern, so the pattern is never null after this
        // method.
        if (defaultConversionPattern_ == null)
        {
            defaultConversionPattern_ = DEFAULT_CONVERSION_PATTERN;
        }
    }

    /**
     * Resets and then reloads the conf file specifically for testing
     * when the log level overrides change.
     */
    static void resetAndReloadConfFileForTesting()
    {
        // Regenerates the file from the current static state, ignoring the stored signature, which
        // is not updated here. Because it dereferences confFile_, prepConfFile() must have run
        // first.
        deleteConfFile();
        createConfFile(createConfContents());
        loadConfFile();
    }

    /**
     * Returns a root storage directory: /data on c4 devices, otherwise
     * the app's private "log" directory.
     */
    private static File getExternalDir(Context context)
    {
        // The result depends on isC4Device_, so it is only meaningful after initialize() has set
        // that flag.
        if (isC4Device_)
        {
            return new File("/data");
        }
        return context.getDir("log", Context.MODE_PRIVATE);
    }

    /**
     * Registers a receiver for receiving broadcast intents to reload the config file.
     */
    private static void registerReceiver(final String appName, Context context)
    {
        context_ = context;
        // The anonymous receiver captures appName, so each initialize() registers a receiver bound
        // to the name it was given.
        receiver_ = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                if (intent.getAction().equals("com.galdetix.intent.logging.reload"))
                {
                    // appName.equals(name) is false when the extra is missing, so a reload intent
                    // without a name is ignored. Other apps' reload intents are ignored too.
                    String name = intent.getStringExtra("com.galdetix.intent.app.name");
                    // Only reload if it matches our app name... and if we are not already using logcat.
                    if (appName.equals(name) && useLogcat_ == false)
                    {
                        loadConfFile();
                    }
                }
                else if (intent.getAction().equals("com.galdetix.intent.EVENT_SYSTEM_UPDATED"))
                {
                    // A system-updated event always rewrites the conf file from the current
                    // defaults and overrides, then reloads it. No app-name check is applied.
                    resetAndReloadConfFileForTesting();
                }
            }
        };
        // context_ is stored before this check, so sendReloadIntent() and shutdown() rely on the
        // same non-null test.
        if (context_ != null)
        {
            IntentFilter filter = new IntentFilter("com.galdetix.intent.logging.reload");
            filter.addAction("com.galdetix.intent.EVENT_SYSTEM_UPDATED");
            context_.registerReceiver(receiver_, filter);
        }

    }

    private static void deleteConfFile()
    {
        // Missing files are skipped silently. A failed delete is only logged, so createConfFile()
        // then overwrites the existing file.
        if (confFile_.exists())
        {
            if (confFile_.delete())
            {
                debugF("Deleted .conf file: %s", confFile_);
            }
            else
            {
                errorF("Failed to delete .conf file: %s", confFile_);
            }
        }
    }

    static void prepConfFile(String appName, Context context)
    {
        // The log directory is created even when the conf file lives elsewhere, because the
        // generated appenders write into it.
        if (!logDir_.exists())
        {
            if (!logDir_.mkdirs())
            {
                throw new RuntimeException("Could not create logging directories: " + logDir_);
            }
        }

        // On these devices C4_CONF_DIR already exists, as initialize() checked, so no directory is
        // created. For example, app "myapp" gets C4_CONF_DIR/myapp.conf.
        if (isC4Device_)
        {
            confFile_ = new File(C4_CONF_DIR, appName + ".conf");
        }
        else
        {
            // Otherwise the conf file goes under the app's private "log" directory plus
            // DEFAULT_CONF_DIR, which is created if needed. A failure there stops initialization
            // with an exception.
            File confDir = new File(getExternalDir(context), DEFAULT_CONF_DIR);
            if (!confDir.exists())
            {
                if (!confDir.mkdirs())
                {
                    throw new RuntimeException("Failed to create conf dir on external storage: " +
                        confDir);
                }
            }
            confFile_ = new File(confDir, appName + ".conf");
         }
    }

    private static void createConfFile(String fileContents)
    {
        PrintWriter writer;
        try
        {
            // Opening a PrintWriter on a File creates it or truncates it. A missing parent
            // directory surfaces as FileNotFoundException, which is rethrown unchecked.
            writer = new PrintWriter(confFile_);
        }
        catch (FileNotFoundException e)
        {
            throw new RuntimeException(e);
        }
        // println adds a trailing line separator after the text.
        writer.println(fileContents);
        debugF("Wrote .conf file as %s", confFile_.getAbsolutePath());
        writer.close();


        // The ownerOnly=false argument grants read and write to all users. Failure of either call
        // throws rather than leaving the file half-configured.
        if (isC4Device_)
        {
            // Make the file readable and writable by everyone.
            if (!confFile_.setReadable(true, false))
            {
                throw new RuntimeException("Could not set permissions for file: " + confFile_);
            }
            if (!confFile_.setWritable(true, false))
            {
                throw new RuntimeException("Could not set permissions for file: " + confFile_);
            }
        }
    }

    private static String createConfContents()
    {
        // The file text is built in three parts in this order: the defaults or root section, the
        // named logger blocks, then the root appender's file path.
        String defaultsSection = prepareDefaultsString();
        StringBuilder namedLoggersSection = prepareNamedLoggersString(namedLoggers_);

        // logDir_ is converted with File.toString(), and getLogFileName() supplies the leading
        // separator.
        String rootAppenderSection = String.format(FILE_ROOTAPPENDER_CONF_TEMPLATE,
            logDir_ + getLogFileName());

        return new StringBuilder(defaultsSection)
            .append("\n")
            .append(namedLoggersSection.toString())
            .append(rootAppenderSection).toString();
    }

    /**
     * Prepares default section that is used for all root loggers for all apps.
     */
    private static String prepareDefaultsString()
    {
        // The defaults file is read again here, in full, instead of reusing the values parsed by
        // loadDefaultValues().
        File c4DefaultsConfFile = new File(C4_DEFAULTS_CONF_FILE);
        String conf = "";
        if (c4DefaultsConfFile.exists())
        {
            try
            {
                // The "\A" delimiter matches only at input start, so next() returns the whole file
                // as one token.
                conf = new Scanner(new FileInputStream(c4DefaultsConfFile)).useDelimiter("\\A").next();
                // There is a conf file, now substitute the log level if specified.
                if (overrideLevel_ != null)
                {
                    // Only the first line of the form "log4j.rootLogger = ..." with single spaces
                    // around '=' is rewritten; other spacing is left unchanged. With
                    // overrideLevel_ DEBUG the result is "log4j.rootLogger = DEBUG, rootAppender".
                    conf = conf.replaceFirst("log4j.rootLogger = .+",
                        "log4j.rootLogger = " + overrideLevel_ + ", rootAppender");
                }
            }
            catch (FileNotFoundException e)
            {
                Log.error("Unable to load log4j defaults file, using hard-coded defaults: ", e);
            }
        }

        // No defaults were found.
        if (conf.isEmpty()) {
            // Reached when there is no defaults file or it could not be opened. The values come
            // from loadDefaultValues(), so that must run first.
            String layout = Log.getDefaultLayout();
            String conversionPattern = Log.getDefaultConversionPattern();
            conf = String.format(DEFAULT_CONF_TEMPLATE, layout, conversionPattern, defaultLevel_);
        }
        return conf;
    }

    private static StringBuilder prepareNamedLoggersString(List<NamedLogger> namedLoggers)
    {
        StringBuilder namedLoggersSection = new StringBuilder();
        if (namedLoggers != null)
        {
            for (NamedLogger namedLogger : namedLoggers)
            {
                // Allow an individual file.
                if (namedLogger.logFile != null)
                {
                    // A logger with its own file gets a dedicated rolling appender named after the
                    // logger, writing to logDir_/logFile. For example, "net" with "net.log" writes
                    // to logDir_/net.log.
                    namedLoggersSection.append(
                        String.format(
                            FILE_APPENDER_CONF_TEMPLATE,
                            namedLogger.loggerName,
                            namedLogger.level == null ? defaultLevel_ : namedLogger.level, // level
                            logDir_,
                            namedLogger.logFile,
                            defaultConversionPattern_));
                }

                // Additivity is always false, so named loggers never also write through the root
                // appender. The appender is either the shared rootAppender or the one defined just
                // above.
                namedLoggersSection.append(
                    String.format(
                        NAMED_LOGGER_CONF_TEMPLATE,
                        namedLogger.loggerName, // logger
                        namedLogger.level == null ? defaultLevel_ : namedLogger.level, // level
                        // Comment out if no level (to allow permissive use with defaults):
                        namedLogger.level == null ? "# " : "", // comment
                        namedLogger.logFile == null ?  // logFile
                            ", rootAppender" : ", " + namedLogger.loggerName));
            }
        }
        return namedLoggersSection;
    }

    private static String getLogFileName()
    {
        // The separator is included so that createConfContents() can append this directly to
        // logDir_.
        return File.separator + appName_ + ".log";
    }

    public static void traceS(String message)
    {
        // Every static logging method below forwards to rootLogger_ as it is at call time, so
        // calls made after initialize() use the replaced instance.
        rootLogger_.traceS(message);
    }

    public static void debugS(String message)
    {
        rootLogger_.debugS(message);
    }

    public static void infoS(String message)
    {
        rootLogger_.infoS(message);
    }

    public static void warnS(String message)
    {
        rootLogger_.warnS(message);
    }

    public static void errorS(String message)
    {
        rootLogger_.errorS(message);
    }

    public static void fatalS(String message)
    {
        rootLogger_.fatalS(message);
    }

    public static void traceF(String message, Object... params)
    {
        rootLogger_.traceF(message, params);
    }

    public static void debugF(String message, Object... params)
    {
        rootLogger_.debugF(message, params);
    }

    public static void infoF(String message, Object... params)
    {
        rootLogger_.infoF(message, params);
    }

    public static void warnF(String message, Object... params)
    {
        rootLogger_.warnF(message, params);
    }

    public static void errorF(String message, Object... params)
    {
        rootLogger_.errorF(message, params);
    }

    public static void fatalF(String message, Object... params)
    {
        rootLogger_.fatalF(message, params);
    }

    public static void trace(String message, Throwable throwable)
    {
        rootLogger_.trace(message, throwable);
    }

    public static void debug(String message, Throwable throwable)
    {
        rootLogger_.debug(message, throwable);
    }

    public static void info(String message, Throwable throwable)
    {
        rootLogger_.info(message, throwable);
    }

    public static void warn(String message, Throwable throwable)
    {
        rootLogger_.warn(message, throwable);
    }

    public static void error(String message, Throwable throwable)
    {
        rootLogger_.error(message, throwable);
    }

    public static void fatal(String message, Throwable throwable)
    {
        rootLogger_.fatal(message, throwable);
    }

    /**
     * Returns a logger for the given name.  Initialize should be
     * called before using this.
     */
    public static C4Logger getLogger(String name)
    {
        // The logger's level and appenders come from whichever log4j configuration loadConfFile()
        // last applied.
        return C4Logger.getLogger(name);
    }

    public static C4Logger getLogcatLogger(String name) {
        // The extra true argument is passed through to C4Logger.getLogger unchanged.
        return C4Logger.getLogger(name, true);
    }

    /**
     * Recreates the root logger used by Log.debug, Log.info, etc.
     */
    private static void initializeRootLogger()
    {
        // Replaced only after configuration, so the new instance is created under the freshly
        // loaded settings.
        rootLogger_ = C4Logger.createRootLogger();
    }

    public static void loadConfFile()
    {
        // Throws a NullPointerException if called before prepConfFile() has set confFile_, for
        // example in logcat mode.
        PropertyConfigurator.configure(confFile_.getAbsolutePath());
    }

    public static void sendReloadIntent(String appName)
    {
        // The receiver in registerReceiver() only reloads when this app-name extra equals the name
        // it captured.
        Intent intent = new Intent();
        intent.setAction("com.galdetix.intent.logging.reload");
        intent.putExtra("com.galdetix.intent.app.name", appName);
        // context_ is set only by registerReceiver(), so before initialize() or in logcat mode
        // nothing is sent.
        if (context_ != null)
        {
            context_.sendBroadcast(intent);
        }
    }

    public static void shutdown()
    {
        // Skipped when no context was stored, which is also the case in logcat mode, where no
        // receiver was registered.
        if (context_ != null)
        {
            context_.unregisterReceiver(receiver_);
        }
    }

    /**
     * The saved conf file contents are used to evaluate if the conf file
     * contents have changed.
     * @return true if the conf file contens have changed
     */
    static boolean hasConfContentsChanged(Context context, String confFileContents)
    {
        // Uses the default SharedPreferences of the given context, so the stored signature is per
        // app rather than per conf file.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String previousHash = prefs.getString(PREF_KEY_CONF_CONTENTS, "");
        // confFile_ must already be set by prepConfFile(). Including the path means moving the
        // conf file also counts as a change.
        String newHash = makeConfContentsSignature(confFileContents, confFile_);
        if (previousHash.equals(newHash))
        {
            return false;
        }
        else
        {
            // commit() writes synchronously, so the new signature is stored before initialize()
            // deletes or keeps the file.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(PREF_KEY_CONF_CONTENTS, newHash);
            editor.commit();
            return true;
        }
    }

    /**
     * Combines the full path of the conf file and an md5 of the conf file contents.
     * @return a path to the conf file followed by a ":",
     *         then an md5 of the conf file contents
     */
    static String makeConfContentsSignature(String confFileContents, File confFile)
    {
        // Example: "/path/myapp.conf:" followed by 32 hex digits. Because any signature contains
        // the path and a colon, a first run with no stored value always counts as changed.
        return confFile.getAbsolutePath() + ":" + getMd5Sum(confFileContents);
    }

    private static String getMd5Sum(String value) {
        StringBuilder sigBuilder = new StringBuilder();
        try {
            // The digest is computed before the loop, so if either exception is thrown the builder
            // is still empty.
            byte[] md5 = MessageDigest.getInstance("MD5").digest(value.getBytes("UTF-8"));

            for (byte b : md5)
            {
               // Masking with 0xff turns the signed byte into 0 to 255, and %02x prints it as two
               // lowercase hex digits. For example, byte -1 becomes "ff".
               sigBuilder.append(String.format("%02x", b & 0xff));
            }
        } catch (UnsupportedEncodingException e) {
            Log.error("Could not compute md5 for conf file contents: ", e);
        } catch (NoSuchAlgorithmException e) {
            Log.error("Could not compute md5 for conf file contents: ", e);
        }
        // On failure this is empty, so the signature reduces to the path followed by a colon.
        return sigBuilder.toString();
    }
}
