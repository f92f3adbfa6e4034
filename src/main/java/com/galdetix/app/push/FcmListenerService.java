/*
 * Handles push messaging: each incoming data message becomes a notification that opens
 * HomeActivity, and its text is also sent by local broadcast. When the push token changes,
 * onNewToken hands it to register, which posts it to the event endpoint of the last connected
 * system. That endpoint is looked up with the web services and installation id prepared in
 * onCreate. register logs and absorbs failures, and the notification channel is created only when
 * the registration call returns without throwing.
 */
package com.galdetix.app.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.galdetix.app.R;
import com.galdetix.app.activity.HomeActivity;
import com.galdetix.director.Control4System;
import com.galdetix.net.C4WebServicesFactory;
import com.galdetix.net.WebServices;
import com.galdetix.service.PreferenceService;
import com.galdetix.util.Installation;
import com.galdetix.util.Ln;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;

import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.UrlConnectionClient;

import roboguice.RoboGuice;

public class FcmListenerService extends FirebaseMessagingService {

    private static final String TAG = "FcmListenerService";
    /**
     * Key in the message data whose value becomes the notification text.
     */
    private static final String MESSAGE_KEY = "alert";
    /**
     * A counter shared across messages in this process; incrementAndGet yields 1, 2, 3 and so on.
     * Each notification and its PendingIntent therefore gets its own id, and none replaces an
     * earlier one.
     */
    private static final AtomicInteger NOTIFICATION_ID = new AtomicInteger(0);
    /**
     * RegisterFcmService declares the same channel id, so both services use one channel.
     */
    public static final String NOTIFICATION_CHANNEL_ID = "Control4";
    /**
     * Prefix for the Authorization header value, in the form "Bearer <token>".
     */
    public static final String BEARER_TOKEN = "Bearer";

    /**
     * Filled by injectMembers in onCreate.
     */
    @Inject
    PreferenceService preferenceService;

    private WebServices webServices;
    private String deviceId;

    private void createNotificationChannel() {
        // Channels exist only on API 26 and above; this one is created with high importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.app_name);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    private PendingIntent getIntent(Context context, String message, int notificationId) {
        Intent notifyIntent = new Intent(context, HomeActivity.class);
        notifyIntent.setAction(Intent.ACTION_VIEW);
        notifyIntent.putExtra("message", message);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The notification id serves as the request code, so each PendingIntent stays
            // distinct. FLAG_ONE_SHOT makes each intent usable once, and FLAG_IMMUTABLE is only
            // added on API 23+, where it exists.
            return PendingIntent.getActivity(context, notificationId, notifyIntent,
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            return PendingIntent.getActivity(context, notificationId, notifyIntent,
                    PendingIntent.FLAG_ONE_SHOT);
        }
    }

    private void register(String registrationId) {
        try {
            sendRegistrationIdToWebservice(registrationId);
            createNotificationChannel();
        } catch (RetrofitError ex) {
            Ln.e(TAG, "FCM webservice exception");
            Ln.e(TAG, ex);
            ex.printStackTrace();
        } catch (Exception ex) {
            Ln.e(TAG, "FCM general exception");
            Ln.e(TAG, ex);
            ex.printStackTrace();
        }
    }

    private void sendRegistrationIdToWebservice(String token) {
        Control4System system = preferenceService.getLastSystemConnection(getContentResolver());
        // Nothing to register without a previous system connection
        if (system == null) {
            return;
        }
        // The token of the last connected system authorizes both the endpoint lookup and the
        // registration post.
        final String authToken = system.getAuthToken();
        final String authHeader = String.format("%s %s", BEARER_TOKEN, authToken);

        String registrationUrl = webServices.getLocations(authToken).getEndPoint("EVENT").endPointURL;

        // Builds a new REST adapter for each call, bound to the looked-up event URL, with logging
        // off.
        RestAdapter restadapter = new RestAdapter.Builder()
                .setEndpoint(registrationUrl)
                .setLogLevel(RestAdapter.LogLevel.NONE)
                .setClient(new UrlConnectionClient())
                .build();
        PushRegistrationWebserviceClient client = restadapter.create(PushRegistrationWebserviceClient.class);
        // Because the method returns Response, the call is synchronous and throws RetrofitError on
        // failure.
        client.register(authHeader, "Android", String.valueOf(deviceId), token);
    }


    @Override
    public void onCreate() {
        super.onCreate();

        // Must run before preferenceService is used in register. A service is no RoboGuice context,
        // so the members come from the application's injector.
        RoboGuice.getInjector(getApplicationContext()).injectMembers(this);

        // Used by sendRegistrationIdToWebservice to look up the event endpoint.
        webServices = C4WebServicesFactory.getService(this);
        // The installation id is sent as deviceUuid when registering.
        deviceId = Installation.id(this);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        Log.d(TAG, "Got push message");
        for (String key : data.keySet()) {
            Log.d(TAG, key + ":" + data.get(key));
            Ln.d(TAG, key + ":" + data.get(key));
        }

        // get returns null when the data has no such key.
        String title = data.get(MESSAGE_KEY);
        String appName = getString(R.string.com_app_name);
        int notificationId = NOTIFICATION_ID.incrementAndGet();

        Notification notification;
        // On API 26+, the platform builder posts to the channel. Older versions use the compat
        // builder and set priority and sound on each notification, since there are no channel
        // settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder notificationBuilder =
                    new Notification.Builder(this, NOTIFICATION_CHANNEL_ID)
                            .setContentTitle(appName)
                            .setColor(12787762)
                            .setTicker(appName)
                            .setContentText(title)
                            .setStyle(new Notification.BigTextStyle().bigText(title))
                            .setContentText(title)
                            .setContentIntent(getIntent(this, title, notificationId))
                            .setSmallIcon(R.drawable.ic_notification);

            notification = notificationBuilder.build();
        } else {
            NotificationCompat.Builder notificationBuilder =
                    new NotificationCompat.Builder(this, null)
                            .setContentTitle(appName)
                            .setColor(12787762)
                            .setTicker(appName)
                            .setContentText(title)
                            .setPriority(1)
                            .setStyle(new NotificationCompat.BigTextStyle()
                                    .bigText(title))
                            .setContentText(title)
                            .setContentIntent(getIntent(this, title, notificationId))
                            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                            .setSmallIcon(R.drawable.ic_notification);

            notification = notificationBuilder.build();
        }

        // Auto-cancel removes the notification when the user taps it.
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Uses the same id as the PendingIntent's request code.
        notificationManager.notify(notificationId, notification);

        // Broadcast locally that a push notification has arrived
        Intent homeNotification = new Intent("com.galdetix.action.PUSH_NOTIFICATION");
        // Uses the same "message" extra as the tap intent, for receivers registered with
        // LocalBroadcastManager in this process.
        homeNotification.putExtra("message", title);
        LocalBroadcastManager.getInstance(this).sendBroadcast(homeNotification);
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // Register the new token with the push webservice
        register(token);
    }

}
