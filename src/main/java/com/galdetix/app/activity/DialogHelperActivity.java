/*
 * Shows an error dialog with no layout of its own. onCreate reads an ErrorMessage parcel from the
 * intent extras and, when one is present, shows ErrorMessagesDialog for the director's open
 * system, or for the last stored system connection when no system is open.
 */
package com.galdetix.app.activity;

import android.os.Bundle;

import com.galdetix.app.dialog.ErrorMessagesDialog;
import com.galdetix.commonui.activity.C4BaseActivity;
import com.galdetix.commonui.dialog.ErrorMessage;
import com.galdetix.director.Control4System;
import com.galdetix.director.Director;
import com.galdetix.service.PreferenceService;
import com.google.inject.Inject;

/**
 * Shows an error message dialog for the ErrorMessage passed in the intent extras.
 */
public class DialogHelperActivity extends C4BaseActivity {

    public static final String DIALOG_HELPER_TYPE_KEY = "com.galdetix.DIALOG_TYPE_KEY";

    @Inject
    protected Director _director;

    @Inject
    protected PreferenceService _preferences;

    public DialogHelperActivity() {
        super();
    }

    private void showC4Dialog(ErrorMessage errorMessage) {
        // Falls back to the system from the last stored connection when no system is open on the
        // director.
        Control4System system = _director.getOpenSystem();
        if (system == null) {
            system = _preferences.getLastSystemConnection(getContentResolver());
        }
        ErrorMessagesDialog.show(this, system, errorMessage);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = this.getIntent().getExtras();
        this.getIntent().getAction();
        if (extras != null) {
            // Missing extras or a missing parcel means nothing is shown.
            ErrorMessage errorMessage = extras.getParcelable("com.galdetix.app.extras.ERROR_MESSAGE");
            if (errorMessage != null) {
                showC4Dialog(errorMessage);
            }
        }
    }

}
