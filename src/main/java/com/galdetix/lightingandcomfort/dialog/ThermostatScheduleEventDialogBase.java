/*
 * Shows a dialog where the user picks a time of day for a thermostat schedule event. The minute
 * wheel moves in five-minute steps, and a delete button appears only when an existing event is
 * being edited. initializeBuilder inflates the layout, finds the time picker and relabels its
 * minute wheel through the platform's internal view id. It then calls initializeState, which reads
 * the editing flag, entry index, day, hour and minute from saved state first and from fragment
 * arguments second. onViewStateRestored repeats that read with the saved bundle, and
 * onSaveInstanceState writes the same five keys back. Subclasses supply the positive action and
 * the delete listener, and they read the chosen time through the getCurrent methods.
 */
package com.galdetix.lightingandcomfort.dialog;

import android.app.Dialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import com.galdetix.android.ui.dialog.C4Dialog;
import com.galdetix.android.ui.dialog.C4ThemedDialogFragment;
import com.galdetix.commonui.util.UiUtils;
import com.galdetix.lightingandcomfort.R;
import com.galdetix.lightingandcomfort.activity.ThermostatActivity;
import com.galdetix.lightingandcomfort.util.AnalyticalUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class ThermostatScheduleEventDialogBase extends C4ThemedDialogFragment {

    /**
     * Each of these keys is used both in the fragment's argument bundle and in its saved instance
     * state, so callers and state restoration share one set of names.
     */
    public static String SAVED_INSTANCE_EDITING = "editing";
    public static String SAVED_INSTANCE_ENTRY_INDEX = "entryIndex";
    public static String SAVED_INSTANCE_SELECTED_DAY = "selectedDay";
    public static String SAVED_INSTANCE_SELECTED_HOUR = "selectedHour";
    public static String SAVED_INSTANCE_SELECTED_MINUTE = "selectedMinute";

    protected ThermostatActivity mThermostatActivity;
    protected Resources mResources;

    /**
     * The minute step: 60 / 5 gives 12 positions on the minute wheel.
     */
    private final Integer mMinutesInterval = 5;

    /**
     * Stays null when the internal minute wheel can't be found, and then minutes pass through
     * without scaling.
     */
    private NumberPicker mMinutePicker;
    private List<String> mMinuteValues;

    protected int mEntryIndex;
    protected int mDayOfWeek;
    protected boolean mIsEditing;

    protected View mDialogView;
    private TimePicker timePicker;

    private DeleteConfirmationDialog.DeleteConfirmationListener mDeleteConfirmationListener;

    /**
     * For each value, a saved bundle wins over the arguments. The editing flag falls back to false
     * and the index to -1, but mDayOfWeek keeps its previous value when neither bundle has the
     * key.
     */
    private void initializeState(Bundle savedInstanceState) {
        Bundle args = getArguments();
        mIsEditing = false;
        if (savedInstanceState != null && savedInstanceState.containsKey(SAVED_INSTANCE_EDITING)) {
            mIsEditing = savedInstanceState.getBoolean(SAVED_INSTANCE_EDITING);
        } else if (args != null && args.containsKey(SAVED_INSTANCE_EDITING)) {
            mIsEditing = args.getBoolean(SAVED_INSTANCE_EDITING);
        }
        mEntryIndex = -1;
        if (savedInstanceState != null && savedInstanceState.containsKey(SAVED_INSTANCE_ENTRY_INDEX)) {
            mEntryIndex = savedInstanceState.getInt(SAVED_INSTANCE_ENTRY_INDEX);
        } else if (args != null && args.containsKey(SAVED_INSTANCE_ENTRY_INDEX)) {
            mEntryIndex = args.getInt(SAVED_INSTANCE_ENTRY_INDEX);
        }

        if (savedInstanceState != null && savedInstanceState.containsKey(SAVED_INSTANCE_SELECTED_DAY)) {
            mDayOfWeek = savedInstanceState.getInt(SAVED_INSTANCE_SELECTED_DAY);
        } else if (args != null && args.containsKey(SAVED_INSTANCE_SELECTED_DAY)) {
            mDayOfWeek = args.getInt(SAVED_INSTANCE_SELECTED_DAY);
        }

        // timePicker is assigned in initializeBuilder, so before that the hour is not applied.
        if (timePicker != null) {
            timePicker.setIs24HourView(mThermostatActivity.is24HourFormat());

            if (savedInstanceState != null && savedInstanceState.containsKey(SAVED_INSTANCE_SELECTED_HOUR)) {
                timePicker.setCurrentHour(savedInstanceState.getInt(SAVED_INSTANCE_SELECTED_HOUR));
            } else if (args != null && args.containsKey(SAVED_INSTANCE_SELECTED_HOUR)) {
                timePicker.setCurrentHour(args.getInt(SAVED_INSTANCE_SELECTED_HOUR));
            } else {
                timePicker.setCurrentHour(0);
            }
        }

        // The minute is stored in bundles as real minutes, not as a wheel index. A saved 35 is
        // restored as 35 / 5 = 7, which lands back on "35".
        Integer selectedMinute = 0;
        if (savedInstanceState != null && savedInstanceState.containsKey(SAVED_INSTANCE_SELECTED_MINUTE)) {
            selectedMinute = savedInstanceState.getInt(SAVED_INSTANCE_SELECTED_MINUTE);
        } else if (args != null && args.containsKey(SAVED_INSTANCE_SELECTED_MINUTE)) {
            selectedMinute = args.getInt(SAVED_INSTANCE_SELECTED_MINUTE);
        }
        setCurrentMinute(selectedMinute, timePicker, mMinutesInterval);
        // Visibility is set again here because the editing flag may only now have been read from
        // the bundles.
        Button deleteButton = (Button) mDialogView.findViewById(R.id.deletePreset);
        deleteButton.setVisibility(mIsEditing ? View.VISIBLE : View.GONE);
    }

    /**
     * When the minute picker works in steps of interval, this stores an index. Integer division
     * rounds down: 37 / 5 = 7, which shows "35".
     */
    private void setCurrentMinute(Integer minute, TimePicker timePicker, Integer interval) {
        timePicker.setCurrentMinute(mMinutePicker != null ? minute / interval : minute);
    }

    /**
     * Finds the wheel through the "minute" field of the internal R$id class. Any exception along
     * the way sets mMinutePicker to null, and the stock 0 to 59 wheel stays in use.
     */
    private void setTimePickerInterval(TimePicker timePicker, Integer minutesInterval) {
        try {
            Class<?> classForid = Class.forName("com.android.internal.R$id");
            Field timePickerField = classForid.getField("minute");

            mMinutePicker = (NumberPicker) timePicker.findViewById(timePickerField.getInt(null));
            mMinutePicker.setMinValue(0);
            // Values 0 to 11 give 12 positions, one for each five-minute step.
            mMinutePicker.setMaxValue(11); //one for each increment

            // The label list holds "00" to "55" twice, 24 entries in all.
            mMinuteValues = new ArrayList<String>();
            for (int i = 0; i < 60; i += minutesInterval) { //first set
                mMinuteValues.add(String.format("%02d", i));
            }
            for (int i = 0; i < 60; i += minutesInterval) { //second set, to make this value list circular
                mMinuteValues.add(String.format("%02d", i));
            }
            // Passing a zero-length array lets toArray allocate an array of the exact size.
            final int displayedValuesLength = 0;
            mMinutePicker.setDisplayedValues(mMinuteValues.toArray(new String[displayedValuesLength]));
        } catch (Exception e) {
            mMinutePicker = null;
            e.printStackTrace();
        }

    }


    protected int getCurrentHour() {
        TimePicker timePicker = (TimePicker) mDialogView.findViewById(R.id.timePicker);
        return timePicker.getCurrentHour();
    }

    /**
     * Turns the wheel index back into minutes: index 7 times 5 gives 35. Without the custom wheel,
     * the picker's value is returned as it is.
     */
    protected int getCurrentMinute() {
        TimePicker timePicker = (TimePicker) mDialogView.findViewById(R.id.timePicker);
        int currentMinute = timePicker.getCurrentMinute();
        if (mMinutePicker != null)
            currentMinute *= mMinutesInterval;

        return currentMinute;
    }

    /**
     * For example, 7:35 gives 35 + 7 * 60 = 455.
     */
    protected int getCurrentTimeInMinutes() {
        int currentTime = getCurrentMinute();
        currentTime += getCurrentHour() * 60;

        return currentTime;
    }

    @Override
    protected void initializeBuilder() {
        if (builder == null) {
            mDialogView = getActivity().getLayoutInflater().inflate(R.layout.fragment_preset_event_dialog, null);
            builder = new C4Dialog.C4DialogBuilder(getActivity(), mDialogView);
        }

        mThermostatActivity = (ThermostatActivity) getActivity();
        mResources = mThermostatActivity.getResources();
        timePicker = (TimePicker) mDialogView.findViewById(R.id.timePicker);
        Button deleteButton = (Button) mDialogView.findViewById(R.id.deletePreset);

        // When UiUtils.isOnScreen returns false, the picker's child views can't take focus.
        if (!UiUtils.isOnScreen())
            timePicker.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);

        setTimePickerInterval(timePicker, mMinutesInterval);
        deleteButton.setVisibility(mIsEditing ? View.VISIBLE : View.GONE);
        // Grab state from bundles
        initializeState(null);
        // The title and the positive label follow the editing flag that initializeState has just
        // read: "Done" when editing, "Next" when adding.
        builder.setTitle(mIsEditing ? R.string.lac_thermostat_schedule_preset_edit_title : R.string.lac_thermostat_schedule_preset_add_title)
                .setCancellable(true)
                .setPositiveTitle(mIsEditing ? R.string.com_done : R.string.com_next)
                .setNegativeTitle(R.string.com_cancel)
                .setNegativeListener(new C4Dialog.C4DialogListener() {
                    @Override
                    public void onClick(Dialog dialog, View view) {
                        dialog.cancel();
                    }
                });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener field is read at click time, so a subclass only has to set it
                // before the user taps delete.
                DeleteConfirmationDialog.show(getActivity(),
                        mDeleteConfirmationListener,
                        mResources.getString(R.string.lac_thermostat_preset_event_delete_confirmation));
            }
        });

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(SAVED_INSTANCE_EDITING, mIsEditing);
        outState.putInt(SAVED_INSTANCE_ENTRY_INDEX, mEntryIndex);
        outState.putInt(SAVED_INSTANCE_SELECTED_DAY, mDayOfWeek);
        // Both values are read from the picker's current position, and the minute is saved already
        // scaled to real minutes.
        outState.putInt(SAVED_INSTANCE_SELECTED_HOUR, getCurrentHour());
        outState.putInt(SAVED_INSTANCE_SELECTED_MINUTE, getCurrentMinute());

    }

    @Override
    public void onStart() {
        super.onStart();
        // A timed analytics event starts here and ends in onStop, so each visible period is
        // measured as one span.
        AnalyticalUtil.startThermostatScheduleAddTimedEvent(getActivity());
    }

    @Override
    public void onStop() {
        super.onStop();
        AnalyticalUtil.endThermostatScheduleAddTimedEvent(getActivity());
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Runs the state read a second time, now with the saved bundle, so restored values replace
        // those taken from the arguments.
        initializeState(savedInstanceState);
    }

    protected void setDeleteConfirmationListener(DeleteConfirmationDialog.DeleteConfirmationListener listener) {
        mDeleteConfirmationListener = listener;
    }
}
