/*
 * Lists a door lock's users in an RvWidget with one column, or two on a tablet in landscape when
 * the creating code sets CHECK_FOR_TABLET_LANDSCAPE in the arguments. The host is cast to
 * LockActivity in onAttach, and a DoorlockUserRvLoader on its DoorLock is restarted on each
 * onStart. When running on-screen with data present and this fragment active, focus moves to the
 * recycler view.
 */
package com.galdetix.security.fragment;

import android.app.Activity;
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
import com.galdetix.security.recycler.DoorlockUserFocusObject;
import com.galdetix.security.recycler.DoorlockUserRvLoader;
import com.galdetix.security.recycler.DoorlockUserViewBinding;

import java.util.List;

public class DoorlockUserListRvFragment extends Fragment implements
        LoaderManager.LoaderCallbacks<List<RvSection<DoorlockUserFocusObject>>>, DataSetObserver.DataSetListener {

    private LockActivity mActivity;
    private View mView;

    /**
     * Comes from the arguments; only when true are the tablet and landscape checks run, otherwise
     * both stay false and the list keeps one column.
     */
    private boolean mCheckTabletLandscape = false;
    private boolean mIsTablet = false;
    private boolean mIsLandscape = false;

    private boolean mIsOnScreen = false;

    private RvWidgetView mRvView;
    private RvWidget<DoorlockUserFocusObject, FocusableViewHolder> mRvWidget;

    private static final String TAG = "DoorlockUserListRvFragment";
    /**
     * Argument key for the tablet-landscape check; it defaults to false when absent.
     */
    public static final String CHECK_FOR_TABLET_LANDSCAPE = "check_tablet_landscape";

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getArguments() != null) {
            mCheckTabletLandscape = getArguments().getBoolean(CHECK_FOR_TABLET_LANDSCAPE, false);
        }
        mIsOnScreen = UiUtils.isOnScreen();
        if (mCheckTabletLandscape) {
            mIsTablet = UiUtils.isTablet(getActivity());
            mIsLandscape = UiUtils.isInLandScapeMode(getActivity());
        }
    }

    /**
     * Subclasses may return another layout, but it must contain the c4_rv view that init looks up.
     */
    protected int getFragmentLayoutResource() {
        return R.layout.fragment_layout_rv_widget;
    }

    private void init(View v) {

        mRvView = (RvWidgetView) v.findViewById(R.id.c4_rv);

        DoorlockUserViewBinding rule = new DoorlockUserViewBinding(mActivity);
        mRvWidget = new RvWidget<>(mRvView, rule);

        // The observer is registered once per view creation, before any data arrives.
        mRvWidget.registerDataSetObserver(this);
        mRvWidget.showLoadingView(true);
        mRvWidget.showHeaders(true);
    }

    /**
     * Worked example: with the flag set on a landscape tablet this is true and two columns are
     * used; on a phone, in portrait or without the flag it is false and one column is used.
     */
    public boolean isTwoColumn() {
        return mIsLandscape && mIsTablet;
    }

    /**
     * Unlike the history list there is no isAdded guard, so it relies on being called while
     * attached, as from onStart.
     */
    public void loadData() {
        getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that is not LockActivity throws ClassCastException here.
        mActivity = (LockActivity) activity;
    }

    @Override
    public android.support.v4.content.Loader<List<RvSection<DoorlockUserFocusObject>>> onCreateLoader(int id, Bundle args) {
        // Uses the lock of the activity cast in onAttach, so it is set before the view is created.
        return new DoorlockUserRvLoader(mActivity, mActivity.getDoorLock());
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(getFragmentLayoutResource(), container,false);
        init(mView);
        return mView;
    }

    @Override
    public void onDataSizeChanged() {
        if (mIsOnScreen && (mRvWidget.getDataSizeCount() > 0) && (mActivity != null) && mActivity.isFragmentActive(this)) {
            // Focus goes to the widget's inner recycler view.
            mRvWidget.getRecyclerView().requestFocus();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onLoaderReset(android.support.v4.content.Loader<List<RvSection<DoorlockUserFocusObject>>> loaderResult) {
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
    public void onLoadFinished(android.support.v4.content.Loader<List<RvSection<DoorlockUserFocusObject>>> loader, List<RvSection<DoorlockUserFocusObject>> data) {
        mRvWidget.showLoadingView(false);
        // The column count is applied on each load, just before the data is set.
        mRvWidget.setColumnCount(isTwoColumn() ? 2 : 1);
        mRvWidget.setData(data);
        mRvWidget.notifyLayoutChanged();
    }
}
