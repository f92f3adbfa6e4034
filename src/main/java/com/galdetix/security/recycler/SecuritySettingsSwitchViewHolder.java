/*
 * Settings row with an on/off switch. bind sets the checked state from the ExtraObject's value
 * string and the on/off captions, using the object's own text or the default strings, translated
 * by the partition. It also sets whether the switch is enabled. Toggles send the new boolean to
 * the object's callback.
 */
package com.galdetix.security.recycler;

import android.content.res.Resources;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.galdetix.android.ui.recycler.holder.FocusableViewHolder;
import com.galdetix.director.device.SecuritySystem;
import com.galdetix.security.R;
import com.galdetix.security.activity.SecurityPanelActivity;
import com.galdetix.security.fragment.SecuritySettingsFragment;
import com.galdetix.util.Ln;

public class SecuritySettingsSwitchViewHolder extends SecuritySettingsBaseViewHolder
{
    private Switch mSwitch;

    public SecuritySettingsSwitchViewHolder(View rowView, int viewType, SecurityPanelActivity activity, SecuritySystem partition,SecuritySettingsFragment settingsFragment)
    {
        super(rowView, viewType, activity, partition,settingsFragment);
        mSwitch = (Switch) rowView.findViewById(R.id.securitySettingsSwitch);
    }

    @Override
    public void bind(Object... args)
    {
        super.bind(args);

        Resources resources = mActivity.getResources();
        String on = resources.getString(R.string.sec_extras_switch_on);
        String off = resources.getString(R.string.sec_extras_switch_off);

        // The listener is detached before setChecked, so showing the stored value does not fire
        // the callback, least of all the one for the object a recycled row showed before.
        mSwitch.setOnCheckedChangeListener(null);

        // Only "true", in any letter case, checks the switch. A null value or any other string
        // leaves it unchecked.
        mSwitch.setChecked(Boolean.parseBoolean(mExtraObject.getExtrasValue()));
        // A null or empty onText falls back to the default "on" string. Both paths are translated
        // through gettext, and the "off" text below follows the same rule.
        mSwitch.setTextOn(mExtraObject.onText != null && mExtraObject.onText.length() > 0 ? mPartition.gettext(mExtraObject.onText) : mPartition.gettext(on));
        mSwitch.setTextOff(mExtraObject.offText != null && mExtraObject.offText.length() > 0 ? mPartition.gettext(mExtraObject.offText) : mPartition.gettext(off));
        mSwitch.setOnCheckedChangeListener(mChangeListener);

        mSwitch.setOnClickListener(null);

        // A disabled object shows its value but cannot be toggled.
        mSwitch.setEnabled(!mExtraObject.disabled);

        addContentDescription(mSwitch);
    }

    private Switch.OnCheckedChangeListener mChangeListener = new Switch.OnCheckedChangeListener()
    {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
            // Without an object or callback the change is only logged, and the switch stays in its
            // new position.
            if (mExtraObject != null && mExtraObject.callback != null)
            {
                // Run callback
                mExtraObject.callback.execute(isChecked);
            }
            else
            {
                Ln.e(FocusableViewHolder.TAG, "Switch extras or callback is null");
            }
        }
    };
}
