/*
 * Shows the media service device's now-playing queue as a single-column, selectable list and keeps
 * that list in step with queue updates. When the activity is created, it takes the list layout
 * from the device's now-playing UI, registers for queue changes, requests the queue and builds the
 * recycler widget. It also shows any list passed in the "data" argument right away. Each queue
 * event moves the highlight to the now-playing item and, when the event carries a list, refills
 * the widget on the UI thread. Room key commands from the activity drive the list through a key
 * wrapper, and item clicks go to the shared media service action handler.
 */
package com.galdetix.listenandwatch.ui.mediaservice.fragment;

import android.os.Bundle;
import android.view.View;

import com.galdetix.android.ui.recycler.RvAdapter;
import com.galdetix.android.ui.recycler.view.RvKeyWrapper;
import com.galdetix.android.ui.recycler.view.RvWidget;
import com.galdetix.director.device.mediaservice.OnQueueChangedListener;
import com.galdetix.director.device.mediaservice.QueueChangedEvent;
import com.galdetix.director.device.mediaservice.ResponseBundle;
import com.galdetix.listenandwatch.R;
import com.galdetix.listenandwatch.ui.listener.OnKeyListener;
import com.galdetix.listenandwatch.ui.mediaservice.activity.NowPlayingActivity;
import com.galdetix.listenandwatch.ui.mediaservice.recycler.MediaItemViewBinding;
import com.galdetix.listenandwatch.ui.mediaservice.recycler.MediaItemViewHolder;
import com.galdetix.listenandwatch.ui.mediaservice.util.MediaServiceActionUtils;
import com.galdetix.util.RoomKeyCommand;

import java.util.ArrayList;
import java.util.Map;

public class NowPlayingQueueListFragment extends RecyclerScreenBaseFragment<MediaItemViewHolder> implements OnQueueChangedListener, OnKeyListener
{

    public static final String TAG = "NowPlayingQueueListFragment";

    // Member variables
    private NowPlayingActivity mActivity;
    /**
     * Holds the latest queue event; the posted UI runnable reads the list from this field at the
     * moment it runs.
     */
    private QueueChangedEvent mQueueChangedEvent;
    private RvKeyWrapper mKeyWrapper;

    private String[] mActionIds;

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        mActivity = (NowPlayingActivity)getActivity();
        // With no device, the fragment sets up nothing: no list type, queue listener, widget or
        // key listener.
        if (mActivity.getMediaServiceDevice() != null)
        {
            mListType = mActivity.getMediaServiceDevice().getNowPlayingUI().getList();
            mActionIds = mListType.getActionIds();
            // The listener is registered before getQueue is called, so a queue event raised by
            // that request can reach onQueueChanged.
            mActivity.getMediaServiceDevice().registerQueueChangedListener(this);
            mActivity.getMediaServiceDevice().getQueue();

            MediaItemViewBinding itemBinder = new MediaItemViewBinding(mActivity);
            itemBinder.setResourceId(R.layout.law_msp_queue_list_item);
            itemBinder.setListType(mListType);
            itemBinder.setDisplayType("ListScreenType");
            itemBinder.setColumnCount(1);
            itemBinder.setDimensions();

            mRvWidget = new RvWidget<>(mRvWidgetView, itemBinder);
            // Paired with removeOnKeyListener in onDetach, so key commands reach this fragment
            // only while it is attached.
            mActivity.addOnKeyListener(this);
            mKeyWrapper = new RvKeyWrapper(mActivity, mRvWidget);

            mRvWidget.showHeaders(true);
            mRvWidget.showLoadingView(true);
            mRvWidget.setColumnCount(1);
            mRvWidget.setSelectionMode(1);
            mRvWidget.setOnItemClickListener(mOnItemClickListener);

            // An item list passed in the arguments is shown immediately, before any queue event
            // arrives.
            if (getArguments() != null)
            {
                ArrayList<Map<String, Object>> data = (ArrayList<Map<String, Object>>)getArguments().getSerializable("data");
                sortList(data);
            }
        }
    }

    @Override
    public void onDestroyView()
    {
        // Same device check as in onActivityCreated, so the listener is removed only when it could
        // have been registered.
        if (mActivity.getMediaServiceDevice() != null)
        {
            mActivity.getMediaServiceDevice().unregisterQueueChangedListener(this);
        }
        super.onDestroyView();
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        mActivity.removeOnKeyListener(this);
    }

    @Override
    public boolean onKeyCommand(RoomKeyCommand.Command command, int value)
    {
        // The wrapper takes the command's string form and returns whether it handled the key.
        return mKeyWrapper.onRoomKeyCommand(command.toString(), value);
    }

    /**
     * A click looks up the value for the list type's image property in the clicked item's map and
     * passes both to the action handler. It then re-selects mSelectedItem, so the now-playing
     * highlight is applied again after the click.
     */
    private RvAdapter.OnItemClickListener mOnItemClickListener = new RvAdapter.OnItemClickListener()
    {
        @Override
        public void onItemClicked(View view, Object item)
        {
            Map<String, Object> itemMap = (Map<String, Object>) item;
            Object imageID = itemMap.get(mListType.getImageProperty());
            MediaServiceActionUtils.handleActionItem(mActivity, NowPlayingQueueListFragment.this, imageID, mListType, itemMap);

            selectItem(mSelectedItem);
        }
    };

    @Override
    public void onQueueChanged(QueueChangedEvent queueChangedEvent)
    {
        mQueueChangedEvent = queueChangedEvent;

        // An index of -1 keeps the current selection. Example: selection 3 and index 5 give
        // clearSelected(3), selectItem(5) and scrollTo(5); selection 3 and index -1 give
        // clearSelected(3) and selectItem(3).
        int newIndex = mQueueChangedEvent.getNowPlayingIndex();
        int oldIndex = mSelectedItem;
        if (newIndex != -1)
        {
            mSelectedItem = newIndex;
        }

        //Got queue data; update adapter.
        mActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // A null list leaves the current rows in place, and only the selection is updated
                // below.
                if (mQueueChangedEvent.getList() != null)
                {
                    mRvWidget.clear();
                    // Quick scroll is turned on only when the new queue has at least one item.
                    if (mQueueChangedEvent.getList().size() > 0)
                    {
                        mRvWidget.useQuickScroll(true);
                    }
                    else
                    {
                        mRvWidget.useQuickScroll(false);
                    }
                    sortList(mQueueChangedEvent.getList());
                }

                mRvWidget.clearSelected(oldIndex);
                mRvWidget.selectItem(mSelectedItem);
                mRvWidget.scrollTo(mSelectedItem);
            }
        });
    }

    @Override
    public boolean allowSplitScreen()
    {
        return false;
    }

    @Override
    public void onResponse(ResponseBundle responsebundle, ArrayList<Map<String, Object>> list) 
    {
        // A next screen that is the now-playing screen is ignored here; any other next screen
        // opens the media service activity with the response and list. Responses with no next
        // screen get the base class handling.
        if(responsebundle.hasNextScreen())
        {
            if(!mActivity.isNextScreenNowPlaying(responsebundle))
            {
                MediaServiceActionUtils.jumpToMediaServiceActivity(mActivity, responsebundle, list);
            }
        }
        else
        {
            super.onResponse(responsebundle, list);
        }
    }
}
