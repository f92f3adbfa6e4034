/*
 * Shows the security history of the current partition as a single-column recycler list that loads
 * in pages as the user scrolls. The lifecycle sets it up in order: onAttach reads the settings,
 * onViewCreated calls init to build the widget and adapter, and onResume reloads and wires up
 * scrolling. reload starts a HistoryLoaderTask whose background loader feeds the adapter. When the
 * user scrolls to the last row, handleScroll asks the adapter for the next page. onStop cancels
 * any running query and clears the adapter.
 */
package com.galdetix.security.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galdetix.agent.historyagent.HistoryLoader;
import com.galdetix.android.ui.dialog.C4Dialog;
import com.galdetix.android.ui.recycler.binding.DefaultBinding;
import com.galdetix.android.ui.recycler.holder.FocusableViewHolder;
import com.galdetix.android.ui.recycler.view.RvWidget;
import com.galdetix.android.ui.recycler.view.RvWidgetView;
import com.galdetix.commonui.util.UiUtils;
import com.galdetix.director.data.DirectorProject;
import com.galdetix.director.device.HistoryAgent;
import com.galdetix.director.device.SecuritySystem;
import com.galdetix.security.R;
import com.galdetix.security.activity.SecurityPanelActivity;
import com.galdetix.security.recycler.RvHistoryDataAdapter;
import com.galdetix.security.recycler.RvHistoryFocusObject;
import com.galdetix.security.recycler.RvHistoryViewHolder;
import com.galdetix.security.recycler.RvWidgetZonesSettings;
import com.galdetix.util.Ln;

import roboguice.fragment.RoboFragment;

public class SecurityHistoryRvFragment extends RoboFragment implements SecurityPanelActivity.PartitionChangeListener
{

    private static final String TAG = "SecurityHistoryRvFragment";

    /** The core focus widget */
    public RvWidget<RvHistoryFocusObject, FocusableViewHolder> mRvWidget;
    private SecurityPanelActivity mActivity;
    private RvWidgetZonesSettings mSettings;
    /**
     * Captured in onActivityCreated; setDefaultFocus only moves focus when this is true.
     */
    private boolean mIsOnScreen = false;
    private HistoryAgent mHistoryAgent = null;
    /**
     * Init copies the activity's static partition here, and onPartitionChange updates it. History
     * queries use this copy.
     */
    private SecuritySystem mPartition;
    private RvHistoryDataAdapter mAdapter = null;
    private HistoryLoaderTask mHistoryLoaderTask = null;
    /**
     * Passed to every HistoryLoader as its page size.
     */
    private static final int HISTORY_PAGE_SIZE = 50;
    private String mSeverityFilter;
    private View mView;
    public RvWidgetView mRvView;
    /**
     * Both callbacks go through handleScroll, so a fling that ends exactly at the bottom still
     * triggers a page request once scrolling goes idle.
     */
    protected RecyclerView.OnScrollListener mOnScrollListener = new RecyclerView.OnScrollListener()
    {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy)
        {
            handleScroll();
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState)
        {
            if (newState == RecyclerView.SCROLL_STATE_IDLE)
            {
                handleScroll();
            }
        }
    };

    private void handleScroll()
    {
        // Example: 50 rows loaded, first visible position 45, 5 rows visible, so 45 + 5 == 50 and
        // the next page is requested; nothing is requested for an empty list or once the adapter
        // says history is complete.
        final int totalItemCount = mRvWidget.getDataSizeCount();
        final int firstVisibleItem = mRvWidget.getFirstItemPosition();
        final int visibleItemCount = mRvWidget.getVisibleChildCount();

        // Statement below indicates last item is reached manually
        if (totalItemCount > 0 && (firstVisibleItem + visibleItemCount) == totalItemCount 
                && !mAdapter.isHistoryComplete())
        {
            // The branches below treat -1 as a load still pending, -2 as expired, 0 as nothing
            // more to fetch, and any other value as a request that was sent.
            int returnValue = mAdapter.requestHistory();
            if (returnValue == -1)
            {
                // Loading still, don't complain
                Ln.v(TAG, "History Pending");
            }
            else if (returnValue == -2)
            {
                Ln.v(TAG, "History Expired");

                // History is marked complete first so further scrolling stops asking while the
                // dialog is up; its OK button calls reload(null), which starts again with the same
                // filter.
                mAdapter.setHistoryComplete(true);
                final int sizeCount = mRvWidget.getDataSizeCount();
                if (sizeCount > 0)
                {
                    // The loading flag is kept on the last row, so it is cleared here because no
                    // page will arrive.
                    final RvHistoryFocusObject lastObject = (RvHistoryFocusObject) mRvWidget.getItemAt(sizeCount - 1);
                    lastObject.getHistoryInfo().isLoading = false;
                }

                C4Dialog.C4SimpleDialogBuilder dialogBuilder = new C4Dialog.C4SimpleDialogBuilder(
                        mActivity);
                dialogBuilder.setTitle(R.string.sec_history_expired).setMessage(
                        mActivity.getResources().getString(R.string.sec_history_reload) + "?");
                dialogBuilder.setPositiveTitle(R.string.com_ok).setPositiveListener(
                        new C4Dialog.C4DialogListener()
                        {
                            @Override
                            public void onClick(Dialog dialog, View buttonView)
                            {
                                reload(null);
                                dialog.dismiss();
                            }
                        });
                dialogBuilder.setNegativeTitle(R.string.com_cancel).setIcon(
                        R.drawable.icon_security_warning).create().show();
            }
            else if (returnValue == 0)
            {
                mAdapter.setHistoryComplete(true);
                Ln.v(TAG, "History complete");
            }
            else
            {
                // Display loading footer
                final int sizeCount = mRvWidget.getDataSizeCount();
                if (sizeCount > 0)
                {
                    // Flag the last row as loading so it can show a footer until the page arrives.
                    final RvHistoryFocusObject lastObject = (RvHistoryFocusObject) mRvWidget.getItemAt(sizeCount - 1);
                    lastObject.getHistoryInfo().isLoading = true;
                }
                Ln.v(TAG, "History requested: " + returnValue);
            }
        }
    }

    private void init(View view)
    {
        // Every use of mActivity below assumes the host is a SecurityPanelActivity; any other host
        // fails this cast.
        mActivity = (SecurityPanelActivity) getActivity();
        DirectorProject project = (DirectorProject) mActivity.getNavigator().getCurrentProject();
        mHistoryAgent = project.getHistoryAgent();
        mPartition = SecurityPanelActivity.mPartition;
        // The listener is registered before firePartitionChange is called.
        mActivity.addPartitionChangeListener(this);
        mActivity.firePartitionChange();

        mRvView = (RvWidgetView) view.findViewById(R.id.c4_rv);

        RvHistoryBinding binding = new RvHistoryBinding(mActivity);
        mRvWidget = new RvWidget<>(mRvView, binding);
        mHistoryAgent = project.getHistoryAgent();
        mSeverityFilter = mActivity.getHistoryFilter();
        // The adapter is given this fragment; reload and handleScroll return early or fail until
        // this line has run.
        mAdapter = new RvHistoryDataAdapter(this);
    }

    private void setupRvWidget()
    {
        // onAttach normally fills mSettings; this re-reads it from the current activity if it is
        // still null.
        if (mSettings == null)
        {
            mActivity = (SecurityPanelActivity) getActivity();
            mSettings = mActivity.getSettings();
        }

        mRvWidget.setColumnCount(1);

        mRvWidget.showHeaders(true);
        mRvWidget.addOnScrollListener(mOnScrollListener);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        mIsOnScreen = UiUtils.isOnScreen();
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        mSettings = ((SecurityPanelActivity) activity).getSettings();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        mView = inflater.inflate(R.layout.fragment_layout_rv_widget, container, false);
        return mView;
    }

    @Override
    public void onPartitionUpdate()
    {
        // Acts only while this fragment is resumed, visible, active in the activity and a
        // partition is set.
        if (isResumed() && !isHidden() && mActivity != null && SecurityPanelActivity.mPartition != null
                && mActivity.isFragmentActive(this))
        {
            String state = SecurityPanelActivity.mPartition.getCurrentState();
            if (state != null)
            {
                // For delay and alarm states the list is rebuilt only when checkShowStatus returns
                // false; every other state first stops the status audio and then rebuilds.
                if (state.equalsIgnoreCase("ENTRY_DELAY") || state.equalsIgnoreCase("EXIT_DELAY")
                        || state.equalsIgnoreCase("ALARM"))
                {
                    if ((state.equalsIgnoreCase("ENTRY_DELAY") || state.equalsIgnoreCase("EXIT_DELAY") || state
                            .equalsIgnoreCase("ALARM")) && !mActivity.checkShowStatus())
                    {
                        setupRvWidget();
                    }
                }
                else
                {
                    SecurityPanelActivity.mPartition.stopStatusAudio();
                    setupRvWidget();
                }
            }
        }
    }

    @Override
    public void onPartitionChange(SecuritySystem sys)
    {
        mPartition = sys;
    }

    @Override
    public void onPartitionSelected(SecuritySystem sys)
    {
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // A null filter keeps the current severity filter. The reload runs before setupRvWidget
        // adds the scroll listener.
        reload(null);

        setupRvWidget();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Cancel anything going on
        if (mHistoryLoaderTask != null)
        {
            // cancel(false) does not interrupt a running doInBackground, so endQuery is also
            // called to stop the loader's query.
            mHistoryLoaderTask.cancel(false);
            mHistoryLoaderTask.endQuery();
        }
        // Clearing here means the next onResume starts from an empty list.
        mAdapter.clearHistory();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        init(view);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState)
    {
        Ln.d(TAG, "onViewStateRestored: " + savedInstanceState, new Object[0]);
        super.onViewStateRestored(savedInstanceState);
    }

    public void reload(String filter)
    {
        // Returns when called before init has made the adapter or while the fragment is detached.
        if (mAdapter == null || getActivity() == null)
        {
            return;
        }

        if (mHistoryLoaderTask != null)
        {
            mHistoryLoaderTask.cancel(false);
            mHistoryLoaderTask.endQuery();
        }
        if (filter != null)
        {
            mSeverityFilter = filter;
        }
        // Old rows are dropped before a new query so pages from the earlier filter are not mixed
        // in.
        mAdapter.clearHistory();

        // With no severity filter selected no query runs at all; the list shows the "no filters
        // selected" text and hides the loading view.
        if (TextUtils.isEmpty(mSeverityFilter))
        {
            mRvWidget.setNoResultsText(getString(R.string.sec_no_filters_selected));
            mRvWidget.showLoadingView(false);
        }
        else
        {
            mRvWidget.setNoResultsText(getString(R.string.sec_history_unavailable));
            mHistoryLoaderTask = new HistoryLoaderTask();
            mHistoryLoaderTask.execute(new Void[] {});
        }
    }

    public void setDefaultFocus()
    {
        // Focus moves only on screen, while active, and when there is at least one row to focus.
        if (mIsOnScreen && mActivity != null && mActivity.isFragmentActive(this)
                && mRvWidget.getDataSizeCount() > 0)
        {
            mRvView.requestFocus();
        }
    }

    /**
     * Runs one HistoryLoader on the AsyncTask background thread. The loading view is shown before
     * the query and hidden after it.
     */
    class HistoryLoaderTask extends AsyncTask<Void, Void, Void>
    {

        private HistoryLoader _historyLoader;

        /**
         * Forwards to the loader, which exists only once doInBackground has passed its checks;
         * before that this does nothing.
         */
        public void endQuery()
        {
            if (_historyLoader != null)
            {
                _historyLoader.endQuery();
            }
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            if (!isCancelled() && mAdapter != null && mPartition != null && mHistoryAgent != null
                    && mSeverityFilter != null)
            {
                // The group path is ordered as panel id, partition id, then protocol id.
                int panelId = mPartition.getPanelId();
                int partitionId = mPartition.getId();
                int panelType = mPartition.getProtocolId();
                int[] groupPath = new int[] { panelId, partitionId, panelType };
                _historyLoader = new HistoryLoader(mHistoryAgent, mAdapter, 0, 0, "", groupPath,
                        "Security", "", "", mSeverityFilter, HISTORY_PAGE_SIZE);
                // The loader is handed to the adapter before it runs, so the adapter can use it
                // when later pages are requested.
                mAdapter.setHistoryProducer(_historyLoader);
                _historyLoader.run();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            if (isCancelled())
            {
                return;
            }
            // An empty result replaces the earlier "history unavailable" text with "no history
            // available".
            if (mRvWidget.getDataSizeCount() == 0)
            {
                mRvWidget.setNoResultsText(mActivity.getString(R.string.sec_no_history_available));
            }
            mRvWidget.showLoadingView(false);
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            if (isCancelled())
            {
                return;
            }
            mRvWidget.showLoadingView(true);
        }
    }
    
    private class RvHistoryBinding extends DefaultBinding<RvHistoryFocusObject, FocusableViewHolder>
    {
        private Context mContext;

        public RvHistoryBinding(Context context)
        {
            super(context);
            mContext = context;
        }
        
        @Override
        public FocusableViewHolder createContentViewHolder(ViewGroup parent, int viewType)
        {
            // The holder is also stored as the view's tag.
            View view = inflate(R.layout.sec_history_list_item, parent);
            RvHistoryViewHolder holder = new RvHistoryViewHolder(mContext, view);
            view.setTag(holder);
            return holder;
        }
        
        @Override
        public FocusableViewHolder bindContentViewHolder(FocusableViewHolder holder, RvHistoryFocusObject object)
        {
            // Only RvHistoryViewHolder instances are bound; any other holder is returned
            // unchanged.
            if (holder instanceof RvHistoryViewHolder)
            {
                ((RvHistoryViewHolder)holder).bind(object);
            }
            return holder;
        }
    }
}
