/*
 * Keeps the intercom client service in step with a system property. When the director connection
 * completes, it arms a repeating watchdog alarm that broadcasts back to this receiver. On either
 * broadcast it starts the service if the property reads "enabled" and the client isn't running, or
 * stops it if the property reads anything else and the client is running.
 */
package com.galdetix.intercom.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galdetix.corelib.os.SystemProperties;

public class ClientReceiver extends BroadcastReceiver {
    private final String TAG = "ClientReceiver";
    private final String DIRECTOR_CONNECTED = "com.galdetix.event.DIRECTOR_CONNECTION_COMPLETED";
    private final String WATCHDOG = "WATCHDOG";
    /**
     * Static, so one alarm is armed per process even though each broadcast may be handled by a new
     * receiver instance; it resets only when the process restarts.
     */
    private static boolean alarmRunning = false;
    /**
     * Repeat interval in milliseconds, giving a watchdog broadcast every 10 seconds.
     */
    private final int alarmTimer = 10000;

    @Override
    public void onReceive(Context context, Intent intent) {
        final String enableIntercom = SystemProperties.get("persist.c4.ftr.intercomclient");
        String action = intent.getAction();
        if (action != null) {
            if (action.equals(DIRECTOR_CONNECTED)) {
                if (!alarmRunning) {
                    startAlarm(context);
                    alarmRunning = true;
                }
            }
        }
        Intent serviceIntent = new Intent();
        serviceIntent.setAction("com.galdetix.intercom.INTERCOM_SERVICE");
        serviceIntent.setPackage("com.galdetix.app");
        serviceIntent.putExtra("className", context.getClass().getSimpleName());

        if (action != null) {
            if (action.equals(WATCHDOG) || action.equals(DIRECTOR_CONNECTED)) {
                if (enableIntercom.equals("enabled")) {
                    if (IntercomClient.get_instance() == null ||
                            !IntercomClient.get_instance().is_running()) {
                        context.startService(serviceIntent);
                    }
                } else {
                        if ((IntercomClient.get_instance() != null) &&
                                (IntercomClient.get_instance().is_running())) {
                            context.stopService(serviceIntent);
                        }
                }
            }
        }
    }
    public void startAlarm(Context context) {
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, ClientReceiver.class);
        intent.setAction(WATCHDOG);
        // An explicit intent to this receiver with the WATCHDOG action, request code 0 and no
        // flags; this PendingIntent is what the alarm fires.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        // First fires at the current wall-clock time and then every alarmTimer ms, waking the
        // device if it is asleep.
        manager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(),
                alarmTimer, pendingIntent);
    }
}
