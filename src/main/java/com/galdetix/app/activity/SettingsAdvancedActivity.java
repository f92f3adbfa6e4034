/*
 * Creates the advanced settings fragment through onCreatePane as the activity's only pane, and
 * enables the Up arrow on the action bar after the base onCreate has run.
 */
package com.galdetix.app.activity;

import android.os.Bundle;

import com.galdetix.app.fragment.SettingsAdvancedFragment;
import com.galdetix.commonui.activity.BaseSinglePaneActivity;

/**
 * Hosts the advanced settings pane.
 */
public class SettingsAdvancedActivity extends BaseSinglePaneActivity<SettingsAdvancedFragment>
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected SettingsAdvancedFragment onCreatePane()
    {
        return new SettingsAdvancedFragment();
    }
}
