package com.galdetix.listenandwatch.ui.mediaservice.fragment;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.squareup.picasso.Picasso;

import com.galdetix.android.ui.recycler.holder.RvViewHolder;
import com.galdetix.android.ui.recycler.object.RvSection;
import com.galdetix.android.ui.recycler.state.AlphaStateProvider;
import com.galdetix.android.ui.recycler.state.StateProvider;
import com.galdetix.android.ui.recycler.view.RvKeyWrapper;
import com.galdetix.android.ui.recycler.view.RvWidget;
import com.galdetix.android.ui.recycler.view.RvWidgetView;
import com.galdetix.director.device.mediaservice.BaseListType;
import com.galdetix.director.device.mediaservice.MediaServiceDevice;
import com.galdetix.director.device.mediaservice.ResponseAlphaMap;
import com.galdetix.director.device.mediaservice.ResponseBundle;
import com.galdetix.director.device.mediaservice.ResponseList;
import com.galdetix.listenandwatch.R;
import com.galdetix.listenandwatch.ui.mediaservice.activity.BaseMediaServiceActivity;
import com.galdetix.listenandwatch.ui.mediaservice.activity.MediaServiceActivity;
import com.galdetix.listenandwatch.ui.mediaservice.util.MediaServiceActionUtils;
import com.galdetix.listenandwatch.ui.mediaservice.util.MediaServiceUiUtils;
import com.galdetix.util.Ln;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows a screen's items in an RvWidget and pages more data in from the driver as the user
 * scrolls. Paging state (mPreviousTotal, mCurrentPage, mIsLoading) is reset in resetPagination and
 * advanced only in handleScroll.
 */
public class RecyclerScreenBaseFragment<T extends RvViewHolder> extends ScreenBaseFragment{
    private static final String TAG = "RecyclerScreenBaseFragment";
    protected static final String LIST_TAG = "list";
    protected static final String GRID_TAG = "grid";

    protected boolean mIsRequesting = false; //Boolean for when we are getting more data to prevent calls overlapping. Set initially to false. Set to true when command is sent Set to false after drivers responds.
    /**
     * "NONE" turns paging off in handleScroll. "PAGE" forces fixed-size requests. setPagination
     * keeps the current value when given null.
     */
    protected String mPaginationType = "NONE";
    protected int mCurrentPage = 1;       // Sets our current page to 1. By page we mean page of data, of fetching data
    protected int mPreviousTotal = 0; // Sets the previous total number of elements loaded
    protected boolean mIsLoading = true; // True if we are still waiting for the last set of data to load.
    protected boolean mTakeFocusOnLoad = false;
    protected int mLastNumItemsReceived = 0;
    /**
     * Starts at PAGINATION_OFFSET, so the first handleScroll check (received >= requested)
     * compares against a full page.
     */
    protected int mLastNumItemsRequested = MediaServiceUiUtils.PAGINATION_OFFSET;
    protected BaseListType mListType;
    protected boolean mHasAlphaMap = false;
    /**
     * Set only when the driver reports a positive total. 0 means unknown, and then paging
     * continues while each response fills its request.
     */
    protected int mTotalItems; //Number of total items in list received from driver
    protected LinkedHashMap<String, Integer> mAlphaMap;
    protected StateProvider mAlphaStateProvider= new AlphaStateProvider();
    protected int mSelectedItem = -1;
    /**
     * -1 means there is no scroll position to restore. sortList restores only values above 0.
     */
    protected int mCurrentPosition = -1;
    public static Object PICASSO_PAUSE_TAG = new Object();
    protected RvWidget<Map<String, Object>, T> mRvWidget;
    protected RvKeyWrapper mKeyWrapper;
    protected RvWidgetView mRvWidgetView;

    protected RecyclerView.OnScrollListener mOnScrollListener = new RecyclerView.OnScrollListener() {
        private Runnable handleScrollRunnable = new Runnable() {

            @Override
            public void run() {
                handleScroll();
            }

        };

        // Each scroll event cancels the pending check and reschedules it, so handleScroll runs
        // once scrolling has paused for 250 ms.
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // any scroll we know where the list is scrolled to and predict what needs to be requested.
            recyclerView.removeCallbacks(handleScrollRunnable);
            //Delay requests by 250ms if we are scrolling through the list during this time.
            recyclerView.postDelayed(handleScrollRunnable, 250);
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            // On idle the delayed check is dropped and run at once, so the final position is
            // always evaluated without waiting.
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                // reset any possible pending loads to run on handle scroll.
                recyclerView.removeCallbacks(handleScrollRunnable);
                // if there was any scrolling left over un-done do it now.
                handleScroll();
                // resume image loading once scrolling stopped and no request is pending
                if(!mIsRequesting) Picasso.with(getActivity()).resumeTag(PICASSO_PAUSE_TAG);
            } else {
                // pause image loading while scrolling
                Picasso.with(getActivity()).pauseTag(PICASSO_PAUSE_TAG);
            }
        }
    };

    /**
     * Sends at most one request for the next block when the visible range nears the end of loaded
     * data. Paging needs a type other than NONE and a last response that held items. It also needs
     * a known total or a last response that filled its request. With an unknown total, a short
     * response ends paging.
     */
    private void handleScroll() {
        //only paginate if there are results to paginate
        if (!"NONE".equals(mPaginationType) && (mLastNumItemsReceived > 0)
                && ((mTotalItems != 0) || (mLastNumItemsReceived >= mLastNumItemsRequested))) {

            final int row_count = mRvWidget.getVisibleChildCount(); //number of items not offscreen.
            final int total_items = mRvWidget.getDataSizeCount(); // Number of items in list. Including those offscreen.
            final int visible_first_item = mRvWidget.findFirstVisibleItemPosition(); // array number of first visible item.
            mCurrentPosition = visible_first_item;

            /*
             * If we are loading. But we have new data. reset variables for new set of data load.
             */
            if (mIsLoading && (total_items > mPreviousTotal)) {
                // Means we have already received data
                mIsLoading = false;
                mPreviousTotal = total_items;
                mCurrentPage++;
            }
            final int index_of_most_bottom_visible_item_if_we_requested_another_offset_of_items = visible_first_item + MediaServiceUiUtils.PAGINATION_OFFSET_THRESHOLD; // The index of the most bottom visible item in the list if we request another offset of items from driver.

            /*
             * If we aren't loading any items, and we have items to load
             * And scrolled passed the point we want to start loading more data
             */
            if (!mIsLoading && (total_items - row_count) <= index_of_most_bottom_visible_item_if_we_requested_another_offset_of_items) {
                mIsLoading = true;

                /*
                 * If the first visible item is before the previous total, just fetch PAGINATION_OFFSET items.
                 * Otherwise we have scrolled past all loaded items, so request enough items to reach
                 * PAGINATION_OFFSET items below the current bottom of the screen.
                 */
                if (visible_first_item < mPreviousTotal) {
                    mLastNumItemsRequested = MediaServiceUiUtils.PAGINATION_OFFSET;
                } else {
                    // Example: previous total 60, first visible 70, 8 rows visible. This requests
                    // 70 - 60 + 8 + PAGINATION_OFFSET items, covering the gap, the screen and one
                    // more offset.
                    mLastNumItemsRequested = (visible_first_item - mPreviousTotal + row_count + MediaServiceUiUtils.PAGINATION_OFFSET);
                }
                if (mTotalItems > 0) {
                    // we know the max number of items to load. if they are more than that just request up to the max
                    if (mLastNumItemsRequested + mPreviousTotal > mTotalItems) {
                        // Clamp to the known total. Example: total 100, previous 90, wanted 20, so
                        // 10 are requested. If none remain it returns with mIsLoading still true,
                        // so no further request fires until a reset.
                        mLastNumItemsRequested = mTotalItems - mPreviousTotal;
                        if (mLastNumItemsRequested == 0) {
                            return;
                        }
                    }
                }

                // PAGE mode ignores the gap and the clamp above and always asks for a fixed page
                // size. The page number in the params carries the position.
                if (mPaginationType.equals("PAGE")) {
                    // If it's by page always request PAGINATION_OFFSET items.
                    mLastNumItemsRequested = MediaServiceUiUtils.PAGINATION_OFFSET;
                }

                //assemble the parts and make the request.
                MediaServiceDevice.PaginationParams params = new MediaServiceDevice.PaginationParams(String.valueOf(mPreviousTotal), String.valueOf(mCurrentPage), String.valueOf(mLastNumItemsRequested));
                final Bundle args = new Bundle();
                args.putString("id", mScreenId);
                params.writeToArguments(args);

                final MediaServiceDevice.Callback callback = new MediaServiceDevice.Callback() {
                    @Override
                    public void onResponse(final ResponseBundle response) {
                        // The response is handled on the UI thread because displayResponse changes
                        // the widget.
                        mActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                if (response.hasPage()) {
                                    int lastPageNumber = response.getPage().getLastPageNumber();
                                    // A positive last page number from the driver replaces the
                                    // local counter. Otherwise the counted page stands.
                                    if (lastPageNumber > 0) {
                                        mCurrentPage = lastPageNumber;
                                    }
                                }
                                displayResponse(response);
                            }
                        });
                    }
                };

                mActivity.updateSystemValues(mPagerPosition); // Update the system values before the request

                // Search screens resend their search parameters with every page. Other screens
                // send the "data" argument list.
                if (MediaServiceDevice.SearchParams.hasArguments(getArguments())) { // If the arguments provided have SearchParams
                    MediaServiceDevice.SearchParams searchParams = new MediaServiceDevice.SearchParams(getArguments());
                    mActivity.getMediaServiceDevice().sendToProtocol(mDataCommand, searchParams, params, callback);
                } else {
                    ArrayList<Map<String, Object>> data = (ArrayList<Map<String, Object>>) getArguments().getSerializable("data");
                    mActivity.getMediaServiceDevice().sendToProtocol(mDataCommand, data, params, callback);
                    Ln.d(TAG, "Loading from item " + mPreviousTotal + " to item " + (mPreviousTotal + mLastNumItemsRequested));
                }
            }
        }
    }

    /**
     * A response without a list is handled as an empty list, so the spinner still hides and paging
     * stops. Only a present but null list is logged and skipped.
     */
    protected void displayResponse(ResponseBundle response) {
        List<Map<String, Object>> list = new ArrayList<>();
        if (response.hasList()) {
            // Extract list from response.
            list = response.getList().getList();
        }

        if (list != null) {
            // Add the received list to the data cache to possible re-use later.
            mDataCache.addAll(list);
            displayResponse(response.getAlphaMap(), list);
        } else {
            Log.w(TAG, "Empty list received from driver");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The fragment instance is retained across activity recreation, so the paging fields and
        // the cache survive.
        setRetainInstance(true);
        View contentView = inflater.inflate(R.layout.law_msp_recycler_fragment, container, false);
        contentView.setTag(TAG);
        mRvWidgetView = (RvWidgetView) contentView.findViewById(R.id.rvwidget_view);
        return contentView;
    }

    /**
     * Applies one block of items. It clears the requesting flag and records the block size (0
     * stops handleScroll from paging). It then sets quick scroll and appends the items.
     */
    protected void displayResponse(ResponseAlphaMap alphaResponse, List<Map<String, Object>> list) {
        // Data has arrived, so resume image loading.
        Picasso.with(getActivity()).resumeTag(PICASSO_PAUSE_TAG);

        mIsRequesting = false; //Call is over. Set To False
        mLastNumItemsReceived = list.size(); //Save the total number of items received from the server.

        if (mLastNumItemsReceived == 0) {
            mRvWidget.showLoadingView(false); //Progressbar has nothing to wait for so hide it.
        }

        // With an alpha map, quick scroll uses its letter handles and the known total. Without
        // one, plain quick scroll is on only when a total is known.
        if(mHasAlphaMap && (alphaResponse != null)) {
            mAlphaMap = (LinkedHashMap<String, Integer>)alphaResponse.getAlphaMap();
            mAlphaStateProvider.setPredeterminedCount(mTotalItems);
            mAlphaStateProvider.setHandles(mAlphaMap);
            mRvWidget.useQuickScroll(true, mAlphaStateProvider);
        } else {
            mRvWidget.useQuickScroll((mTotalItems > 0));
        }

        sortList(list); //Sort it according to headers and items.
    }

    @Override
    protected void onDataCommand(ResponseBundle response) {
        super.onDataCommand(response);
        mIsRequesting = false; //Call is over. Set To False
        if (!isAdded()) {
            // Quit if we are not added.
            return;
        }

        /*
         * Save number of total results to future requests in case we need more data.
         * also add onScrollListener.
         */
            if (response.hasList()) {
                ResponseList list = response.getList();
                // A zero or negative total keeps the previous value, so a later response cannot
                // erase a known total.
                if (list.getTotalItems() > 0) {
                    mTotalItems = list.getTotalItems();
                }
                if (list.getList() != null) {
                    if ((mTotalItems <= 0) || (list.getList().size() < mTotalItems)) {
                        mRvWidget.addOnScrollListener(mOnScrollListener);
                    }
                }
            }
        displayResponse(response);
    }

    @Override
    public void onResponse(ResponseBundle response, ArrayList<Map<String, Object>> dataList) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("TitleProperty", mListType.getTitleProperty());
        onResponse(response, map, dataList);
    }

    @Override
    public void onResponse(ResponseBundle response, HashMap<String, Object> item, ArrayList<Map<String, Object>> dataList) {
        if (response.getError() != null) {
            onError(response.getError());
        } else {
            String tabId = null;
            if (response.hasNextScreen()) {
                tabId = response.getNextScreen().getTabId();
            }
            // A next screen on a different tab opens the media service activity instead of
            // navigating here. An empty tab id counts as the current tab.
            if (!TextUtils.isEmpty(tabId) && !tabId.equals(mActivity.getCurrentTab())) {
                MediaServiceActionUtils.jumpToMediaServiceActivity(mActivity, response, dataList);
            } else {
                super.onResponse(response, item, dataList);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        selectItem(mSelectedItem);
    }

    @Override
    protected void requestData(ArrayList<Map<String, Object>> dataList) {
        resetPagination();
        mDataCache.clear();
        mRvWidget.showLoadingView(true);
        mIsLoading = true;
        super.requestData(dataList);
    }

    public void requestFocusOnPopulate() {
        mTakeFocusOnLoad = true;
    }

    public void requestFocusToSelected() {
        if(mSelectedItem != -1) {
            mRvWidgetView.restoreFocusOnItem(mSelectedItem);
        } else if(mRvWidget != null) {
            mRvWidgetView.requestFocus();
        }
    }

    /**
     * Reset all values associated with pagination.
     */
    protected void resetPagination() {
        mRvWidget.clear();
        mCurrentPage = 1;
        mPreviousTotal = 0;
        mCurrentPosition = -1;
    }

    public void selectItem(int position) {
        // The position is stored even before the widget exists, and onResume reapplies it. A
        // negative position only clears the selection.
        mSelectedItem = position;
        if (mRvWidget != null) {
            mRvWidget.clearAllSelected();
            if(position >=0) mRvWidget.selectItem(position);
        }
    }

    /**
     * Sets pagination headers in the recyclerview.
     *
     * @param paginationType the given pagination type.
     * @param screenId       the given screen id, used to track number of pages per screen.
     */
    protected void setPagination(String paginationType, String screenId) {
        // A null type keeps the current one ("NONE" by default).
        if (paginationType != null) {
            mPaginationType = paginationType;
        }
        mScreenId = screenId;
    }

    protected void setupActionItems(String displayType) {
        if (mActivity instanceof MediaServiceActivity) {
            MediaServiceActivity mediaServiceActivity = ((MediaServiceActivity) mActivity);
            if ("ComboScreenType".equals(displayType)) {
                mediaServiceActivity.showGridListIcons(true);
            } else {
                mediaServiceActivity.showGridListIcons(false);
            }
        }

    }

    /**
     * Adds items in order inside one batch update. Header items become sections, localized when
     * marked translated and dropped when the title is empty. Other non-null items are appended.
     */
    protected void sortList(List<Map<String, Object>> list) {
        mRvWidget.startBatchUpdate();
        for(Map<String, Object> item : list) {
            if((mListType != null) && mListType.isHeaderItem(item)) {
                String header;
                if(mListType.isTranslatedItem(item)) {
                    header = mActivity.getMediaServiceDevice().localizeText((String)item.get(mListType.getTitleProperty()));
                } else {
                    header = (String)item.get(mListType.getTitleProperty());
                }
                if (!TextUtils.isEmpty(header)) mRvWidget.add(new RvSection(header));
            } else if(item != null){
                mRvWidget.append(item);
            }
        }
        mRvWidget.endBatchUpdate();
        mRvWidget.showLoadingView(false); //Loading is done, so hide the progress bar.
        final int index = mRvWidget.findFirstVisibleItemPosition();
        // Only a position past the first item is restored. 0 and -1 leave the list where it is.
        if(mCurrentPosition > 0) {
            if(index != mCurrentPosition) mRvWidget.scrollTo(mCurrentPosition);
        }
        // The focus request is one-shot and is cleared whether or not focus was taken. With no
        // items or a refused focus, the activity is told the fragment lost focus.
        if(mTakeFocusOnLoad) {
            if((mRvWidget.getItemCount() > 0) && mRvWidgetView.requestFocus()) {
                // got focus with items.
            }
            else if((mActivity != null) && (mActivity instanceof BaseMediaServiceActivity)){
                mActivity.onFragmentLostFocus();
            }
            mTakeFocusOnLoad = false;
        }
    }
}
