/*
 * Refreshes the locale of the director's current project when a locale broadcast arrives. Nothing
 * happens when no director is injected or no project is loaded.
 */
package com.galdetix.app.receivers;

import android.content.Context;
import android.content.Intent;

import com.galdetix.director.Control4Director;
import com.galdetix.director.data.DirectorProject;
import com.google.inject.Inject;

import roboguice.receiver.RoboBroadcastReceiver;

public class LocaleChangeReceiver extends RoboBroadcastReceiver {

    @Inject protected Control4Director _director;


    @Override protected void handleReceive(Context context, Intent intent) {
        super.handleReceive(context, intent);
        intent.getAction();

        if(_director != null) {
            DirectorProject project = _director.getProject();

            // Only an existing project is refreshed; without one there is nothing to update.
            if (project != null) {
                project.refreshLocale();
            }
        }
    }
}
