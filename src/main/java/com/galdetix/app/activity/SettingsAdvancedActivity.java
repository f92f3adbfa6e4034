package com.galdetix.app.activity;

import android.os.Bundle;
import android.view.MenuItem;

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

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
