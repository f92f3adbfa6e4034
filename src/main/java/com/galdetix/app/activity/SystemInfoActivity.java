/*
 * Shows one system's details in a single-pane fragment and reacts when that system is saved or
 * deleted. Intent extras decide whether the system is new and whether its password is shown, and
 * every new intent is forwarded to the fragment. Saving a new system opens the connection dialog.
 * Other saves and every delete show a toast and return to the systems list.
 */
package com.galdetix.app.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.galdetix.app.R;
import com.galdetix.app.dialog.SystemConnectionDialog;
import com.galdetix.app.fragment.SystemInfoFragment;
import com.galdetix.commonui.activity.BaseSinglePaneActivity;
import com.galdetix.director.Control4System;
import com.galdetix.director.Director;
import com.galdetix.provider.HomeControlContract;
import com.galdetix.service.PreferenceService;
import com.google.inject.Inject;

public class SystemInfoActivity extends BaseSinglePaneActivity<SystemInfoFragment> implements
        Control4System.SystemCallbacks
{
    public static final String EXTRA_IS_NEW_SYSTEM = "com.galdetix.extras.IS_NEW_SYSTEM";
    public static final String EXTRA_SHOW_SYSTEM_PASSWORD = "com.galdetix.extras.SHOW_SYSTEM_PASSWORD";
    @Inject
    private Director mDirector;
    @Inject
    private PreferenceService mPreferences;

    private boolean mIsNewSystem;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();
        // Defaults to false, so a missing extra treats the system as existing and a save returns
        // straight to the list.
        mIsNewSystem = intent.getBooleanExtra(EXTRA_IS_NEW_SYSTEM, false);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        UpdateFragmentViewState(intent);
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        UpdateFragmentViewState(intent);
    }

    private void UpdateFragmentViewState(Intent intent)
    {
        SystemInfoFragment frag = getFragment();
        // Intents that arrive when no fragment exists are dropped.
        if(frag != null)
        {
            frag.onNewIntent(intent);
        }
    }

    @Override
    protected SystemInfoFragment onCreatePane()
    {
        final Intent intent = getIntent();
        // The password flag is read from the launching intent once, when the pane is created.
        return new SystemInfoFragment(intent.getBooleanExtra(EXTRA_SHOW_SYSTEM_PASSWORD, false));
    }

    private void goToSystems()
    {
        Intent intent = new Intent(Intent.ACTION_VIEW, HomeControlContract.Systems.CONTENT_URI);
        // CLEAR_TOP brings an existing list activity in the task forward and finishes whatever
        // sits above it; finish() also closes this screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    public void onSystemSaved(Control4System c4system)
    {
        if(mIsNewSystem)
            SystemConnectionDialog.show(this, c4system, true, true, mDirector);
        else
        {
            Toast.makeText(this, R.string.home_system_saved, Toast.LENGTH_LONG).show();
            goToSystems();
        }
    }

    @Override
    public void onSystemDeleted(Control4System c4System)
    {
        Toast.makeText(this, R.string.home_system_removed, Toast.LENGTH_LONG).show();
        if(c4System.isConnected())
        {
            // Disconnecting and clearing the stored last connection run on a background thread so
            // the UI thread doesn't block. The return to the list below doesn't wait for them.
            new AsyncTask<Void, Void, Void>()
            {
                @Override
                protected Void doInBackground(Void... params)
                {
                    mDirector.disconnect();
                    mPreferences.setLastSystemConnection(null);
                    return null;
                }

                @Override
                protected void onPostExecute(Void result)
                {
                }
            }.execute();
        }
        goToSystems();
    }
}
