/*
 * Welcome screen offering three items: connect, a video overview and an information page.
 * bindWelcomeItem fills each item's icon, title and description and attaches its click listener.
 * Each tap logs an analytics event before acting. Connect sends the user to add a system when none
 * is saved, otherwise to the systems list, and then finishes. Back moves the task to the
 * background, and pause and resume are reported to the navigator.
 */
package com.galdetix.app.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galdetix.app.R;
import com.galdetix.commonui.activity.C4BaseActivity;
import com.galdetix.commonui.navigator.Navigator;
import com.galdetix.director.Director;
import com.galdetix.provider.HomeControlContract;
import com.galdetix.provider.HomeControlProvider;
import com.galdetix.util.Analytics;
import com.google.inject.Inject;

public class WelcomeActivity extends C4BaseActivity
{
    @Inject
    private Director mDirector;

    @Inject
    private Navigator mNavigator;

    private final View.OnClickListener mConnectNowClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            Analytics.getInstance().logEvent(WelcomeActivity.this, "Welcome - Connect Now");
            // With no saved systems, an INSERT intent on the systems URI opens the add-system
            // flow. Otherwise VIEW opens the existing list.
            if (HomeControlProvider.isDatabaseSystemsEmpty(getContentResolver()))
            {
                Intent addSystemIntent = new Intent(Intent.ACTION_INSERT, HomeControlContract.Systems.CONTENT_URI);
                startActivity(addSystemIntent);
            }
            else
            {
                final Intent activity = new Intent(Intent.ACTION_VIEW, HomeControlContract.Systems.CONTENT_URI);
                startActivity(activity);
            }
            // Finishing keeps the welcome screen from staying under whichever screen was just
            // started.
            finish();
        }
    };

    private final View.OnClickListener mVideoClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            Analytics.getInstance().logEvent(WelcomeActivity.this, "Welcome - Video Overview");
            // The navigator decides how the video is shown. This activity reports its pause and
            // resume to the navigator below.
            mNavigator.directToWelcomeVideo();
        }
    };

    private final View.OnClickListener mInfoClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // The analytics call is inside the try, but only ActivityNotFoundException is caught.
            // That exception is thrown when no installed app can open the web link, and it
            // produces a short toast instead of a crash.
            try
            {
                Analytics.getInstance().logEvent(WelcomeActivity.this, "Welcome - Get Info");
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://shortlinks.example/app-os2-10-6"));
                startActivity(intent);
            }
            catch (ActivityNotFoundException e)
            {
                Toast.makeText(WelcomeActivity.this, R.string.home_browser_not_found, Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * v must contain child views with ids icon, title and description. icon is a drawable resource
     * and title and description are string resources.
     */
    private void bindWelcomeItem(View v, int icon, int title, int description, View.OnClickListener clickListener)
    {
        ImageView imageView = (ImageView) v.findViewById(R.id.icon);
        TextView titleView = (TextView) v.findViewById(R.id.title);
        TextView descView = (TextView) v.findViewById(R.id.description);

        imageView.setImageResource(icon);
        titleView.setText(title);
        descView.setText(description);
        v.setOnClickListener(clickListener);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_activity_welcome);

        // Starting with focus on the connect item gives key and remote navigation a defined first
        // target.
        findViewById(R.id.connect_now).requestFocus();

        bindWelcomeItem(findViewById(R.id.connect_now), R.drawable.btn_ras_wcnct_up, R.string.home_connect_now,
                R.string.home_connect_now_desc, mConnectNowClickListener);
        bindWelcomeItem(findViewById(R.id.video_overview), R.drawable.btn_ras_wvide_up, R.string.home_video_overview,
                R.string.home_video_overview_desc, mVideoClickListener);
        bindWelcomeItem(findViewById(R.id.get_info), R.drawable.btn_ras_winfo_up, R.string.home_get_info,
                R.string.home_get_info_desc, mInfoClickListener);
    }

    @Override
    public boolean onKeyDown(int keyCode, final KeyEvent event)
    {
        /*
         * Finish if back is pressed.
         */
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            // Back sends the whole task to the background and finishes this activity, rather than
            // returning to any earlier screen. Returning true stops the default handling.
            moveTaskToBack(true);
            finish();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Paired with activityResumed in onResume, so the navigator can tell when this screen is
        // in the foreground.
        mNavigator.activityPaused();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        mNavigator.activityResumed();
    }

    @Override
    public void onStart()
    {
        // The screen view is logged each time the activity starts, including when it returns from
        // the background.
        Analytics.getInstance().logEvent(this, "Welcome");
        super.onStart();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }
}
