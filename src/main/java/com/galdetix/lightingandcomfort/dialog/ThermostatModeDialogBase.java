package com.galdetix.lightingandcomfort.dialog;

import android.view.View;

import com.galdetix.android.ui.dialog.C4Dialog;
import com.galdetix.android.ui.dialog.C4ThemedDialogFragment;
import com.galdetix.android.ui.recycler.RvAdapter;
import com.galdetix.director.device.Thermostat;
import com.galdetix.lightingandcomfort.activity.ThermostatActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * base class used by some of the modal popup mode selection dialogs
 */
public abstract class ThermostatModeDialogBase extends C4ThemedDialogFragment
{
    /**
     * derived class must provide the number of modes
     * @return number of thermostat modes
     */
    protected abstract int getNumModes();

    /**
     * get the display string for a thermostat mode
     *
     * @param mode the thermostat mode to get the string for
     * @return the mode string
     */
    protected abstract String getModeString(int mode);

    /**
     * get which mode is at this position in the list
     * @param position position of the mode in the list
     * @return the mode at that position
     */
    protected abstract int getModeAt(int position);

    /**
     * get the currently selected mode
     *
     * @return the selected mode
     */
    protected abstract int getSelectedMode();

    /**
     * change the mode to given
     * @param mode the desired mode to change to
     */
    protected abstract void changeMode(int mode);

    /**
     * get the title resource for dialog
     * @return the title resource for dialog
     */
    protected abstract int getTitleResourceId();

    /**
     * get the thermostat being used
     * @return the thermostat device
     */
    protected Thermostat getThermostat()
    {
        // Only works when the dialog is hosted by a ThermostatActivity; any other host makes this
        // cast throw ClassCastException.
        return ((ThermostatActivity)getActivity()).getThermostat();
    }

    @Override
    protected void initializeBuilder()
    {
        int numModes = getNumModes();
        List<String> modes = new ArrayList<String>();
        // Stays -1 when no listed mode equals the selected mode, and that -1 is handed to the
        // builder as the preselected row.
        int selectedIdx = -1;

        int selectedMode = getSelectedMode();
        for(int ii = 0; ii < numModes; ++ii)
        {
            int modeNum = getModeAt(ii);
            if (modeNum == selectedMode)
            {
                selectedIdx = ii;
            }

            // Labels are added in getModeAt order, so list position ii always corresponds to
            // getModeAt(ii).
            modes.add(getModeString(modeNum));
        }

        builder = new C4Dialog.C4DialogBuilder(getActivity(), modes, new RvAdapter.OnItemClickListener<String>()
        {
            @Override
            public void onItemClicked(View view, String item)
            {
                // The click delivers only the label, so the position is recovered by rebuilding
                // labels in the same getModeAt/getModeString order and comparing text.
                for (int ii = 0; ii < modes.size(); ++ii)
                {
                    int modeNum = getModeAt(ii);
                    if (getModeString(modeNum).equals(item))
                    {
                        onModeSelected(ii);
                    }
                }
            }
        }, selectedIdx);

        builder.setTitle(getTitleResourceId());
    }

    /**
     * position is a list position, not a mode value; it is mapped through getModeAt before the
     * change, and the dialog closes afterwards.
     */
    public void onModeSelected(int position)
    {
        int newMode = getModeAt(position);
        changeMode(newMode);
        dismiss();
    }
}
