/*
 * Gives subclasses a shared way to forward room key commands to their lists and to take focus from
 * the toolbar. Subclasses register RvWidget and view pairs with addWidget, and each pair gets an
 * RvKeyWrapper that onKeyCommand passes to RvUiUtils. Between attach and detach a
 * SecurityPanelActivity host holds this fragment as a key listener. onGetFocusFromToolbar gives
 * focus to the first registered widget that has items, or falls back to the toolbar.
 */
package com.galdetix.security.fragment;

import android.app.Activity;

import com.galdetix.android.ui.recycler.view.RvKeyWrapper;
import com.galdetix.android.ui.recycler.view.RvWidget;
import com.galdetix.android.ui.recycler.view.RvWidgetView;
import com.galdetix.commonui.component.C4Toolbar;
import com.galdetix.commonui.util.RoomCommandUtils;
import com.galdetix.commonui.util.RvUiUtils;
import com.galdetix.commonui.util.UiUtils;
import com.galdetix.security.R;
import com.galdetix.security.activity.SecurityPanelActivity;
import com.galdetix.util.RoomKeyCommand;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;

import roboguice.fragment.RoboFragment;

/**
 * Abstract fragment that passes room key commands to its registered RvWidgets.
 */
public abstract class SecurityBaseFragment extends RoboFragment implements RoomCommandUtils.OnRoomKeyListener {

    /**
     * Pairs and key wrappers are added together, so both lists keep the same order.
     */
    private List<AbstractMap.SimpleEntry<RvWidget, RvWidgetView>> mRvWidgets = new ArrayList<>();
    private List<RvKeyWrapper> mKeyWrappers = new ArrayList<>();

    /**
     * Duplicates are found by reference on both the widget and the view, so the same widget with
     * another view is added again; getActivity is used for the wrapper, so call this only while
     * attached.
     */
    protected void addWidget(RvWidget rv, RvWidgetView view) {
        for (AbstractMap.SimpleEntry w : mRvWidgets) {
            if (w.getKey() == rv && w.getValue() == view) {
                return;
            }
        }
        mRvWidgets.add(new AbstractMap.SimpleEntry<RvWidget, RvWidgetView>(rv, view));
        RvKeyWrapper wrapper = new RvKeyWrapper(getActivity(), rv);
        mKeyWrappers.add(wrapper);
    }

    /**
     * Returns the live list, so changes by callers affect focus handling.
     */
    public final List<AbstractMap.SimpleEntry<RvWidget, RvWidgetView>> getWidgets() {
        return mRvWidgets;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof SecurityPanelActivity) {
            ((SecurityPanelActivity) activity).addKeyListener(this);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Activity activity = getActivity();
        if (activity instanceof SecurityPanelActivity) {
            ((SecurityPanelActivity) activity).removeKeyListener(this);
        }
    }

    /**
     * Works only on-screen and while the host says this fragment is active; widgets are tried in
     * registration order, then the toolbar, and false means nothing took focus.
     */
    public boolean onGetFocusFromToolbar() {
        boolean isFragmentActive = false;
        Activity activity = getActivity();
        if (activity instanceof SecurityPanelActivity) {
            isFragmentActive = ((SecurityPanelActivity)activity).isFragmentActive(this);
        }

        if ( (UiUtils.isOnScreen()) && (mRvWidgets != null && mRvWidgets.size() != 0 && isFragmentActive) ) {
            for (AbstractMap.SimpleEntry<RvWidget, RvWidgetView> w : mRvWidgets) {
                RvWidget widget = w.getKey();
                RvWidgetView widgetView = w.getValue();
                if (widget != null && requestFocusOnWidget(widget, widgetView)) {
                    return true;
                }
            }
            // activity is non-null here because isFragmentActive can be true only for a
            // SecurityPanelActivity host.
            C4Toolbar toolbar = (C4Toolbar)activity.findViewById(R.id.c4toolbar_id);
            if (toolbar != null && toolbar.requestFocus()) {
                return true;
            }
        }

        return false;
    }

    /**
     * An empty widget returns false so the next one is tried; the recycler is made focusable first
     * so requestFocus can land on it.
     */
    private static boolean requestFocusOnWidget(RvWidget rv, RvWidgetView view) {
        if (rv.getItemCount() > 0) {
            view.getRecycler().setFocusable(true);
            return view.requestFocus();
        }
        return false;
    }

    @Override
    public boolean onKeyCommand(RoomKeyCommand.Command command, int button) {
        // The result of RvUiUtils is passed straight back, applied to every wrapper registered
        // through addWidget.
        return RvUiUtils.onKeyCommand(mKeyWrappers, command, button);
    }
}
