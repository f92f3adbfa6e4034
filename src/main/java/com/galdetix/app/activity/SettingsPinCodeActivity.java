/*
 * Places the PIN lock settings fragment, made in onCreatePane, as the single pane, and turns on
 * the action bar's Up arrow after the base activity setup.
 */
package com.galdetix.app.activity;

import android.os.Bundle;

import com.galdetix.app.fragment.SettingsPinCodeFragment;
import com.galdetix.commonui.activity.BaseSinglePaneActivity;

/**
 * Hosts the PIN lock settings pane.
 */
public class SettingsPinCodeActivity extends BaseSinglePaneActivity<SettingsPinCodeFragment>
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected SettingsPinCodeFragment onCreatePane()
    {
        return new SettingsPinCodeFragment();
    }
}
