/*
 * Shows a what's-new screen and, when the start button is tapped, records the current app version
 * code as viewed in the default shared preferences, then closes. The version is read once in
 * onCreate and saved under the "whats_new_version_viewed" key.
 */
package com.galdetix.app.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import com.galdetix.app.R;
import com.galdetix.commonui.activity.C4BaseActivity;
import com.galdetix.service.PreferenceService;
import com.google.inject.Inject;

public class WhatsNewActivity extends C4BaseActivity
{
    @Inject
    protected PreferenceService mPreferences;

    /**
     * Stays -1 until onCreate, and also if the package lookup fails. In that case -1 is what gets
     * saved as viewed.
     */
    private int mCurrentVersion = -1;
    private static final String WHATS_NEW_VERSION_VIEWED = "whats_new_version_viewed";
    
    /**
     * Reads this package's versionCode from the package manager. Returns -1 if the package cannot
     * be found.
     */
    public static int getAppVersion(Context context)
    {
        try
        {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return -1;
        }
    }

    private final View.OnClickListener mOnStartClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            onStartClicked();
        }
    };

    private void onStartClicked()
    {
        SharedPreferences.Editor pe = PreferenceManager.getDefaultSharedPreferences(this).edit();
        pe.putInt(WHATS_NEW_VERSION_VIEWED, mCurrentVersion);    // save current version as viewed.
        // commit() writes synchronously, so the value is stored before finish() closes the screen.
        pe.commit();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        mCurrentVersion = getAppVersion(this);

        setContentView(R.layout.home_activity_whats_new);
        findViewById(R.id.start_controlling).setOnClickListener(mOnStartClickListener);
    }
}
