/*
 * Stand-in for betterpickers' CalendarDatePickerDialog (not served here): a framework DialogFragment
 * that shows the platform date picker, limited to a range of years, and hands the date to its listener.
 */
package com.doomonafireball.betterpickers.calendardatepicker;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.DatePicker;

import java.util.Calendar;

public class CalendarDatePickerDialog extends DialogFragment {

    public interface OnDateSetListener {
        void onDateSet(CalendarDatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth);
    }

    private OnDateSetListener mListener;
    private int mMinYear = 1900;
    private int mMaxYear = 2100;
    private boolean mThemeDark;

    public void setOnDateSetListener(OnDateSetListener listener) {
        mListener = listener;
    }

    public void setYearRange(int startYear, int endYear) {
        // Takes any pair unchecked, whereas betterpickers throws IllegalArgumentException when the
        // end year is not after the start year.
        mMinYear = startYear;
        mMaxYear = endYear;
    }

    public void setThemeDark(boolean dark) {
        mThemeDark = dark;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar now = Calendar.getInstance();
        int year = Math.min(Math.max(now.get(Calendar.YEAR), mMinYear), mMaxYear);
        int theme = mThemeDark ? AlertDialog.THEME_DEVICE_DEFAULT_DARK : AlertDialog.THEME_DEVICE_DEFAULT_LIGHT;
        DatePickerDialog dialog = new DatePickerDialog(getActivity(), theme, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int y, int monthOfYear, int dayOfMonth) {
                if (mListener != null) {
                    mListener.onDateSet(CalendarDatePickerDialog.this, y, monthOfYear, dayOfMonth);
                }
            }
        }, year, now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
        Calendar bound = Calendar.getInstance();
        bound.clear();
        bound.set(mMinYear, Calendar.JANUARY, 1);
        dialog.getDatePicker().setMinDate(bound.getTimeInMillis());
        bound.set(mMaxYear, Calendar.DECEMBER, 31);
        dialog.getDatePicker().setMaxDate(bound.getTimeInMillis());
        return dialog;
    }
}
