/*
 * Static helpers that read this package's version code and name from PackageManager, grade a
 * connected system version against the build's minimum, and send the user to a store page for the
 * newer app. isVersionValid returns a three-state VersionResult so callers can tell an outdated
 * version apart from one the check classes as not available. open30InStore scans the installed
 * packages for two known store clients and fires an ACTION_VIEW intent at the first one found, in
 * a fixed order of preference. When neither client is installed, it shows a dialog instead.
 */
package com.galdetix.commonui.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;

import com.galdetix.commonui.R;
import com.galdetix.commonui.dialog.GeneralDialog;
import com.galdetix.util.BuildFlags;
import com.galdetix.util.SystemVersion;

import java.util.List;

import roboguice.util.Ln;

public class ApplicationUtil
{
    /**
     * Store deep links used by open30InStore: the first is opened when its store client is
     * installed, and the second is opened only when the first client is missing.
     */
    public static final String GOOGLE_PLAY_3_0_LINK = "market://details?id=com.galdetix.phoenix";
    public static final String AMAZON_3_0_LINK = "amzn://apps/android?p=com.galdetix.phoenix";

    public static final String PACKAGE_NAME_FOR_25 = "com.galdetix.myhome";
    public static final String PACKAGE_NAME_FOR_30 = "com.galdetix.phoenix";

    private static boolean is25Installed;

    /**
     * Outcome of isVersionValid; the is* helpers are plain equality tests, so callers can branch
     * without comparing constants.
     */
    public static enum VersionResult
    {
        VERSION_VALID,
        VERSION_INVALID,
        VERSION_NOT_AVAILABLE;

        public boolean isValid()
        {
            return this == VERSION_VALID;
        }

        public boolean isInvalid()
        {
            return this == VERSION_INVALID;
        }

        public boolean isNotAvailable()
        {
            return this == VERSION_NOT_AVAILABLE;
        }
    }

    /**
     * Reads versionCode for this context's own package; -1 is returned when the package manager
     * reports the name as not found.
     */
    public static int getApplicationVersionCode( Context context )
    {
        int versionCode = -1;

        PackageManager packageManager = context.getPackageManager();
        try
        {
            PackageInfo packageInfo = packageManager.getPackageInfo( context.getPackageName(), 0 );
            versionCode = packageInfo.versionCode;
        } catch( PackageManager.NameNotFoundException e )
        {
            // can't get version info
        }
        return versionCode;
    }

    /**
     * Same lookup as getApplicationVersionCode, but yields versionName; the empty string is
     * returned when the package cannot be found.
     */
    public static String getApplicationVersionName( Context context )
    {
        String versionName = "";

        PackageManager packageManager = context.getPackageManager();
        try
        {
            PackageInfo packageInfo = packageManager.getPackageInfo( context.getPackageName(), 0 );

            versionName = packageInfo.versionName;
        } catch( PackageManager.NameNotFoundException e )
        {
            // can't get version info
        }
        return versionName;
    }

    /**
     * @param version The Director version to compare to our min version.
     */
    public static VersionResult isVersionValid( SystemVersion version )
    {
        // When the build turns version checking off, every version, including one below the
        // minimum, is reported as VERSION_VALID.
        if( BuildFlags.doVersionCheck() )
        {
            // Only a version that orders below MIN_VERSION_ALLOWED reaches the checks
            // below.
            if( BuildFlags.MIN_VERSION_ALLOWED.compareTo( version ) > 0 )
            {
                // Worked example: if MIN_VERSION_ALLOWED orders above both 2.0.5 and 1.5, then
                // 2.0.5 gives VERSION_NOT_AVAILABLE and 1.5 gives VERSION_INVALID. Any version
                // whose major is 0 is also not available, whatever its other fields.
                if( version.getMajor() == 0 || (version.getMajor() == 2 && version.getMinor() == 0) )
                {
                    return VersionResult.VERSION_NOT_AVAILABLE;
                }
                return VersionResult.VERSION_INVALID;
            }
        }

        return VersionResult.VERSION_VALID;
    }

	/**
	 * Tries to open the upgraded 3.0 app in the store
	 *
	 * @param activity Activity to used to open the app store
	 */
    public static void open30InStore( FragmentActivity activity )
    {
        boolean foundPlayStore = false;
        boolean foundAmazonStore = false;
        // Check for app store availability
        PackageManager pkManager = activity.getPackageManager();
        // Flags 0 lists every installed application. The loop breaks only once the first store is
        // seen, so the second flag can stay false while that store is installed, which is harmless
        // because the first store takes precedence.
        List<ApplicationInfo> appInfo = pkManager.getInstalledApplications( 0 );
        for( ApplicationInfo ai : appInfo )
        {
            if( ai.packageName.equals( "com.android.vending" ) )
            {
                foundPlayStore = true;
            }
            if( ai.packageName.equals( "com.amazon.venezia" ) )
            {
                foundAmazonStore = true;
            }
            if( foundPlayStore )
            {
                break;
            }

        }
        if( foundPlayStore )
        {
            Intent intent = new Intent( Intent.ACTION_VIEW );
            // NEW_TASK opens the store in its own task instead of on top of this activity's back
            // stack.
            intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
            intent.setData( Uri.parse( GOOGLE_PLAY_3_0_LINK ) );
            activity.startActivity( intent );
        } else if( foundAmazonStore )
        {
            Intent intent = new Intent( Intent.ACTION_VIEW );
            intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
            intent.setData( Uri.parse( AMAZON_3_0_LINK ) );
            activity.startActivity( intent );
        } else
        {
            Ln.d( "No known app store was installed" );
            GeneralDialog.hide( activity );
            GeneralDialog.show( activity, activity.getString( R.string.com_launch_dialog_title ), activity.getString( R.string.com_upgrade_dialog_no_store_found ),
                activity.getString( R.string.com_ok ), null, null, true );
        }
    }
}
