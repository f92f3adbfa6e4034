/*
 * Lets the user copy the schedule of one day (set by setCurrentDayIndex) to other days of the
 * week, and optionally to other thermostats of the same device type. The chosen days are held in
 * the bitmask mSelectedDays, one bit per day-of-week index; the list's checkboxes and the
 * apply-to-all checkbox change it through two listeners. Pressing done copies at once, or first
 * asks for confirmation when apply-to-all is checked. The copy takes one of two forms: thermostats
 * that support preset schedules get preset events, and the others get fixed per-day schedule
 * entries.
 */
package com.galdetix.lightingandcomfort.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.galdetix.android.ui.dialog.C4Dialog;
import com.galdetix.android.ui.dialog.C4ThemedDialogFragment;
import com.galdetix.android.ui.recycler.binding.DefaultBinding;
import com.galdetix.android.ui.recycler.object.RvSection;
import com.galdetix.android.ui.recycler.view.RvWidget;
import com.galdetix.android.ui.recycler.view.RvWidgetView;
import com.galdetix.director.data.DirectorProject;
import com.galdetix.director.device.DirectorDevice;
import com.galdetix.director.device.Thermostat;
import com.galdetix.lightingandcomfort.R;
import com.galdetix.lightingandcomfort.activity.ThermostatActivity;

import java.util.ArrayList;

/**
 * dialog for thermostat's schedule copy preset popup
 */
public class ThermostatScheduleCopyPresetDialog extends C4ThemedDialogFragment
{
    /**
     * A row in the days list: its display name and its day-of-week index, which is also its bit
     * position in mSelectedDays (Sunday is 0, Monday 1, up to Saturday 6).
     */
    public class Day
    {
        String name;
        int index;

        /**
         * Resolves the name through the fragment's resources, so it can only run while the
         * fragment is attached to an activity.
         */
        Day(int stringId, int index)
        {
            this(getResources().getString(stringId), index);
        }

        Day(String name, int index)
        {
            this.name = name;
            this.index = index;
        }
    }

    private RvWidget<Integer, DaysListViewHolder> mRvWidget;
    /**
     * Listed Monday first, so list position and day index differ: position 0 is Monday (index 1)
     * and position 6 is Sunday (index 0).
     */
    private final ArrayList<Day> mDaysArray = new ArrayList<>();
    private CheckBox mApplyToAllCheckbox;
    private static final String SAVED_INSTANCE_CURRENT_DAY_INDEX = "currentDayIndex";
    private static final String SAVED_INSTANCE_SELECTED_DAYS = "selectedDays";
    private static final String SAVED_INSTANCE_APPLY_TO_ALL = "applyToAll";
    /**
     * Day-of-week index of the source day; it must match one of the seven listed days, because
     * findDayByIndex's result is used without a null check.
     */
    private int mCurrentDayIndex;
    /**
     * Bitmask of destination days keyed by day index; for example, Wednesday and Friday selected
     * gives (1 << 3) | (1 << 5) = 40.
     */
    private int mSelectedDays = 0;
    private View mDialogView = null;

    public void setCurrentDayIndex(int currentDayIndex)
    {
        mCurrentDayIndex = currentDayIndex;
    }

    private CompoundButton.OnCheckedChangeListener mOnCheckChangeListener = new CompoundButton.OnCheckedChangeListener()
    {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {

            // The tag holds the row's list position, set when the row is bound, not its day index.
            int dayPosition = (int) buttonView.getTag();

            Day day = mDaysArray.get(dayPosition);
            int dayIndex = (1 << day.index);
            boolean isCheckedInMask = (mSelectedDays & dayIndex) > 0;

            // The bit is flipped only when it differs from the checkbox, so the mask ends up equal
            // to the checkbox state; a repeated event with the same state leaves it unchanged.
            if(isChecked != isCheckedInMask)
            {
                mSelectedDays ^= dayIndex;
            }
        }
    };

    /**
     * Keeps the source day's own bit equal to the apply-to-all checkbox. The copy methods then
     * write to the source day on other thermostats too, while copyScheduleEventToSelectedDays
     * skips that day on the source thermostat.
     */
    private CompoundButton.OnCheckedChangeListener mOnApplyToAllThermostatsCheckChangeListener = new CompoundButton.OnCheckedChangeListener()
    {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
            Day day = findDayByIndex(mCurrentDayIndex);
            int dayIndex = 1 << day.index;
            boolean isCheckedInMask = (mSelectedDays & dayIndex) > 0;

            if(isChecked != isCheckedInMask)
            {
                mSelectedDays ^= dayIndex;
            }
        }
    };

    /**
     * Linear search by day-of-week index; returns null when no day has that index.
     */
    public Day findDayByIndex(int index)
    {
        for(Day day : mDaysArray)
        {
            if(day.index == index)
            {
                return day;
            }
        }

        return null;
    }

    /**
     * Maps a day index to its list position, for example 0 (Sunday) to 6; returns -1 when there is
     * no match.
     */
    public int findPositionForIndex(int index)
    {
        for(int i = 0; i < mDaysArray.size(); ++i)
        {
            if (mDaysArray.get(i).index == index)
            {
                return i;
            }
        }

        return -1;
    }

    @Override
    protected void initializeBuilder()
    {
        mDialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_thermostat_schedule_copy, null);
        builder = new C4Dialog.C4DialogBuilder(getActivity(), mDialogView);

        // Filled on each call and never cleared, so every later lookup depends on this having run
        // once.
        mDaysArray.add(new Day(R.string.lac_copy_day_of_week_monday, 1));
        mDaysArray.add(new Day(R.string.lac_copy_day_of_week_tuesday, 2));
        mDaysArray.add(new Day(R.string.lac_copy_day_of_week_wednesday, 3));
        mDaysArray.add(new Day(R.string.lac_copy_day_of_week_thursday, 4));
        mDaysArray.add(new Day(R.string.lac_copy_day_of_week_friday, 5));
        mDaysArray.add(new Day(R.string.lac_copy_day_of_week_saturday, 6));
        mDaysArray.add(new Day(R.string.lac_copy_day_of_week_sunday, 0));

        // One section whose items are the list positions 0 to 6; the binding uses each item to
        // index mDaysArray.
        ArrayList<RvSection<Integer>> sections = new ArrayList<>();
        RvSection<Integer> section = new RvSection<>();

        for(int i = 0; i < mDaysArray.size(); ++i)
        {
            section.add(i);
        }
        sections.add(section);

        ThermostatActivity activity = (ThermostatActivity)getActivity();

        RvWidgetView recyclerView = (RvWidgetView)mDialogView.findViewById(R.id.listView);
        mRvWidget = new RvWidget<>(recyclerView, new DaysListBinding(activity));
        mRvWidget.showHeaders(false);
        mRvWidget.setData(sections);
        mRvWidget.setColumnCount(1);
        mRvWidget.forceWrapContent();

        mApplyToAllCheckbox = (CheckBox) mDialogView.findViewById(R.id.applyToAllCheckbox);
        mApplyToAllCheckbox.setOnCheckedChangeListener(mOnApplyToAllThermostatsCheckChangeListener);

        // The title needs the source day's name, so mCurrentDayIndex has to be set before the
        // builder is initialized.
        Day currentDay = findDayByIndex(mCurrentDayIndex);

        builder.setTitle(String.format(getResources().getString(R.string.lac_thermostat_copy_preset_title),currentDay.name))
            .setCancellable(true)
            .setPositiveTitle(R.string.com_done)
            .setPositiveListener(new C4Dialog.C4DialogListener()
            {
                @Override
                public void onClick(Dialog dialog, View which)
                {
                    // if the "apply to all thermostats" checkbox is checked, throw up the confirmation dialog
                    if(mApplyToAllCheckbox.isChecked())
                    {
                        // Copying waits for the confirmation dialog, and this dialog stays open
                        // until that dialog's confirm button runs the copy.
                        confirmCopySchedule(dialog);
                    }
                    else
                    {
                        copyScheduleConfirmed();
                        dismiss();
                    }
                }
            })
            .setNegativeTitle(R.string.com_cancel)
            .setNegativeListener(new C4Dialog.C4DialogListener()
            {
                @Override
                public void onClick(Dialog dialog, View which)
                {
                    // Closes without copying; the mask changes are discarded with the dialog.
                    dialog.cancel();
                }
            });
    }

    /**
     * show a confirmation dialog before copying the schedule to all thermostats
     * @param currentDialog the copy dialog
     */
    private void confirmCopySchedule(Dialog currentDialog)
    {
        // The title, message and button texts are read from resources and then passed through the
        // thermostat's gettext before use.
        DirectorDevice thermostat = ((ThermostatActivity)getActivity()).getThermostat();

        String confirmTitle = thermostat.gettext(getResources().getString(R.string.lac_thermostat_preset_confirm_apply_to_all_title));
        String confirmMessage = thermostat.gettext(getResources().getString(R.string.lac_thermostat_preset_confirm_apply_to_all_message));
        String confirm = thermostat.gettext(getResources().getString(R.string.lac_title_confirm));
        String cancel = thermostat.gettext(getResources().getString(R.string.lac_title_cancel));

        final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
        alertDialog.setTitle(confirmTitle);
        alertDialog.setMessage(confirmMessage);

        // Runs the copy, which also dismisses this fragment, and then closes the confirmation
        // dialog.
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, confirm, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                copyScheduleConfirmed();
                alertDialog.dismiss();
                dialog.dismiss();
            }
        });

        // Closes only the confirmation, so the copy dialog stays open with its selection intact.
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                alertDialog.dismiss();
            }
        });

        alertDialog.show();
    }

    /**
     * handle selecting the copy schedule button
     */
    private void copyScheduleConfirmed()
    {
        ThermostatActivity activity = (ThermostatActivity)getActivity();
        DirectorProject project = activity.getProject();
        Thermostat thermostat = activity.getThermostat();
        // copy the current day to all the selected checkbox days
        if(thermostat.canPresetSchedule())
        {
            // The source is the activity's thermostat, which is also the destination here.
            copyScheduleEventToSelectedDays(activity, thermostat);
        }
        else
        {
            copyScheduleEntriesToSelectedDays(activity, thermostat);
        }

        if(mApplyToAllCheckbox.isChecked())
        {
            // Only runs when apply-to-all is checked; by then the source day's bit is set in the
            // mask by the apply-to-all listener.
            Integer numThermostats = project.numThermostats();

            // iterate over the thermostats in the project, and filter thermostats of the same type as this one
            for(Integer thermostatIdx = 0; thermostatIdx < numThermostats; ++thermostatIdx)
            {
                Thermostat otherThermostat = project.thermostatAt(thermostatIdx);

                boolean isSameDeviceType = otherThermostat.getDeviceType() == thermostat.getDeviceType();
                // Thermostats are compared by reference, so the source, already handled above, is
                // skipped.
                if(!isSameDeviceType || otherThermostat == thermostat)
                {
                    continue;
                }

                // Events are copied to each other thermostat of the same type that supports preset
                // schedules; entries, when this thermostat has the plain schedule, to each other one.
                if(otherThermostat.canPreset() && otherThermostat.canPresetSchedule())
                {
                    copyScheduleEventToSelectedDays(activity, otherThermostat);
                }
                else if(!thermostat.canPresetSchedule())
                {
                    // When the source uses preset schedules and the other thermostat cannot,
                    // nothing is copied to it, because the source has events but no entries to
                    // give.
                    copyScheduleEntriesToSelectedDays(activity, otherThermostat);
                }
            }
        }

        dismiss();
    }

    /**
     * copy schedule entries from one day to other "selected" days
     *
     * @param activity the thermostat activity whose thermostat supplies the entries
     * @param thermostat the thermostat to copy the schedule entries to, which supplies the number of entries per day
     */
    private void copyScheduleEntriesToSelectedDays(ThermostatActivity activity, Thermostat thermostat)
    {
        // The slot count comes from the destination thermostat, while the values for each slot are
        // read from the activity's thermostat for the source day.
        int entriesPerDay = thermostat.getScheduleEntriesPerDay();
        for(int i = 0; i < entriesPerDay; ++i)
        {
            Day day = findDayByIndex(mCurrentDayIndex);
            Thermostat.ScheduleEntry entry = activity.getThermostat().getScheduleEntry(day.index, i);

            for(int j = 0; j < 7; ++j)
            {
                // Shift binds tighter than &, so this tests bit j of the mask; j is the day index,
                // so Monday is bit 1.
                if((1 << j & mSelectedDays) > 0)
                {
                    thermostat.changeScheduleEntry(j, i, entry.time, entry.enabled, entry.heatSetpoint, entry.coolSetpoint);
                }
            }
        }
    }

    /**
     * copy schedule events from one day to any other "selected" days
     *
     * @param activity the thermostat activity whose thermostat is the source of the copy
     * @param thermostat the thermostat to copy the schedule events to
     */
    private void copyScheduleEventToSelectedDays(ThermostatActivity activity, Thermostat thermostat)
    {
        // The source day's events are read again for each selected day; on the source thermostat
        // that day itself is skipped, so the read is not affected by the deletes below.
        Day day = findDayByIndex(mCurrentDayIndex);
        Thermostat sourceThermostat = activity.getThermostat();

        for (int dayIndex = 0; dayIndex < 7; ++dayIndex)
        {
            boolean isSelectedDay = (1 << dayIndex & mSelectedDays) > 0;
            if (isSelectedDay)
            {
                Boolean canSchedule = false;
                SparseArray<Thermostat.ScheduleEvent> scheduleEvents = sourceThermostat.getScheduleEventsForDay(day.index);
                int numScheduleEvents = scheduleEvents.size();

                // if this is the thermostat you are currently working with, you can always copy it to another day
                if (sourceThermostat.equals(thermostat))
                {
                    // On the source thermostat every selected day except the source day is
                    // rewritten, even when the source day has no events, which leaves the selected
                    // day empty.
                    canSchedule = dayIndex != day.index;
                }
                else // otherwise the list of presets must be verified
                {
                    // check whether any of the current day's presets can be scheduled on the destination thermostat
                    for (int i = 0; i < numScheduleEvents; ++i)
                    {
                        // SparseArray keys are not contiguous, so events are reached through
                        // keyAt.
                        Thermostat.ScheduleEvent scheduleEvent = scheduleEvents.get(scheduleEvents.keyAt(i));
                        if (thermostat.getPresetNames().contains(scheduleEvent.presetName))
                        {
                            canSchedule = true;
                        }
                    }
                }
                // On another thermostat the day is rewritten only if at least one source preset
                // exists there. For example, Monday has Home at 7:00 and Away at 9:00 and the
                // destination knows only Home: the destination's Wednesday is cleared and gets
                // Home at 7:00. If it knows neither preset, Wednesday is left as it was.
                if (canSchedule)
                {
                    // delete all schedule items
                    SparseArray<Thermostat.ScheduleEvent> selectedScheduleEvents = thermostat.getScheduleEventsForDay(dayIndex);
                    // Every existing event on the destination day is removed before the source
                    // events are added, so the result replaces the day's events rather than
                    // merging with them.
                    int numSelectedScheduledEvents = selectedScheduleEvents.size();
                    for (int i = 0; i < numSelectedScheduledEvents; ++i)
                    {
                        Thermostat.ScheduleEvent selectedScheduleEvent = selectedScheduleEvents.get(selectedScheduleEvents.keyAt(i));
                        thermostat.deleteScheduleEvent(selectedScheduleEvent);
                    }

                    // add back currently selected days' schedule events
                    for (int i = 0; i < numScheduleEvents; ++i)
                    {
                        // Events whose preset the destination lacks are dropped, even though the
                        // day was already cleared.
                        Thermostat.ScheduleEvent scheduleEvent = scheduleEvents.get(scheduleEvents.keyAt(i));
                        if(thermostat.getPresetNames().contains(scheduleEvent.presetName))
                        {
                            thermostat.addScheduleEvent(scheduleEvent.presetName, dayIndex, scheduleEvent.hour, scheduleEvent.minute);
                        }
                    }
                }
            }
        }
    }

    /**
     * Holds no view references; the binding looks up children with findViewById on each bind.
     */
    private class DaysListViewHolder extends RecyclerView.ViewHolder
    {
        public DaysListViewHolder(View view)
        {
            super(view);
        }
    }

    private class DaysListBinding extends DefaultBinding<Integer, DaysListViewHolder>
    {
        public DaysListBinding(Context context)
        {
            super(context);
        }

        /**
         * Recycled rows keep the enabled state and listener of their last bind, so both branches
         * set every one of them.
         */
        @Override
        public DaysListViewHolder bindContentViewHolder(DaysListViewHolder holder, Integer position)
        {
            TextView dayNameText = (TextView) holder.itemView.findViewById(R.id.day_name);
            dayNameText.setText(mDaysArray.get(position).name);

            CheckBox checkBox = (CheckBox) holder.itemView.findViewById(R.id.checkBox);
            // The position tag lets the shared listener find which day changed.
            checkBox.setTag(position);

            // the current day is always copied and cannot be deselected
            if(position == findPositionForIndex(mCurrentDayIndex))
            {
                holder.itemView.setEnabled(false);
                dayNameText.setEnabled(false);
                checkBox.setEnabled(false);
                // The listener is removed before forcing the check. Otherwise a recycled row's
                // listener would see setChecked(true) and flip the source day's bit in the mask.
                checkBox.setOnCheckedChangeListener(null);
                checkBox.setChecked(true);
            }
            else
            {
                Day day = mDaysArray.get(position);
                int dayIndex = (1 << day.index);
                holder.itemView.setEnabled(true);
                dayNameText.setEnabled(true);
                checkBox.setEnabled(true);
                // The checkbox is set from the mask before the listener is attached. If a listener
                // from an earlier bind is still attached it finds the mask already matching, so
                // the mask does not change.
                checkBox.setChecked((dayIndex & mSelectedDays) > 0);
                checkBox.setOnCheckedChangeListener(mOnCheckChangeListener);
            }

            return holder;
        }

        @Override
        public DaysListViewHolder createContentViewHolder(ViewGroup parent, int viewType)
        {
            // The holder is also stored as the view's tag.
            View view = inflate(R.layout.list_item_copy_preset_day, parent);
            DaysListViewHolder holder = new DaysListViewHolder(view);
            view.setTag(holder);
            return holder;
        }
    }

    /**
     * Reads mApplyToAllCheckbox, so this assumes initializeBuilder has already created the dialog
     * view.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        outState.putInt(SAVED_INSTANCE_CURRENT_DAY_INDEX, mCurrentDayIndex);
        outState.putInt(SAVED_INSTANCE_SELECTED_DAYS, mSelectedDays);
        outState.putBoolean(SAVED_INSTANCE_APPLY_TO_ALL, mApplyToAllCheckbox.isChecked());
    }

    /**
     * Each value is restored only if its key is present. The mask comes back before the checkbox
     * is set, so the apply-to-all listener, which fires on a state change, finds the source day's
     * bit already matching and leaves it unchanged.
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState)
    {
        super.onViewStateRestored(savedInstanceState);

        if(savedInstanceState != null)
        {
            if(savedInstanceState.containsKey(SAVED_INSTANCE_CURRENT_DAY_INDEX))
            {
                mCurrentDayIndex = savedInstanceState.getInt(SAVED_INSTANCE_CURRENT_DAY_INDEX);
            }

            if(savedInstanceState.containsKey(SAVED_INSTANCE_SELECTED_DAYS))
            {
                mSelectedDays = savedInstanceState.getInt(SAVED_INSTANCE_SELECTED_DAYS);
            }

            if(savedInstanceState.containsKey(SAVED_INSTANCE_APPLY_TO_ALL))
            {
                boolean isApplyToAll = savedInstanceState.getBoolean(SAVED_INSTANCE_APPLY_TO_ALL);
                mApplyToAllCheckbox.setChecked(isApplyToAll);
            }
        }
    }
}
