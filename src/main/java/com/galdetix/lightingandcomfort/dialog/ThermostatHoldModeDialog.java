/*
 * Supplies hold modes to ThermostatModeDialogBase, where each row's mode value is the integer
 * stored in the thermostat's hold-mode list and labels come from ThermostatUtil. Choosing a mode
 * whose label contains "hold until" opens ThermostatHoldUntilSetTimeDialog to pick an end time
 * instead of changing the hold mode right away.
 */
package com.galdetix.lightingandcomfort.dialog;

import android.content.res.Resources;

import com.galdetix.director.device.Thermostat;
import com.galdetix.lightingandcomfort.R;
import com.galdetix.lightingandcomfort.activity.ThermostatActivity;
import com.galdetix.lightingandcomfort.util.ThermostatUtil;

public class ThermostatHoldModeDialog extends ThermostatModeDialogBase {
    public static final String TAG = "ThermostatHoldModeDialog";

    @Override
    protected int getTitleResourceId()
    {
        return R.string.lac_thermostat_hold_title;
    }

    @Override
    protected int getNumModes()
    {
        int length;
        Thermostat thermostat = getThermostat();

        // A null hold-mode list gives zero rows.
        length = thermostat.getHoldModes() != null ? thermostat.getHoldModes().size() : 0;

        return length;
    }

    @Override
    protected int getModeAt(int position)
    {
        Thermostat thermostat = getThermostat();
        // With a null list every position maps to mode 0.
        int mode = thermostat.getHoldModes() != null ? ((Integer) thermostat.getHoldModes().get(position)).intValue() : 0;

        return mode;
    }

    @Override
    protected String getModeString(int position)
    {
        String modeString;
        Resources resources = getResources();
        Thermostat thermostat = getThermostat();

        String holdUntilString = resources.getString(R.string.lac_thermostat_hold_until).toLowerCase();
        String mode = ThermostatUtil.getHoldModeString(position, thermostat, resources);
        modeString = thermostat.gettext(mode);
        // A thermostat translation, detected by gettext returning a different string ignoring
        // case, is kept. Otherwise HoldModeTextResourceMap supplies a local resource, or the
        // untranslated label is shown.
        if(!modeString.equalsIgnoreCase(mode)) // the thermostat supplied its own translation
        {
        }
        else
        {
            modeString = ThermostatActivity.HoldModeTextResourceMap.containsKey(mode) ?
                    getString(ThermostatActivity.HoldModeTextResourceMap.get(mode)) : mode;
        }

        return modeString;
    }

    @Override
    protected int getSelectedMode()
    {
        Thermostat thermostat = getThermostat();
        // While vacation mode is on, the vacation hold constant is reported as selected regardless
        // of the stored hold mode.
        return thermostat.getVacationMode() ? Thermostat.holdMode_VACATION : thermostat.getHoldMode();
    }

    @Override
    protected void changeMode(int mode)
    {

        Resources resources = getResources();
        String modeString = ThermostatUtil.getHoldModeString(mode, getThermostat(), resources);
        // Lowercasing makes the match case-insensitive; the full label is handed to the time
        // dialog as the command later sent by changeHoldUntilMode.
        if (modeString.toLowerCase().contains("hold until"))
        {
            ThermostatActivity activity = (ThermostatActivity) getActivity();
            ThermostatHoldUntilSetTimeDialog holdUntilTimeDialog = new ThermostatHoldUntilSetTimeDialog();
            holdUntilTimeDialog.setHoldUntilCmd(modeString);
            activity.showDialogFragment(holdUntilTimeDialog, "ThermostatHoldUntilSetTimeDialog");
        }
        else
        {
            getThermostat().changeHoldMode(mode);
        }
    }


}
