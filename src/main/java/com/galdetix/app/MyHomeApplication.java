/*
 * Sets up logging, crash logging, dependency injection, the Picasso image loader and analytics at
 * start-up. It also watches the activity lifecycle to judge whether the app has gone to the
 * background. Injection must run in onCreate before anything reads mBroker or mPreferences. Resume
 * and pause counters decide backgrounding, and a configuration change suppresses the next such
 * check. The class also empties the image cache and flags the web view cache for clearing.
 */
package com.galdetix.app;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.multidex.MultiDex;

import com.squareup.picasso.LruCache;
import com.squareup.picasso.Picasso;

import com.galdetix.commonui.activity.C4BaseActivity;
import com.galdetix.commonui.activity.SubTabActivity;
import com.galdetix.commonui.util.ApplicationUtil;
import com.galdetix.commonui.util.UiUtils;
import com.galdetix.connection.ConnectionBroker;
import com.galdetix.connection.ConnectionBrokerHttpDownLoader;
import com.galdetix.corelib.log.Log;
import com.galdetix.corelib.os.HostUtils;
import com.galdetix.corelib.os.ScreensaverUtils;
import com.galdetix.service.PreferenceService;
import com.galdetix.util.Analytics;
import com.galdetix.util.AppUtil;
import com.galdetix.util.Ln;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import roboguice.RoboGuice;

public class MyHomeApplication
extends Application
implements Thread.UncaughtExceptionHandler
{
    /**
     * Holds the handler that was the default before this class installed itself, so crashes can
     * still be passed on to it.
     */
    private Thread.UncaughtExceptionHandler mUncaughtExceptionHandler;

    private static final String ANALYTICS_APP_ID                    = "YOUR_ANALYTICS_API_KEY";
    private static final String INTERCOM_LOGGER                     = "intercom";
    private static final String INTERCOM_LOGFILE                    = "intercom.log";
    private static final String RESPONSEPARSER_LOGGER               = "responseparser_nl";
    private static final String RESPONSEPARSER_LOGFILE              = "responseparser.log";
    private static final String DEBUG_LOG_LEVEL                     = "DEBUG";
    private static final String WARN_LOG_LEVEL                      = "WARN";
    private static final String BUILD_LEVEL_BETA                    = "beta";

    @Inject
    private ConnectionBroker    mBroker;
    @Inject
    private PreferenceService   mPreferences;

    private LruCache mPicassoCache = null;

    /**
     * Casts the application context, so it throws ClassCastException if the app's Application is
     * not a MyHomeApplication.
     */
    static public MyHomeApplication from( Context context )
    {
        return (MyHomeApplication)context.getApplicationContext();
    };

    /**
     * Installs MultiDex support.
     */
    @Override
    protected void attachBaseContext(Context base) {
    	super.attachBaseContext(base);
    	// Runs before onCreate, so classes kept in secondary dex files can load during start-up.
    	MultiDex.install(this);
    }

    /**
     * These counters only grow and are never reset. The app counts as backgrounded when every
     * resume has been matched by a pause: 3 resumes and 3 pauses means background, while 3 and 2
     * means an activity is still in front.
     */
    private int mResumedActivities = 0;
    private int mPausedActivitities = 0;
    private boolean mConfigurationChanged = false;
    private Class mLastResumedActivity = null;
    final ActivityLifecycleCallbacks mCallbacks = new ActivityLifecycleCallbacks() {

        private void log()
        {
            Log.debugS("Resumed activity count " + mResumedActivities );
            Log.debugS("Paused activity count " + mPausedActivitities );
        }

        @Override
        public void onActivityStopped(Activity activity) {
            // Only a stopped C4BaseActivity that is not a SubTabActivity can mark the app
            // backgrounded. The isApplicationBackground call here may also use up the one-time
            // configuration-change flag.
            if ( isApplicationBackground() && activity instanceof C4BaseActivity
                    && !( activity instanceof SubTabActivity ) )
            {
                Log.debugS("Setting application backgrounded");
                AppUtil.setHasApplicationBackgrounded( MyHomeApplication.this, true );
            }
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
            Log.debugS("Activity(" + activity.getClass().getName() + ") is resuming");
            mResumedActivities++;

            // Kept for getLastResumedActivity.
            mLastResumedActivity = activity.getClass();

            log();

            if ( activity instanceof C4BaseActivity )
            {
                // Resuming a C4BaseActivity clears the module-activity flag kept by AppUtil.
                AppUtil.setHasModuleActivity( MyHomeApplication.this, false );
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
            Log.debugS("Activity(" + activity.getClass().getName() + ") is paused");
            mPausedActivitities++;
            log();
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState ) {
        }
    };

    /**
     * The first call after onConfigurationChanged clears the flag and returns false, so a stop
     * during a configuration change is not taken as going to the background. Later calls compare
     * the counters.
     */
    public boolean isApplicationBackground()
    {
        //The first check after a configuration change reports the application as not backgrounded.
        if( mConfigurationChanged )
        {
            mConfigurationChanged = false;
            return false;
        }

        return mResumedActivities == mPausedActivitities;
    }

    public Class getLastResumedActivity()
    {
        return mLastResumedActivity;
    }

    /**
     * Pre initialize the injection points for ConnectionBroker, etc.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();

        initLogging();

        Ln.e( "Navigator version: " + ApplicationUtil.getApplicationVersionName(this) );

        // Captured before replacing it, so uncaughtException can forward to the earlier handler.
        mUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();

        Thread.setDefaultUncaughtExceptionHandler(this);

        // mBroker and mPreferences stay null until this call; the logging setup and downloader
        // below use them. Bindings come from HomeControlModule by reflection: this build makes no
        // annotation database.
        RoboGuice.setUseAnnotationDatabases(false);
        RoboGuice.injectMembers( this, this );

        // Reads mPreferences, so it must come after injection.
        Ln.configureLog(this, mPreferences.isLoggingEnabled());

        // The cache is kept in a field so clearPicassoCache can empty it. Downloads go through the
        // injected connection broker, and the built instance becomes the process-wide Picasso
        // singleton.
        mPicassoCache = new LruCache( this );
        Picasso.Builder builder = new Picasso.Builder(this);
        builder.downloader(new ConnectionBrokerHttpDownLoader(this, mBroker));
        builder.memoryCache(mPicassoCache);
        Picasso.setSingletonInstance(builder.build());

        registerActivityLifecycleCallbacks(mCallbacks);

        // On on-screen display hosts, takes the app out of touch mode.
        if ((UiUtils.isOnScreen()))
        new Instrumentation().setInTouchMode(false);

        reenterDreamingIfSleeping();

        initAnalytics();
    }

    private void initAnalytics()
    {
        // Screen type is Mobile on mobile builds, otherwise OSD or Touchpanel. Device type is
        // looked up only on non-mobile hosts and stays null on mobile.
        String screenType;
        String deviceType = null;

        if( !UiUtils.isMobile() )
        {
            screenType = UiUtils.isOnScreen() ? "OSD" : "Touchpanel";
            deviceType = HostUtils.getDeviceType();
        }
        else
        {
            screenType = "Mobile";
        }

        new Analytics( ANALYTICS_APP_ID, screenType, deviceType, UiUtils.isMobile(), true )
        .start( this );
    }

    private void initLogging()
    {
        // The level starts at WARN and becomes DEBUG on a beta build or on mobile. For example, a
        // non-beta touch panel logs at WARN, while any mobile device logs at DEBUG.
        String logLevel = WARN_LOG_LEVEL;
        String buildLevel = HostUtils.getBuildLevel();

        if( BUILD_LEVEL_BETA.equals( buildLevel ) )
        {
            logLevel = DEBUG_LOG_LEVEL;
        }

        if( UiUtils.isMobile() )
        {
            logLevel = DEBUG_LOG_LEVEL;
        }

        List<Log.NamedLogger> loggers = new ArrayList<>();
        // The response-parser logger is always added and shares the chosen level.
        loggers.add( new Log.NamedLogger( RESPONSEPARSER_LOGGER, logLevel, RESPONSEPARSER_LOGFILE ));

        if( UiUtils.isTablet() )
        {
            //Intercom logging is only enabled on tablets.
            loggers.add( new Log.NamedLogger( INTERCOM_LOGGER, logLevel, INTERCOM_LOGFILE ));
        }

        Log.initialize("navigator", logLevel, this, null, loggers);
    }

    /**
     * Restarts the screensaver on a tablet whose screen is off.
     */
    private void reenterDreamingIfSleeping()
    {
        if (UiUtils.isTablet())
        {
            PowerManager pm = (PowerManager)getSystemService(POWER_SERVICE);
            if (!pm.isScreenOn())
            {
                // The off call comes first, so the on call starts the screensaver fresh.
                ScreensaverUtils.activateScreensaver( this, false );
                ScreensaverUtils.activateScreensaver( this, true );
            }
        }
    }

    @Override
    public void onConfigurationChanged( Configuration newConfig )
    {
        super.onConfigurationChanged( newConfig );

        Log.debugS("Configuration changed");
        // Read and cleared by the next isApplicationBackground call.
        mConfigurationChanged = true;
    }

    /**
     * Callback for uncaught exceptions. Logs to the Ln log.
     * Then dispatch to the Application.uncaughtExceptionHandler that existed before this.
     */
    public void uncaughtException( Thread thread, Throwable ex )
    {
        // Exceptions from logging or from the earlier handler are swallowed, so this method does
        // not throw. When there was no earlier handler, the crash is only logged.
        try
        {
            Ln.e(ex, "**** Uncaught exception ****");

            if( mUncaughtExceptionHandler != null )
            {
                mUncaughtExceptionHandler.uncaughtException(thread, ex);
            }
        }
        catch( Exception e )
        {
            // ignored
        }
    }

    /**
     * Clears the image cache.
     */
    public void clearPicassoCache()
    {
        // The cache is null until onCreate builds it, so a call before then does nothing.
        if( mPicassoCache != null )
        {
            mPicassoCache.clear();
        }
    }

    /**
     * Flags the web view cache to be cleared.
     */
    public void clearWebViewCache()
    {
        // Only stores the flag; nothing is cleared in this method.
        mPreferences.setShouldClearWebCache(true);
    }
}
