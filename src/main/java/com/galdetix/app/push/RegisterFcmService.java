/*
 * A background job that takes an auth token and a push token from the work intent's extras and
 * registers them with the event endpoint found through the web services. It then creates the
 * notification channel. Work with no extras, or with an empty auth token, registers nothing and
 * creates no channel. Registration failures from Retrofit or the web services are logged, and the
 * channel is still created afterwards.
 */
package com.galdetix.app.push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.JobIntentService;
import android.text.TextUtils;
import android.util.Log;

import com.galdetix.app.R;
import com.galdetix.net.C4ServiceException;
import com.galdetix.net.C4WebServicesFactory;
import com.galdetix.net.WebServices;
import com.galdetix.util.Installation;

import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.UrlConnectionClient;

public class RegisterFcmService extends JobIntentService {

    private static final String TAG = "RegisterFcmService";
    /**
     * FcmListenerService declares the same channel id; this service creates the channel with
     * default importance instead of high.
     */
    public static final String NOTIFICATION_CHANNEL_ID = "Control4";
    public static final String BEARER_TOKEN = "Bearer";

    /**
     * These fields are filled from each work intent before register runs.
     */
    private String mRegistrationId;
    private String mDeviceId;
    private String mControl4AuthToken;
    private WebServices webServices;

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel, but only on API 26+ because
            // the NotificationChannel class is new and not in the support library
            CharSequence name = getString(R.string.app_name);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Failures of the webservice call are logged, and the channel is still created.
     */
    private void register() {
        Log.d(TAG, "Token " + mRegistrationId);
        try {
            sendRegistrationIdToWebservice();
        } catch (RetrofitError | C4ServiceException e) {
            Log.e(TAG, "Registration request failed", e);
        }
        createNotificationChannel();
    }

    private void sendRegistrationIdToWebservice() {
        final String authHeader = String.format("%s %s", BEARER_TOKEN, mControl4AuthToken);
        // The same auth token both authorizes the endpoint lookup and goes into the Authorization
        // header.
        String registrationUrl = webServices.getLocations(mControl4AuthToken).getEndPoint("EVENT").endPointURL;

        RestAdapter restadapter = new RestAdapter.Builder()
                .setEndpoint(registrationUrl)
                .setLogLevel(RestAdapter.LogLevel.NONE)
                .setClient(new UrlConnectionClient())
                .build();
        PushRegistrationWebserviceClient client = restadapter.create(PushRegistrationWebserviceClient.class);
        // A synchronous call; failures surface as RetrofitError and are caught in register.
        client.register(authHeader, "Android", String.valueOf(mDeviceId), mRegistrationId);
    }

    @Override
    protected void onHandleWork(Intent intent) {

        // Built for every work item, even one that then returns because it has no extras.
        webServices = C4WebServicesFactory.getService(this);
        final Bundle bundle = intent.getExtras();

        if (bundle == null) {
            return;
        }

        // A missing authToken extra becomes "", which skips registration at the check below.
        mControl4AuthToken = bundle.getString("authToken", "");
        mRegistrationId = bundle.getString("token");
        mDeviceId = Installation.id(this);

        if (!TextUtils.isEmpty(mControl4AuthToken)) {
            register();
        }
    }
}
