/*
 * Extends the base application's start-up by registering broadcast receivers for completed
 * director connections, for dialog, activity and authentication events, and for lighting dialogs.
 * super.onCreate runs first, so injection, logging and image loading are in place before any of
 * these receivers is registered. Receivers that go through registerNotExported are kept private to
 * the app on newer releases.
 */
package com.galdetix.app;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Build;

import com.galdetix.app.receivers.DirectorConnectionReceiver;
import com.galdetix.app.receivers.MyHomeEventReceiver;
import com.galdetix.lightingandcomfort.receiver.LightingComfortReceiver;

/**
 * Mobile application class. Registers the receivers for director connection, dialog and lighting events.
 *
 */
public class MobileMyHomeApplication extends MyHomeApplication {

    @Override
    public void onCreate() {
        super.onCreate();

        IntentFilter approvedConnectionFilter = new IntentFilter("com.galdetix.event.DIRECTOR_CONNECTION_COMPLETED");
        // The connection receiver and the lighting receiver at the end use the plain registration,
        // with no export flag.
        registerReceiver( new DirectorConnectionReceiver(), approvedConnectionFilter );

        // One receiver instance is registered once per action. Each call adds its own filter, so
        // all nine actions reach the same object.
        MyHomeEventReceiver myHomeReceiver = new MyHomeEventReceiver();
        registerNotExported(myHomeReceiver, new IntentFilter( "com.galdetix.dialog.RAS_TIME_OUT_DIALOG" ));
        registerNotExported(myHomeReceiver, new IntentFilter( "com.galdetix.activity.DEVICE_ACTIVITY_FACTORY" ));
        registerNotExported(myHomeReceiver, new IntentFilter( "com.galdetix.dialog.WIFI_NO_RAS_DIALOG" ));
        registerNotExported(myHomeReceiver, new IntentFilter( "com.galdetix.dialog.NO_WIFI_NO_RAS_DIALOG" ));
        registerNotExported(myHomeReceiver, new IntentFilter( "com.galdetix.dialog.RAS_NO_AUTHENTICATION_DIALOG"));
        registerNotExported(myHomeReceiver, new IntentFilter( "com.galdetix.dialog.RAS_SSL_EXCEPTION_DIALOG"));
        registerNotExported(myHomeReceiver, new IntentFilter( "com.galdetix.event.ON_SYSTEM_NOT_FOUND"));
        registerNotExported(myHomeReceiver, new IntentFilter( "com.galdetix.event.ON_AUTH_TOKEN_CHECK_SUCCESS"));
        registerNotExported(myHomeReceiver, new IntentFilter( "com.galdetix.event.ON_AUTH_TOKEN_CHECK_FAILURE"));

        registerReceiver( new LightingComfortReceiver(), new IntentFilter( "com.galdetix.dialog.LIGHTING_DIALOG" ));
    }

    /**
     * From API 33 (TIRAMISU), RECEIVER_NOT_EXPORTED limits the receiver to broadcasts sent from
     * within this app. Older releases lack that flag and use the two-argument registration.
     */
    private void registerNotExported(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }
}
