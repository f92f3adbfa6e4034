/*
 * Lets the user toggle each of the seven days of the week and reports the final selection through
 * a listener, but only when the positive button confirmed it. show creates the fragment, seeds the
 * selection (selecting every day when none of the passed days is set), sets the listener and shows
 * it by tag through the platform FragmentManager. initializeBuilder inflates the layout, binds one
 * text view and one indicator view per day into arrays indexed 0 to 6 starting with Sunday, makes
 * each day container flip its flag and repaint, and prepares the builder. The positive listener
 * sets mIsDone before dismissing, and onDismiss checks that flag, so a cancel or any other
 * dismissal reports nothing.
 */
package com.galdetix.commonui.dialog;

import android.app.Dialog;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.galdetix.android.ui.dialog.C4Dialog;
import com.galdetix.android.ui.dialog.C4ThemedDialogFragment;
import com.galdetix.commonui.R;
import com.galdetix.util.Ln;

public class DayPickerDialog extends C4ThemedDialogFragment
{
    public static final String  TAG = "day_picker_dialog";

    public interface OnDaysSelectedListener
    {
        /**
         * Receives the dialog's own mIsDaySelected array rather than a copy, indexed 0 for Sunday
         * through 6 for Saturday.
         */
        void OnDaysSelected(boolean[] isDaySelected);
    }

    // Selectable day indices
    private final int SUNDAY = 0;
    private final int MONDAY = 1;
    private final int TUESDAY = 2;
    private final int WEDNESDAY = 3;
    private final int THURSDAY = 4;
    private final int FRIDAY = 5;
    private final int SATURDAY = 6;

    /**
     * Selection state per day, indexed by the constants above; all false until setDaySelected
     * copies the caller's days in.
     */
    private boolean mIsDaySelected[] = { false, false, false, false, false, false, false };
    /**
     * Both view arrays are filled only in initializeBuilder, and updateView dereferences every
     * entry, so it cannot run before they are bound.
     */
    private TextView mDayText[] = new TextView[7];
    private View mDayIndicator[] = new View[7];
    /**
     * Set only by the positive button; onDismiss uses it to tell a confirmed selection from a
     * cancel or other dismissal.
     */
    private boolean mIsDone = false;

    // Listeners
    private OnDaysSelectedListener mOnDaysSelectedListener = null;

    public static DayPickerDialog show(FragmentManager fm, boolean[] selectedDays, OnDaysSelectedListener resultListener)
    {
        DayPickerDialog dayPickerDialog = new DayPickerDialog();
        // Retained so the selection array and listener survive configuration changes without being
        // written to a bundle.
        dayPickerDialog.setRetainInstance(true);
        dayPickerDialog.setDaySelected(selectedDays);
        dayPickerDialog.setOnDaysSelectedListener(resultListener);

        dayPickerDialog.show(fm, TAG);

        return dayPickerDialog;
    }

    /**
     * Repaints all seven days from mIsDaySelected: a selected day gets white text and an
     * accent-colored indicator, an unselected one gets light gray text and a light gray indicator.
     */
    private void updateView()
    {
        for (int i = 0; i < 7; ++i)
        {
            if (mIsDaySelected[i])
            {
                mDayText[i].setTextColor(Color.WHITE);
                mDayIndicator[i].setBackgroundColor(getResources().getColor(R.color.c4_accent));
            }
            else
            {
                mDayText[i].setTextColor(getResources().getColor(R.color.default_light_gray));
                mDayIndicator[i].setBackgroundColor(getResources().getColor(R.color.default_light_gray));
            }
        }
    }

    @Override
    protected void initializeBuilder()
    {
        Ln.d(TAG, "onCreateDialog");

        // Query for the string array of abbreviated days (i.e. mon, tue, etc)
        String[] dayAbbrevs = this.getResources().getStringArray(R.array.days_of_week_abbrev);

        // Inflate the content of this dialog
        View view = View.inflate(this.getActivity(), R.layout.days_picker_dialog, null);

        // Set the static text views
        mDayText[SUNDAY] = (TextView)view.findViewById(R.id.sunTextView);
        // The abbreviation array must hold at least seven entries ordered from Sunday so that each
        // index constant picks the matching day.
        mDayText[SUNDAY].setText(dayAbbrevs[SUNDAY]);
        mDayIndicator[SUNDAY] = view.findViewById(R.id.sunIndicatorLine);
        mDayText[MONDAY] = (TextView)view.findViewById(R.id.monTextView);
        mDayText[MONDAY].setText(dayAbbrevs[MONDAY]);
        mDayIndicator[MONDAY] = view.findViewById(R.id.monIndicatorLine);
        mDayText[TUESDAY] = (TextView)view.findViewById(R.id.tueTextView);
        mDayText[TUESDAY].setText(dayAbbrevs[TUESDAY]);
        mDayIndicator[TUESDAY] = view.findViewById(R.id.tueIndicatorLine);
        mDayText[WEDNESDAY] = (TextView)view.findViewById(R.id.wedTextView);
        mDayText[WEDNESDAY].setText(dayAbbrevs[WEDNESDAY]);
        mDayIndicator[WEDNESDAY] = view.findViewById(R.id.wedIndicatorLine);
        mDayText[THURSDAY] = (TextView)view.findViewById(R.id.thuTextView);
        mDayText[THURSDAY].setText(dayAbbrevs[THURSDAY]);
        mDayIndicator[THURSDAY] = view.findViewById(R.id.thuIndicatorLine);
        mDayText[FRIDAY] = (TextView)view.findViewById(R.id.friTextView);
        mDayText[FRIDAY].setText(dayAbbrevs[FRIDAY]);
        mDayIndicator[FRIDAY] = view.findViewById(R.id.friIndicatorLine);
        mDayText[SATURDAY] = (TextView)view.findViewById(R.id.satTextView);
        mDayText[SATURDAY].setText(dayAbbrevs[SATURDAY]);
        mDayIndicator[SATURDAY] = view.findViewById(R.id.satIndicatorLine);

        // Each container click flips only its own day and repaints every day; the change stays
        // inside the dialog until the positive button confirms it.
        view.findViewById(R.id.sundayContainer).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                mIsDaySelected[SUNDAY] = !mIsDaySelected[SUNDAY];
                updateView();
            }
        });

        view.findViewById(R.id.mondayContainer).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                mIsDaySelected[MONDAY] = !mIsDaySelected[MONDAY];
                updateView();
            }
        });

        view.findViewById(R.id.tuesdayContainer).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                mIsDaySelected[TUESDAY] = !mIsDaySelected[TUESDAY];
                updateView();
            }
        });

        view.findViewById(R.id.wednesdayContainer).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                mIsDaySelected[WEDNESDAY] = !mIsDaySelected[WEDNESDAY];
                updateView();
            }
        });

        view.findViewById(R.id.thursdayContainer).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                mIsDaySelected[THURSDAY] = !mIsDaySelected[THURSDAY];
                updateView();
            }
        });

        view.findViewById(R.id.fridayContainer).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                mIsDaySelected[FRIDAY] = !mIsDaySelected[FRIDAY];
                updateView();
            }
        });

        view.findViewById(R.id.saturdayContainer).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                mIsDaySelected[SATURDAY] = !mIsDaySelected[SATURDAY];
                updateView();
            }
        });

        // Update the view to reflect what is selected
        updateView();

        // Build the dialog
        builder = new C4Dialog.C4DialogBuilder(getActivity(), view);
        // The negative button gets a title but no listener here; since it never sets mIsDone, any
        // dismissal it causes reports nothing.
        builder
            .setTitle(R.string.select_days)
            .setPositiveTitle(R.string.com_ok)
            .setNegativeTitle(R.string.com_cancel)
            .setPositiveListener(new C4Dialog.C4DialogListener()
            {
                @Override
                public void onClick(Dialog dialog, View v)
                {
                    // Set before dismissing so the onDismiss callback that follows sees the
                    // confirmation.
                    mIsDone = true;
                    dialog.dismiss();
                }
            });
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        super.onDismiss(dialog);

        // Only report the selection when it was confirmed
        if (mIsDone && null != mOnDaysSelectedListener)
        {
            mOnDaysSelectedListener.OnDaysSelected(mIsDaySelected);
        }
    }

    /**
     * Copies at most seven entries: extra entries are ignored, and a shorter array leaves the
     * remaining days as they were. If none of the first seven entries is true, including for an
     * empty array, all seven days are selected instead. Example: {false, true} selects only
     * Monday, with Tuesday to Saturday staying false from their initial values, while {false,
     * false} selects every day. A null array throws a NullPointerException at days.length.
     */
    public void setDaySelected(boolean[] days)
    {
        // determine if any day is selected
        boolean isAnyDaySelected = false;
        for (int i = 0; i < 7 && i < days.length; ++i)
        {
            if (days[i])
            {
                isAnyDaySelected = true;
                break;
            }
        }

        // If no days are selected then select them all
        if (!isAnyDaySelected)
        {
            for (int i = 0; i < 7; ++i)
            {
                mIsDaySelected[i] = true;
            }
        }
        else
        {
            for (int i = 0; i < 7 && i < days.length; ++i)
            {
                mIsDaySelected[i] = days[i];
            }
        }
    }

    /**
     * Kept only in a field, so the listener survives recreation solely because show retains the
     * instance.
     */
    public void setOnDaysSelectedListener(OnDaysSelectedListener listener)
    {
        mOnDaysSelectedListener = listener;
    }
}
