/*
 * Shows an on/off row where the Switch is checked when the extra's value parses as true. Its on
 * and off labels come from the extra's onText and offText, or from string resources, all passed
 * through the thermostat's gettext. A click on the switch, or on the row when UiUtils.isOnScreen()
 * is true, stores the new state in the extra. That state is then either passed to the extra's
 * callback or sent to the thermostat as a command.
 */
package com.galdetix.lightingandcomfort.recycler;

import android.content.res.Resources;
import android.view.View;
import android.widget.Switch;

import com.galdetix.commonui.util.UiUtils;
import com.galdetix.director.data.DirectorExtras;
import com.galdetix.director.device.Thermostat;
import com.galdetix.lightingandcomfort.R;
import com.galdetix.lightingandcomfort.activity.ThermostatActivity;
import com.galdetix.lightingandcomfort.fragment.ThermostatExtrasFragment;

public class ThermostatExtraSwitchViewHolder extends ThermostatExtraBaseViewHolder
{
    private Switch mSwitch;

    public ThermostatExtraSwitchViewHolder(View itemView, int viewType, ThermostatActivity activity, Thermostat thermostat, ThermostatExtrasFragment thermostatExtrasFragment)
    {
        super(itemView, viewType, activity, thermostat, thermostatExtrasFragment);

        mSwitch = (Switch) itemView.findViewById(R.id.thermostatExtrasSwitch);
    }

    @Override
    public void bind(Object... data)
    {
        super.bind(data);

        Resources resources = mActivity.getResources();
        String switchOn = resources.getString(R.string.lac_thermostat_extras_switch_on);
        String switchOff = resources.getString(R.string.lac_thermostat_extras_switch_off);

        // Clears any checked-change listener before the state is set from the extra, so that
        // setChecked does not fire one.
        mSwitch.setOnCheckedChangeListener(null);

        // Boolean.parseBoolean is true only for "true" in any letter case; any other value,
        // including null, leaves the switch unchecked.
        mSwitch.setChecked(Boolean.parseBoolean(mExtraObject.getExtrasValue()));
        // A null or empty custom text falls back to the resource string; both paths go through
        // gettext.
        String onText = (mExtraObject.onText != null && (mExtraObject.onText.length() > 0)) ? mThermostat.gettext(mExtraObject.onText) : mThermostat.gettext(switchOn);
        String offText = (mExtraObject.offText != null && (mExtraObject.offText.length() > 0)) ? mThermostat.gettext(mExtraObject.offText) : mThermostat.gettext(switchOff);
        mSwitch.setTextOn(onText);
        mSwitch.setTextOff(offText);

        mSwitch.setOnClickListener(mClickListener);

        if (UiUtils.isOnScreen())
        {
            itemView.setOnClickListener(mClickListener);
        }
    }

    private View.OnClickListener mClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (mExtraObject != null)
            {
                // A click on the switch has already toggled it, while a click on the row has not,
                // so only the row path toggles here. Both paths then read the same new state, for
                // example unchecked becomes checked.
                if (v != mSwitch)
                {
                    mSwitch.toggle();
                }
                mExtraObject.setExtrasValue(String.valueOf(mSwitch.isChecked()));
                // A callback, when set, replaces the thermostat command; exactly one of the two
                // runs per click.
                DirectorExtras.ExtraCommandCallback callback = mExtraObject.callback;
                if(callback != null)
                {
                    callback.execute(mSwitch.isChecked());
                }
                else
                {
                    mThermostat.sendThermostatExtrasCommand(mExtraObject);
                }
                mSwitch.setChecked(mSwitch.isChecked());
            }
        }
    };
}
