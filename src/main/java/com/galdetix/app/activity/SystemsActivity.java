/*
 * Shows the list of saved systems and, on tablets, a detail pane beside it. onCreate reuses
 * fragments that the fragment manager restored under their tags, and creates them only when
 * missing; the list is given the open system's id. A selection in the list either loads the detail
 * fragment (split pane) or starts a VIEW intent for that system's URI. Deleting a connected system
 * disconnects on a background thread and clears the last connection, then the systems screen is
 * restarted. A "showDialog" extra set to true shows the version check dialog, both at creation and
 * when a new intent arrives.
 */
package com.galdetix.app.activity;

import android.app.ActionBar;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.galdetix.app.R;
import com.galdetix.app.dialog.VersionCheckDialog;
import com.galdetix.app.fragment.SystemInfoFragment;
import com.galdetix.app.fragment.SystemsListFragment;
import com.galdetix.commonui.activity.BaseActivity;
import com.galdetix.commonui.util.UiUtils;
import com.galdetix.director.Control4Director;
import com.galdetix.director.Control4System;
import com.galdetix.provider.HomeControlContract;
import com.galdetix.provider.HomeControlProvider;
import com.galdetix.service.PreferenceService;
import com.google.inject.Inject;

public class SystemsActivity extends BaseActivity implements
SystemsListFragment.OnSystemSelectedListener, Control4System.SystemCallbacks
{

    @Inject
    protected PreferenceService mPreferences;
    @Inject
    private Control4Director mDirector;
    private static final int MENU_ABOUT = 1;
    private static final int MENU_SETTINGS = 2;
    
    private SystemsListFragment mSystems;
    private boolean mSplitPane = false;
    private SystemInfoFragment mDetail;
    private boolean mDetailVisible = false;

    /**
     * Restarts the systems list through its content URI. CLEAR_TOP drops activities stacked above
     * an existing instance, and finish() closes this one so it is not left behind the new launch.
     */
    private void goToSystems()
    {
        final Intent intent = new Intent(Intent.ACTION_VIEW, HomeControlContract.Systems.CONTENT_URI);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
    
    /**
     * The dialog shows only when the intent, its extras and a true "showDialog" value are all
     * present. A missing level at any point means no dialog.
     */
    private void showVersionCheckDialog(Intent i)
    {
        if (i != null)
        {
             Bundle extra = i.getExtras();
             if (extra != null)
             {
                 if (extra.containsKey("showDialog"))
                 {
                     if (extra.getBoolean("showDialog"))
                     {
                         VersionCheckDialog.show(this);
                     }
                 }
             }
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_activity_systems);
        mSplitPane = UiUtils.isTablet(this);
        final FragmentManager fm = getSupportFragmentManager();
        final Control4System sys;

        // Looking up by tag lets a recreated activity reuse the restored fragment instead of
        // adding a second copy to the same container.
        mSystems = (SystemsListFragment) fm.findFragmentByTag("SystemsListFragment");

        if (mSystems == null)
        {
            sys = mDirector.getOpenSystem();
            // Passes -1 when the director has no open system, for example on a first launch with
            // nothing connected.
            mSystems = SystemsListFragment.newInstance(mSplitPane, (sys == null)?-1:sys.getId(), mDirector);
            final FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.systems, this.mSystems, "SystemsListFragment");
            transaction.commit();
        }

        mDetail = (SystemInfoFragment) fm.findFragmentByTag("systemInfoFragment");

        // The detail fragment exists only in split-pane mode. On phones mDetail stays null unless
        // one was restored, and onNewIntent checks for that.
        if (mSplitPane && mDetail == null)
        {
            mDetail = new SystemInfoFragment();
            final FragmentTransaction transaction = this.getSupportFragmentManager()
                    .beginTransaction();
            transaction.add(R.id.detail, this.mDetail, "systemInfoFragment");
            transaction.commit();
        }

        final ActionBar actionBar = getActionBar();
        
        // The Up button this enables is handled in onOptionsItemSelected under android.R.id.home.
        actionBar.setDisplayHomeAsUpEnabled(true);
        
        showVersionCheckDialog(this.getIntent());

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        menu.add(0, MENU_ABOUT, 0, this.getString(R.string.com_about));
        menu.add(0, MENU_SETTINGS, 0, this.getString(R.string.com_preferences));
        return true;
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        // Replacing the stored intent makes later getIntent() calls see this one rather than the
        // intent that first created the activity.
        setIntent(intent);
        showVersionCheckDialog(intent);
 
        if (mDetail != null)
        {
            String action = intent.getAction();
            
            if (!TextUtils.isEmpty(action))
            {
                // VIEW passes false and EDIT passes true to the detail pane. Any other action, or
                // an empty one, leaves the pane as it is.
                if (action.equals(Intent.ACTION_VIEW))
                {
                    mDetail.updateViewState(false);
                }
                else if (action.equals(Intent.ACTION_EDIT))
                {
                    mDetail.updateViewState(true);
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case MENU_ABOUT:
                startActivity(new Intent(this, AboutActivity.class));
                break;
            
            case MENU_SETTINGS:
                startActivity(new Intent(this, SettingsActivity.class));
                break;
                
            case android.R.id.home:
                // If the systems table is empty, Up goes to the welcome screen; otherwise it acts
                // like Back. Either way true is returned, so the base class never handles home.
                if (HomeControlProvider.isDatabaseSystemsEmpty(this.getContentResolver()))
                {
                    Intent intent = new Intent(this, WelcomeActivity.class);
                    startActivity(intent);
                }
                else
                {
                    this.onBackPressed();
                }
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSystemDeleted(Control4System system)
    {
        Toast.makeText(this, R.string.home_system_removed, Toast.LENGTH_LONG).show();
        
        // Only a connected system needs a disconnect. It and the clearing of the saved last
        // connection run together on a background thread.
        if (system.isConnected())
        {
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
        
        // Runs right after execute(), so navigation does not wait for the disconnect to finish.
        goToSystems();
    }

    @Override
    public void onSystemSaved(Control4System system)
    {
        Toast.makeText(this, R.string.home_system_saved, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onSystemSelected(long systemId, String name)
    {
        final Uri systemUri = HomeControlContract.Systems.buildSystemUri(systemId);

        //
        // On two-pane layouts, we just update the right details pane instead of
        // launching a new display activity.
        //
        if (mSplitPane)
        {
            // mDetail is non-null here because onCreate created or restored it whenever mSplitPane
            // is true.
            mDetail.setSystemUri(systemUri);
            // The detail container is made visible on the first selection only. The flag is not
            // saved, so after recreation the next selection sets visibility again.
            if (!mDetailVisible)
            {
                findViewById(R.id.detail).setVisibility(View.VISIBLE);
                mDetailVisible = true;
            }
        }
        else
        {
            // On phones the system name travels as EXTRA_TITLE for the activity that handles the
            // system URI.
            final Intent intent = new Intent(Intent.ACTION_VIEW, systemUri);
            intent.putExtra(Intent.EXTRA_TITLE, name);
            startActivity(intent);
        }
    }
}
