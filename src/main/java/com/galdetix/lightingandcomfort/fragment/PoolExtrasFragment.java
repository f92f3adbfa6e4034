/*
 * Shows a pool controller's auxiliary buttons as a list in a recycler widget. Once the view exists
 * it looks up the pool from the integer "poolDeviceIdTag" argument, builds the widget and restarts
 * a loader whose result fills the widget. While the fragment is resumed or shown it listens to the
 * pool. Device updates are posted to the UI thread to redraw the rows, and capability changes
 * refresh the activity toolbar. The pool field is shared by every callback, and several of them
 * skip their work while it is null.
 */
package com.galdetix.lightingandcomfort.fragment;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galdetix.android.ui.recycler.view.RvWidget;
import com.galdetix.android.ui.recycler.view.RvWidgetView;
import com.galdetix.commonui.util.UiUtils;
import com.galdetix.director.Director;
import com.galdetix.director.device.Device;
import com.galdetix.director.device.PoolControl;
import com.galdetix.lightingandcomfort.R;
import com.galdetix.lightingandcomfort.activity.LACBaseDeviceActivity;
import com.galdetix.lightingandcomfort.activity.PoolActivity;
import com.galdetix.lightingandcomfort.data.PoolsExtrasLoader;
import com.galdetix.lightingandcomfort.recycler.PoolExtraBinding;
import com.galdetix.lightingandcomfort.recycler.PoolExtraViewHolderBase;
import com.galdetix.util.Ln;
import com.google.inject.Inject;

public class PoolExtrasFragment extends LACBaseFragment
        implements LoaderManager.LoaderCallbacks<java.util.List>, Device.OnDeviceUpdateListener, PoolControl.OnPoolCapabilityChangeListener {

    private PoolExtraBinding mPoolExtraBinding = null;
    private PoolControl _pool;
    private RvWidget<PoolControl.PoolAuxButton, PoolExtraViewHolderBase> mRvWidget;
    @Inject Director _director;

    /**
     * Restarting loader 0 drops any earlier load, so each call rebuilds the list from the current
     * _pool. It is skipped while the fragment is not attached to an activity.
     */
    private void loadData() {
        if(isAdded()) {
            getLoaderManager().restartLoader(0, null, this);
        }
    }

    private void updateControls() {
        if (_pool == null) {
            return;
        }

        // Only asks the widget to redraw its existing rows, since an update changes button state
        // and not which buttons exist.
        mRvWidget.notifyDataSetChanged();
    }

    /**
     * Handed both to the loader and to the pool as its update listener. It may be called off the
     * UI thread, so it posts the refresh, and does nothing once the fragment has lost its
     * activity.
     */
    private final Device.OnDeviceUpdateListener _updateListener = new Device.OnDeviceUpdateListener() {
        @Override
        public void onDeviceUpdated(Device device) {
            android.app.Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(_updateControlsRunnable);
            }
        }
    };

    /**
     * One shared runnable for every post. It checks isAdded again because the fragment can detach
     * between posting and running.
     */
    private final Runnable _updateControlsRunnable = new Runnable() {
        @Override
        public void run() {
            if(isAdded()) {
                updateControls();
            }
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        boolean isTablet =  UiUtils.isTablet(getActivity());
        boolean inLandScapeMode =  UiUtils.isInLandScapeMode(getActivity());
        mRvWidget.showHeaders(false);
        // Two columns are used only on a tablet in landscape; a phone in landscape, for example,
        // still gets one column.
        if(inLandScapeMode && isTablet){
            mRvWidget.setColumnCount(2);
        } else {
            mRvWidget.setColumnCount(1);
        }
    }

    @Override
    public Loader<java.util.List> onCreateLoader(int id, Bundle args) {
        // The loader reads from whatever _pool holds at this moment, so the lookup in
        // onViewCreated has to come before the first loadData.
        return (Loader) new PoolsExtrasLoader(getActivity(), _pool, _updateListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pool_extras, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(_pool != null){
            _pool.removeOnPoolCapabilityChangeListener(this);
        }
    }

    @Override
    public void onDeviceUpdated(Device device) {
        getActivity().runOnUiThread(_updateControlsRunnable);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if(!hidden) {
            // Shown again, so the fragment re-attaches its listeners and redraws; hiding does not
            // detach them here.
            _pool.setOnUpdateListener(_updateListener);
            _pool.addOnDeviceUpdateListener(this);
            _pool.addOnPoolCapabilityChangeListener(this);
            updateControls();
        }
    }

    @Override
    public void onLoaderReset(Loader<java.util.List> loader) {
        // Empties the widget so it keeps no rows from the discarded result.
        mRvWidget.clear();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (_pool != null) {
            _pool.removeOnDeviceUpdateListener(this);
            _pool.removeOnPoolCapabilityChangeListener(this);
        }
    }

    @Override
    public void onPoolCapabilityChanged(Device device) {
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                PoolActivity activity = (PoolActivity) getActivity();
                if (activity != null) activity.updateC4Toolbar();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        if (_pool != null) {
            _pool.addOnDeviceUpdateListener(this);
            _pool.addOnPoolCapabilityChangeListener(this);
        }
        onGetFocusFromToolbar();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Loads only when a director is injected and it is neither connecting nor updating the
        // project.
        if (_director != null && !_director.isConnecting() && !_director.isUpdatingProject()) {
            loadData();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle bundle = getArguments();
        // If the arguments are missing, the id finds no device or the device is not a PoolControl,
        // the exception is logged and the widget below is still built.
        try {
            int poolDeviceIdTag = bundle.getInt("poolDeviceIdTag");
            _pool = (PoolControl)_director.getProject().deviceWithID(poolDeviceIdTag, false, null);
            _pool.setOnUpdateListener(_updateListener);

        } catch (Exception e) {
            Ln.e(e);
        }
        mPoolExtraBinding = new PoolExtraBinding(getActivity(), this);
        RvWidgetView rvWidgetView = (RvWidgetView) view.findViewById(R.id.pool_extras_list_recycler_view);
        // The widget is created here, before onActivityCreated configures its columns.
        mRvWidget = new RvWidget<>(rvWidgetView, mPoolExtraBinding);
        addWidget(mRvWidget, rvWidgetView);
        loadData();
    }

    public void setPool(PoolControl pool) {
        _pool = pool;
        // Listeners are attached now only if the fragment is visible and resumed; otherwise
        // onResume or onHiddenChanged attach them later.
        if(isResumed() && !isHidden()) {
            _pool.setOnUpdateListener(_updateListener);
            _pool.addOnDeviceUpdateListener(this);
            _pool.addOnPoolCapabilityChangeListener(this);
            updateControls();
        }
    }

    @Override
    public void onLoadFinished(Loader<java.util.List> loader, java.util.List pools) {
        LACBaseDeviceActivity activity = (PoolActivity)getActivity();
        // Checked before setData, which changes the item count. With an empty widget, three items
        // and an active fragment, this is true; a later load of three items sees a count of 3 and
        // gives false.
        boolean shouldStealFocus = (mRvWidget.getItemCount() <= 0 && pools.size() > 0 && activity != null && activity.isFragmentActive(this));
        mRvWidget.setData(pools);
        if (shouldStealFocus) {
            onGetFocusFromToolbar();
        }
    }
}
