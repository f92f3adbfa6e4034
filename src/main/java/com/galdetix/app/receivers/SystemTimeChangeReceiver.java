/*
 * Resets a SecurePreferences value to "0" when the system time changes or when this app's own
 * package is replaced. Any action other than package-replaced is treated as a time change.
 */
package com.galdetix.app.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galdetix.commonui.util.SecurePreferences;

public class SystemTimeChangeReceiver extends BroadcastReceiver {


    private void storeZero(Context context) {
        new SecurePreferences(context, "Control4Prefs", "control4PinCode10", true)
                .put("control4PinCodeStoredTime10", "0");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if(Intent.ACTION_PACKAGE_REPLACED.equals(intent.getAction())) {
            // Only a replacing install whose data string contains this package name resets the
            // value. Other package updates are ignored.
            if (intent.getBooleanExtra(Intent.EXTRA_REPLACING, false) &&
                intent.getDataString().contains(context.getPackageName())) {
                //Package was replaced
                storeZero(context);
            }
        } else {
            //Time was changed
            storeZero(context);
        }
    }
}
