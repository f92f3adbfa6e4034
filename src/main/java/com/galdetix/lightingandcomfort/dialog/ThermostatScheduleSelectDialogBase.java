/*
 * Shows a list of thermostat preset names in a themed dialog and applies the one the user picks,
 * either as the thermostat's current preset or as a new scheduled event at a stored day, hour and
 * minute. Subclasses build the list widget, fill in the edit button and perform the scheduling,
 * while this base class wires up item clicks, dialog buttons, loader results and lifecycle. The
 * list is filled by loader 0, which is restarted in initializeBuilder and on scale changes, and
 * thermostat preset callbacks then insert, rename or remove names on the UI thread. The mode, time
 * slot and selected name are set through setters before showing, written to the instance-state
 * bundle and read back in onCreate, and the thermostat and navigator listeners are removed in
 * onDestroy.
 */
package com.galdetix.lightingandcomfort.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.LoaderManager;
import android.content.DialogInterface;
import android.content.Loader;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.galdetix.android.ui.dialog.C4Dialog;
import com.galdetix.android.ui.dialog.C4ThemedDialogFragment;
import com.galdetix.android.ui.recycler.RvAdapter;
import com.galdetix.android.ui.recycler.object.RvSection;
import com.galdetix.android.ui.recycler.view.RvWidget;
import com.galdetix.commonui.navigator.Navigator;
import com.galdetix.commonui.util.UiUtils;
import com.galdetix.director.data.Room;
import com.galdetix.director.device.Thermostat;
import com.galdetix.lightingandcomfort.R;
import com.galdetix.lightingandcomfort.activity.ThermostatActivity;
import com.galdetix.lightingandcomfort.recycler.PresetsBinding;
import com.galdetix.lightingandcomfort.recycler.PresetsViewHolder;
import com.galdetix.lightingandcomfort.util.AnalyticalUtil;

import java.util.ArrayList;
import java.util.List;

public abstract class ThermostatScheduleSelectDialogBase extends C4ThemedDialogFragment
    implements Thermostat.OnScheduleUpdateListener, Thermostat.OnScaleUpdateListener,
        LoaderManager.LoaderCallbacks<List<String>>, AdapterView.OnItemSelectedListener
{

    public static final String TAG = "ThermostatScheduleSelectDialogBase";

    // for widgets
    protected RvWidget<String, PresetsViewHolder> rvWidget;
    protected PresetsBinding binding;

    /**
     * A negative day means no slot is being scheduled, so an item click applies the preset as the
     * thermostat's current one instead of calling addScheduleEvent.
     */
    protected int mDayOfWeek = -1;
    /**
     * Hour and minute are passed to addScheduleEvent together with mDayOfWeek and matter only when
     * that day is 0 or more.
     */
    protected int mHour, mMinute;
    /**
     * Picks the Done and Back buttons in initializeBuilder, the reopening of the event dialog in
     * onCancel, and whether analytics timing runs in onStart and onStop.
     */
    protected boolean mSchedulingNewEvent = false;

    private Navigator.NavigatorListener mNavigatorListener;
    /**
     * The name the Done button schedules; when it is null or empty, Done shows a prompt and leaves
     * this dialog open.
     */
    protected String mCurrentlySelectedPresetName;

    // Focuses the list once after its first layout
    final View.OnLayoutChangeListener changeListener = new View.OnLayoutChangeListener()
    {
        @Override
        public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
        {
            // The listener removes itself before requesting focus, so focus is requested after one
            // layout only; onLoadFinished adds it again each time new data arrives.
            rvWidget.getRvWidgetView().removeOnLayoutChangeListener(changeListener);
            rvWidget.getRvWidgetView().requestFocus();
        }
    };

    @Override
    protected void initializeBuilder()
    {
        // The builder survives repeated calls, so the widget and click handler are created once;
        // later calls only reapply the buttons and restart the loader.
        if (builder == null)
        {
            RvAdapter.OnItemClickListener<String> itemClicked = new RvAdapter.OnItemClickListener<String>()
            {
                @Override
                public void onItemClicked(final View v, String textToSearch)
                {
                    // If day of the week = -1 than we are changing the current preset for the thermostat
                    // Otherwise we are adding a scheduled preset
                    if(mDayOfWeek < 0)
                    {
                        // onPresetClick stores the name and, when no new event is being scheduled,
                        // makes it the current preset.
                        onPresetClick(textToSearch);
                    }
                    else
                    {
                        // For example, with mDayOfWeek 2, mHour 7 and mMinute 30, clicking "Away"
                        // calls addScheduleEvent("Away", 2, 7, 30).
                        addScheduleEvent(textToSearch, mDayOfWeek, mHour, mMinute);
                    }

                    dismiss();
                }
            };

            // createWidget has to assign rvWidget, because the builder on the next line wraps it
            // and the click listener is then set on it.
            createWidget(itemClicked);
            builder = new C4Dialog.C4DialogBuilder(getActivity(), rvWidget);
            rvWidget.setOnItemClickListener(itemClicked);
        }

        ((ThermostatActivity) getActivity()).getResources();

        if (mSchedulingNewEvent)
        {
            builder.setPositiveTitle(R.string.com_done)
                    .setPositiveListener(new C4Dialog.C4DialogListener()
                    {
                        @Override
                        public void onClick(Dialog dialog, View view)
                        {
                            // The return comes before dismiss, so the schedule dialog stays up
                            // after the prompt and the user can still choose a preset.
                            if (mCurrentlySelectedPresetName == null || mCurrentlySelectedPresetName.length() == 0)
                            {
                                // No selected preset at the moment.  Tell user to select a preset to be able
                                // to add to the scheduling
                                new C4Dialog.C4SimpleDialogBuilder(getActivity())
                                        .setMessage(R.string.lac_thermostat_preset_no_name_selected)
                                        .setCancellable(false)
                                        .setPositiveTitle(R.string.com_ok)
                                        .create()
                                        .show();

                                return;
                            }

                            addScheduleEvent(mCurrentlySelectedPresetName, mDayOfWeek, mHour, mMinute);
                            dismiss();
                        }
                    });
            builder.setNegativeTitle(R.string.lac_back)
                    .setNegativeListener(new C4Dialog.C4DialogListener()
                    {

                        @Override
                        public void onClick(Dialog dialog, View view)
                        {
                            // cancel is used here instead of dismiss so that onCancel runs and
                            // reopens the schedule event dialog for the same slot.
                            dialog.cancel();
                        }
                    });
        }
        else
        {
            if (!UiUtils.isOnScreen())
            {
                populateEditButton();
            }
        }
        // Restarting id 0 replaces any earlier loader with that id so the names are loaded fresh;
        // onStop destroys the same id.
        getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        ThermostatActivity activity = ((ThermostatActivity) getActivity());
        Thermostat t = activity.getThermostat();

        // If the activity has no thermostat yet, no listeners are added and preset changes will
        // not reach the list.
        if (t != null)
        {
            t.addOnThermostatScheduleUpdateListener(this);
            t.addOnScaleUpdateListener(this);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        super.onCancel(dialog);

        // We need to re-show the schedule event dialog so the user may make a selection
        ThermostatActivity activity = (ThermostatActivity) getActivity();
        DialogFragment d;

        Thermostat thermostat = activity.getThermostat();

        // Outside scheduling mode a cancel only closes this dialog and nothing is reopened.
        if (mSchedulingNewEvent)
        {
            // Check if preseting is supported
            boolean presettingSupported = thermostat.canPresetSchedule();
            // The thermostat's canPresetSchedule result chooses between the preset-based event
            // dialog and the plain event dialog.
            if (presettingSupported)
            {
                d = new ThermostatSchedulePresetEventDialog();
            }
            else
            {
                d = new ThermostatScheduleEventDialog();
            }
            // By default we disable editing here
            Bundle args = new Bundle(2);
            // The arguments hand back day, hour and minute, so the reopened event dialog starts on
            // the same slot with editing turned off.
            args.putBoolean(ThermostatScheduleEventDialogBase.SAVED_INSTANCE_EDITING, false);
            args.putInt(ThermostatScheduleEventDialogBase.SAVED_INSTANCE_SELECTED_DAY, mDayOfWeek);
            args.putInt(ThermostatScheduleEventDialogBase.SAVED_INSTANCE_SELECTED_HOUR, mHour);
            args.putInt(ThermostatScheduleEventDialogBase.SAVED_INSTANCE_SELECTED_MINUTE, mMinute);
            d.setArguments(args);

            activity.showDialogFragment(d, "ThermostatScheduleEventDialogBase");
        }
    }

    /**
     * Keys for the instance-state bundle, written in onSaveInstanceState and read back in
     * onCreate.
     */
    private static final String SAVED_BUNDLE_NEW_EVENT = "newEvent";
    private static final String SAVED_BUNDLE_DAY_OF_WEEK = "dayOfWeek";
    private static final String SAVED_BUNDLE_HOUR = "hour";
    private static final String SAVED_BUNDLE_MINUTE = "minute";
    private static final String SAVED_BUNDLE_SELECTED_PRESET = "selectedPreset";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Add a listener for connection changes
        mNavigatorListener = new Navigator.NavigatorListener()
        {
            @Override
            public void onDirectorUpdateStarted(String updateUIText)
            {
                //Nothing.
            }
            @Override
            public void onCurrentRoomChanged(Room previousRoom, Room newRoom)
            {
                //Nothing.
            }
            @Override
            public void onDisableAppExecution(int nErrorCode, String errorMessage)
            {
                //Nothing.
            }
            @Override
            public void onReconnectCanceled()
            {
                //Don't need to do anything.
            }
            @Override
            public void onReconnectStarted()
            {
                //If we lost our connection to Director, clear the list so that no stale presets are shown.
                getActivity().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (rvWidget != null)
                            rvWidget.setData(new ArrayList<>());
                    }
                });
            }
            @Override
            public void onReconnectFinished(boolean success)
            {
                //When we reconnect, don't save any changes the user has attempted to make b/c there is
                // no guarantee they existed on the Director anyways (connection could have been down for a long time),
                // so just close this dialog
                dismiss();
            }
        };
        ThermostatActivity activity = (ThermostatActivity) getActivity();
        activity.getNavigator().addNavigatorListener(mNavigatorListener);

        Thermostat thermostat = activity.getThermostat();
        if(thermostat != null)
        {
            thermostat.addOnThermostatScheduleUpdateListener(this);
            thermostat.addOnScaleUpdateListener(this);
        }

        // Restore saved state
        if (savedInstanceState != null)
        {
            // Each key is checked on its own, so any missing key leaves its field default: day -1,
            // hour and minute 0, not scheduling, no preset.
            if (savedInstanceState.containsKey(SAVED_BUNDLE_NEW_EVENT))
            {
                mSchedulingNewEvent = savedInstanceState.getBoolean(SAVED_BUNDLE_NEW_EVENT);
            }

            if (savedInstanceState.containsKey(SAVED_BUNDLE_DAY_OF_WEEK))
            {
                mDayOfWeek = savedInstanceState.getInt(SAVED_BUNDLE_DAY_OF_WEEK);
            }

            if (savedInstanceState.containsKey(SAVED_BUNDLE_HOUR))
            {
                mHour = savedInstanceState.getInt(SAVED_BUNDLE_HOUR);
            }

            if (savedInstanceState.containsKey(SAVED_BUNDLE_MINUTE))
            {
                mMinute = savedInstanceState.getInt(SAVED_BUNDLE_MINUTE);
            }

            if (savedInstanceState.containsKey(SAVED_BUNDLE_SELECTED_PRESET))
            {
                mCurrentlySelectedPresetName = savedInstanceState.getString(SAVED_BUNDLE_SELECTED_PRESET);
            }
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        ThermostatActivity activity = (ThermostatActivity) getActivity();
        // This removes the navigator listener that onCreate added, which relies on getActivity
        // still returning the activity at this point.
        activity.getNavigator().removeNavigatorListener(mNavigatorListener);
        Thermostat t = activity.getThermostat();
        if (t != null)
        {
            t.removeOnThermostatScheduleUpdateListener(this);
            t.removeOnScaleUpdateListener(this);
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    {

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {

    }

    protected void onPresetClick(String presetName)
    {
        ThermostatActivity activity = (ThermostatActivity) getActivity();

        mCurrentlySelectedPresetName = presetName;
        // While scheduling, the name is only stored so that the Done button can schedule it later.
        if(!mSchedulingNewEvent)
        {
            activity.changeCurrentPreset(mCurrentlySelectedPresetName);
            dismiss();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putBoolean(SAVED_BUNDLE_NEW_EVENT, mSchedulingNewEvent);
        outState.putInt(SAVED_BUNDLE_DAY_OF_WEEK, mDayOfWeek);
        outState.putInt(SAVED_BUNDLE_HOUR, mHour);
        outState.putInt(SAVED_BUNDLE_MINUTE, mMinute);
        // A null name is written as null and comes back as null, so Done still shows the prompt
        // after recreation.
        outState.putString(SAVED_BUNDLE_SELECTED_PRESET, mCurrentlySelectedPresetName);
    }

    @Override
    public void onScaleChanged(Thermostat.Scale scale)
    {
        // We need to refresh the list of presets
        getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public void onSchedulePresetAdded(final String presetName)
    {
        getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // The new name goes just before the last position; for example, if
                // getLastItemPosition returns 4, it is inserted at 3, and a result of 0 or less
                // clamps the index to 0.
                int index = rvWidget.getLastItemPosition() - 1;
                if(index < 0)
                {
                    index = 0;
                }
                rvWidget.insert(index, presetName);
            }
        });
    }

    @Override
    public void onSchedulePresetChanged(final String originalPreset, final String newPreset)
    {
        getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // If the preset has not changed names we only need to update items not
                // remove the old preset and add the updated preset
                if(!originalPreset.contentEquals(newPreset))
                {
                    int index = -1;
                    // The scan runs to the end, so if the old name appears more than once, the
                    // last match is the one replaced.
                    for (int i=0; i<rvWidget.getDataSizeCount(); i++)
                    {
                        String temp = (String) rvWidget.getItemAt(i);
                        if(temp.equals(originalPreset))
                        {
                            index = i;
                        }
                    }
                    // A rename of a name that is not in the list is ignored.
                    if(index < 0)
                    {
                        return;
                    }
                    rvWidget.remove(index);
                    // Removing and then inserting at the same index keeps the renamed preset at
                    // its old place in the list.
                    rvWidget.insert(index, newPreset);
                }
                else
                {
                    // With the same name only the rows are redrawn, since the list entry itself is
                    // unchanged.
                    rvWidget.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public void onSchedulePresetRemoved(final String presetName)
    {
        getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Only the first matching entry is removed; the return stops the scan there.
                for (int i=0; i<rvWidget.getDataSizeCount(); i++)
                {
                    String temp = (String) rvWidget.getItemAt(i);
                    if(temp.equals(presetName))
                    {
                        rvWidget.remove(i);
                        return;
                    }
                }
            }
        });
    }

    @Override
    public void onScheduleChanged()
    {
        // Unused
    }

    @Override
    public void onScheduleEventsChanged()
    {
        // Unused
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // The timed analytics event is started only outside scheduling mode, and onStop ends it
        // under the same check, so the mode should not change while the dialog is started.
        if (!mSchedulingNewEvent)
        {
            AnalyticalUtil.startThermostatPresetTimedEvent(getActivity());
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
        if (!mSchedulingNewEvent)
        {
            AnalyticalUtil.endThermostatPresetTimedEvent(getActivity());
        }

        // The loader is dropped while stopped; initializeBuilder restarts it with the same id 0.
        getLoaderManager().destroyLoader(0);
    }

    /**
     * These setters prepare the dialog before it is shown; after recreation, onCreate overwrites
     * the fields from the saved bundle.
     */
    public void setCurrentlySelectedPresetName(String mCurrentlySelectedPresetName) {
        this.mCurrentlySelectedPresetName = mCurrentlySelectedPresetName;
    }

    public void setDayOfWeek(int mDayOfWeek) {
        this.mDayOfWeek = mDayOfWeek;
    }

    public void setHour(int mHour) {
        this.mHour = mHour;
    }

    public void setMinute(int mMinute) {
        this.mMinute = mMinute;
    }

    public void setSchedulingNewEvent(boolean schedulingNewEvent) {
        this.mSchedulingNewEvent = schedulingNewEvent;
    }

    @Override
    public Loader<List<String>> onCreateLoader(int i, Bundle bundle) {
        return null;
    }

    @Override
    public void onLoadFinished(Loader<List<String>> listLoader, List<String> presetNamesList) {
        // The focus listener is added again for each result, so the list takes focus once the new
        // rows have been laid out.
        rvWidget.getRvWidgetView().addOnLayoutChangeListener(changeListener);
        List<RvSection<String>> sections = new ArrayList<>();
        // All loaded names go into a single section, in the order the loader returned them.
        sections.add(new RvSection<>(presetNamesList));

        rvWidget.setData(sections);
        // The loading view is hidden only once data has been set, so an empty result still
        // replaces the spinner with an empty list.
        rvWidget.showLoadingView(false);
    }

    @Override
    public void onLoaderReset(Loader<List<String>> listLoader) {

    }

    /**
     * Implementations must assign rvWidget; the base class then passes it to the dialog builder
     * and sets itemClicked on it.
     */
    protected abstract void createWidget(RvAdapter.OnItemClickListener<String> itemClicked);
    /**
     * Called from initializeBuilder only when not scheduling a new event and UiUtils.isOnScreen
     * returns false.
     */
    protected abstract void populateEditButton();
    /**
     * Called from the item click handler and from the Done button, with mDayOfWeek, mHour and
     * mMinute as the slot for the chosen preset.
     */
    protected abstract void addScheduleEvent(String searchResult, int dayOfWeek, int hour, int minute);
}
