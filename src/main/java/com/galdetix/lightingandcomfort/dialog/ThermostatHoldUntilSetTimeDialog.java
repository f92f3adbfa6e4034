/*
 * Lets the user pick a future date and time at which a "hold until" hold ends, then sends it with
 * the command string given by setHoldUntilCmd. initializeTime seeds year, month, day, hour and a
 * minute index from the current time plus one interval. initializeBuilder inflates the layout,
 * pulls the inner NumberPickers out of the DatePicker and TimePicker, limits minutes to
 * five-minute steps and bounds the date range around that seed. Focus alternates between the
 * dialog view and the pickers through two click listeners. On Done, a past time triggers a warning
 * and keeps the dialog open; otherwise the dialog dismisses and calls the thermostat.
 */
package com.galdetix.lightingandcomfort.dialog;

import android.app.Dialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import com.galdetix.android.ui.dialog.C4Dialog;
import com.galdetix.android.ui.dialog.C4ThemedDialogFragment;
import com.galdetix.commonui.util.UiUtils;
import com.galdetix.director.device.Thermostat;
import com.galdetix.lightingandcomfort.R;
import com.galdetix.lightingandcomfort.activity.ThermostatActivity;
import com.galdetix.lightingandcomfort.util.NumberPickerUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class ThermostatHoldUntilSetTimeDialog extends C4ThemedDialogFragment
{
    /**
     * Minute step in minutes; also the offset added to the current time when seeding defaults.
     */
    private static int MINUTE_INTERVAL = 5;
    private int year;
    private int month;
    private int day;
    private int hour;
    /**
     * Holds an index into the minute picker's displayed values, not a minute of the hour.
     */
    private int minute;
    /**
     * Seed time set by initializeTime; it anchors the allowed date range.
     */
    private Calendar now;

    private View mDialogView;
    private NumberPicker mYearNumberPicker;
    private NumberPicker mMonthNumberPicker;
    private NumberPicker mDayNumberPicker;
    private NumberPicker mHourNumberPicker;
    private NumberPicker mMinuteNumberPicker;
    private NumberPicker mAmPmNumberPicker;
    private ThermostatActivity mThermostatActivity;
    private Resources mResources;
    private String mHoldUntilCmd;

    public static String SAVED_INSTANCE_CMD = "Cmd";
    public static String SAVED_INSTANCE_YEAR = "Year";
    public static String SAVED_INSTANCE_MONTH = "Month";
    public static String SAVED_INSTANCE_DAY = "Day";
    public static String SAVED_INSTANCE_HOUR = "Hour";
    public static String SAVED_INSTANCE_MINUTE = "Minute";

    /**
     * Clicking the dialog background hands focus to the pickers and takes it away from the
     * background view.
     */
    private final View.OnClickListener mDialogViewClickListener = new View.OnClickListener()
    {

        @Override
        public void onClick(View v)
        {
            setNumberPickersFocusable(true);
            mDialogView.setFocusable(false);
        }
    };

    /**
     * Clicking a picker does the reverse, making the pickers non-focusable and moving focus back
     * to the dialog view.
     */
    private final View.OnClickListener mNumberPickerClickListener = new View.OnClickListener()
    {

        @Override
        public void onClick(View v)
        {
            mDialogView.setFocusable(true);
            setNumberPickersFocusable(false);
            mDialogView.requestFocus();
        }
    };

    private void initializeTime()
    {
        now = Calendar.getInstance();
        // Starting one interval ahead keeps the default time later than the moment the dialog
        // opens.
        now.add(Calendar.MINUTE, MINUTE_INTERVAL);

        // Example: at 10:43 the seed becomes 10:48, giving hour 10 and, below, minute index 48 / 5
        // = 9, shown as "45".
        year = now.get(Calendar.YEAR);
        month = now.get(Calendar.MONTH);
        day = now.get(Calendar.DAY_OF_MONTH);
        hour = now.get(Calendar.HOUR_OF_DAY);

        // Divide by the minute interval to find the index of the displayed minute value,
        // truncating any remainder.
        minute = now.get(Calendar.MINUTE) / MINUTE_INTERVAL;
    }

    private void setNumberPickersFocusable(boolean isFocusable)
    {
        mYearNumberPicker.setFocusable(isFocusable);
        mMonthNumberPicker.setFocusable(isFocusable);
        mDayNumberPicker.setFocusable(isFocusable);
        mHourNumberPicker.setFocusable(isFocusable);
        mMinuteNumberPicker.setFocusable(isFocusable);
        mAmPmNumberPicker.setFocusable(isFocusable);
    }

    @Override
    protected void initializeBuilder()
    {
        mDialogView = getActivity().getLayoutInflater().inflate(
                R.layout.fragment_hold_time_set_dialog, null);

        mDialogView.setFocusable(true);
        mDialogView.setOnClickListener(mDialogViewClickListener);

        builder = new C4Dialog.C4DialogBuilder(getActivity(), mDialogView);

        mThermostatActivity = (ThermostatActivity) getActivity();
        mResources = mThermostatActivity.getResources();
        final ArrayList<String> minuteValues = new ArrayList<String>();
        // Builds the labels "00", "05" up to "55"; 60 / 5 gives 12 entries, matching the picker
        // range 0 to 11 set below.
        for (int i = 0; i < 60; i += MINUTE_INTERVAL)
        {
            String minuteVal = String.format("%02d", i);
            minuteValues.add(minuteVal);
        }
        int numMinuteValues = 60 / MINUTE_INTERVAL;
        final DatePicker datePicker = (DatePicker) mDialogView.findViewById(R.id.datePicker);
        final TimePicker timePicker = (TimePicker) mDialogView.findViewById(R.id.timePicker);

        // When UiUtils.isOnScreen is false, the pickers' children are blocked from taking focus
        // directly.
        if (!UiUtils.isOnScreen())
        {
            datePicker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            timePicker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        }

        TypedValue outValue = new TypedValue();
        // The theme's selectableItemBackground resource id is passed to NumberPickerUtil along
        // with each inner picker's name.
        getActivity().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
        int resId = outValue.resourceId;
        mYearNumberPicker = (NumberPicker) NumberPickerUtil.setSDKViewFocusable(datePicker, "year", resId);
        mMonthNumberPicker = (NumberPicker) NumberPickerUtil.setSDKViewFocusable(datePicker, "month", resId);
        mDayNumberPicker = (NumberPicker) NumberPickerUtil.setSDKViewFocusable(datePicker, "day", resId);

        mHourNumberPicker = (NumberPicker) NumberPickerUtil.setSDKViewFocusable(timePicker, "hour", resId);
        mMinuteNumberPicker = (NumberPicker) NumberPickerUtil.setSDKViewFocusable(timePicker, "minute", resId);
        // Replacing the minute range and labels makes the picker value an index: value 7 displays
        // "35".
        mMinuteNumberPicker.setMinValue(0);
        mMinuteNumberPicker.setMaxValue(numMinuteValues - 1);
        String[] array = new String[minuteValues.size()];
        minuteValues.toArray(array);
        mMinuteNumberPicker.setDisplayedValues(array);
        mAmPmNumberPicker = (NumberPicker) NumberPickerUtil.setSDKViewFocusable(timePicker, "amPm", resId);

        mYearNumberPicker.setOnClickListener(mNumberPickerClickListener);
        mMonthNumberPicker.setOnClickListener(mNumberPickerClickListener);
        mDayNumberPicker.setOnClickListener(mNumberPickerClickListener);
        mHourNumberPicker.setOnClickListener(mNumberPickerClickListener);
        mMinuteNumberPicker.setOnClickListener(mNumberPickerClickListener);
        mAmPmNumberPicker.setOnClickListener(mNumberPickerClickListener);
        // Pickers start non-focusable, so focus begins on the dialog view.
        setNumberPickersFocusable(false);

        // The AM/PM picker is the only one left without this key listener.
        mYearNumberPicker.setOnKeyListener(NumberPickerUtil.getOnLastValueReachedListener());
        mMonthNumberPicker.setOnKeyListener(NumberPickerUtil.getOnLastValueReachedListener());
        mDayNumberPicker.setOnKeyListener(NumberPickerUtil.getOnLastValueReachedListener());
        mHourNumberPicker.setOnKeyListener(NumberPickerUtil.getOnLastValueReachedListener());
        mMinuteNumberPicker.setOnKeyListener(NumberPickerUtil.getOnLastValueReachedListener());

        // The selectable date range runs from 12 hours before to 6 months after the seed time.
        Calendar maxDate = (Calendar)now.clone();

        maxDate.add(Calendar.MONTH, 6);
        datePicker.setMaxDate(maxDate.getTimeInMillis());
        Calendar minDate = (Calendar)now.clone();
        minDate.add(Calendar.HOUR_OF_DAY, -12);
        datePicker.setMinDate(minDate.getTimeInMillis());
        datePicker.updateDate(year, month, day);
        timePicker.setIs24HourView(mThermostatActivity.is24HourFormat());
        // The TimePicker minute receives the stored index, consistent with the remapped minute
        // picker.
        timePicker.setCurrentHour(hour);
        timePicker.setCurrentMinute(minute);

        builder.setTitle(R.string.lac_thermostat_select_date_time_title)
                .setCancellable(true)
                .setPositiveTitle(R.string.com_done)
                .setPositiveListener(new C4Dialog.C4DialogListener()
                {
                    @Override
                    public void onClick(Dialog dialog, View v)
                    {
                        Thermostat thermostat = ((ThermostatActivity) getActivity()).getThermostat();

                        // Converts the picker index back to a minute through the labels, for
                        // example index 9 to 45.
                        int selectedMinute =
                                Integer.parseInt(minuteValues.get(timePicker.getCurrentMinute()));
                        GregorianCalendar selectedTime = new GregorianCalendar(datePicker.getYear(),
                                                                               datePicker.getMonth(),
                                                                               datePicker.getDayOfMonth(),
                                                                               timePicker.getCurrentHour(),
                                                                               selectedMinute);

                        // A time earlier than now only shows a warning; the dialog stays open for
                        // another choice.
                        if (Calendar.getInstance().after(selectedTime))
                        {
                            new C4Dialog.C4SimpleDialogBuilder(getActivity()).setMessage(R.string.lac_thermostat_hold_until_time_select_warning)
                                    .setPositiveTitle(R.string.com_ok)
                                    .setCancellable(true)
                                    .create()
                                    .show();
                        }
                        else
                        {
                            ThermostatHoldUntilSetTimeDialog.this.dismiss();
                            // The month gets 1 added because DatePicker months are zero-based,
                            // while the command takes a 1-based month.
                            thermostat.changeHoldUntilMode(mHoldUntilCmd, datePicker.getYear(),
                                                        datePicker.getMonth() + 1,
                                                        datePicker.getDayOfMonth(),
                                                        timePicker.getCurrentHour(),
                                                        selectedMinute);
                        }
                    }
                })
                .setNegativeTitle(R.string.com_cancel);

    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Seeds the defaults before the builder reads them.
        initializeTime();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // The saved minute is the picker index, matching what the minute field holds.
        DatePicker datePicker = (DatePicker) mDialogView.findViewById(R.id.datePicker);
        TimePicker timePicker = (TimePicker) mDialogView.findViewById(R.id.timePicker);
        savedInstanceState.putString(SAVED_INSTANCE_CMD, mHoldUntilCmd);
        savedInstanceState.putInt(SAVED_INSTANCE_YEAR, datePicker.getYear());
        savedInstanceState.putInt(SAVED_INSTANCE_MONTH, datePicker.getMonth());
        savedInstanceState.putInt(SAVED_INSTANCE_DAY, datePicker.getDayOfMonth());
        savedInstanceState.putInt(SAVED_INSTANCE_HOUR, timePicker.getCurrentHour());
        savedInstanceState.putInt(SAVED_INSTANCE_MINUTE, timePicker.getCurrentMinute());
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState)
    {
        super.onViewStateRestored(savedInstanceState);
        // Reseeds now and the defaults, then overwrites the date, time fields and command with
        // saved values when a bundle is present; now, and so the date limits, always reflect the
        // current time.
        initializeTime();
        if (savedInstanceState != null)
        {
            mHoldUntilCmd = savedInstanceState.getString(SAVED_INSTANCE_CMD);
            year = savedInstanceState.getInt(SAVED_INSTANCE_YEAR);
            month = savedInstanceState.getInt(SAVED_INSTANCE_MONTH);
            day = savedInstanceState.getInt(SAVED_INSTANCE_DAY);
            hour = savedInstanceState.getInt(SAVED_INSTANCE_HOUR);
            minute = savedInstanceState.getInt(SAVED_INSTANCE_MINUTE);
        }
    }

    /**
     * Set before the dialog is shown; the string is passed unchanged to changeHoldUntilMode.
     */
    public void setHoldUntilCmd(String holdUntilCmd)
    {
        this.mHoldUntilCmd = holdUntilCmd;
    }
}
