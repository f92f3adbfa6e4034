/*
 * Shared base for the app's plain activities: it makes the action bar's home item act as Back, and
 * turns an intent into fragment arguments so that a fragment hosted here sees what started the
 * activity.
 */
package com.galdetix.commonui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;

/**
 * Base of the plain (non-navigation) activities, such as the systems list and the single-pane
 * screens.
 */
public class BaseActivity extends C4BaseActivity {

    /** The action bar's Up button goes back, on every screen that shows it. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Arguments for a fragment shown for this intent: its data URI under "_uri" and all of its
     * extras.
     */
    public static Bundle intentToFragmentArguments(Intent intent) {
        Bundle arguments = new Bundle();
        // A null intent gives an empty bundle rather than failing.
        if (intent == null) {
            return arguments;
        }

        final Uri data = intent.getData();
        if (data != null) {
            arguments.putParcelable("_uri", data);
        }

        final Bundle extras = intent.getExtras();
        if (extras != null) {
            // Extras go in after the URI, so an extra also named "_uri" replaces it.
            arguments.putAll(extras);
        }

        return arguments;
    }
}
