/*
 * Same debug settings screen as its parent, since its extra-settings hook adds no rows.
 */
package com.galdetix.commonui.fragment;

import android.support.v7.widget.GridLayout;

public class NavigatorDebugSettingsFragment extends C4DebugSettingsFragment
{
    @Override
    protected void addAdditionalSettings(GridLayout debugSettingsLayout)
    {
    }
}
