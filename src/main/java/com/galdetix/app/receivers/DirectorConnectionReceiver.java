/*
 * Reacts to a director-connected broadcast by loading the last saved system connection, starting
 * an auth token check for it, and then registering for push messages. Registration needs the
 * system's auth token. It fetches the Firebase instance ID asynchronously and, once that
 * completes, enqueues RegisterFcmService work carrying both the auth token and the instance token.
 */
package com.galdetix.app.receivers;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.JobIntentService;
import android.text.TextUtils;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import com.galdetix.app.push.RegisterFcmService;
import com.galdetix.director.Control4System;
import com.galdetix.service.PreferenceService;
import com.galdetix.service.SystemAuthTokenCheckService;
import com.galdetix.util.Ln;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.inject.Inject;

import roboguice.receiver.RoboBroadcastReceiver;

//Handles the director connected broadcast
public class DirectorConnectionReceiver extends RoboBroadcastReceiver {
    private static final String TAG = "DirectorConnectionReceiver";
    /**
     * JobIntentService expects every enqueue for one service class to use the same job ID, so this
     * fixed value is reused for each registration.
     */
    private static final int JOB_ID = 8787;
    @Inject PreferenceService preferences;

    private void registerPushToken(final Context context, Control4System system) {
        final String authToken = system.getAuthToken();
        // A null or empty auth token ends registration here, before Firebase is asked for
        // anything.
        if(TextUtils.isEmpty(authToken)) {
            return;
        }

        // The listener runs later, possibly after handleReceive has returned, which is why
        // authToken and context are captured as finals.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(Task<InstanceIdResult> task) {
                        InstanceIdResult result = task.getResult();
                        // With no instance ID result there is nothing to register, so no work is
                        // enqueued.
                        if (result == null) {
                            return;
                        }

                        Bundle bundle = new Bundle();
                        bundle.putString("authToken", authToken);
                        bundle.putString("token", result.getToken());
                        JobIntentService.enqueueWork(context, RegisterFcmService.class, JOB_ID,
                                new Intent(context, RegisterFcmService.class)
                                        .putExtras(bundle));
                    }
                });
    }

    @Override
    protected void handleReceive(Context context, Intent intent) {
        super.handleReceive(context, intent);

        Ln.i(TAG, "Received director connected broadcast. Starting push notification registration");
        // Register with Push Notifications
        Control4System lastSystem = preferences.getLastSystemConnection(context.getContentResolver());
        // This is null when no last connection is stored, and then neither the token check nor
        // registration starts.
        if (lastSystem == null) {
            Ln.w(TAG, "Receiver called with a null system");
            return;
        }

        SystemAuthTokenCheckService.startAuthTokenCheck(context, lastSystem);
        registerPushToken(context, lastSystem);
    }
}
