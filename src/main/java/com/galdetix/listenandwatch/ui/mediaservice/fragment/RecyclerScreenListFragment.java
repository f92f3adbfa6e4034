/*
 * Shows a media-service screen as a list or grid of items, built on the paginated recycler base.
 * onActivityCreated reads the screen from the fragment arguments, builds the widget, item binding
 * and key wrapper, and registers for room key commands. Each onResume applies the display mode,
 * picks the layout type and column count, then either requests fresh data or redisplays the cached
 * items. Item clicks go to the action utilities, refresh responses re-request data, and grid/list
 * menu clicks re-run the layout; the listeners added here are removed in onDestroyView and
 * onDetach.
 */
package com.galdetix.listenandwatch.ui.mediaservice.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.squareup.picasso.Picasso;

import com.galdetix.android.ui.recycler.RvAdapter;
import com.galdetix.android.ui.recycler.view.RvKeyWrapper;
import com.galdetix.android.ui.recycler.view.RvWidget;
import com.galdetix.director.device.mediaservice.ListScreen;
import com.galdetix.director.device.mediaservice.ResponseBundle;
import com.galdetix.listenandwatch.R;
import com.galdetix.listenandwatch.ui.listener.OnKeyListener;
import com.galdetix.listenandwatch.ui.mediaservice.activity.MediaServiceActivity;
import com.galdetix.listenandwatch.ui.mediaservice.listener.OnRequestRefreshListener;
import com.galdetix.listenandwatch.ui.mediaservice.recycler.MediaItemViewBinding;
import com.galdetix.listenandwatch.ui.mediaservice.recycler.MediaItemViewHolder;
import com.galdetix.listenandwatch.ui.mediaservice.util.MediaServiceActionUtils;
import com.galdetix.util.Ln;
import com.galdetix.util.RoomKeyCommand;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class RecyclerScreenListFragment extends RecyclerScreenBaseFragment<MediaItemViewHolder>
        implements OnRequestRefreshListener, OnKeyListener, MediaServiceActivity.MenuItemClickListener {
    private static final String TAG = "RecyclerScreenListFragment";
    private ListScreen mListScreen;
    private MediaItemViewBinding mMediaItemBinding;
    /**
     * The image property is read through the current mListType, so the layout set up in
     * setupLayout decides which key of the item map holds the image.
     */
    private RvAdapter.OnItemClickListener mOnItemClickListener = new RvAdapter.OnItemClickListener() {
        @Override
        public void onItemClicked(View view, Object data) {
            final Map item = (Map)data;
            Object imageUri = item.get(mListType.getImageProperty());

            // System values are refreshed before the action runs so any request it sends uses
            // current values; the clicked row is marked selected only after the action is handled.
            mActivity.updateSystemValues(mPagerPosition); // Make sure all System Values are up to date before the request
            MediaServiceActionUtils.handleActionItem(mActivity, RecyclerScreenListFragment.this, imageUri, mListType, item);

            int position = mRvWidget.getRecyclerView().getChildAdapterPosition(view);
            selectItem(position);
        }
    };
    /**
     * Read by setupLayout only for ComboScreenType, where "grid" or "list" decides the layout.
     */
    private String mStickyDisplayMode; // The display mode currently set on the activity.

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mListScreen = (ListScreen)getArguments().getSerializable("screen");
        // A missing screen is only logged: id and pagination type stay null, so setPagination
        // keeps the current pagination type, mDataCommand is not set, and setupLayout later
        // returns early.
        if (mListScreen == null) {
            Ln.e(TAG, "This Media Service device is invalid, there is no screen to load.");
        }

        String id = null;
        String paginationType = null;
        if(mListScreen != null) {
            id = mListScreen.getId(); //The screenId of the first screen.
            paginationType = mListScreen.getPaginationType();
            mDataCommand = mListScreen.getDataCommand();
        }
        setPagination(paginationType, id);

        // Quick-scroll handles come from the response only for ALPHA pagination; setupLayout
        // clears this again for page mode 3.
        mHasAlphaMap = "ALPHA".equals(paginationType);

        mMediaItemBinding = new MediaItemViewBinding(mActivity);
        mRvWidget = new RvWidget<>(mRvWidgetView, mMediaItemBinding);
        mActivity.addOnKeyListener(this);
        mKeyWrapper = new RvKeyWrapper(mActivity, mRvWidget);
        mRvWidget.showHeaders(true);
        mRvWidget.showLoadingView(true);
        mRvWidget.setOnItemClickListener(mOnItemClickListener);
        mRvWidget.setSelectionMode(1);
    }

    @Override
    public void onDestroyView() {
        if (mActivity instanceof MediaServiceActivity) {
            ((MediaServiceActivity) mActivity).removeActionItemClickListener(this);
        }
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mActivity.removeOnKeyListener(this);
    }

    @Override
    public boolean onKeyCommand(RoomKeyCommand.Command name, int level) {
        // The command is passed on by name; the returned flag tells the activity whether the key
        // wrapper used it.
        return mKeyWrapper.onRoomKeyCommand(name.toString(), level);

    }

    @Override
    public void onMenuItemClick(View view, int index) {
        requestLayout(); // Re-layout and connect adapter to RecyclerView
    }

    @Override
    public void onResponse(ResponseBundle response, HashMap<String, Object> item, ArrayList<Map<String, Object>> dataList) {
        // A refresh response reloads the screen from the start unless a request is already
        // running; every other response takes the base path (error, tab jump or normal handling).
        if (response.hasRefreshScreen()) {
            if(!mIsRequesting) {
                mRvWidget.clear();
                requestData();
            }
        } else {
            super.onResponse(response, item, dataList);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The display mode must be read before setupLayout, because the layout depends on
        // mStickyDisplayMode.
        getDisplayMode();
        setupLayout();

        boolean requiresRefresh = false;
        if(mListScreen != null) {
            setupActionItems(mListScreen.getDisplayType());
            requiresRefresh = mListScreen.getRequiresRefresh();
        }
        // Reload when the screen demands it, nothing has been received yet, or the cache is empty;
        // otherwise redisplay the cache. The scroll listener is added back only if more items may
        // exist, e.g. mTotalItems 100 with 40 cached adds it, 40 of 40 does not.
        if(requiresRefresh || (mResponses == null) || (mDataCache.size() <= 0)) {
            if(!mIsRequesting) {
                mRvWidget.clear();
                requestData();
            }
        } else {
            if ((mTotalItems < 0) || (mDataCache.size() < mTotalItems)) {
                mRvWidget.addOnScrollListener(mOnScrollListener);
            }
            displayResponse(mResponses.getAlphaMap(), mDataCache);
        }
    }

    /**
     * Update display mode & re-layout RecyclerView.
     */
    public void requestLayout() {
        getDisplayMode();
        setupLayout();
        mRvWidgetView.requestLayout();
    }

    @Override
    public void requestRefresh() {
        // Relies on mListScreen having been loaded in onActivityCreated.
        setupActionItems(mListScreen.getDisplayType());
        if (mListScreen.getRequiresRefresh() && !mIsRequesting) {
            mDataCache.clear();
            requestData();
        }
    }

    @Override
    protected void setupActionItems(String displayType) {
        // Registers this fragment so the activity's grid/list menu clicks reach onMenuItemClick.
        if (mActivity instanceof MediaServiceActivity) {
            ((MediaServiceActivity) mActivity).addMenuItemClickListener(this);
        }
        super.setupActionItems(displayType);
    }

    /**
     * Gets the appropriate column count for the given page mode.
     */
    private int getColumnCount() {
        // Page modes 1 and 2 read their column count from resources; any other mode gives a single
        // column.
        int columnCount = 1;
        switch (getPageMode()){
            case 1:
                columnCount = mActivity.getResources().getInteger(R.integer.law_msp_grid_fullscreen_column_count);
                break;
            case 2:
                columnCount = mActivity.getResources().getInteger(R.integer.law_msp_grid_mainscreen_column_count);
                break;
        }

        return columnCount;
    }

    /**
     * Updates the display mode according to the current streaming device state.
     */
    private void getDisplayMode() {
        // For other activity types nothing is applied and mStickyDisplayMode keeps its last value.
        if(mActivity instanceof MediaServiceActivity) {
            // Apply the display mode of the screen to the activity.
            if (mListScreen != null) {
                mActivity.setDisplayMode(mListScreen);
            }
            // Use the activity's current display mode to lay out the list.
            mStickyDisplayMode = mActivity.getCurrentDisplayMode();
        }
    }

    /**
     * Makes a request for this screen's content.
     */
    private void requestData() {
        // The "data" argument is copied into a new list, so an absent key sends an empty list.
        ArrayList<Map<String,Object>> dataList = new ArrayList<>();
        if (getArguments().containsKey("data")) {
            dataList.addAll((ArrayList<Map<String, Object>>)getArguments().getSerializable("data"));
        }

        // Set before sending so onResume, requestRefresh and refresh responses start no
        // overlapping request; displayResponse in the base clears it and resumes image loading.
        mIsRequesting = true;
        // pause image loading while the request is running
        Picasso.with(getActivity()).pauseTag(PICASSO_PAUSE_TAG);
        super.requestData(dataList);
    }

    /**
     * Sets up the layout according to the given page mode & screen type. If there is no screen type the default screen type will be a single column list.
     */
    private void setupLayout() {
        if (mListScreen == null) {
            return;
        }
        // Defaults to a one-column list. Example: ComboScreenType with no sticky mode in a
        // MediaServiceActivity takes the display type itself, so Type becomes "ComboScreenType"
        // with the resource column count.
        String Type = "ListScreenType";
        int columnCount = 1;
        switch (getPageMode()) {
            case 1:
            case 2:
                if ("ListScreenType".equals(mListScreen.getDisplayType())) {
                    //ListScreen so columnCount = 1
                } else if ("GridScreenType".equals(mListScreen.getDisplayType())) {
                    Type = "GridScreenType";
                    mMediaItemBinding.setDisplayHint(mListScreen.getGridDisplayHint());
                    columnCount = getColumnCount();
                } else if ("ComboScreenType".equals(mListScreen.getDisplayType())) {
                    mMediaItemBinding.setDisplayHint(mListScreen.getGridDisplayHint());
                    if (!TextUtils.isEmpty(mStickyDisplayMode)) {
                        if (GRID_TAG.equals(mStickyDisplayMode)) {
                            Type = "GridScreenType";
                            columnCount = getColumnCount();
                        } else if (LIST_TAG.equals(mStickyDisplayMode)){
                            Type = "ListScreenType";
                        }
                    } else {
                        if(mActivity instanceof MediaServiceActivity) {
                            String activityType = mListScreen.getDisplayType();
                            if(!"ListScreenType".equals(activityType)) {
                                Type = activityType;
                                columnCount = getColumnCount();
                            }
                        }
                    }
                }
                break;
            case 3:
                // Mode 3 keeps the one-column list and turns off alpha quick-scroll handles.
                mHasAlphaMap = false;
                break;
            default:
                Ln.e(TAG, "This Media Service device is invalid, there is no screen type. Setting up as List type.");
                break;
        }
        // The list type is looked up for the chosen Type, and the binding and widget get the same
        // column count so item sizes match the grid.
        mListType = mListScreen.getList(Type);

        mMediaItemBinding.setListType(mListType);
        mMediaItemBinding.setDisplayType(Type);
        mMediaItemBinding.setPageMode(getPageMode());
        mMediaItemBinding.setColumnCount(columnCount);
        mMediaItemBinding.setDimensions();
        mRvWidget.setColumnCount(columnCount);
    }
}
