/*
 * Receives broadcasts and reads each intent's action; the one action it checks for leads to no
 * work, so no broadcast changes any state.
 */
package com.galdetix.listenandwatch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class LawEventReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if (action.equals("com.contorl4.listenandwatch.ON_VOLUME_TOOLBAR_POWER_CLICK")) {
            // Nothing is done for this action.
        }
    }
}
