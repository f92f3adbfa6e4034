/*
 * Lists a door lock's history in a single-column RvWidget. A DoorlockHistoryRvLoader built on the
 * host LockActivity's DoorLock is restarted on each onStart, and its result replaces the widget's
 * data. When running on-screen with data present and this fragment active, focus moves to the
 * list.
 */
package com.galdetix.security.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galdetix.android.ui.recycler.holder.FocusableViewHolder;
import com.galdetix.android.ui.recycler.object.RvSection;
import com.galdetix.android.ui.recycler.observer.DataSetObserver;
import com.galdetix.android.ui.recycler.view.RvWidget;
import com.galdetix.android.ui.recycler.view.RvWidgetView;
import com.galdetix.commonui.util.UiUtils;
import com.galdetix.security.R;
import com.galdetix.security.activity.LockActivity;
import com.galdetix.security.recycler.DoorlockHistoryFocusObject;
import com.galdetix.security.recycler.DoorlockHistoryRvLoader;
import com.galdetix.security.recycler.DoorlockHistoryViewBinding;

import java.util.List;

public class DoorlockHistoryRvFragment extends Fragment implements
        LoaderManager.LoaderCallbacks<List<RvSection<DoorlockHistoryFocusObject>>>, DataSetObserver.DataSetListener {

    /**
     * Set in init by casting the host, so a host other than LockActivity throws
     * ClassCastException.
     */
    private LockActivity mActivity;
    private View mView;
    private boolean mIsOnScreen = false;

    private RvWidgetView mRvView;
    private RvWidget<DoorlockHistoryFocusObject, FocusableViewHolder> mRvWidget;

    /**
     * The header is shown on tablets or on-screen and removed from layout otherwise.
     */
    private void init(View v) {
        mActivity = (LockActivity) getActivity();
        mRvView = (RvWidgetView) v.findViewById(R.id.c4_rv);

        DoorlockHistoryViewBinding rule = new DoorlockHistoryViewBinding(mActivity);
        mRvWidget = new RvWidget<>(mRvView, rule);

        View headerLayout = v.findViewById(R.id.header_layout);
        if (headerLayout != null && (UiUtils.isTablet(mActivity) || UiUtils.isOnScreen())) {
            headerLayout.setVisibility(View.VISIBLE);
        }
        else if (headerLayout != null) {
            headerLayout.setVisibility(View.GONE);
        }
    }

    /**
     * getLoaderManager needs an attached fragment, hence the guard; restartLoader drops any
     * earlier loader with id 0, so each call loads fresh.
     */
    public void loadData() {
        if (!isAdded()) {
            return;
        }
        getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public android.support.v4.content.Loader<List<RvSection<DoorlockHistoryFocusObject>>> onCreateLoader(int id, Bundle args) {
        // Depends on mActivity from init, so the view must be created before the loader starts, as
        // it is when onStart follows onCreateView.
        return new DoorlockHistoryRvLoader(mActivity, mActivity.getDoorLock());
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Read once per view creation and used later by onDataSizeChanged.
        mIsOnScreen = UiUtils.isOnScreen();
        mView = inflater.inflate(R.layout.fragment_layout_rv_widget, container,false);
        init(mView);
        // The loading view stays until onLoadFinished turns it off.
        mRvWidget.showLoadingView(true);

        mRvWidget.setColumnCount(1);
        mRvWidget.showHeaders(true);
        return mView;
    }

    @Override
    public void onDataSizeChanged() {
        if (mIsOnScreen && (mRvWidget.getDataSizeCount() > 0) && (mActivity != null) && mActivity.isFragmentActive(this)) {
            mRvView.requestFocus();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onLoaderReset(android.support.v4.content.Loader<List<RvSection<DoorlockHistoryFocusObject>>> loaderResult) {
        // Drops the widget's rows so it holds nothing from a reset loader.
        mRvWidget.clear();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        loadData();
    }

    @Override
    public void onLoadFinished(android.support.v4.content.Loader<List<RvSection<DoorlockHistoryFocusObject>>> loader, List<RvSection<DoorlockHistoryFocusObject>> data) {
        mRvWidget.showLoadingView(false);

        // The observer is registered before the new data is set, so the focus check can see the
        // new size.
        mRvWidget.registerDataSetObserver(this);
        mRvWidget.setData(data);
        mRvWidget.notifyLayoutChanged();
    }
}
