/*
 * Wraps the settings fragment as the only pane of a single-pane activity, created through
 * onCreatePane. The Up arrow is enabled on the action bar once the base setup has run.
 */
package com.galdetix.app.activity;

import android.os.Bundle;

import com.galdetix.app.fragment.SettingsFragment;
import com.galdetix.commonui.activity.BaseSinglePaneActivity;

/**
 * Hosts the main settings pane.
 */
public class SettingsActivity extends BaseSinglePaneActivity<SettingsFragment>
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected SettingsFragment onCreatePane()
    {
        return new SettingsFragment();
    }
}
