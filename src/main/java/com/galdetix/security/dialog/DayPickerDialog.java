/*
 * Lets the user toggle each of the seven weekdays on or off, and reports the result to a listener
 * only when the positive button closes the dialog. show() seeds the seven flags through
 * setDaySelected and stores the listener. initializeBuilder ties each day's text and indicator
 * view to an index, with 0 for Sunday and 6 for Saturday, and gives each day's container a click
 * handler that flips that flag and repaints. updateView is the single place that maps flags to
 * colors. The positive button sets mIsDone before dismissing, and onDismiss reads that flag to
 * decide whether to call the listener.
 */
package com.galdetix.security.dialog;

import android.app.Dialog;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.galdetix.android.ui.dialog.C4Dialog;
import com.galdetix.android.ui.dialog.C4ThemedDialogFragment;
import com.galdetix.security.R;
import com.galdetix.util.Ln;

/**
 * Custom dialog for choosing particular days of the week.
 *
 */

public class DayPickerDialog extends C4ThemedDialogFragment
{
    public static final String TAG = "day_picker_dialog";

    /**
     * Callback that receives the seven flags in Sunday-first order.
     */
    public interface OnDaysSelectedListener
    {
        void OnDaysSelected(boolean[] daysSelected);
    }

    /**
     * Selection state, one flag per day with Sunday at index 0. It starts all false, but
     * setDaySelected, called from show(), overwrites it before the view is built.
     */
    private boolean[] mIsDaySelected = {false, false, false, false, false, false, false};
    /**
     * Filled in initializeBuilder using the same indexes as mIsDaySelected; updateView needs these
     * entries set, so it runs only after that.
     */
    private TextView[] mDayText = new TextView[7];
    private View[] mDayIndicator = new View[7];

    private boolean mIsDone = false; // set when the positive button closes the dialog
    private OnDaysSelectedListener mOnDaysSelectedListener = null;

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        super.onDismiss(dialog);
        // Only the positive button sets mIsDone, so cancelling or any other dismissal leaves the
        // caller unnotified. The listener gets the dialog's own array, not a copy.
        if (mIsDone)
        {
            if (mOnDaysSelectedListener != null)
            {
                mOnDaysSelectedListener.OnDaysSelected(mIsDaySelected);
            }
        }
    }

    /**
     * Copies up to 7 entries of daysSelected.  If no day is selected, all days
     * are set to selected.
     * @param daysSelected selected flags, Sunday first
     */
    public void setDaySelected(boolean[] daysSelected)
    {
        // daysSelected must not be null, since its length is read here. Entries past index 6 are
        // ignored.
        boolean anySelected = false;
        for (int i = 0; i < 7 && i < daysSelected.length; i++)
        {
            if (daysSelected[i])
            {
                anySelected = true;
            }
        }
        // For example, {false, true} selects Monday and leaves indexes 2 to 6 at their current
        // values. An empty or all-false array turns on all seven days.
        if (anySelected)
        {
            for (int i = 0; i < 7 && i < daysSelected.length; i++)
            {
                mIsDaySelected[i] = daysSelected[i];
            }
        }
        else
        {
            for (int i = 0; i < 7; i++)
            {
                mIsDaySelected[i] = true;
            }
        }
    }

    public void setOnDaysSelectedListener(OnDaysSelectedListener onDaysSelectedListener)
    {
        this.mOnDaysSelectedListener = onDaysSelectedListener;
    }

    private void updateView()
    {
        // Repaints all seven days from the flags, so each click handler only has to flip its own
        // flag and call this.
        for (int i = 0; i < 7; i++)
        {
            if (mIsDaySelected[i])
            {
                // Show as selected (light blue)
                mDayText[i].setTextColor(Color.WHITE);
                mDayIndicator[i].setBackgroundColor(getResources().getColor(R.color.sec_indicator_blue));
            }
            else
            {
                // Show as not selected (dark gray)
                mDayText[i].setTextColor(getResources().getColor(R.color.sec_default_data_gray));
                mDayIndicator[i].setBackgroundColor(getResources().getColor(R.color.sec_inactive_data_gray));
            }
        }
    }

    /**
     * Sets the flags and listener before show(), so initializeBuilder paints the requested days.
     * Retaining the instance keeps both across configuration changes.
     */
    public static DayPickerDialog show(FragmentManager fm, boolean[] daysSelected, OnDaysSelectedListener onDaysSelectedListener)
    {

        DayPickerDialog dialog = new DayPickerDialog();
        dialog.setRetainInstance(true);
        dialog.setDaySelected(daysSelected);
        dialog.setOnDaysSelectedListener(onDaysSelectedListener);
        dialog.show(fm, TAG);

        return dialog;
    }

    @Override
    protected void initializeBuilder()
    {
        Ln.d(TAG, "onCreateDialog");
        // The string array must hold at least seven labels, Sunday first, to match the view
        // indexes below.
        String[] daysOfWeek = getResources().getStringArray(R.array.sec_doorlock_days_upper);

        // Inflate our custom content view
        View contentView = View.inflate(getActivity(), R.layout.doorlock_days_picker, null);

        mDayText[0] = (TextView) contentView.findViewById(R.id.sunTextView);
        mDayText[0].setText(daysOfWeek[0]);
        mDayIndicator[0] = contentView.findViewById(R.id.sunIndicatorLine);

        mDayText[1] = (TextView) contentView.findViewById(R.id.monTextView);
        mDayText[1].setText(daysOfWeek[1]);
        mDayIndicator[1] = contentView.findViewById(R.id.monIndicatorLine);

        mDayText[2] = (TextView) contentView.findViewById(R.id.tueTextView);
        mDayText[2].setText(daysOfWeek[2]);
        mDayIndicator[2] = contentView.findViewById(R.id.tueIndicatorLine);

        mDayText[3] = (TextView) contentView.findViewById(R.id.wedTextView);
        mDayText[3].setText(daysOfWeek[3]);
        mDayIndicator[3] = contentView.findViewById(R.id.wedIndicatorLine);

        mDayText[4] = (TextView) contentView.findViewById(R.id.thuTextView);
        mDayText[4].setText(daysOfWeek[4]);
        mDayIndicator[4] = contentView.findViewById(R.id.thuIndicatorLine);

        mDayText[5] = (TextView) contentView.findViewById(R.id.friTextView);
        mDayText[5].setText(daysOfWeek[5]);
        mDayIndicator[5] = contentView.findViewById(R.id.friIndicatorLine);

        mDayText[6] = (TextView) contentView.findViewById(R.id.satTextView);
        mDayText[6].setText(daysOfWeek[6]);
        mDayIndicator[6] = contentView.findViewById(R.id.satIndicatorLine);

        // Each container toggles only its own day's flag: one tap on a selected day clears it, and
        // the next tap sets it again.
        View sunContainer = contentView.findViewById(R.id.sundayContainer);
        sunContainer.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                mIsDaySelected[0] = !mIsDaySelected[0];
                updateView();
            }
        });

        View monContainer = contentView.findViewById(R.id.mondayContainer);
        monContainer.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                mIsDaySelected[1] = !mIsDaySelected[1];
                updateView();
            }
        });

        View tueContainer = contentView.findViewById(R.id.tuesdayContainer);
        tueContainer.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                mIsDaySelected[2] = !mIsDaySelected[2];
                updateView();
            }
        });

        View wedContainer = contentView.findViewById(R.id.wednesdayContainer);
        wedContainer.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                mIsDaySelected[3] = !mIsDaySelected[3];
                updateView();
            }
        });

        View thuContainer = contentView.findViewById(R.id.thursdayContainer);
        thuContainer.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                mIsDaySelected[4] = !mIsDaySelected[4];
                updateView();
            }
        });

        View friContainer = contentView.findViewById(R.id.fridayContainer);
        friContainer.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                mIsDaySelected[5] = !mIsDaySelected[5];
                updateView();
            }
        });

        View satContainer = contentView.findViewById(R.id.saturdayContainer);
        satContainer.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                mIsDaySelected[6] = !mIsDaySelected[6];
                updateView();
            }
        });

        // Paints the state set by setDaySelected before the dialog first appears.
        updateView();

        // builds the dialog around the inflated content view
        builder = new C4Dialog.C4DialogBuilder(getActivity(), contentView);
        builder.setTitle(R.string.sec_doorlock_select_days)
            .setPositiveTitle(R.string.sec_doorlock_DONE)
            .setNegativeTitle(R.string.sec_doorlock_CANCEL)
            .setPositiveListener(new C4Dialog.C4DialogListener()
            {
                @Override
                public void onClick(Dialog dialog, View clickedItem)
                {
                    // mIsDone must be set before dismiss(), because dismissing triggers onDismiss,
                    // which reads it to decide whether to call the listener.
                    mIsDone = true;
                    dialog.dismiss();
                }
            });
    }
}
