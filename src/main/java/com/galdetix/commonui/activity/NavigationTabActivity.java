/*
 * Embeds each tab's content as a local activity and routes events to a TabActivityGroup when the
 * current tab's view belongs to one. onCreate builds the LocalActivityManager and binds the
 * TabHost to it, and lifecycle calls then reach the embedded activities through that manager. This
 * activity registers itself as the group's listener after creation and on each tab change. That
 * way, view changes inside a group refresh room controls, and a back step destroys the popped
 * sub-activity. The group's view history is saved as intents and restarted in onPostCreate.
 */
package com.galdetix.commonui.activity;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.galdetix.util.Ln;

import java.util.ArrayList;

/**
 * Hosts tab content in a TabHost and forwards back and director-connect events to the tab's
 * TabActivityGroup, if one is shown. Pause and resume reach the current tab's activity through the
 * local activity manager.
 */
public abstract class NavigationTabActivity extends NavigationActivity
    implements TabHost.OnTabChangeListener, TabActivityGroup.OnTabActivityGroupListener
{
    /**
     * Saved-state keys; the intent key gets a history index appended, as in tabActivityIntent2.
     */
    protected static final String STATE_ACTIVE_TAB = "activeTab";
    protected static final String STATE_NUM_TAB_ACTIVITIES = "numTabActivities";
    protected static final String STATE_TAB_ACTIVITY_INTENT = "tabActivityIntent";
    protected static final String STATE_TAB_ACTIVITY_NAME = "tabActivityName";

    /**
     * Key read in onCreate for the local activity manager's own saved state.
     */
    private static final String STATES_KEY = "states";

    protected TabHost _tabHost;
    protected TabWidget _tabWidget;

    protected LocalActivityManager _localActivityManager;
    /**
     * Group that was current at the last tab change; it is notified when the next change happens.
     */
    private TabActivityGroup _oldTabActivityGroup = null;

    /**
     * Returns the embedded activity behind the current tab's view when it is a TabActivityGroup,
     * else null. It is also null before onCreate finds a TabHost and after onDestroy clears it.
     */
    public TabActivityGroup getCurrentTabActivityGroup()
    {
        if (_tabHost == null)
            return null;

        View activeTabView = _tabHost.getCurrentView();
        if (activeTabView == null)
        {
            return null;
        }

        Context context = activeTabView.getContext();
        if (context != null && context instanceof TabActivityGroup)
        {
            return (TabActivityGroup) context;
        }

        return null;
    }

    @Override
    public void onBackPressed()
    {
        // A group gets back first; only a tab without a group lets this activity handle back
        // itself.
        TabActivityGroup tabActivityGroup = getCurrentTabActivityGroup();
        if (tabActivityGroup != null)
        {
            tabActivityGroup.onBackPressed();
        }
        else
        {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Single mode, so the manager keeps only one embedded activity resumed at a time; it must
        // exist before the TabHost setup below uses it.
        _localActivityManager = new LocalActivityManager(this, true);
        Bundle states = savedInstanceState != null ?
            savedInstanceState.getBundle(STATES_KEY) : null;
        _localActivityManager.dispatchCreate(states);
        // Both views are optional; with no TabHost in the layout, every group lookup returns null
        // and events fall through to the base class.
        _tabHost = (TabHost) findViewById(android.R.id.tabhost);
        _tabWidget = (TabWidget) findViewById(android.R.id.tabs);

        if (_tabHost != null)
        {
            // Setup with the manager lets tabs take an Intent as content; the listener makes
            // onTabChanged run on each switch.
            _tabHost.setup(_localActivityManager);
            _tabHost.setOnTabChangedListener(this);
        }
    }

    @Override
    public void onDestroy()
    {
        TabActivityGroup tabActivityGroup = getCurrentTabActivityGroup();
        if (tabActivityGroup != null)
        {
            // Detaches only a listener this activity set, so a group claimed by another host keeps
            // its listener.
            if (tabActivityGroup.getGroupListener() == this)
            {
                tabActivityGroup.setGroupListener(null);
            }
        }

        if (_tabHost != null)
        {
            _tabHost.clearAllTabs();
            _tabHost = null;
        }

        if (_tabWidget != null)
        {
            _tabWidget.removeAllViews();
            _tabWidget = null;
        }

        if (_localActivityManager != null)
        {
            // Destroys every embedded activity before the base destroy runs.
            _localActivityManager.removeAllActivities();
        }

        super.onDestroy();
    }

    @Override
    protected void onDirectorConnected()
    {
        Ln.v("OnDirectorConnected called for Tab Activity Group: " + this);
        TabActivityGroup tabActivityGroup = getCurrentTabActivityGroup();
        if (tabActivityGroup != null)
        {
            Ln.v("Calling OnDirectorConnected for active tab activity group: " + tabActivityGroup + ",for: " + this);
            tabActivityGroup.onDirectorConnected();
        }
    }

    @Override
    public void onNavBackClicked(View v)
    {
        TabActivityGroup tabActivityGroup = getCurrentTabActivityGroup();
        if (tabActivityGroup != null)
        {
            // The nav back button calls back() directly, which asks the group's
            // OnTabChangedListeners before popping its history.
            tabActivityGroup.back();
        }
        else
        {
            super.onNavBackClicked(v);
        }
    }

    @Override
    public void onPause()
    {
        Ln.v("onPause for Tab Activity Group: " + this);
        // Pauses the current tab's activity; a group pauses its own embedded activity in turn.
        _localActivityManager.dispatchPause(isFinishing());

        super.onPause();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);

        // Registers here as well as in onTabChanged, so a group that is current right after
        // creation reports view changes even if no tab change follows.
        TabActivityGroup tabActivityGroup = getCurrentTabActivityGroup();
        if (tabActivityGroup != null)
        {
            tabActivityGroup.setGroupListener(this);
        }

        int numTabActivities = 0;
        String tabActivityName = null;
        if (savedInstanceState != null)
        {
            numTabActivities = savedInstanceState.getInt(STATE_NUM_TAB_ACTIVITIES);
            tabActivityName = savedInstanceState.getString(STATE_TAB_ACTIVITY_NAME);
        }

        // Replays the saved history. For a count of 3, intents 1 and 2 are started with ids name+1
        // and name+2. Index 0 is not restarted, and indexes with no saved intent are skipped.
        if (numTabActivities > 0 && tabActivityGroup != null)
        {
            for (int i = 1; i < numTabActivities; ++i)
            {
                Intent inTabIntent = (Intent) savedInstanceState.getParcelable(STATE_TAB_ACTIVITY_INTENT + i);
                if (inTabIntent != null)
                {
                    tabActivityGroup.startSubTabActivity(inTabIntent, tabActivityName + i);
                }
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Ln.v("onResume for Tab Activity Group: " + this);
        // Resumes the current tab's activity, and the tab shown later; a group resumes its own
        // embedded activity in turn.
        _localActivityManager.dispatchResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Without a TabHost nothing is saved, so onPostCreate reads a count of zero and restores
        // nothing.
        if (_tabHost == null)
            return;

        outState.putInt(STATE_ACTIVE_TAB, _tabHost.getCurrentTab());

        TabActivityGroup tabActivityGroup = getCurrentTabActivityGroup();
        if (tabActivityGroup == null)
            return;

        String tabActivityName = tabActivityGroup.getLocalClassName();
        outState.putString(STATE_TAB_ACTIVITY_NAME, tabActivityName);
        ArrayList<View> tabActivityViews = tabActivityGroup._history;
        // A history of one view saves no count or intents, so restore starts nothing.
        if (tabActivityViews != null && tabActivityViews.size() > 1)
        {
            outState.putInt(STATE_NUM_TAB_ACTIVITIES, tabActivityViews.size());
            int i = 0;
            for (View tabView : tabActivityViews)
            {
                Context viewContext = tabView.getContext();
                // The index advances only for views backed by an activity, so saved indexes stay
                // contiguous, while the stored count is the full history size.
                if (viewContext != null && viewContext instanceof Activity)
                {
                    Activity viewActivity = (Activity) viewContext;
                    Intent inTabIntent = viewActivity.getIntent();
                    String inTabIntentTag = STATE_TAB_ACTIVITY_INTENT + i;
                    outState.putParcelable(inTabIntentTag, inTabIntent);
                    ++i;
                }
            }
        }
    }

    @Override
    public void onTabActivityViewChanged(TabActivityGroup sender, View oldView, View newView, boolean goingBack)
    {
        // Runs on every push and pop inside the current group.
        updateRoomControls();

        // Only a pop destroys the removed view's sub-activity, by the id set in
        // startSubTabActivity, finishing it; a push keeps the previous activity alive under the
        // new view.
        if (goingBack && oldView != null)
        {
            Context oldViewContext = oldView.getContext();
            if (oldViewContext != null && oldViewContext instanceof SubTabActivity)
            {
                SubTabActivity subTabActivity = (SubTabActivity) oldViewContext;
                _localActivityManager.destroyActivity(subTabActivity.getActivityId(), true);
            }
        }
    }

    @Override
    public void onTabChanged(String newTab)
    {
        // Tells the group that was current before this switch, whose OnTabChangedListeners then
        // run.
        if (_oldTabActivityGroup != null)
        {
            _oldTabActivityGroup.onTabChanged();
        }
        TabActivityGroup curTabActivityGroup = getCurrentTabActivityGroup();
        if (curTabActivityGroup != null)
        {
            // Adopts the new tab's group and remembers it for the next switch; a tab without a
            // group leaves the previous one remembered.
            curTabActivityGroup.setGroupListener(this);
            _oldTabActivityGroup = curTabActivityGroup;
        }

        updateRoomControls();
    }
}
