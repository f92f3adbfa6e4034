/*
 * Shows a thermostat's schedule one weekday at a time: seven day views act as tabs indexed 0
 * (Sunday) to 6 (Saturday), and a click moves the highlight and reloads the list for that day. The
 * list adapter is chosen in onResume by whether the thermostat supports preset schedules.
 * Schedule, scale and extras listeners are added in onCreate; scale and extras listeners are
 * removed in onPause and added again in onResume, while the schedule listener stays until
 * onDestroy. Callbacks post refreshScheduleList to the UI thread through mActivity, which is set
 * in onResume and cleared in onDestroy.
 */
package com.galdetix.lightingandcomfort.fragment;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.galdetix.commonui.util.C4TextUtils;
import com.galdetix.commonui.util.UiUtils;
import com.galdetix.director.data.DirectorExtras;
import com.galdetix.director.device.Thermostat;
import com.galdetix.lightingandcomfort.R;
import com.galdetix.lightingandcomfort.activity.ThermostatActivity;
import com.galdetix.lightingandcomfort.adapter.ThermostatPresetScheduleListAdapter;
import com.galdetix.lightingandcomfort.adapter.ThermostatScheduleListAdapter;
import com.galdetix.lightingandcomfort.adapter.ThermostatScheduleListAdapterBase;
import com.galdetix.lightingandcomfort.util.AnalyticalUtil;

import java.util.Calendar;

public class ThermostatScheduleFragment extends LACBaseFragment implements Thermostat.OnScheduleUpdateListener, Thermostat.OnScaleUpdateListener, DirectorExtras.OnExtrasUpdateListener
{
    /**
     * Replaced with a new adapter on each onResume.
     */
    private ThermostatScheduleListAdapterBase mAdapter;
    private View mView;
    /**
     * Null until the first onResume and after onDestroy; the schedule callbacks return early while
     * it is null.
     */
    private FragmentActivity mActivity;

    /**
     * Starts at today's index and changes only when a day view is clicked.
     */
    private int mCurrentDayIndex;
    /**
     * Maps each day index to its day view, rebuilt on each onCreateView.
     */
    private SparseArray<View> mDayIndexMap = new SparseArray<>();
    private Resources mResources;

    /**
     * Reloads the adapter for the selected day, then shows the list if it has entries and the
     * no-results text otherwise. For example, selecting Wednesday (index 3) with no entries hides
     * the list and shows the text.
     */
    private void refreshScheduleList()
    {
        View scheduleListView = mView.findViewById(R.id.schedule_entry_list_view);
        View emptyListTextView = mView.findViewById(R.id.schedule_entry_no_results_text);
        mAdapter.refreshData(mCurrentDayIndex);
        if ((mAdapter != null) && (mAdapter.getCount() > 0))
        {
            scheduleListView.setVisibility(View.VISIBLE);
            emptyListTextView.setVisibility(View.GONE);
        }
        else
        {
            scheduleListView.setVisibility(View.GONE);
            emptyListTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Clears the highlight and selected text color of the old day before applying them to the
     * clicked view, whose tag holds its day index.
     */
    private final View.OnClickListener mDayOnClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Update previously selected day of week border image view
            View daySelectedView = mDayIndexMap.get(mCurrentDayIndex);
            daySelectedView.findViewById(R.id.background_image).setVisibility(View.INVISIBLE);
            ((TextView)daySelectedView.findViewById(R.id.day_text)).setTextColor(mResources.getColor(R.color.tstat_schedule_day_text_color));

            // Update selected day of week border image view
            v.findViewById(R.id.background_image).setVisibility(View.VISIBLE);
            ((TextView)v.findViewById(R.id.day_text)).setTextColor(mResources.getColor(R.color.tstat_schedule_day_selected_text_color));

            // The tag holds the boxed index set in setupDayOfWeekTextView.
            mCurrentDayIndex = (int)v.getTag();
            mActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    refreshScheduleList();
                }
            });
        }
    };

    /**
     * Tags the view with its index, attaches the shared click listener, sets the day name through
     * the thermostat's gettext and records the view in mDayIndexMap. It needs a non-null
     * thermostat, which onCreateView checks before calling it.
     */
    private void setupDayOfWeekTextView(View view, int dayOfWeekId, int index, int dayStringId)
    {
        View daySelected = view.findViewById(dayOfWeekId);
        daySelected.setTag(index);
        daySelected.setOnClickListener(mDayOnClickListener);

        // Set day text
        TextView dayText = (TextView)daySelected.findViewById(R.id.day_text);
        dayText.setText(getThermostat().gettext(getString(dayStringId)));
        C4TextUtils.autoScaleOnTextViewLayoutChange(dayText);

        mDayIndexMap.put(index, daySelected);
    }

    /**
     * Gives other code the day the list is showing, in the same 0 (Sunday) to 6 (Saturday) range.
     */
    public int getCurrentDayIndex()
    {
        return mCurrentDayIndex;
    }

    private Thermostat getThermostat()
    {
        Thermostat thermostat = null;
        ThermostatActivity activity = (ThermostatActivity)getActivity();
        if (activity != null)
        {
            thermostat = activity.getThermostat();
        }
        return thermostat;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Listeners and mResources are only set when a thermostat exists at creation.
        Thermostat thermostat = getThermostat();
        if (thermostat != null)
        {
            thermostat.addOnThermostatScheduleUpdateListener(this);
            thermostat.addOnScaleUpdateListener(this);
            thermostat.addOnExtrasUpdateListener(this);
            mResources = getResources();
        }

        // mCurrentDayIndex = 0 (Sunday) -> 6 (Saturday)
        int currentDayIndex = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
        mCurrentDayIndex = currentDayIndex;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Thermostat thermostat = getThermostat();
        if (thermostat == null)
        {
            return null; // Activity is dying, don't create this fragment (and its views)
        }
        // Cleared so no views from an earlier inflation remain in the map.
        mDayIndexMap.clear();
        mView = inflater.inflate(R.layout.fragment_thermostat_schedule, null);
        mView.measure(0, 0);

        // day indices match mCurrentDayIndex: 0 (Sunday) -> 6 (Saturday)
        setupDayOfWeekTextView(mView, R.id.day_of_week_monday, 1, R.string.lac_day_of_week_monday);
        setupDayOfWeekTextView(mView, R.id.day_of_week_tuesday, 2, R.string.lac_day_of_week_tuesday);
        setupDayOfWeekTextView(mView, R.id.day_of_week_wednesday, 3, R.string.lac_day_of_week_wednesday);
        setupDayOfWeekTextView(mView, R.id.day_of_week_thursday, 4, R.string.lac_day_of_week_thursday);
        setupDayOfWeekTextView(mView, R.id.day_of_week_friday, 5, R.string.lac_day_of_week_friday);
        setupDayOfWeekTextView(mView, R.id.day_of_week_saturday, 6, R.string.lac_day_of_week_saturday);
        setupDayOfWeekTextView(mView, R.id.day_of_week_sunday, 0, R.string.lac_day_of_week_sunday);

        // Set highlight for current selected day
        View currentDaySelectedView = mDayIndexMap.get(mCurrentDayIndex);
        currentDaySelectedView.findViewById(R.id.background_image).setVisibility(View.VISIBLE);
        ((TextView)currentDaySelectedView.findViewById(R.id.day_text)).setTextColor(mResources.getColor(R.color.tstat_schedule_day_selected_text_color));

        TextView nameView = (TextView)mView.findViewById(R.id.thermostat_name_text);
        if (UiUtils.isTablet(getActivity()))
        {
            nameView.setVisibility(View.GONE);
        }
        else
        {
            nameView.setVisibility(View.VISIBLE);
            nameView.setText(thermostat.gettext(thermostat.getName()));
        }

        return mView;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        Thermostat thermostat = getThermostat();
        if (thermostat != null)
        {
            thermostat.removeOnThermostatScheduleUpdateListener(this);
            thermostat.removeOnScaleUpdateListener(this);
            thermostat.removeOnExtrasUpdateListener(this);
        }

        // With mActivity cleared, the schedule callbacks stop posting refreshes after destruction.
        mActivity = null;
        mResources = null;
    }

    /* OnExtrasUpdateListener */
    @Override
    public void onExtrasSetupChanged()
    {
        // A change to the extras setup only updates the activity's toolbar, and only while the
        // fragment is still added.
        this.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isAdded())
                {
                    ThermostatActivity activity = (ThermostatActivity)getActivity();
                    if (activity != null)
                        activity.updateToolbar();
                }
            }
        });
    }

    /**
     * Extras state changes need no work in the schedule view.
     */
    @Override
    public void onExtrasStateChanged()
    {
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // The schedule listener is left registered, so schedule changes while paused still refresh
        // the list through mActivity.
        Thermostat thermostat = getThermostat();
        if (thermostat != null)
        {
            thermostat.removeOnScaleUpdateListener(this);
            thermostat.removeOnExtrasUpdateListener(this);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        mActivity = getActivity();
        Thermostat thermostat = getThermostat();
        if (thermostat == null)
        {
            getActivity().finish(); // our thermostat has gone missing, close the activity
            return;
        }

        // Preset-capable thermostats get the preset adapter, and all others get the plain schedule
        // adapter.
        if (thermostat.canPresetSchedule())
        {
            mAdapter = new ThermostatPresetScheduleListAdapter(mActivity);
        }
        else
        {
            mAdapter = new ThermostatScheduleListAdapter(mActivity);
        }

        thermostat.addOnScaleUpdateListener(this);
        thermostat.addOnExtrasUpdateListener(this);

        // onResume runs on the UI thread, so runOnUiThread runs the refresh at once, before the
        // adapter is attached to the list view below.
        onScaleChanged(thermostat.getTemperatureScale()); // This will cause the schedule list to be refreshed

        onGetFocusFromToolbar();

        // adapter used by list view for thermostat schedule
        ListView scheduleListView = (ListView)mView.findViewById(R.id.schedule_entry_list_view);
        scheduleListView.setAdapter(mAdapter);
    }

    @Override
    public void onScaleChanged(Thermostat.Scale scale)
    {
        // Scale changes can come from another thread, so the refresh is posted to the UI thread.
        mActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                refreshScheduleList();
            }
        });
    }

    @Override
    public void onScheduleChanged()
    {
        // A local copy keeps the null check and the post on the same reference even if onDestroy
        // clears the field in between.
        FragmentActivity activity = mActivity;
        if (activity == null)
        {
            return; // not resumed yet; onResume refreshes the list
        }
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                refreshScheduleList();
            }
        });
    }

    @Override
    public void onScheduleEventsChanged()
    {
        FragmentActivity activity = mActivity;
        if (activity == null)
        {
            return; // not resumed yet; onResume refreshes the list
        }
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                refreshScheduleList();
            }
        });
    }

    /**
     * Only a changed preset refreshes the list; added and removed presets are ignored.
     */
    @Override
    public void onSchedulePresetAdded(String presetAdded)
    {
    }

    @Override
    public void onSchedulePresetChanged(String presetRemoved, String presetAdded)
    {
        FragmentActivity activity = mActivity;
        if (activity == null)
        {
            return; // not resumed yet; onResume refreshes the list
        }
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                refreshScheduleList();
            }
        });
    }

    @Override
    public void onSchedulePresetRemoved(String presetRemoved)
    {
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Paired with the end call in onStop, so the timed event covers the span the fragment is
        // started.
        AnalyticalUtil.startThermostatScheduleTimedEvent(getActivity());
    }

    @Override
    public void onStop()
    {
        super.onStop();
        AnalyticalUtil.endThermostatScheduleTimedEvent(getActivity());
    }

    /**
     * Needs onCreateView and onResume to have run, since the refresh uses mView and mAdapter.
     */
    public void reloadThermostatSchedule()
    {
        refreshScheduleList();
    }
}
