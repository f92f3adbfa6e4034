/*
 * Edits one thermostat schedule event, or starts a new one. In edit mode it shows heat and cool
 * setpoint rows with down and up buttons. The buttons keep the two setpoints apart by the
 * thermostat's deadband and within its min and max limits. Setpoints are held in the thermostat's
 * display scale. On the positive button they are converted back to tenths of Kelvin and written
 * with changeScheduleEntry. When not editing, the positive button opens a
 * ThermostatScheduleSelectDialog for the chosen day and time. Inherited fields mIsEditing,
 * mDayOfWeek, mEntryIndex, mDialogView and mThermostatActivity choose the mode and the entry. The
 * delete confirmation rewrites the same entry with false as its enable argument.
 */
package com.galdetix.lightingandcomfort.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import com.galdetix.android.ui.dialog.C4Dialog;
import com.galdetix.director.device.Thermostat;
import com.galdetix.lightingandcomfort.R;
import com.galdetix.lightingandcomfort.util.ThermostatUtil;

public class ThermostatScheduleEventDialog extends ThermostatScheduleEventDialogBase{
    /**
     * The same keys are read from the fragment arguments and from saved state, and written in
     * onSaveInstanceState.
     */
    public static String SAVED_INSTANCE_HEAT_SETPOINT = "heatSetpoint";
    public static String SAVED_INSTANCE_COOL_SETPOINT = "coolSetpoint";

    private Thermostat.ScheduleEntry scheduleEntry;
    private Thermostat thermostat;

    /**
     * Both values are in the thermostat's current display unit, not in the tenths of Kelvin kept
     * by the schedule entry.
     */
    private double mHeatSetpointAtScale;
    private double mCoolSetpointAtScale;

    /**
     * This shows the row, wires its down and up buttons, sets its label, value and colour, and
     * hides the row's checkbox. It does nothing before mDialogView is inflated.
     */
    private void PopulateListItem(int resId, int textColorId, int labelId, double currentSetpoint, double spacing,
            View.OnClickListener onDecrement, View.OnClickListener onIncrement){

        if (mDialogView != null){
            View view = mDialogView.findViewById(resId);
            view.setVisibility(View.VISIBLE);
            ImageButton button = (ImageButton)view.findViewById(R.id.down_button);
            button.setOnClickListener(onDecrement);

            button = (ImageButton)view.findViewById(R.id.up_button);
            button.setOnClickListener(onIncrement);


            TextView text = (TextView)view.findViewById(R.id.name_text);
            text.setText(labelId);

            // The first display goes through UpdateListItemValue, so it is formatted exactly like
            // later button updates, using the given resolution spacing.
            UpdateListItemValue(resId, currentSetpoint, spacing);

            text = (TextView)view.findViewById(R.id.value_text);
            text.setTextColor(mResources.getColor(textColorId));

            CheckBox checkbox = (CheckBox)view.findViewById(R.id.check_box);
            checkbox.setVisibility(View.GONE);
        }
    }

    /**
     * Each call looks the row up again by resId, so only the view id is needed to refresh a value.
     */
    private void UpdateListItemValue(int resId, double value, double spacing){

        if (mDialogView != null){
            View view = mDialogView.findViewById(resId);
            TextView text = (TextView)view.findViewById(R.id.value_text);
            ThermostatUtil.setSetpointValue(text, value, spacing);
        }
    }

    /**
     * Priority per setpoint is saved state, then fragment arguments, then the schedule entry.
     * initializeBuilder passes null, so there only arguments or the entry are used. The fallback
     * needs scheduleEntry and thermostat to be set first.
     */
    private void initializeState(Bundle state){

        Bundle arguments = getArguments();

        if (state != null && state.containsKey(SAVED_INSTANCE_HEAT_SETPOINT))
            mHeatSetpointAtScale = state.getDouble(SAVED_INSTANCE_HEAT_SETPOINT);
        else if (arguments != null && arguments.containsKey(SAVED_INSTANCE_HEAT_SETPOINT))
            mHeatSetpointAtScale = arguments.getDouble(SAVED_INSTANCE_HEAT_SETPOINT);
        else
            mHeatSetpointAtScale = ThermostatUtil.getTemperatureForUnit(scheduleEntry.heatSetpoint / 10.0,
                                                                        thermostat.getTemperatureScaleCharacter());


        if (state != null && state.containsKey(SAVED_INSTANCE_COOL_SETPOINT))
            mCoolSetpointAtScale = state.getDouble(SAVED_INSTANCE_COOL_SETPOINT);
        else if (arguments != null && arguments.containsKey(SAVED_INSTANCE_COOL_SETPOINT))
            mCoolSetpointAtScale = arguments.getDouble(SAVED_INSTANCE_COOL_SETPOINT);
        else
            mCoolSetpointAtScale = ThermostatUtil.getTemperatureForUnit(scheduleEntry.coolSetpoint / 10.0,
                                                                        thermostat.getTemperatureScaleCharacter());

    }


    @Override
    public void initializeBuilder(){

        // The base class may already create builder. Only if it did not is the event layout
        // inflated and wrapped in a new builder.
        super.initializeBuilder();

        if (builder == null){
            mDialogView = getActivity().getLayoutInflater().inflate(R.layout.fragment_preset_event_dialog, null);
            builder = new C4Dialog.C4DialogBuilder(getActivity(), mDialogView);
        }

        // thermostat and scheduleEntry must be assigned before initializeState, because its
        // fallback branch reads both.
        if (mIsEditing){
            thermostat = mThermostatActivity.getThermostat();
            scheduleEntry = thermostat.getScheduleEntry(mDayOfWeek, mEntryIndex);
            initializeState(null);
        }

        if (mIsEditing){


            // The heat row is populated only when the thermostat reports a heat mode; the cool row
            // likewise checks hasCoolMode.
            if (thermostat.hasHeatMode()){

                PopulateListItem(R.id.heat_below, R.color.schedule_entry_text_heat,
                                 R.string.lac_thermostat_preset_heat_below, mHeatSetpointAtScale,
                                 thermostat.getHeatSetpointRes(), new View.OnClickListener(){

                            @Override
                            public void onClick(View v){
                                // Lower the setpoint by one resolution step
                                double newHeatSetpoint = mHeatSetpointAtScale - thermostat.getHeatSetpointRes();

                                // Do not allow heat setpoint to go below the minimum value
                                if (newHeatSetpoint >= thermostat.getMinHeatSetpointTemp()){
                                    // The step is taken only when the new value stays at or above
                                    // the minimum heat setpoint; otherwise the click changes
                                    // nothing.
                                    mHeatSetpointAtScale = newHeatSetpoint;
                                    UpdateListItemValue(R.id.heat_below, mHeatSetpointAtScale,
                                                        thermostat.getHeatSetpointRes());
                                    // Cool is pushed up to keep the deadband gap. For example,
                                    // heat 22, deadband 2 and cool 23 give 24 > 23, so cool
                                    // becomes 24 and its row is redrawn.
                                    if ((mHeatSetpointAtScale + thermostat.getSetpointDeadband()) > mCoolSetpointAtScale){
                                        mCoolSetpointAtScale = (mHeatSetpointAtScale + thermostat.getSetpointDeadband());
                                        UpdateListItemValue(R.id.cool_above, mCoolSetpointAtScale,
                                                            thermostat.getCoolSetpointRes());
                                    }
                                }
                            }
                        }, new View.OnClickListener(){

                            @Override
                            public void onClick(View v){
                                // Increase the setpoint by one resolution step
                                double newHeatSetpoint = mHeatSetpointAtScale + thermostat.getHeatSetpointRes();

                                // Do not allow heat setpoint to go above the maximum value
                                if (newHeatSetpoint <= thermostat.getMaxHeatSetpointTemp()){
                                    // The step is taken only when the result stays at or below the
                                    // maximum heat setpoint. The same deadband push toward cool
                                    // follows.
                                    mHeatSetpointAtScale = newHeatSetpoint;
                                    UpdateListItemValue(R.id.heat_below, mHeatSetpointAtScale,
                                                        thermostat.getHeatSetpointRes());
                                    if ((mHeatSetpointAtScale + thermostat.getSetpointDeadband()) > mCoolSetpointAtScale){
                                        mCoolSetpointAtScale = (mHeatSetpointAtScale + thermostat.getSetpointDeadband());
                                        UpdateListItemValue(R.id.cool_above, mCoolSetpointAtScale,
                                                            thermostat.getCoolSetpointRes());
                                    }
                                }

                            }
                        });
            }

            if (thermostat.hasCoolMode()){

                PopulateListItem(R.id.cool_above, R.color.schedule_entry_text_cool,
                                 R.string.lac_thermostat_preset_cool_above, mCoolSetpointAtScale,
                                 thermostat.getCoolSetpointRes(), new View.OnClickListener(){

                            @Override
                            public void onClick(View v){

                                // Lower the setpoint by one resolution step
                                double newCoolSetpoint = (mCoolSetpointAtScale - thermostat.getCoolSetpointRes());

                                // Do not allow cool setpoint to go below the minimum value
                                if (newCoolSetpoint >= thermostat.getMinCoolSetpointTemp()){
                                    // The step is taken only when the lowered cool value stays at
                                    // or above the minimum cool setpoint.
                                    mCoolSetpointAtScale = newCoolSetpoint;
                                    UpdateListItemValue(R.id.cool_above, mCoolSetpointAtScale,
                                                        thermostat.getCoolSetpointRes());
                                    // Heat is pushed down to keep the deadband gap. For example,
                                    // cool 23, deadband 2 and heat 22 give 21 < 22, so heat
                                    // becomes 21.
                                    if ((mCoolSetpointAtScale - thermostat.getSetpointDeadband()) < mHeatSetpointAtScale){
                                        mHeatSetpointAtScale = (mCoolSetpointAtScale - thermostat.getSetpointDeadband());
                                        UpdateListItemValue(R.id.heat_below, mHeatSetpointAtScale,
                                                            thermostat.getHeatSetpointRes());
                                    }
                                }

                            }
                        }, new View.OnClickListener(){

                            @Override
                            public void onClick(View v){

                                // Increase the setpoint by one resolution step
                                double newCoolSetpoint = (mCoolSetpointAtScale + thermostat.getCoolSetpointRes());

                                // Do not allow cool setpoint to go above the maximum value
                                if (newCoolSetpoint <= thermostat.getMaxCoolSetpointTemp()){
                                    // The step is taken only when the raised cool value stays at
                                    // or below the maximum cool setpoint. The same downward push
                                    // on heat follows.
                                    mCoolSetpointAtScale = newCoolSetpoint;
                                    UpdateListItemValue(R.id.cool_above, mCoolSetpointAtScale,
                                                        thermostat.getCoolSetpointRes());
                                    if ((mCoolSetpointAtScale - thermostat.getSetpointDeadband()) < mHeatSetpointAtScale){
                                        mHeatSetpointAtScale = (mCoolSetpointAtScale - thermostat.getSetpointDeadband());
                                        UpdateListItemValue(R.id.heat_below, mHeatSetpointAtScale,
                                                            thermostat.getHeatSetpointRes());
                                    }
                                }

                            }
                        });
            }
        }


        // Deleting re-reads the entry and writes back its existing time and raw tenths-of-Kelvin
        // setpoints, with false as the fourth argument where saving passes true.
        setDeleteConfirmationListener(new DeleteConfirmationDialog.DeleteConfirmationListener(){

            @Override
            public void onYes(){

                dismiss();
                Thermostat thermostat = mThermostatActivity.getThermostat();

                Thermostat.ScheduleEntry entry = thermostat.getScheduleEntry(mDayOfWeek, mEntryIndex);
                mThermostatActivity.changeScheduleEntry(entry.time, mDayOfWeek, mEntryIndex, false, entry.heatSetpoint,
                                                        entry.coolSetpoint);

            }

            @Override
            public void onNo(){
                // Declining the confirmation leaves the event dialog and the entry unchanged.
                return;
            }
        });

        builder.setPositiveListener(new C4Dialog.C4DialogListener(){

            @Override
            public void onClick(Dialog dialog, View id){

                // Edit mode saves the adjusted setpoints. Otherwise the flow moves on to choosing
                // what to schedule for a new event.
                if (mIsEditing){
                    dismiss();
                    Thermostat thermostat = mThermostatActivity.getThermostat();
                    // convert from the unit scale to tenths of Kelvin
                    double mHeatSetpointInKelvin = (ThermostatUtil.getKelvinFromUnit(mHeatSetpointAtScale,
                                                                                     thermostat
                                                                                             .getTemperatureScaleCharacter())) * 10;
                    double mCoolSetpointInKelvin = (ThermostatUtil.getKelvinFromUnit(mCoolSetpointAtScale,
                                                                                     thermostat
                                                                                             .getTemperatureScaleCharacter())) * 10;

                    // The time comes from the dialog's current hour and minute as minutes, and
                    // true marks the entry as kept.
                    mThermostatActivity.changeScheduleEntry(getCurrentTimeInMinutes(), mDayOfWeek, mEntryIndex, true,
                                                            mHeatSetpointInKelvin, mCoolSetpointInKelvin);
                }else{
                    dismiss();
                    // The selection dialog receives day, hour and minute, and is flagged as
                    // scheduling a new event so it creates rather than edits.
                    ThermostatScheduleSelectDialogBase selectDialog = new ThermostatScheduleSelectDialog();
                    selectDialog.setDayOfWeek(mDayOfWeek);
                    selectDialog.setHour(getCurrentHour());
                    selectDialog.setMinute(getCurrentMinute());
                    selectDialog.setSchedulingNewEvent(true);
                    mThermostatActivity.showDialogFragment(selectDialog, "ThermostatScheduleSelectDialog");
                }
            }
        });

    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState){
        super.onSaveInstanceState(savedInstanceState);

        // The current display-unit setpoints are stored so initializeState can use them when it is
        // given a saved state.
        savedInstanceState.putDouble(SAVED_INSTANCE_HEAT_SETPOINT, mHeatSetpointAtScale);
        savedInstanceState.putDouble(SAVED_INSTANCE_COOL_SETPOINT, mCoolSetpointAtScale);

    }
}
