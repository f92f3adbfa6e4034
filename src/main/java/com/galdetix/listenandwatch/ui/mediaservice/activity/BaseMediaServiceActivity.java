/*
 * Hosts a media service device's screens as a stack of pages inside one PagerFragment, which
 * addNewFragment creates on first use in the toolbar content container and onResume finds again by
 * tag. Pages come from a screen, a template id or a ready fragment; the first two resolve a
 * fragment class, build it in instantiateFragment, then join the fragment path. Key events become
 * room commands and are offered to registered OnKeyListeners before default handling. onResume and
 * onPause pair up to register the bus and the device's notification and jump-to listeners, handle
 * dialog fragments and save and restore focus. Back navigation first sends the device's back
 * command if it has one, then pops pages, falling back to the parent activity when the pager
 * cannot go back.
 */
package com.galdetix.listenandwatch.ui.mediaservice.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;

import com.galdetix.bus.BusProvider;
import com.galdetix.commonui.activity.DeviceActivity;
import com.galdetix.commonui.component.C4Toolbar;
import com.galdetix.commonui.objects.C4ToolbarTabItem;
import com.galdetix.commonui.util.KeyboardMap;
import com.galdetix.commonui.util.UiUtils;
import com.galdetix.director.Control4Director;
import com.galdetix.director.data.Room;
import com.galdetix.director.device.mediaservice.Actions;
import com.galdetix.director.device.mediaservice.Dashboard;
import com.galdetix.director.device.mediaservice.IScreen;
import com.galdetix.director.device.mediaservice.Icons;
import com.galdetix.director.device.mediaservice.JumpToEvent;
import com.galdetix.director.device.mediaservice.ListScreen;
import com.galdetix.director.device.mediaservice.MediaServiceDevice;
import com.galdetix.director.device.mediaservice.NotificationEvent;
import com.galdetix.director.device.mediaservice.Notifications;
import com.galdetix.director.device.mediaservice.NowPlaying;
import com.galdetix.director.device.mediaservice.OnJumpToNotificationEventListener;
import com.galdetix.director.device.mediaservice.OnNotificationEventListener;
import com.galdetix.director.device.mediaservice.ResponseBundle;
import com.galdetix.director.device.mediaservice.Screens;
import com.galdetix.director.device.mediaservice.Search;
import com.galdetix.director.device.mediaservice.Tabs;
import com.galdetix.listenandwatch.R;
import com.galdetix.listenandwatch.ui.listener.OnKeyListener;
import com.galdetix.listenandwatch.ui.mediaservice.dialog.IMediaServiceDialogFragment;
import com.galdetix.listenandwatch.ui.mediaservice.dialog.NotificationDialogFragment;
import com.galdetix.listenandwatch.ui.mediaservice.fragment.CollectionsFragment;
import com.galdetix.listenandwatch.ui.mediaservice.fragment.PagerFragment;
import com.galdetix.listenandwatch.ui.mediaservice.fragment.RecyclerScreenBaseFragment;
import com.galdetix.listenandwatch.ui.mediaservice.fragment.RecyclerScreenListFragment;
import com.galdetix.listenandwatch.ui.mediaservice.fragment.ScreenBaseFragment;
import com.galdetix.listenandwatch.ui.mediaservice.listener.OnRequestRefreshListener;
import com.galdetix.listenandwatch.ui.mediaservice.util.MediaServiceUiUtils;
import com.galdetix.util.Ln;
import com.galdetix.util.RoomKeyCommand;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BaseMediaServiceActivity extends DeviceActivity implements IMediaServiceActivity, OnNotificationEventListener, OnJumpToNotificationEventListener {

    /**
     * Display mode values; showGridListIcons treats any mode other than LIST_TAG as grid.
     */
    public static final String GRID_TAG = "grid";
    public static final String LIST_TAG = "list";
    public static final String DEFAULT_DISPLAY_MODE_TAG = LIST_TAG;
    protected static final String CURRENT_TABID_TAG = "tabid";
    public static final String TAG = "BaseMediaServiceActivity";
    /**
     * Sentinel meaning checkRoomState has not yet recorded a device id.
     */
    private static final int DEVICE_INIT_ID = -2;
    /**
     * Device id the room reports when no device is selected; checkRoomState treats a change to it
     * as the room going to none.
     */
    private static final int INVALID_DEVICE_ID = -1;
    /**
     * Key in the "metaData" bundle map whose value names the item property that holds the title.
     */
    public static final String TITLE_PROPERTY_KEY = "TitleProperty";
    /**
     * Set from the device name in onResume and cleared in onDestroy; being static, it is shared by
     * every instance of this activity and its subclasses.
     */
    protected static String FLURRY_TAG;
    protected MediaServiceDevice mMediaServiceDevice;
    protected String mCurrentTabId;
    protected Tabs mTabs = null;
    /**
     * Kept in registration order; sendCommandToListeners stops at the first listener that returns
     * true.
     */
    protected List<OnKeyListener> mKeyListeners = new ArrayList<>();
    /**
     * Null until addNewFragment creates it or onResume finds it by tag, so every user checks it
     * first.
     */
    protected PagerFragment mPagerFragment = null;
    private boolean mBusRegistered;
    private String mDisplayMode = LIST_TAG;
    /**
     * Focus saved in onPause and used once in onResume, then reset along with the two fields
     * below.
     */
    private View mLastFocusItem = null;
    private boolean mRestoreFocusOnResume = false;
    private Fragment mLastFocusedFragment = null;
    /**
     * Open notification events: onNotification appends, removeEventFromOpenEventList removes, and
     * getOpenNotificationEvents returns this same list.
     */
    List<NotificationEvent> mNotificationList = new ArrayList<>();
    private int mLastSelectedDeviceID = DEVICE_INIT_ID;

    /**
     * Reads the "data" list and "metaData" map from the bundle, takes the first item, looks up the
     * property named by metaData's TitleProperty and localizes it; for example metaData
     * {TitleProperty: "name"} and first item {name: "Jazz"} give the localized "Jazz". Returns
     * null when the bundle or either entry is missing; the list must not be empty when both are
     * present.
     */
    private String getTitleFromArguments(Bundle arguments) {
        String title = null;

        if (arguments != null) {
            ArrayList<Map<String, Object>> collectionData = (ArrayList<Map<String, Object>>) arguments.getSerializable("data");
            Map<String, String> metaData = (Map<String, String>) arguments.getSerializable("metaData");
            Map<String, Object> selectedItem;

            if (collectionData != null && metaData != null) {
                selectedItem = collectionData.get(0);
                String titleTag = metaData.get(TITLE_PROPERTY_KEY);
                title = (String) selectedItem.get(titleTag);
                title = mMediaServiceDevice.localizeText(title);
            }
        }

        return title;
    }

    /**
     * The flag lets unregisterBus skip unregistering when registration never happened.
     */
    private void registerBus() {
        mBusRegistered = true;
        BusProvider.getBus().register(this);
    }

    /**
     * Keys with no room command mapping return false at once, so onKeyDown and onKeyUp fall
     * through to the default handling; the event action is passed so listeners can tell press from
     * release.
     */
    private boolean sendCommandToListeners(int keyCode, KeyEvent event) {
        boolean success = false;
        RoomKeyCommand.Command command = KeyboardMap.translateKeyToRoomCommand(keyCode);
        if (command != null) {
            // Send the command to each listener until it is handled
            for (OnKeyListener listener: mKeyListeners) {
                if (listener.onKeyCommand(command, event.getAction())) {
                    success = true;
                    break;
                }
            }
        }
        return success;
    }

    /**
     * Uses the right page's title when that page is a ScreenBaseFragment with a non-null title,
     * otherwise the device name.
     */
    private void setTitle() {
        String subtitle = null;
        if (mPagerFragment != null) {
            Fragment currentFrag = mPagerFragment.getRightPage();
            if ((currentFrag != null) && (currentFrag instanceof ScreenBaseFragment)) {
                subtitle = ((ScreenBaseFragment) currentFrag).getTitle();
            }
        }
        if (subtitle == null) {
            subtitle = getMediaServiceDevice().getName();
        }

        setTitle(subtitle);
    }

    private void unregisterBus() {
        if (mBusRegistered) {
            BusProvider.getBus().unregister(this);
            mBusRegistered = false;
        }
    }

    /**
     * The pager is added under the tag "PagerFragment_PagerFragmentTag", the same tag onResume
     * uses to find it after the activity is recreated; clearOldPages is passed on to the pager. A
     * null fragment, which instantiateFragment returns for a null class, is only logged.
     */
    public void addNewFragment(Fragment fragment, Bundle data, Boolean clearOldPages) {
        if (fragment != null) {
            //search for the PagerFragment
            if (mPagerFragment == null) {
                //if not found then instantiate one.
                mPagerFragment = (PagerFragment) Fragment.instantiate(this, PagerFragment.class.getName(), null);
                //begin a new fragment transaction.
                FragmentTransaction fragmentManager = getSupportFragmentManager().beginTransaction();
                //add the pager fragment to the activity
                fragmentManager.replace(R.id.c4actionbar_content_container_id, mPagerFragment, "PagerFragment_PagerFragmentTag");
                fragmentManager.commit();

            }

            getCurrentFocus();
            mPagerFragment.addPageFragment(fragment, clearOldPages);

            // If this was activity is currently on screen and it's still running, raise the events
            boolean activityIsRunning = UiUtils.isOnScreen() && isActive();
            // List and collection pages take focus only once they have populated, and only while
            // this activity is on screen and active.
            if (activityIsRunning) {
                if (fragment instanceof RecyclerScreenListFragment || fragment instanceof CollectionsFragment) {
                    ((RecyclerScreenBaseFragment) fragment).requestFocusOnPopulate();
                }
            }
        } else {
            Ln.e("BaseMediaServiceActivity", "This Media Service device is invalid, there is no fragment to load.");
        }
    }

    /**
     * Duplicates are ignored so a listener is never asked twice for the same key.
     */
    public void addOnKeyListener(OnKeyListener keyListener) {
        if (!mKeyListeners.contains(keyListener)) {
            mKeyListeners.add(keyListener);
        }
    }

    /**
     * Returns false when there is no room, or when the room has just switched from a real device
     * to none, in which case it also goes home. Example: first call sees id 12 and records it; a
     * later call seeing -1 goes home and returns false without recording -1. If -1 is the first id
     * seen, it is recorded and true is returned.
     */
    public boolean checkRoomState() {
        if (_navigator.getCurrentRoom() == null) {
            return false;
        }
        int currentDeviceID = _navigator.getCurrentRoom().getCurrentDeviceID();
        if (mLastSelectedDeviceID != DEVICE_INIT_ID && currentDeviceID == INVALID_DEVICE_ID) {
            if (mLastSelectedDeviceID != INVALID_DEVICE_ID) {
                // AV went to None
                onGoHome();
                return false;
            }
        }
        mLastSelectedDeviceID = currentDeviceID;
        return true;
    }

    public void clearSelection() {
        if (mPagerFragment != null) {
            // Passing -1 to selectItem clears the right page's selection.
            Fragment rightPage = mPagerFragment.getRightPage();
            if (rightPage instanceof RecyclerScreenBaseFragment) {
                ((RecyclerScreenBaseFragment) rightPage).selectItem(-1);
            }
        }
    }

    /**
     * If the pager popped a page, the title, data and selection are updated for the new right
     * page; otherwise the parent activity handles back.
     */
    protected void doNavBackClicked(boolean disablePlayback) {
        if (mPagerFragment != null && mPagerFragment.handleNavBackClicked()) {
            setTitle();
            requestRefresh();
            clearSelection();
        } else {
            super.onNavBackClicked(disablePlayback);
        }
    }

    @Override
    public Actions getActions() {
        // These device-backed getters return null until a device is set.
        if (mMediaServiceDevice != null) {
            return mMediaServiceDevice.getActions();
        }
        return null;
    }

    public String getCurrentDisplayMode() {
        return mDisplayMode;
    }

    /**
     * Returns null when the toolbar or a selected tab is absent; removeRightPageAndRefresh passes
     * this value to handleTabClick.
     */
    public String getCurrentTab() {
        C4Toolbar toolbar = (C4Toolbar) findViewById(R.id.c4toolbar_id);
        if (toolbar != null) {
            C4ToolbarTabItem tab = toolbar.getSelectedTab();
            if (tab != null) {
                return tab.getTag();
            }
        }
        return null;
    }

    @Override
    public Dashboard getDashboardUI() {
        if (mMediaServiceDevice != null) {
            return mMediaServiceDevice.getDashboardUI();
        }
        return null;
    }

    public Control4Director getDirector() {
        return (Control4Director) _director;
    }

    @Override
    public Icons getIcons() {
        if (mMediaServiceDevice != null) {
            return mMediaServiceDevice.getIcons();
        }
        return null;
    }

    @Override
    protected View getInnerContentView() {
        return _layoutInflater.inflate(R.layout.com_c4_toolbar_custom_container_layout, null);
    }

    @Override
    public MediaServiceDevice getMediaServiceDevice() {
        return mMediaServiceDevice;
    }

    @Override
    public Notifications getNotifications() {
        if (mMediaServiceDevice != null) {
            return mMediaServiceDevice.getNotifications();
        }
        return null;
    }

    @Override
    public NowPlaying getNowPlayingUI() {
        if (mMediaServiceDevice != null) {
            return mMediaServiceDevice.getNowPlayingUI();
        }
        return null;
    }

    @Override
    public List<NotificationEvent> getOpenNotificationEvents() {
        return mNotificationList;
    }

    @Override
    public Screens getScreens() {
        if (mMediaServiceDevice != null) {
            return mMediaServiceDevice.getScreens();
        }
        return null;
    }

    @Override
    public Search getSearchUI() {
        if (mMediaServiceDevice != null) {
            return mMediaServiceDevice.getSearchUI();
        }
        return null;
    }

    @Override
    public Tabs getTabs() {
        return mTabs;
    }

    /**
     * Returns null for a null class. Collections pages allow split screen only in list mode, so
     * the display mode at creation time is baked into the page. For ScreenBaseFragment pages,
     * arguments must not be null, and the screen id comes from its "screen" entry.
     */
    protected Fragment instantiateFragment(Class<?> fragmentClass, Bundle arguments) {
        Fragment newFragment = null;

        if (fragmentClass != null) {
            newFragment = Fragment.instantiate(this, fragmentClass.getName(), arguments);

            if (newFragment instanceof CollectionsFragment) {
                boolean isListOnly = DEFAULT_DISPLAY_MODE_TAG.equals(mDisplayMode);
                ((CollectionsFragment) newFragment).setAllowSplitScreen(isListOnly);
            }

            if (newFragment instanceof ScreenBaseFragment) {
                IScreen screen = (IScreen) arguments.getSerializable("screen");
                if (screen != null) {
                    ((ScreenBaseFragment) newFragment).setScreenId(screen.getId());
                }
            }
        }
        return newFragment;
    }

    /**
     * Looks up dialogs tagged with the event's instance id in the framework fragment manager, not
     * the support manager used for pages, and dismisses each one found until the lookup returns
     * null.
     */
    @Override
    public void onCloseNotification(NotificationEvent event) {
        NotificationDialogFragment notificationFragment;
        do {
            notificationFragment = (NotificationDialogFragment) getFragmentManager().findFragmentByTag(event.getInstanceId());
            if (notificationFragment != null) {
                notificationFragment.dismiss();
            }
        } while (notificationFragment != null);
    }

    @Override
    public void onDestroy() {
        // Clears the static tag so it doesn't keep a destroyed activity's device name.
        FLURRY_TAG = null;
        super.onDestroy();
    }

    /**
     * Sends focus to the toolbar when a page gives it up.
     */
    public void onFragmentLostFocus() {
        C4Toolbar toolbar = (C4Toolbar) findViewById(R.id.c4toolbar_id);
        if (toolbar !=  null) {
            toolbar.requestFocus();
        }
    }

    @Override
    public void onJumpTo(JumpToEvent jumpToEvent) {
        // Resolves the target screen by id from the device and navigates to it with no data;
        // requires a device to be set.
        IScreen screen = mMediaServiceDevice.getScreens().getScreenById(jumpToEvent.getScreenId());
        MediaServiceUiUtils.handleNextScreen(screen, null, null, this);
    }

    @Override
    public boolean onKeyDown(int inKeyCode, KeyEvent inKeyEvent) {
        // Listeners get the key first; the default handler runs only when none handles it.
        return sendCommandToListeners(inKeyCode, inKeyEvent) || super.onKeyDown(inKeyCode, inKeyEvent);
    }

    @Override
    public boolean onKeyUp(int inKeyCode, KeyEvent inKeyEvent) {

        // Treat back key as a press event instead of release event
        if (inKeyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
            return true;
        }

        return sendCommandToListeners(inKeyCode, inKeyEvent) || super.onKeyUp(inKeyCode, inKeyEvent);
    }

    @Override
    public void onNavBackClicked(final boolean disablePlayback) {
        // System values are updated for the right page before the device's back command is sent,
        // so the device sees the current stack depth and screen id.
        if (mMediaServiceDevice.getBackCommand() != null) {
            updateSystemValues();
            mMediaServiceDevice.sendToProtocol(mMediaServiceDevice.getBackCommand(), (MediaServiceDevice.SearchParams) null, new MediaServiceDevice.Callback() {
                @Override
                public void onResponse(final ResponseBundle response) {
                    // The response is handled on the UI thread because it changes fragments; a
                    // replace-screen response takes priority over popping a page.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (response.hasReplaceScreen()) {
                                MediaServiceUiUtils.handleResponse(response, null, null, BaseMediaServiceActivity.this);
                            } else {
                                doNavBackClicked(disablePlayback);
                            }
                        }
                    });
                }
            });
        } else {
            doNavBackClicked(disablePlayback);
        }

    }

    @Override
    public void onNotification(NotificationEvent event) {
        // The event is recorded before its dialog is shown, so the open list includes it while the
        // dialog is up.
        mNotificationList.add(event);
        NotificationDialogFragment.show(this, event);
    }

    @Override
    public void onPause() {
        // Focus is recorded only while on screen; otherwise the earlier saved view is kept.
        if(UiUtils.isOnScreen()) {
            mLastFocusItem = getCurrentFocus();
        }

        // Iterate over all of the currently displayed Fragments (last one to first one) until one has the focus.
        if (mPagerFragment != null) {
            // Searches from the rightmost page down for the page holding the saved focus, so
            // onResume can ask that page to refocus once populated.
            for (int i = (mPagerFragment.getFragmentCount() - 1 ); i >= 0; i--) {
                Fragment fragment = mPagerFragment.getPageAt(i);
                if (fragment != null && fragment.getView()!= null) {
                    if (fragment.getView().findFocus() == mLastFocusItem) {
                        mLastFocusedFragment = fragment;
                        mRestoreFocusOnResume = true;
                        break;
                    }
                }
            }
        }

        // Listeners and the bus are released after super.onPause, so events stop while the
        // activity isn't running.
        super.onPause();

        // We're not running, so don't hold on to the bus
        unregisterBus();

        if (mMediaServiceDevice != null) {
            mMediaServiceDevice.unregisterNotificationListener(this);
            mMediaServiceDevice.unregisterJumpToListener(this);
        }

        // Remove all of the currently loaded media service dialogs.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (Fragment fragment : fragments) {
            if (fragment instanceof IMediaServiceDialogFragment) {
                transaction.detach(fragment);
            }
        }
        transaction.commit();
    }

    @Override
    public void onResume() {
        super.onResume();

        // If there is no current room, no devices are available and this activity should be finished.
        if (_navigator.getCurrentRoom() == null) {
            onGoHome();
            return;
        } else if (!checkRoomState()) {
            // Check the room state - If the room state has switched to NONE, finish.
            return;
        }
        registerBus();

        // Grid and list icons start hidden; pages that support them call showGridListIcons(true).
        showGridListIcons(false);

        if (mMediaServiceDevice != null) {
            FLURRY_TAG = "Media Service(" + mMediaServiceDevice.getName() + ")";
            mMediaServiceDevice.registerNotificationListener(this);
            mMediaServiceDevice.registerJumpToListener(this);

            // Picks up a pager the fragment manager restored after recreation, since the field
            // alone would be null.
            mPagerFragment = (PagerFragment) getSupportFragmentManager().findFragmentByTag("PagerFragment_PagerFragmentTag");

            List<Fragment> fragments = getSupportFragmentManager().getFragments();
            // Each restored media service dialog fragment is shown and then dismissed, allowing
            // state loss.
            for (Fragment fragment : fragments) {
                if (fragment instanceof IMediaServiceDialogFragment) {
                    IMediaServiceDialogFragment mediaServiceDialog = (IMediaServiceDialogFragment) fragment;
                    mediaServiceDialog.show();
                    mediaServiceDialog.dismissAllowingStateLoss();
                }
            }

            // Restores notifications carried in the launch intent's extras.
            MediaServiceUiUtils.restoreNotificationsFromExtras(BaseMediaServiceActivity.this, getIntent());

            if(mLastFocusItem != null) {
                mLastFocusItem.requestFocus();
                // If plain requestFocus did not take and the page saved in onPause is still
                // present as a list or collection page, that page refocuses once populated.
                if(mLastFocusItem != getCurrentFocus() && mRestoreFocusOnResume) {
                    if(mPagerFragment != null) {
                        for (int i = mPagerFragment.getFragmentCount(); --i >= 0; ) {
                            Fragment page = mPagerFragment.getPageAt(i);
                            if (page != null && page == mLastFocusedFragment && (page instanceof RecyclerScreenListFragment || page instanceof CollectionsFragment)) {
                                ((RecyclerScreenBaseFragment) page).requestFocusOnPopulate();
                                break;
                            }
                        }
                    }
                }
                // Cleared so saved focus is applied at most once.
                mLastFocusItem = null;
                mLastFocusedFragment = null;
                mRestoreFocusOnResume = false;
            }
        }
        else {
            // If the cached MediaServiceDevice could not be initialized, finish.
            onGoHome();
        }
    }

    @Override
    protected void onRoomDeviceListsReady(Room room) {
        super.onRoomDeviceListsReady(room);
        // The activity finishes once the room's device lists are ready.
        finish();
    }

    /**
     * Rebuilds up to the last two pages with their own classes and arguments, so they pick up the
     * current display mode. Example: with 5 pages and a request for 3, the count drops to 2, pages
     * 3 and 4 are rebuilt, removePagesAfter(3) drops the old ones and the two new pages are
     * appended.
     */
    public void reInstantiateRightPages(int pagesToReinstantiate) {
        if (mPagerFragment == null) {
            return;
        }

        Fragment[] newFragments;

        if (pagesToReinstantiate > 2) {
            pagesToReinstantiate = 2;
        }

        int frameCount = mPagerFragment.getFragmentCount();
        newFragments = new Fragment[pagesToReinstantiate];

        for (int i = 0; i < pagesToReinstantiate; i++) {
            Fragment oldFragment = mPagerFragment.getPageAt(frameCount - pagesToReinstantiate + i);

            if (oldFragment != null) {
                //get the oldFragment's arguements.
                Bundle arguments = oldFragment.getArguments();
                //re-instantiate the oldFragment.
                newFragments[i] = instantiateFragment(oldFragment.getClass(), arguments);
            }
        }

        // Do this before calling addPageFragment so we don't remove our newly added page
        mPagerFragment.removePagesAfter(frameCount - pagesToReinstantiate);

        for (int i = 0; i < pagesToReinstantiate; i++) {
            mPagerFragment.addPageFragment(newFragments[i], false);
        }

        // If this was activity is currently on screen and it's still running, raise the events
        boolean activityIsRunning = UiUtils.isOnScreen() && isActive();
        if (activityIsRunning) {
            Fragment fragment = mPagerFragment.getRightPage();
            if (fragment instanceof RecyclerScreenListFragment || fragment instanceof CollectionsFragment) {
                ((RecyclerScreenBaseFragment) fragment).requestFocusOnPopulate();
            }
        }
    }

    @Override
    public void removeEventFromOpenEventList(NotificationEvent event) {
        // Removes from the same list getOpenNotificationEvents returns.
        mNotificationList.remove(event);
    }

    public void removeOnKeyListener(OnKeyListener keyListener) {
        mKeyListeners.remove(keyListener);
    }

    /**
     * As removeRightPage uses it, passing count - 1 removes only the rightmost page.
     */
    public void removePagesAfter(int position) {
        if (mPagerFragment != null) {
            mPagerFragment.removePagesAfter(position);
        }
    }

    public void removeRightPage() {
        if (mPagerFragment != null) {
            int pageCount = mPagerFragment.getFragmentCount();
            int rightIndex = pageCount - 1;
            mPagerFragment.removePagesAfter(rightIndex);
        }
    }

    public void removeRightPageAndRefresh() {
        if (mPagerFragment != null) {
            removeRightPage();
            // If there was only one page, we've now removed all pages - refresh the top level screen and recreate the first page
            if (mPagerFragment.getFragmentCount() > 0) {
                clearSelection();
                requestRefresh();
            } else {
                // handleTabClick does nothing in this class, so only subclasses rebuild the first
                // page here.
                handleTabClick(getCurrentTab());
            }
        }
    }

    /**
     * Only the right page is refreshed, and only if it implements OnRequestRefreshListener.
     */
    public void requestRefresh() {
        if (mPagerFragment !=null) {
            Fragment rightPage = mPagerFragment.getRightPage();
            if (rightPage instanceof OnRequestRefreshListener) {
                OnRequestRefreshListener refreshableFragment = (OnRequestRefreshListener)rightPage;
                refreshableFragment.requestRefresh();
            }
        }
    }

    /**
     * Not saved and not shown on the toolbar here; it affects pages instantiated afterwards and
     * the checked icon on the next showGridListIcons(true).
     */
    public void setDisplayMode(String displayMode) {
        mDisplayMode = displayMode;
    }

    public void showGridListIcons(boolean show) {
        C4Toolbar toolbar = (C4Toolbar) findViewById(R.id.c4toolbar_id);
        if (toolbar !=  null) {
            if(show) {
                toolbar.showAction(R.id.grid_view);
                toolbar.showAction(R.id.list_view);

                // Checks the list icon for "list" and the grid icon for any other value.
                toolbar.checkAction(getCurrentDisplayMode().equals(LIST_TAG) ? R.id.list_view : R.id.grid_view, true);
            }
            else {
                toolbar.hideAction(R.id.grid_view);
                toolbar.hideAction(R.id.list_view);
            }
        }
    }

    @Override
    protected void updateRoomMediaControls() {
        super.updateRoomMediaControls();
        // Re-checked on each media control update so a switch to no device sends the user home.
        checkRoomState();
    }

    public void updateSystemValues() {
        if (mPagerFragment != null) {
            // Uses the rightmost page; nothing happens when there is no pager.
            updateSystemValues(mPagerFragment.getFragmentCount() - 1);
        }
    }

    /***
     * Handles a click on the given tab. The default behavior is to do nothing;
     * subclasses override this with their own implementation.
     *
     * @param tab the tag of the clicked tab.
     */
    public void handleTabClick(String tab) {
    }

    /**
     * Applies the screen's default view only when no mode is saved for this device and tab.
     * Example: device "Radio" on tab "home" uses the preference key "Radio-home"; a missing key
     * reads as "" and so the default is applied.
     */
    public void setDisplayMode(ListScreen screen) {
        if (mMediaServiceDevice == null) {
            return;
        }

        // Only apply the screen's default view when no display mode was saved for this device and tab
        if (getPreferences(Context.MODE_PRIVATE).getString(mMediaServiceDevice.getName() + "-" + mCurrentTabId, "").isEmpty()) {
            setDisplayMode(screen.getDefaultView());
        }
    }

    /**
     * Out-of-range positions and null pages are ignored. Depth is one-based: position 0 sets depth
     * 1. Pages that are not ScreenBaseFragment clear the screen id to an empty string.
     */
    public void updateSystemValues(int position) {
        if (mPagerFragment != null && mMediaServiceDevice != null) {
            if (position < 0 || position >= mPagerFragment.getFragmentCount()) {
                return;
            }

            Fragment fragment = mPagerFragment.getPageAt(position);
            if (fragment == null) {
                return;
            }

            // Update the current stack depth in system values
            mMediaServiceDevice.setStackDepth(position + 1);

            if (fragment instanceof ScreenBaseFragment) {
                ScreenBaseFragment sBaseFragment = (ScreenBaseFragment) fragment;
                mMediaServiceDevice.setScreenId(sBaseFragment.getScreenId());
            }
            else {
                // This fragment does not provide a screen id so clear it
                mMediaServiceDevice.setScreenId("");
            }
        }
    }

    /**
     * The screen decides the fragment class; data becomes the fragment's arguments, so it must not
     * be null when the class is a ScreenBaseFragment.
     */
    public void addNewFragment(IScreen screen, Bundle data, Boolean clearOldPages) {
        if (screen != null) {
            Class<?> destinationFragment = MediaServiceUiUtils.getFragmentClass(screen);
            Fragment newFragment = instantiateFragment(destinationFragment, data);
            addNewFragment(newFragment, data, clearOldPages);
        } else {
            Ln.e("BaseMediaServiceActivity", "This Media Service device is invalid, there is no screen to load.");
        }
    }

    /**
     * Unlike the position overload, the index is used as the depth directly with no +1 and no
     * range check, a device must be set, and the screen id is left unchanged for other fragments.
     */
    public void updateSystemValues(int systemValueIndex, Fragment fragment) {

        mMediaServiceDevice.setStackDepth(systemValueIndex);

        if (fragment != null && fragment instanceof ScreenBaseFragment) {
            ScreenBaseFragment sBaseFragment = (ScreenBaseFragment) fragment;
            String screenId = sBaseFragment.getScreenId();
            mMediaServiceDevice.setScreenId(screenId);
        }
    }

    public void addNewFragment(String templateId, Bundle data, Boolean clearOldPages) {
        // Null or empty template ids are only logged.
        if (templateId!=null && (!templateId.isEmpty())) {
            Class<?> destinationFragment = MediaServiceUiUtils.getFragmentClass(templateId);
            Fragment newFragment = instantiateFragment(destinationFragment, data);
            addNewFragment(newFragment, data, clearOldPages);
        } else {
            Ln.e("BaseMediaServiceActivity", "This Media Service device is invalid, screenId does not exist");
        }
    }

    @Override
    protected boolean shouldRemoveContentInset() {
        return true;
    }
}
