/*
 * Lists a day's schedule entries and retimes the one the user picks. The chosen item string is
 * parsed as an entry index, and that entry gets the new time while its heat and cool setpoints
 * stay the same. The list comes from a loader built for mDayOfWeek. The edit button and the
 * selection callbacks do nothing here.
 */
package com.galdetix.lightingandcomfort.dialog;

import android.content.Loader;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.galdetix.android.ui.recycler.RvAdapter;
import com.galdetix.android.ui.recycler.view.RvWidget;
import com.galdetix.android.ui.recycler.view.RvWidgetView;
import com.galdetix.director.device.Thermostat;
import com.galdetix.lightingandcomfort.activity.ThermostatActivity;
import com.galdetix.lightingandcomfort.data.SelectableScheduleEntriesLoader;
import com.galdetix.lightingandcomfort.recycler.PresetsBinding;

import java.util.List;

public class ThermostatScheduleSelectDialog extends ThermostatScheduleSelectDialogBase {
    public static final String TAG = "ThermostatScheduleSelectDialog";

    @Override
    protected void createWidget(RvAdapter.OnItemClickListener itemClickListener) {
        ThermostatActivity activity = (ThermostatActivity) getActivity();
        Thermostat thermostat = activity.getThermostat();
        // The final argument is true, where the preset dialog passes false for a day's list.
        binding = new PresetsBinding(activity, thermostat, itemClickListener, mDayOfWeek, true);
        rvWidget = new RvWidget<>(new RvWidgetView(getActivity()), binding);
    }

    @Override
    protected void populateEditButton() {

    }

    @Override
    protected void initializeBuilder() {
        super.initializeBuilder();
    }

    @Override
    protected void addScheduleEvent(String selectedItem, int dayOfWeek, int hour, int minute) {
        ThermostatActivity activity = (ThermostatActivity) getActivity();
        Thermostat thermostat = activity.getThermostat();
        // The item string must be a decimal integer; anything else makes parseInt throw
        // NumberFormatException.
        int scheduleEntryIndex = Integer.parseInt(selectedItem);
        Thermostat.ScheduleEntry scheduleEntry = thermostat.getScheduleEntry(dayOfWeek, scheduleEntryIndex);
        // The time is counted in minutes from midnight: 6:30 gives 6 * 60 + 30 = 390.
        int time = hour * 60 + minute;
        // The entry's existing heat and cool setpoints are passed back, so only its time changes.
        activity.changeScheduleEntry(time, dayOfWeek, scheduleEntryIndex, true, scheduleEntry.heatSetpoint, scheduleEntry.coolSetpoint);
    }

    @Override
    public Loader<List<String>> onCreateLoader(int id, Bundle args) {
        ThermostatActivity activity = (ThermostatActivity) getActivity();
        // The loader is bound to the day that was set when it is created.
        return new SelectableScheduleEntriesLoader(activity, mDayOfWeek);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
}
