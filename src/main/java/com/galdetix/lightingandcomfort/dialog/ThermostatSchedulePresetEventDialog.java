/*
 * Gives the time dialog its actions for preset schedule events. When editing, the positive button
 * moves the event found by day and entry index to the picked time and keeps its preset name. When
 * adding, it closes this dialog and opens the preset picker with the day and time, marked as a new
 * event. Delete asks for confirmation and then removes the event. The view and builder are created
 * before the base setup runs, so the base reuses them.
 */
package com.galdetix.lightingandcomfort.dialog;

import android.app.Dialog;
import android.view.View;

import com.galdetix.android.ui.dialog.C4Dialog;
import com.galdetix.director.device.Thermostat;
import com.galdetix.lightingandcomfort.R;

public class ThermostatSchedulePresetEventDialog extends ThermostatScheduleEventDialogBase {

    @Override
    protected void initializeBuilder() {

        // builder is set before super.initializeBuilder runs, so the base skips its own inflation
        // and uses this view.
        mDialogView = getActivity().getLayoutInflater().inflate(R.layout.fragment_preset_event_dialog, null);
        builder = new C4Dialog.C4DialogBuilder(getActivity(), mDialogView);

        setDeleteConfirmationListener(new DeleteConfirmationDialog.DeleteConfirmationListener() {
            @Override
            public void onYes() {
                Thermostat thermostat = mThermostatActivity.getThermostat();
                // The event is looked up by day and entry index before the dialog closes.
                Thermostat.ScheduleEvent scheduleEvent = thermostat.getScheduleEvent(mDayOfWeek, mEntryIndex);
                ThermostatSchedulePresetEventDialog.this.getDialog().dismiss();
                thermostat.deleteScheduleEvent(scheduleEvent);
            }

            @Override
            public void onNo() {
                //No op
            }
        });

        builder.setPositiveListener(new C4Dialog.C4DialogListener() {
            @Override
            public void onClick(Dialog dialog, View view) {
                // The editing flag comes from the arguments, read by the base class's
                // initializeState.
                if (mIsEditing) {
                    Thermostat thermostat = mThermostatActivity.getThermostat();
                    Thermostat.ScheduleEvent scheduleEvent = thermostat.getScheduleEvent(mDayOfWeek, mEntryIndex);
                    // The preset name is passed back unchanged, so only the event's time changes.
                    thermostat.changeScheduleEvent(scheduleEvent, scheduleEvent.presetName, getCurrentHour(), getCurrentMinute());
                    ThermostatSchedulePresetEventDialog.this.dismiss();
                } else {
                    ThermostatSchedulePresetEventDialog.this.dismiss();
                    ThermostatScheduleSelectDialogBase selectPresetDialog = new ThermostatScheduleSelectPresetDialog();
                    selectPresetDialog.setDayOfWeek(mDayOfWeek);
                    // Hour and minute are read from this dialog's picker; the minute is already in
                    // real minutes, not a wheel index.
                    selectPresetDialog.setHour(ThermostatSchedulePresetEventDialog.this.getCurrentHour());
                    selectPresetDialog.setMinute(ThermostatSchedulePresetEventDialog.this.getCurrentMinute());
                    selectPresetDialog.setSchedulingNewEvent(true);
                    mThermostatActivity.showDialogFragment(selectPresetDialog, "ThermostatScheduleSelectPresetDialog");
                }
            }
        });
        // This call must come last: the base reads mDialogView, sets the title and buttons, and
        // applies state from the bundles.
        super.initializeBuilder();
    }
}
