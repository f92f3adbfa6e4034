/*
 * Lists the search history of a SearchActivity and lets a tapped entry become the new query. The
 * history comes from the activity's search UI. When it exists, a single-column RvWidget with
 * headers, a loading view and a click listener is built over the inherited view; when it does not,
 * that view is hidden. On resume, cached replies are shown again if present; otherwise the
 * history's data command is sent with an empty query and the current filter id. Rows and clicks
 * both read the entry's text through the property name the history reports.
 */
package com.galdetix.listenandwatch.ui.mediaservice.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galdetix.android.ui.recycler.RvAdapter;
import com.galdetix.android.ui.recycler.binding.DefaultBinding;
import com.galdetix.android.ui.recycler.holder.RvViewHolder;
import com.galdetix.android.ui.recycler.view.RvWidget;
import com.galdetix.director.device.mediaservice.Command;
import com.galdetix.director.device.mediaservice.MediaServiceDevice;
import com.galdetix.director.device.mediaservice.ResponseBundle;
import com.galdetix.director.device.mediaservice.SearchFilter;
import com.galdetix.director.device.mediaservice.SearchHistory;
import com.galdetix.listenandwatch.R;
import com.galdetix.listenandwatch.ui.mediaservice.activity.SearchActivity;
import com.galdetix.util.Ln;

import java.util.Map;

public class SearchHistoryFragment extends RecyclerScreenBaseFragment<SearchHistoryFragment.SearchItemViewHolder> {

    private static final String TAG = "MediaService - SearchHistoryFragment";
    private static String FLURRY_TAG;

    /**
     * This field is separate from the base class's mDataCommand, and this class's requestData
     * reads only this one.
     */
    private Command mDataCommand;

    private SearchHistory mSearchHistory;

    private SearchActivity mSearchActivity;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mSearchActivity = (SearchActivity) getActivity();
        // The history is read only when the activity and its search UI both exist; otherwise it
        // stays null and the list view is hidden.
        if(mSearchActivity != null && mSearchActivity.getSearchUI() != null) {
            mSearchHistory = mSearchActivity.getSearchUI().getHistory();
        }

        if (mSearchHistory != null) {
            mDataCommand = mSearchHistory.getDataCommand();
            SearchItemBinding binding = new SearchItemBinding(mSearchActivity);
            mRvWidget = new RvWidget<>(mRvWidgetView, binding);
            mRvWidget.setColumnCount(1);
            mRvWidget.showHeaders(true);
            mRvWidget.showLoadingView(true);
            mRvWidget.setOnItemClickListener(mOnItemClickListener);
        } else {
            // The widget is not built in this case, so nothing is bound to the view.
            mRvWidgetView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Show cached items if there are any, otherwise request them.
        if(mResponses != null && mDataCache.size() > 0) {
            // Paging continues only while more items may exist. A negative total counts as
            // unknown, so 20 cached of 50 adds the scroll listener and 50 of 50 does not.
            if(mTotalItems < 0 || mDataCache.size() < mTotalItems) {
                mRvWidget.addOnScrollListener(mOnScrollListener);
            }
            displayResponse(mResponses.getAlphaMap(), mDataCache);
        } else if (!mIsRequesting) {
            requestData();
        }
    }

    public void requestData() {
        if (mDataCommand != null) {
            // Set before the device check and cleared again here only when there is no device.
            mIsRequesting = true;

            MediaServiceDevice.Callback callback = new MediaServiceDevice.Callback() {
                @Override
                public void onResponse(final ResponseBundle response) {
                    mSearchActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onDataCommand(response);
                        }
                    });
                }
            };

            SearchFilter filter = mSearchActivity.getSearchFilter();
            // The query text is empty and only the activity's current filter id is sent.
            MediaServiceDevice.SearchParams params = new MediaServiceDevice.SearchParams("", filter.getId());
            MediaServiceDevice device = mSearchActivity.getMediaServiceDevice();
            if (device == null) {
                mIsRequesting = false;
                Ln.e(TAG, "The Media Service device is not available.");
                return;
            }
            // Uses the base class's mActivity, which the base onActivityCreated takes from the
            // same activity as mSearchActivity.
            mActivity.updateSystemValues(mPagerPosition);
            device.sendToProtocol(mDataCommand, params, callback);
        } else {
            Ln.e(TAG, "This Media Service device is invalid, there is no data command.");
        }
    }

    @Override
    public boolean allowSplitScreen() {
        return false;
    }

    //------------ VIEW HOLDER ------------//


    public class SearchItemViewHolder extends RvViewHolder {
        private TextView title;

        public SearchItemViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.title);
        }
    }

    //------------ VIEW BINDING ------------//

    public class SearchItemBinding extends DefaultBinding<Map<String, Object>, SearchItemViewHolder> {
        public SearchItemBinding(Context context) {
            super(context);
        }

        @Override
        public SearchItemViewHolder createContentViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(mSearchActivity).inflate(R.layout.law_msp_list_item, parent, false);
            return new SearchItemViewHolder(itemView);
        }

        @Override
        public SearchItemViewHolder bindContentViewHolder(SearchItemViewHolder holder, Map<String, Object> item) {
            // The title key is the history's text property; a missing value leaves the row's
            // TextView unchanged.
            String title = (String) item.get(mSearchHistory.getTextProperty());
            if(title != null) {
                holder.title.setText(title);
            }
            return holder;
        }
    }

    private RvAdapter.OnItemClickListener mOnItemClickListener = new RvAdapter.OnItemClickListener() {
        @Override
        public void onItemClicked(View view, Object item) {
            Map<String,Object> entry = (Map<String,Object>)item;
            // The same text property that titles the row is copied into the activity as the new
            // search query.
            mSearchActivity.setQuery((String) entry.get(mSearchHistory.getTextProperty()));
        }
    };
}
