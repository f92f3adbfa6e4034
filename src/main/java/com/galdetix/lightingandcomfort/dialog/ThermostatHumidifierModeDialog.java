/*
 * Supplies humidifier modes to ThermostatModeDialogBase, using the integer values of the
 * thermostat's humidifier-mode list as mode values and a string resource chosen by position as
 * each label, passed through the thermostat's gettext.
 */
package com.galdetix.lightingandcomfort.dialog;

import com.galdetix.director.device.Thermostat;
import com.galdetix.lightingandcomfort.R;
import com.galdetix.lightingandcomfort.util.ThermostatUtil;

public class ThermostatHumidifierModeDialog extends ThermostatModeDialogBase {

    @Override
    protected int getTitleResourceId()
    {
        return R.string.lac_thermostat_mode_title;
    }

    @Override
    protected int getNumModes()
    {
        Thermostat thermostat = getThermostat();

        // A null list yields zero rows, and getModeAt then returns 0 for any position.
        return thermostat.getHumidifierModes() != null ? thermostat.getHumidifierModes()
                .size() : 0;
    }

    @Override
    protected int getModeAt(int position)
    {
        Thermostat thermostat = getThermostat();

        return thermostat.getHumidifierModes() != null ? thermostat.getHumidifierModes()
                .get(position).intValue() : 0;
    }

    @Override
    protected String getModeString(int position)
    {
        Thermostat thermostat = getThermostat();

        // The label resource is picked by row position, not by the mode value at that position.
        return thermostat.gettext(getString(ThermostatUtil.getHumidifierModeStringResourceId(position)));
    }

    @Override
    protected int getSelectedMode()
    {
        return getThermostat().getHumidifierMode();
    }

    @Override
    protected void changeMode(int mode)
    {
        getThermostat().changeHumidifierMode(mode);
    }


}
