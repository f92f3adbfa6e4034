/*
 * Stand-in for betterpickers' RadialTimePickerDialog (not served here): a framework DialogFragment
 * that shows the platform time picker and hands the chosen time to its listener.
 */
package com.doomonafireball.betterpickers.radialtimepicker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.widget.TimePicker;

import java.util.Calendar;

/**
 * Shows the platform TimePickerDialog, themed light or dark, and passes the picked hour and minute
 * to the listener when one is set; betterpickers' own dialog draws a radial clock face instead.
 */
public class RadialTimePickerDialog extends DialogFragment {

    public interface OnTimeSetListener {
        void onTimeSet(RadialTimePickerDialog dialog, int hourOfDay, int minute);
    }

    private OnTimeSetListener mListener;
    private int mHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
    private int mMinute = Calendar.getInstance().get(Calendar.MINUTE);
    private boolean mIs24Hour = true;
    private boolean mThemeDark;

    public static RadialTimePickerDialog newInstance(OnTimeSetListener listener, int hourOfDay, int minute,
            boolean is24HourMode) {
        RadialTimePickerDialog dialog = new RadialTimePickerDialog();
        dialog.setOnTimeSetListener(listener);
        dialog.setStartTime(hourOfDay, minute);
        dialog.mIs24Hour = is24HourMode;
        return dialog;
    }

    public void setOnTimeSetListener(OnTimeSetListener listener) {
        mListener = listener;
    }

    public void setStartTime(int hourOfDay, int minute) {
        mHour = hourOfDay;
        mMinute = minute;
    }

    public void setThemeDark(boolean dark) {
        mThemeDark = dark;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int theme = mThemeDark ? AlertDialog.THEME_DEVICE_DEFAULT_DARK : AlertDialog.THEME_DEVICE_DEFAULT_LIGHT;
        return new TimePickerDialog(getActivity(), theme, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                if (mListener != null) {
                    mListener.onTimeSet(RadialTimePickerDialog.this, hourOfDay, minute);
                }
            }
        }, mHour, mMinute, mIs24Hour);
    }
}
