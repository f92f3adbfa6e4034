/*
 * Supplies fan-mode data to ThermostatModeDialogBase, treating each list position as the mode
 * value and mapping it back to the thermostat's fan mode string when a mode is changed.
 */
package com.galdetix.lightingandcomfort.dialog;

import com.galdetix.director.device.Thermostat;
import com.galdetix.lightingandcomfort.R;
import com.galdetix.lightingandcomfort.activity.ThermostatActivity;

public class ThermostatFanModeDialog extends ThermostatModeDialogBase {
    public static final String TAG = "ThermostatFanModeDialog";

    @Override
    protected int getTitleResourceId()
    {
        return R.string.lac_thermostat_fan_title;
    }

    @Override
    protected int getNumModes()
    {
        Thermostat thermostat = getThermostat();

        // A null fan-mode list yields zero modes.
        return thermostat.getFanModes() != null ? thermostat.getFanModes()
                .size() : 0;
    }

    @Override
    protected int getModeAt(int position)
    {
        // The position itself serves as the mode value, which changeMode converts back through
        // getFanModeString.
        return position;
    }

    @Override
    protected String getModeString(int position)
    {
        String modeString;
        Thermostat thermostat = getThermostat();

        final String mode = thermostat.getFanModeString(position);
        modeString = thermostat.gettext(mode);
        // When gettext returns the same string, ignoring case, no thermostat translation exists.
        // In that case a local string resource from FanModeTextResourceMap is used if one is
        // mapped, otherwise the raw mode name.
        if(!modeString.equalsIgnoreCase(mode)) // the thermostat supplied its own translation
        {
        }
        else
        {
            modeString = ThermostatActivity.FanModeTextResourceMap.containsKey(mode) ?
                    getString(ThermostatActivity.FanModeTextResourceMap.get(mode)) : mode;
        }

        return modeString;
    }

    @Override
    protected int getSelectedMode()
    {
        Thermostat thermostat = getThermostat();
        // Converts the current fan mode string to its list index so it matches the position-based
        // mode values.
        return thermostat.getFanModeIndex(thermostat.getFanMode());
    }

    @Override
    protected void changeMode(int mode)
    {
        Thermostat thermostat = getThermostat();

        thermostat.changeFanMode(thermostat.getFanModeString(mode));
    }


}
