/*
 * Reacts to every broadcast it receives, whatever its action or extras, by opening
 * DialogHelperActivity on top of whatever is showing.
 */
package com.galdetix.lightingandcomfort.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galdetix.lightingandcomfort.activity.DialogHelperActivity;

public class LightingComfortReceiver extends BroadcastReceiver
{

    private void startLightingDialog(final Context context)
    {
        Intent dialogIntent = new Intent(context, DialogHelperActivity.class);

        // A receiver's context is not an activity, so the platform only allows starting an
        // activity from it when the new-task flag is set.
        dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(dialogIntent);
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        startLightingDialog(context);
    }
}
