/*
 * Shows the settings ("extras") of the current security partition as a single-column list, filled
 * by a SecuritySettingsLoader through loader id 0. onResume checks that a partition exists, builds
 * the widget, registers for partition and extras updates, and restarts the loader. onPause tears
 * this down again. Extras changes and partition updates each restart the loader on the UI thread.
 * onLoadFinished hands the sections to the widget.
 */
package com.galdetix.security.fragment;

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
import com.galdetix.director.device.SecuritySystem;
import com.galdetix.security.R;
import com.galdetix.security.activity.SecurityPanelActivity;
import com.galdetix.security.data.SecuritySettingsLoader;
import com.galdetix.security.recycler.SecuritySettingsBaseViewHolder;
import com.galdetix.security.recycler.SecuritySettingsBinding;
import com.galdetix.util.Ln;

import java.util.List;

public class SecuritySettingsFragment extends SecurityBaseFragment implements
        SecurityPanelActivity.PartitionChangeListener, DirectorExtras.OnExtrasUpdateListener,
        LoaderManager.LoaderCallbacks<List<RvSection<DirectorExtras.ExtraObject>>>
{
    public static final String TAG = SecuritySettingsFragment.class.getSimpleName();

    private View mView;
    private RvWidgetView mRecyclerView;
    private SecurityPanelActivity mActivity;
    private SecuritySettingsBinding securitySettingsBinding;
    private RvWidget<DirectorExtras.ExtraObject, SecuritySettingsBaseViewHolder> mRvWidget;

    /**
     * Returns null while the fragment is detached, even if the activity's static partition is set.
     */
    private SecuritySystem getPartition()
    {
        SecurityPanelActivity act = (SecurityPanelActivity) getActivity();
        if (act == null)
        {
            return null;
        }
        return SecurityPanelActivity.mPartition;
    }

    private void loadData()
    {
        // restartLoader drops any load in progress under id 0, so each call yields a fresh query
        // for the current partition.
        getLoaderManager().restartLoader(0, null, this);
    }

    private void setupWidget()
    {
        // A new binding and widget are made on every resume, bound to the partition found at that
        // moment.
        mActivity = (SecurityPanelActivity) getActivity();
        SecuritySystem partition = getPartition();
        if (partition == null)
        {
            return;
        }

        securitySettingsBinding = new SecuritySettingsBinding(partition, mActivity, this);
        mRvWidget = new RvWidget<>(mRecyclerView, securitySettingsBinding);
        mRvWidget.showHeaders(true);
        mRvWidget.setColumnCount(1);

        TextView partitionNameText = (TextView) mView.findViewById(R.id.partition_name_text);
        // On tablets the partition name is hidden; otherwise it shows the partition's name text.
        if (UiUtils.isTablet(mActivity))
        {
            partitionNameText.setVisibility(View.GONE);
        }
        else
        {
            partitionNameText.setVisibility(View.VISIBLE);
            partitionNameText.setText(partition.gettext(partition.getName()));
        }

        addWidget(mRvWidget, mRecyclerView);
        mActivity.addPartitionChangeListener(this);
        partition.addOnExtrasUpdateListener(this);
    }

    /**
     * Sets the layout for the fragment
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        mActivity = (SecurityPanelActivity) getActivity();
        mView = inflater.inflate(R.layout.fragment_security_settings, container, false);
        mRecyclerView = (RvWidgetView) mView.findViewById(R.id.listView);
        return mView;
    }

    /**
     * Callback when the Extras change
     */
    @Override
    public void onExtrasSetupChanged()
    {
        // The work is posted to the UI thread whatever thread calls this, and is skipped if the
        // fragment was removed in between.
        getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if(isAdded())
                {
                    loadData();
                    mRecyclerView.refreshDrawableState();
                }
            }
        });
    }

    @Override
    public void onExtrasStateChanged()
    {
        getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if(isAdded())
                {
                    loadData();
                    mRecyclerView.refreshDrawableState();
                }
            }
        });
    }

    @Override
    public void onLoaderReset(Loader<List<RvSection<DirectorExtras.ExtraObject>>> loader)
    {
        mRvWidget.clear();
    }

    @Override
    public void onLoadFinished(Loader<List<RvSection<DirectorExtras.ExtraObject>>> loader, List<RvSection<DirectorExtras.ExtraObject>> rvSections)
    {
        SecurityPanelActivity activity = (SecurityPanelActivity) getActivity();
        // Worked out before setData changes the count: with an empty widget, 3 new sections and
        // this fragment active, focus is taken from the toolbar once the data is set.
        final boolean gainedFirstItem = mRvWidget.getItemCount() <= 0 && rvSections.size() > 0 &&
                activity != null && activity.isFragmentActive(this);

        mRvWidget.setData(rvSections);

        if (gainedFirstItem)
        {
            onGetFocusFromToolbar();
        }

        // Force the recycler view to repaint
        mRvWidget.getRecyclerView().postInvalidate();
    }

    @Override
    public void onPartitionChange(final SecuritySystem partition)
    {
    }

    @Override
    public void onPartitionSelected(SecuritySystem partition)
    {
        Ln.d(TAG, "onPartitionSelected: " + partition.getId(), new Object[0]);
    }

    @Override
    public void onPartitionUpdate()
    {
        if (isAdded())
        {
            // Partition updates also reload the settings list, before the status handling below.
            onExtrasSetupChanged();
            if (mActivity != null && SecurityPanelActivity.mPartition != null
                    && mActivity.isFragmentActive(this))
            {
                SecurityPanelActivity.mPartition.stopStatusAudio();

                String state = SecurityPanelActivity.mPartition.getCurrentState();
                if (state != null)
                {
                    if (state.equalsIgnoreCase("ENTRY_DELAY") || state.equalsIgnoreCase("EXIT_DELAY")
                            || state.equalsIgnoreCase("ALARM"))
                    {
                        // Called only for delay and alarm states; its return value is not used
                        // here.
                        mActivity.checkShowStatus();
                    }
                }
            }
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        LoaderManager manager = getLoaderManager();
        // Destroying loader 0 here pairs with the restartLoader in onResume, so no load outlives
        // the pause.
        manager.destroyLoader(0);
        if(mActivity != null)
            mActivity.removePartitionChangeListener(this);

        SecuritySystem partition = getPartition();
        if (partition != null)
        {
            partition.removeOnExtrasUpdateListener(this);
        }
    }


    @Override
    public void onResume()
    {
        super.onResume();
        // With no partition there is nothing to show, so the activity is finished instead of
        // building the widget.
        if (getPartition() == null)
        {
            if (mActivity != null)
                mActivity.finish();
            return;
        }

        setupWidget();
        loadData();
        onGetFocusFromToolbar();
    }

    // Async loading
    @Override
    public Loader<List<RvSection<DirectorExtras.ExtraObject>>> onCreateLoader(final int id, final Bundle loaderArgs)
    {
        // The loader is built for the partition current at creation time; a partition change needs
        // a restart to take effect.
        return new SecuritySettingsLoader(getActivity(), getPartition());
    }

}
