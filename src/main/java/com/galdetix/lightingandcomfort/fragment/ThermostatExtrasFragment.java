/*
 * Shows the extras of the hosting ThermostatActivity's thermostat as a one-column recycler list
 * with section headers, filled by a loader that builds sections of extra objects. Scale and extras
 * updates from the thermostat are posted to the UI thread and restart loader 0 through loadData,
 * which only restarts while the fragment is added and visible. Listeners are added in onResume and
 * removed in onPause, and the loader is destroyed in onStop. A dialog tagged
 * "ThermostatExtrasSelectionDialog" is detached on pause and reattached on resume.
 */
package com.galdetix.lightingandcomfort.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galdetix.android.ui.recycler.object.RvSection;
import com.galdetix.android.ui.recycler.view.RvWidget;
import com.galdetix.android.ui.recycler.view.RvWidgetView;
import com.galdetix.commonui.util.UiUtils;
import com.galdetix.director.data.DirectorExtras;
import com.galdetix.director.device.Thermostat;
import com.galdetix.lightingandcomfort.R;
import com.galdetix.lightingandcomfort.activity.LACBaseDeviceActivity;
import com.galdetix.lightingandcomfort.activity.ThermostatActivity;
import com.galdetix.lightingandcomfort.data.ThermostatExtrasLoader;
import com.galdetix.lightingandcomfort.recycler.ThermostatExtraBaseViewHolder;
import com.galdetix.lightingandcomfort.recycler.ThermostatExtraBinding;
import com.galdetix.lightingandcomfort.util.AnalyticalUtil;

import java.util.List;

public class ThermostatExtrasFragment extends LACBaseFragment implements
                                      Thermostat.OnScaleUpdateListener, DirectorExtras.OnExtrasUpdateListener, 
                                      LoaderManager.LoaderCallbacks<List<RvSection<DirectorExtras.ExtraObject>>> 
{
    /**
     * Set in onCreate and refreshed in onResume, so onPause removes the listeners from the same
     * instance they were added to.
     */
    private Thermostat mThermostat;
    private RvWidget<DirectorExtras.ExtraObject, ThermostatExtraBaseViewHolder> mRvWidget;
    private RvWidgetView mRecyclerView;
    private View mView;
    private ThermostatExtraBinding thermostatExtraBinding;

    /**
     * A skipped load is not lost, because onResume restarts the loader whether or not the fragment
     * is visible yet. restartLoader drops any running load with id 0 and builds a new loader
     * through onCreateLoader.
     */
    private void loadData()
    {
        if (!isAdded() || !isVisible()) {
            // do nothing - we'll load data in onResume
        } else {
            getLoaderManager().restartLoader(0, null, this);
        }
    }

    /**
     * Returns null while the fragment has no activity, and the cast requires the host to be a
     * ThermostatActivity.
     */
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
        mThermostat = getThermostat();
    }
    @Override
    public Loader onCreateLoader(int id, Bundle args)
    {
        // Uses the thermostat the activity holds at this moment, not the cached mThermostat.
        return new ThermostatExtrasLoader(getActivity(), getThermostat());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        ThermostatActivity activity = (ThermostatActivity)getActivity();
        Thermostat thermostat = getThermostat();
        // With no thermostat no view is built, so mRvWidget and mRecyclerView stay unset.
        if (getThermostat() == null)
        {
            return null; // Activity is dying, don't create this fragment (and its views)
        }
        mView = inflater.inflate(R.layout.fragment_thermostat_extras, container, false);

        mRecyclerView = (RvWidgetView)mView.findViewById(R.id.listView);

        // The binding gets this fragment and the activity, and the widget is set to show section
        // headers in a single column.
        thermostatExtraBinding = new ThermostatExtraBinding(thermostat, activity, this);
        mRvWidget = new RvWidget<>(mRecyclerView, thermostatExtraBinding);
        mRvWidget.showHeaders(true);
        mRvWidget.setColumnCount(1);

        TextView nameView = (TextView)mView.findViewById(R.id.thermostat_name_text);
        // On tablets the name row is hidden, and on phones it shows the name passed through the
        // thermostat's gettext.
        if (UiUtils.isTablet(activity))
        {
            nameView.setVisibility(View.GONE);
        }
        else
        {
            nameView.setVisibility(View.VISIBLE);
            nameView.setText(thermostat != null ? thermostat.gettext(thermostat.getName()) : "");
        }

        addWidget(mRvWidget, mRecyclerView);
        return mView;
    }

    /* OnExtrasUpdateListener */
    @Override
    public void onExtrasSetupChanged() {
        // The callback may arrive off the UI thread, so the reload and redraw are posted to it.
        Activity activity = getActivity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadData();
                mRecyclerView.refreshDrawableState();
            }
        });
    }

    @Override
    public void onExtrasStateChanged() {
        Activity activity = getActivity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The check skips the reload once the fragment has been removed from its activity
                // before the posted task runs.
                if (isAdded())
                {
                    // when the extra state changes, we need to refresh the drawable state on the list
                    loadData();
                    mRecyclerView.refreshDrawableState();
                }
            }
        });
    }

    @Override
    public void onLoaderReset(Loader<List<RvSection<DirectorExtras.ExtraObject>>> loader) {
        // Empties the widget so it keeps no sections from a loader that is being discarded.
        mRvWidget.clear();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        if (mThermostat != null) {
            mThermostat.removeOnScaleUpdateListener(this);
            mThermostat.removeOnExtrasUpdateListener(this);
        }

        // Detach the extras selection dialog if it's around
        FragmentManager fragmentManage = getActivity().getFragmentManager();
        // Kept off the back stack so Back does not undo the detach, and the commit runs even when
        // no dialog exists.
        FragmentTransaction fragmentTransaction = fragmentManage.beginTransaction().disallowAddToBackStack();
        Fragment fragment = fragmentManage.findFragmentByTag("ThermostatExtrasSelectionDialog");
        if (fragment != null) {
            fragmentTransaction.detach(fragment);
        }
        fragmentTransaction.commit();

    }

    @Override
    public void onResume()
    {
        super.onResume();

        // The thermostat is read again because the activity may hold a different one or none, and
        // a missing one closes the activity.
        mThermostat = getThermostat();
        if (mThermostat == null)
        {
            getActivity().finish(); // our thermostat has gone missing, close the activity
            return;
        }
        mThermostat.addOnScaleUpdateListener(this);
        mThermostat.addOnExtrasUpdateListener(this);

        // Reattach the extras selection dialog if it's around and then start the loader
        FragmentManager fragmentManage = getActivity().getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManage.beginTransaction().disallowAddToBackStack();
        Fragment fragment = fragmentManage.findFragmentByTag("ThermostatExtrasSelectionDialog");
        if(fragment != null) {
            fragmentTransaction.attach(fragment);
        }
        fragmentTransaction.commit();

        // Restarted here directly because loadData could skip it if the fragment is not yet
        // visible.
        getLoaderManager().restartLoader(0, null, this);

        onGetFocusFromToolbar();

    }
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onScaleChanged(Thermostat.Scale scale)
    {
        Activity activity = getActivity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadData();
            }
        });
    }
    @Override
    public void onStart()
    {
        super.onStart();
        // During onStart the fragment is often not yet visible, in which case this does nothing
        // and onResume starts the load.
        loadData();
        AnalyticalUtil.startThermostatExtrasTimedEvent(getActivity());
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Destroying loader 0 stops delivery to onLoadFinished, and LoaderManager calls
        // onLoaderReset for a loader that had delivered data.
        getLoaderManager().destroyLoader(0);
        AnalyticalUtil.endThermostatExtrasTimedEvent(getActivity());
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState)
    {
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onLoadFinished(Loader<List<RvSection<DirectorExtras.ExtraObject>>> loader, List<RvSection<DirectorExtras.ExtraObject>> data) {

        LACBaseDeviceActivity activity = (ThermostatActivity)getActivity();
        // The item count is read before setData, so the focus call only fires when an empty list
        // first gets data, e.g. 0 items then 3 sections, and only if the activity reports this
        // fragment active.
        boolean newSchedule = mRvWidget.getItemCount() <= 0 && data.size() > 0 && activity != null && activity.isFragmentActive(this);
        mRvWidget.setData(data);
        if (newSchedule) {
            onGetFocusFromToolbar();
        }
    }

}
