package com.galdetix.lightingandcomfort.fragment;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;

import com.galdetix.android.ui.recycler.view.RvKeyWrapper;
import com.galdetix.android.ui.recycler.view.RvWidget;
import com.galdetix.android.ui.recycler.view.RvWidgetView;
import com.galdetix.commonui.component.C4Toolbar;
import com.galdetix.commonui.util.RoomCommandUtils;
import com.galdetix.commonui.util.RvUiUtils;
import com.galdetix.commonui.util.UiUtils;
import com.galdetix.lightingandcomfort.R;
import com.galdetix.lightingandcomfort.activity.LACBaseActivity;
import com.galdetix.lightingandcomfort.activity.LACBaseDeviceActivity;
import com.galdetix.util.RoomKeyCommand;

import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.List;

import roboguice.fragment.RoboFragment;

/**
 * Tracks recycler widgets for focus from the toolbar and for room key commands. It registers as a
 * key listener only with the two known host activity types.
 */
public abstract class LACBaseFragment extends RoboFragment implements RoomCommandUtils.OnRoomKeyListener
{
    // Recycler plumbing
    private List<SimpleEntry<RvWidget, RvWidgetView>> mRvWidgets = new ArrayList<>();
    /**
     * There is one key wrapper per added widget, kept in the same order as mRvWidgets.
     */
    private List<RvKeyWrapper> mKeyWrappers = new ArrayList<>();

    /**
     * A widget with no items never takes focus and stays unfocusable.
     */
    private static boolean requestFocusOnWidget(RvWidget widgetToFocus, RvWidgetView widgetViewToFocus)
    {
        if(widgetToFocus.getItemCount() > 0)
        {
            widgetViewToFocus.getRecycler().setFocusable(true);
            return widgetViewToFocus.requestFocus();
        }
        return false;
    }

    protected void addWidget(RvWidget widget, RvWidgetView widgetView)
    {
        // If we have already has this widget we don't want to add it in again.
        for (SimpleEntry entry : mRvWidgets)
        {
            // Duplicates are matched by identity of both the widget and its view. The same widget
            // with another view is added again.
            if(entry.getKey() == widget && entry.getValue() == widgetView)
                return;
        }
        mRvWidgets.add(new SimpleEntry<RvWidget, RvWidgetView>(widget, widgetView));
        // The wrapper takes getActivity(), so widgets must be added while the fragment is
        // attached.
        RvKeyWrapper wrapper = new RvKeyWrapper(getActivity(), widget);
        mKeyWrappers.add(wrapper);
    }

    public final List<SimpleEntry<RvWidget, RvWidgetView>> getWidgets()
    {
        // This returns the live list, not a copy. Changes to it affect focus handling.
        return mRvWidgets;
    }

    /**
     * Make sure we listen for key commands coming in from the director.
     */
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // Any other host never sends key commands to this fragment.
        if(activity instanceof LACBaseDeviceActivity)
        {
            ((LACBaseDeviceActivity)activity).addKeyListener(this);
        }
        else if(activity instanceof LACBaseActivity)
        {
            ((LACBaseActivity)activity).addKeyListener(this);
        }
    }

    /**
     * Make sure we stop listening to key commands when detached.
     */
    @Override
    public void onDetach()
    {
        super.onDetach();
        FragmentActivity activity = getActivity();
        if(activity instanceof LACBaseDeviceActivity)
        {
            ((LACBaseDeviceActivity)activity).removeKeyListener(this);
        }
        else if(activity instanceof LACBaseActivity)
        {
            ((LACBaseActivity)activity).removeKeyListener(this);
        }
    }

    /**
     * Give focus to the first rv in our list that has items, else to the toolbar
     */
    public boolean onGetFocusFromToolbar()
    {
        Activity activity = getActivity();
        boolean isCurrentFragment = false;
        if(activity instanceof LACBaseDeviceActivity)
        {
            isCurrentFragment = ((LACBaseDeviceActivity)activity).isFragmentActive(this);
        }
        else if(activity instanceof LACBaseActivity)
        {
            isCurrentFragment = ((LACBaseActivity)activity).isFragmentActive(this);
        }
        // Under any other host isCurrentFragment stays false, so this always returns false.
        // Widgets are tried in the order they were added. The toolbar is tried only when none
        // takes focus.
        if(UiUtils.isOnScreen() && mRvWidgets != null && mRvWidgets.size() != 0 && isCurrentFragment)
        {
            for(SimpleEntry<RvWidget, RvWidgetView> entry : mRvWidgets)
            {
                RvWidget rvWidget = entry.getKey();
                RvWidgetView rvWidgetView = entry.getValue();
                if(rvWidget != null)
                {
                    // if we are able to set focus, we are done here.
                    if(requestFocusOnWidget(rvWidget, rvWidgetView))
                        return true;
                }
            }
            C4Toolbar toolbar = (C4Toolbar) activity.findViewById(R.id.c4toolbar_id);
            if (toolbar != null)
            {
                // if we are able to set focus, we are done here.
                if(toolbar.requestFocus())
                    return true;
            }
        }
        // don't respond to get focus from toolbar as we are either not on screen, not the current fragment, there are no
        // elements in our rv list, or nothing could take focus.
        return false;
    }

    /**
     * Forward key commands to the recycler key wrappers.  If you have more efficient way to recieve key events, override this method.
     */
    @Override
    public boolean onKeyCommand(RoomKeyCommand.Command command, int pos)
    {
        // Commands go to the wrappers in the order the widgets were added.
        return RvUiUtils.onKeyCommand(mKeyWrappers, command, pos);
    }
}
