/*
 * Turns app event broadcasts into launches of DialogHelperActivity. A system-not-found event
 * becomes an error-message dialog whose ErrorMessage is built with HTTP 408 (client timeout). The
 * error dialog action passes straight through, and every other action is ignored.
 */
package com.galdetix.app.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.galdetix.app.R;
import com.galdetix.app.activity.DialogHelperActivity;
import com.galdetix.commonui.dialog.ErrorMessage;

import java.net.HttpURLConnection;

public class MyHomeEventReceiver extends BroadcastReceiver {
    
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (TextUtils.isEmpty(action))
            return;

        Intent intentDialog = new Intent(context, DialogHelperActivity.class);
        // Starting an activity from a receiver's context, which is not an activity, requires a new
        // task.
        intentDialog.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        
        if (action.equals("com.galdetix.event.ON_SYSTEM_NOT_FOUND")) {
            intentDialog.putExtra("com.galdetix.app.extras.ERROR_MESSAGE",
                ErrorMessage.newMessage(HttpURLConnection.HTTP_CLIENT_TIMEOUT, 0, R.string.com_no_connection_title, R.string.com_no_connection_title));
            // Rewriting the action lets the check below handle this event like a direct error
            // dialog request.
            action = "com.galdetix.dialog.ERROR_MESSAGE_DIALOG";
        }
        
        if (action.equals("com.galdetix.dialog.ERROR_MESSAGE_DIALOG")) {
            intentDialog.putExtra("com.galdetix.DIALOG_TYPE_KEY", action);
        } else {
            return;
        }

        context.startActivity(intentDialog);

    }
}
