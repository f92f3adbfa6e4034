/*
 * Supplies HVAC modes to ThermostatModeDialogBase from the thermostat's list of mode strings,
 * using each position as the mode value and sending the matching string when a mode is changed.
 */
package com.galdetix.lightingandcomfort.dialog;

import com.galdetix.director.device.Thermostat;
import com.galdetix.lightingandcomfort.R;
import com.galdetix.lightingandcomfort.activity.ThermostatActivity;

import java.util.ArrayList;

public class ThermostatHvacModeDialog extends ThermostatModeDialogBase {
    public static final String TAG = "ThermostatHvacModeDialog";

    @Override
    protected int getTitleResourceId()
    {
        return R.string.lac_thermostat_mode_title;
    }

    @Override
    protected int getNumModes()
    {
        Thermostat thermostat = getThermostat();

        return thermostat.getHvacModes().size();
    }

    @Override
    protected int getModeAt(int position)
    {
        // The position doubles as the mode value; getSelectedMode returns an index from
        // getHvacModeIndex to match.
        return position;
    }

    @Override
    protected String getModeString(int position)
    {
        String modeString;
        Thermostat thermostat = getThermostat();
        ArrayList<String> options = thermostat.getHvacModes();
        // Positions outside the list give an empty mode string.
        String mode = (position >=0 && position < options.size()) ? options.get(position) : "";
        modeString = thermostat.gettext(mode);
        // Keeps the thermostat's own translation when gettext changes the text; otherwise looks up
        // HvacModeTextResourceMap, falling back to the raw mode.
        if(!modeString.equalsIgnoreCase(mode)) // the thermostat supplied its own translation
        {
        }
        else
        {
            modeString = ThermostatActivity.HvacModeTextResourceMap.containsKey(mode) ?
                    getString(ThermostatActivity.HvacModeTextResourceMap.get(mode)) : mode;
        }

        return modeString;
    }

    @Override
    protected int getSelectedMode()
    {
        Thermostat thermostat = getThermostat();
        return thermostat.getHvacModeIndex(thermostat.getHvacMode());
    }

    @Override
    protected void changeMode(int mode)
    {
        Thermostat thermostat = getThermostat();
        ArrayList<String> options = thermostat.getHvacModes();
        // Out-of-range indices send an empty mode string to changeHvacMode.
        String modeString = (mode >=0 && mode < options.size()) ? options.get(mode) : "";
        thermostat.changeHvacMode(modeString);
    }


}
