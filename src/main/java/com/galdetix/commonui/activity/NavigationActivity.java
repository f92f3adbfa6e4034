/*
 * Adds shared navigation behaviour to activities: the lights and volume buttons, the left-side
 * buttons, message dialogs and recovery when a reconnect fails. A message can arrive as an extra
 * on the launch intent, on a later intent, or as a local broadcast received while the activity is
 * resumed; each is shown by showMessage. If a reconnect fails while the app is in the foreground,
 * a no-internet dialog is tried first. Failing that, a search runs for the last connected system,
 * which is saved with any address it finds before the navigator reconnects.
 */
package com.galdetix.commonui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;

import com.galdetix.android.ui.dialog.C4Dialog;
import com.galdetix.commonui.R;
import com.galdetix.commonui.dialog.FindSystemDialog;
import com.galdetix.commonui.dialog.NoInternetConnectionDialog;
import com.galdetix.commonui.util.UiUtils;
import com.galdetix.director.Control4System;
import com.galdetix.director.data.LightsHelper;
import com.galdetix.director.data.Room;
import com.galdetix.factory.BroadcastFactory;
import com.galdetix.util.Analytics;
import com.galdetix.util.AppUtil;
import com.galdetix.util.Ln;

public abstract class NavigationActivity extends BaseNavigationActivity
{
    /**
     * Local broadcast action that the push receiver listens for while the activity is resumed; its
     * message text is read from the EXTRA_MESSAGE extra.
     */
    public static final String ACTION_PUSH_NOTIFICATION = "com.galdetix.action.PUSH_NOTIFICATION";
    public static final String EXTRA_MESSAGE = "message";

    protected View _navLights;
    protected View _navVolume;

    /**
     * Registered in onResume and unregistered in onPause, so broadcasts sent while paused are not
     * delivered and are not queued here.
     */
    private final BroadcastReceiver pushNotificationReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String message = intent.getStringExtra(EXTRA_MESSAGE);
            showMessage(message);
        }
    };

    private void checkIntentForMessage(final Intent intent)
    {
        if (intent.hasExtra(EXTRA_MESSAGE))
        {
            showMessage(intent.getStringExtra(EXTRA_MESSAGE));
        }
    }

    /**
     * Relies on onCreate having found both nav views; a layout without nav_lights or nav_volume
     * leaves them null. Lights are hidden but keep their space (INVISIBLE) unless the UI is
     * enabled and the project should show lights; volume needs a current room that is powered on.
     */
    @Override
    protected void enableUI(boolean enable)
    {
        super.enableUI(enable);
        final Room room = _navigator.getCurrentRoom();
        final boolean enableLights = LightsHelper.shouldShowLights(_director.getProject());
        _navLights.setVisibility(enable && enableLights ? View.VISIBLE : View.INVISIBLE);
        _navVolume.setEnabled(enable && room != null && room.isPowerOn());
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        _navLights = findViewById(R.id.nav_lights);
        _navVolume = findViewById(R.id.nav_volume);
        // Clears any pressed state on the volume button.
        _navVolume.setPressed(false);
        // Covers a message on the launching intent; onNewIntent covers intents delivered to an
        // activity that already exists.
        checkIntentForMessage(getIntent());
    }

    /**
     * Default for activities that have no intercom; onIntercomClicked below does nothing by
     * default.
     */
    protected boolean hasIntercom()
    {
        return false;
    }

    @Override
    protected void onDirectorConnectFinished(boolean success)
    {
        Ln.v("NavigationActivity", "Reconnect finished. Connected: " + success);

        closeReconnectDialog();
        NoInternetConnectionDialog.dismissIfShown(getSupportFragmentManager());

        // A successful reconnect only closes the dialogs above.
        if (!success)
        {
            Ln.v("NavigationActivity", "Didn't reconnect, showing failed dialog");
            final Control4System system = _preferences.getLastSystemConnection(getContentResolver());
            // No dialogs are shown while the app is in the background.
            if (!AppUtil.hasApplicationBackgrounded(this))
            {
                // Try the no internet dialog first; if it wasn't shown and
                // there is a last connected system, look for that system.
                boolean noInternetDialog = NoInternetConnectionDialog.show(this, 2, false);
                if (!noInternetDialog && system != null)
                {
                    Ln.v("NavigationActivity", "Found a last connected system");
                    FindSystemDialog.show(this, system.getCommonName(), 5000L, new FindSystemDialog.IFindSystemDialogListener()
                    {
                        @Override
                        public void onSystemFound(String ipAddress)
                        {
                            Ln.v("NavigationActivity", "Found new ip address for system");
                            // Only save the ip address if the user didn't enter it.
                            if (!system.isUserEnteredAddress())
                                system.setLocalAddress(ipAddress);
                            system.startSave(getContentResolver(), new Control4System.SystemCallbacks()
                            {
                                @Override
                                public void onSystemSaved(Control4System system)
                                {
                                    // Reconnects only after the save callback fires, so the new
                                    // address is stored before it is used.
                                    _navigator.reconnect();
                                }

                                @Override
                                public void onSystemDeleted(Control4System system)
                                {
                                }
                            });
                        }

                        @Override
                        public void onSystemNotFound()
                        {
                            Ln.v("NavigationActivity", "No system found using ssdp");
                            // Broadcasts that the system was not found.
                            BroadcastFactory.getInstance().broadcast(NavigationActivity.this, "com.galdetix.event.ON_SYSTEM_NOT_FOUND");
                        }
                    });
                }
            }
        }
    }

    protected void onIntercomClicked(View view)
    {
    }

    @Override
    public void onLightsClicked(View view)
    {
        // Clicks are ignored until the director reports the session as authenticated.
        if (!_director.isAuthenticated())
        {
            return;
        }

        // On a tablet the nav bar lights button opens a lighting dialog by broadcast; phones, and
        // other views that call this, open the lighting list with CLEAR_TOP. The same analytics
        // event is logged on both paths.
        if (UiUtils.isTablet(this) && view.getId() == R.id.nav_lights)
        {
            BroadcastFactory.getInstance().broadcast(this, "com.galdetix.dialog.LIGHTING_DIALOG", -1, null, null);
            Analytics.getInstance().logEvent(this, "COP - Lights");
        }
        else
        {
            Analytics.getInstance().logEvent(this, "COP - Lights");
            startImplicitActivity("com.galdetix.lightingandcomfort.LIGHTING_LIST_ACTIVITY", new int[] {
                Intent.FLAG_ACTIVITY_CLEAR_TOP });
        }
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        checkIntentForMessage(intent);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pushNotificationReceiver);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(pushNotificationReceiver,
                new IntentFilter(ACTION_PUSH_NOTIFICATION));
    }

    /**
     * Passes the view's id to the base class's navigation handler.
     */
    public void onShowVolumeClicked(View v)
    {
        onNavigationButtonClicked(v.getId());
    }

    @Override
    protected void setupNavLeftButtons()
    {
        // Each view is null-checked, so a layout can leave out any of these buttons; home and back
        // are shown and nav_anywhere is removed from layout.
        View home = findViewById(R.id.nav_home);
        if (home != null)
        {
            home.setVisibility(View.VISIBLE);
        }

        View back = findViewById(R.id.nav_back);
        if (back != null)
        {
            back.setVisibility(View.VISIBLE);
        }

        View anywhere = findViewById(R.id.nav_anywhere);
        if (anywhere != null)
        {
            anywhere.setVisibility(View.GONE);
        }
    }

    public void showMessage(String message)
    {
        // Null and empty messages show no dialog, so a push without text is silently dropped.
        if (!TextUtils.isEmpty(message))
        {
            new C4Dialog.C4SimpleDialogBuilder(this).setTitle(getString(R.string.com_new_message)).setMessage(message)
                    .setPositiveTitle(getString(R.string.com_ok)).create().show();
        }
    }
}
