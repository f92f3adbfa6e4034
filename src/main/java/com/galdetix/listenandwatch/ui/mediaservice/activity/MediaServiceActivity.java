/*
 * Runs the browsing screen for a media-service device found from the navigator's current room. On
 * create or on a new intent it reads any pending response and saved data from the intent and, if
 * no tabs are held yet, asks the device for them asynchronously. The tabs reply comes back through
 * onResponse on the UI thread. From there it either builds the toolbar with branding, tabs and
 * menu, or switches to the now-playing screen when there are no tabs. Selecting a tab runs
 * handleTabClick, which stores the tab and its display mode in activity preferences keyed by
 * device name, then loads the tab's screen either directly or after a device command replies.
 */
package com.galdetix.listenandwatch.ui.mediaservice.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import com.galdetix.commonui.component.C4Toolbar;
import com.galdetix.director.device.DeviceIconGroup;
import com.galdetix.director.device.Icon;
import com.galdetix.director.device.mediaservice.Command;
import com.galdetix.director.device.mediaservice.IScreen;
import com.galdetix.director.device.mediaservice.Icons;
import com.galdetix.director.device.mediaservice.ListScreen;
import com.galdetix.director.device.mediaservice.MediaServiceDevice;
import com.galdetix.director.device.mediaservice.MediaServiceHelper;
import com.galdetix.director.device.mediaservice.ResponseBundle;
import com.galdetix.director.device.mediaservice.Tab;
import com.galdetix.director.device.mediaservice.Tabs;
import com.galdetix.listenandwatch.R;
import com.galdetix.listenandwatch.ui.mediaservice.listener.OnResponseListener;
import com.galdetix.listenandwatch.ui.mediaservice.util.MediaServiceUiUtils;
import com.galdetix.listenandwatch.ui.mediaservice.view.SplitScreenPager;
import com.galdetix.util.Analytics;
import com.galdetix.util.IntegerUtil;
import com.galdetix.util.Ln;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class MediaServiceActivity extends BaseMediaServiceActivity implements
    C4Toolbar.C4TabFragmentChanged, C4Toolbar.C4MenuItemClick, OnResponseListener
{
  /**
   * Receives the list and grid toggles forwarded from onMenuItemClick; the search item is not
   * forwarded.
   */
  public interface MenuItemClickListener
  {
    public void onMenuItemClick(View v, int menuItemId);
  }

  private static final String TAG = "MediaServiceActivity";
  /**
   * Saved-state key for mFragmentAdded, so a recreated activity reselects its stored tab in
   * initializeToolbar instead of loading the screen again.
   */
  private static final String FRAGMENT_ADDED_TAG = "FragmentAdded";
  private static final String SEARCH_TAG = "search";
  private ImageView mBrandingIcon;
  private TextView mBrandingName;
  private LinearLayout mBrandingView;
  /**
   * Response passed in through the intent; when non-null, initializeToolbar opens its next screen
   * ahead of the stored tab.
   */
  private ResponseBundle mResponses = null;
  private ArrayList<Map<String, Object>> mSavedData = null;
  private boolean mTabsInitialized = false;
  private boolean mFragmentAdded = false;
  /**
   * When true, onDestroy calls destroyNav on the device while finishing; onNewIntent resets it to
   * true.
   */
  private boolean mDestroyNavOnFinish = true;

  /**
   * Created lazily by addMenuItemClickListener, so it stays null until the first listener is
   * added.
   */
  public ArrayList<MediaServiceActivity.MenuItemClickListener> mMenuItemClickListeners = null;
  
  /**
   * Parse the intent extras for information about the screen state
   */
  private void getIntentExtras()
  {
    Intent i = getIntent();
    // Called from both onCreate and onNewIntent, so each call overwrites the response and saved
    // data taken from the previous intent.
    mResponses = MediaServiceUiUtils.getResponseFromExtras(i);
    mSavedData = MediaServiceUiUtils.getSavedDataFromExtras(i);
  }


  /**
   * 
   * @param tabKey a tab id, a screen id or an integer 0 - (max tabs-1)
   * @return the tab or null if not found
   */
  private Tab getTabById(String tabKey) {
    if (tabKey == null || mTabs == null) {
      return null;
    }
    
    // Tab and screen ids are matched across all tabs before the position fallback, so a tab whose
    // id is literally "1" wins over position 1.
    List<Tab> tabs = mTabs.getList();

    // Check if 'tabKey' matches the tab id OR screen id
    for (Tab tab : tabs) {
      String id = tab.getTabId();
      if (id != null && id.equals(tabKey)) {
        return tab;
      }
      id = tab.getScreenId();
      if (id != null && id.equals(tabKey)) {
        return tab;
      }
    }

    // Check if 'tabKey' is an integer within the range of tabs
    int index = IntegerUtil.parseInt(tabKey,-1);
    // Position fallback: with three tabs, key "0" returns the first tab and "5" returns null; the
    // -1 fallback passed to parseInt also fails this range check.
    if (index >= 0 && index < tabs.size())
      return tabs.get(index);

    // Not found
    return null;
  }


  /**
   * Init toolbar for this activity
   */
  private void initializeToolbar() {
    // Set before any early return, so _getTabs stops requesting tabs once this has run, even when
    // mTabs is null.
    mTabsInitialized = true;
    
    C4Toolbar c4toolbar = (C4Toolbar)findViewById(R.id.c4toolbar_id);
    C4Toolbar.C4ToolbarBuilder builder = new C4Toolbar.C4ToolbarBuilder<>(c4toolbar);
    builder.hideDefaultPager(true);
    
    // Not expecting this case - build an empty toolbar and exit
    if (mTabs == null) {
      builder.build();
      return;
    }

    View root = _layoutInflater.inflate(R.layout.law_msp_actionbar_branding_container, null);
    mBrandingView = (LinearLayout)root.findViewById(R.id.branding_container); 
    root = mBrandingView.findViewById(R.id.branding_icon_container);
    root.setFocusable(false);

    mBrandingIcon = (ImageView)mBrandingView.findViewById(R.id.branding_icon);
    mBrandingIcon.setFocusable(false);
    mBrandingName = (TextView)mBrandingView.findViewById(R.id.branding_name );
    mBrandingName.setFocusable(false);

    // Use device name till we know the branding name
    String brandingName = mMediaServiceDevice.getName();

    String iconUrl;
    // The branding icon is chosen to fit the action bar height and loaded by Picasso only when its
    // URL is non-empty.
    int maxSize = (int)getResources().getDimension(
        R.dimen.com_fake_action_bar_height);
    Icon iconObj = mMediaServiceDevice.getBrandingIconForSize(maxSize);
    if (iconObj != null) {
      iconUrl = iconObj.getURL();

      if (!TextUtils.isEmpty(iconUrl)) {
        Picasso.with(this).load(iconUrl).into(mBrandingIcon, null);
      }
    }

    builder.addLeftView(mBrandingView);

    // Init mCurrentTab
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    
    // Use saved tab
    String firstTabId = mTabs.getList().get(0).getTabId();
    String firstScreenId = mTabs.getList().get(0).getScreenId();
    // Stored tab key is "<device name>-tabid". The default is the first tab's tab id, or its
    // screen id when the tab id is empty, the same rule saveCurrentTab uses when writing.
    mCurrentTabId = prefs.getString(mMediaServiceDevice.getName()+"-tabid", TextUtils.isEmpty(firstTabId) ? firstScreenId : firstTabId);
    
    // Use specified display mode
    String displayMode = prefs.getString(mMediaServiceDevice.getName()+"-"+mCurrentTabId, "list");
    // Display modes are keyed "<device name>-<tab id>", defaulting to "list"; for a device named
    // "Den" and tab "music" the key is "Den-music".
    setDisplayMode(displayMode);
    
    // Initialize toolbar
    Icons allIcons = getIcons();
    List<Tab> tabListTmp = new ArrayList<Tab>(mTabs.getList());
    boolean validCurrentTab = false;

    if (tabListTmp.size() > 0) {
      // Check whether the current tab id is the first tab
      validCurrentTab = tabListTmp.get(0).getTabId(0).equals(mCurrentTabId);

      // More than one tab
      if (tabListTmp.size() > 1) {
        // Toolbar tabs and the tab listener are added only when there are two or more tabs; a
        // single tab gets no tab strip and is loaded through handleTabClick below.
        for (Tab tab : tabListTmp) {
          String iconUrl2 = null;
          String iconId = tab.getIconId();
          DeviceIconGroup deviceIconGroup = null;
          Icon icon = null;

          if (allIcons != null && iconId != null) {
            deviceIconGroup = allIcons.getIconById(iconId);

            if (deviceIconGroup != null) {
              int iconSize = (int)getResources().getDimension(
                  R.dimen.c4_toolbar_icon_size);
              icon = deviceIconGroup.findBestFit(iconSize);
            }
          }

          if (icon != null) {
            iconUrl2 = icon.getURL();
          }
          String tabId = tab.getTabId(mTabs.getList().indexOf(tab));
          // validCurrentTab becomes true if any tab's position-based id equals the stored id; it
          // decides the fallback to the first tab further down.
          validCurrentTab |= tabId.equals(mCurrentTabId);

          // Use localized name
          String tabName = mMediaServiceDevice.localizeText(tab.getName());
          builder.addUrlTab(tabId, tabName, iconUrl2);
        }

        builder.setTabFragmentListener(this);
      }
      
      // If there is a response, always show that specific screen first
      if (mResponses != null) {
        IScreen screen = mResponses.getNextScreen().getScreen(getMediaServiceDevice());
        String tabId = screen != null ? screen.getId() : "";
        // The fragment tag is the screen id plus a random int, for example "albums" and 12345 give
        // "albums12345", so repeated visits to one screen get different tags.
        String tag = tabId + new Random().nextInt();
        // The next screen's own tab id is preferred; the screen id is used only when that is null
        // or empty.
        tabId = mResponses.getNextScreen().getTabId();

        if (tabId == null || tabId.length() == 0) {
          // Determine from screen id
          tabId = screen != null ? screen.getId() : "";
        }

        Bundle arguments = MediaServiceUiUtils.createArguments(screen, tag, null,
            mSavedData);
        // The response's screen is added before any tab is selected, and mFragmentAdded records
        // that a screen is already showing.
        addNewFragment(screen, arguments, true);
        mFragmentAdded = true;

        // When the tab resolves it becomes the toolbar default, its name replaces the device name
        // in the branding, and it is saved as current; otherwise the device name stays.
        Tab tab = getTabById(tabId);
        if (tab != null) {
          builder.setDefaultTab(tabId);

          brandingName = mMediaServiceDevice.localizeText(tab.getName());

          setDisplayModeForTab(tab);
          saveCurrentTab(tab);
        }
      } else if (mFragmentAdded) {
        // A fragment already exists from restored state, so the stored tab is only reselected and
        // no screen is loaded.
        builder.setDefaultTab(mCurrentTabId);

        Tab tab = getTabById(mCurrentTabId);
        if (tab != null) {
          brandingName = mMediaServiceDevice.localizeText(tab.getName());
        }
      } else {
        // A stored id that matches no tab, such as one left from a tab list the device no longer
        // sends, falls back to the first tab's id.
        if (!TextUtils.isEmpty(mCurrentTabId)) {
          // Still need to initialize the screen
          if (!validCurrentTab) {
            // mCurrentTabId has changed to point to tab id at index 0
            mCurrentTabId = tabListTmp.get(0).getTabId(0);
          }

          builder.setDefaultTab(mCurrentTabId);

          // Marked before handleTabClick, which loads the tab's screen.
          mFragmentAdded = true;
          handleTabClick(mCurrentTabId);
        } else if (mTabs.getList().size() == 1) {
          // If we have 1 tab, load it even if there isn't a tab title
          handleTabClick("0");
        } else {
          // Reached only when the stored id is empty and there is more than one tab.
          Ln.e(TAG, "This Media Service device is invalid, there is no device name and there are no tabs defined.");
        }
      }
    } else {
      // Not expecting this case - log an error
      Ln.e(TAG, "This Media Service device is invalid, there are no tabs defined.");
    }

    // Shows the device name unless a tab name replaced it above.
    mBrandingName.setText(brandingName);

    builder.addActionMenu(R.menu.media_service_menu);
    builder.setMenuItemClickListener(this);

    builder.build();

    // The search action is hidden when the device offers no search UI.
    if (getSearchUI() == null)
      c4toolbar.hideAction(R.id.search);

    // Tell the toolbar the current display mode
    final int viewId = getCurrentDisplayMode().equals("list") ? R.id.list_view : R.id.grid_view;
    // Any mode other than "list" checks the grid action.
    c4toolbar.checkAction(viewId,true);
  }


  /**
   * Load screen by ID and make it the top fragment
   */
  private void loadScreenById(IScreen screen, boolean checkForPopular)
  {
    // A null screen is logged and ignored, so a reply without a resolvable screen changes nothing.
    if (screen == null) {
      Log.e(TAG, "loadScreenById(): screen is null");
      return;
    }

    String screenId = screen.getId();
    
    Bundle args = new Bundle();
    args.putSerializable("screen", screen);
    
    // Same random-suffix tag scheme as the response path in initializeToolbar.
    String tag = screenId + new Random().nextInt();

    args.putString("tag", tag);

    addNewFragment(screen, args, checkForPopular);
  }


  /**
   * Remember the current tab
   */
  private void saveCurrentTab(Tab currentTab)
  {
    // Update the current tab id
    if (currentTab != null) {
      // Null tabs are ignored. The stored id is the tab id, or the screen id when that is empty,
      // and it is committed at once and pushed to the device through setTabId.
      mCurrentTabId = TextUtils.isEmpty(currentTab.getTabId()) ? currentTab.getScreenId() : currentTab.getTabId();
      
      // Remember the current tab id
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = prefs.edit();
    
      editor.putString(mMediaServiceDevice.getName() + "-tabid", mCurrentTabId);
      editor.commit();
      
      mMediaServiceDevice.setTabId(mCurrentTabId);
    }
  }


  /**
   * Save display mode to preferences for the current tab
   */
  private void saveCurrentTabDisplayMode(String tabId)
  {
    // Simple error checking
    if (tabId == null) return;
    
    // Get preferences
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = prefs.edit();
    
    // Remember the display mode for the tab
    editor.putString(mMediaServiceDevice.getName()+"-"+tabId, getCurrentDisplayMode());
    editor.commit();
  }

  
  /**
   * Set display according to tab for the tab that is open
   */
  private void setDisplayModeForTab(Tab tab)
  {
    // Defaults to "list" unless the tab's screen is a ListScreen with its own default view; a
    // saved preference for the tab overrides either.
    String defaultView = "list";
    String screenId = tab.getScreenId();
    
    if (screenId != null) {
      IScreen screen = getScreens().getScreenById(screenId);
      
      if (screen instanceof ListScreen) {
        ListScreen listScreen = (ListScreen)screen;
        defaultView = listScreen.getDefaultView();
      }
    }
    
    // Get preferences
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    // The key uses getTabId as is, with no fallback to the screen id.
    String displayMode = prefs.getString(mMediaServiceDevice.getName()+"-"+tab.getTabId(), defaultView);
    setDisplayMode(displayMode);
  }
  
  
  /**
   * Retrieve the tab content from the device
   */
  protected void _getTabs() {
    // Won't forward to the specific screen until on_response to tabs command
    if (mMediaServiceDevice != null && !mTabsInitialized) {
      // The device's reply is posted onto the UI thread before onResponse runs, with no saved
      // data.
      MediaServiceDevice.Callback callback = new MediaServiceDevice.Callback() {
        @Override
        public void onResponse(final ResponseBundle responseFragment) {
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              MediaServiceActivity.this.onResponse(responseFragment,null);
            }
          });
        }
      };
      MediaServiceDevice device = mMediaServiceDevice;
      device.getTabs(callback);
    }
  }


  public void addMenuItemClickListener(MediaServiceActivity.MenuItemClickListener menuItemClickListener) {
    if (this.mMenuItemClickListeners == null) {
      this.mMenuItemClickListeners = new ArrayList<MediaServiceActivity.MenuItemClickListener>();
    }

    // A listener already in the list is not added again.
    if (!this.mMenuItemClickListeners.contains(menuItemClickListener)) {
      this.mMenuItemClickListeners.add(menuItemClickListener);
    }
  }

  
  @Override // BaseMediaServiceActivity
  public void handleTabClick(String tabId) {
    // Empty or null ids are ignored before any analytics event is logged.
    if (TextUtils.isEmpty(tabId))
      return;

    // Generate a flurry event for this tab
    Analytics.getInstance().logEvent(this, FLURRY_TAG+" - "+tabId);
    
    // Update the current tab
    Tab tab = getTabById(tabId);
    // An unknown tab stops here, before system values are cleared or anything is saved.
    if (tab == null) return;
    mMediaServiceDevice.clearSystemValues();
    
    saveCurrentTab(tab);
    setDisplayModeForTab(tab);

    C4Toolbar c4toolbar = (C4Toolbar)findViewById(R.id.c4toolbar_id);
    if (c4toolbar != null) {
      final int viewId = getCurrentDisplayMode().equals("list") ? R.id.list_view : R.id.grid_view;
      c4toolbar.checkAction(viewId,true);
    }

    // With a command, the screen is known only after the device replies; the callback skips
    // loading if the activity is no longer active. This branch leaves the branding name and title
    // unchanged.
    Command command = tab.getScreenCommand();
    if (command != null) {
      // Trigger asynchronous call
      MediaServiceDevice.Callback callback = new MediaServiceDevice.Callback() {
        @Override
        public void onResponse(final ResponseBundle responseFragment) {
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              if (!isActive()) return;
              IScreen newScreen = responseFragment.getNextScreen().getScreen(mMediaServiceDevice);
              loadScreenById(newScreen,true);
            }
          });
        }
      };
      MediaServiceDevice device = mMediaServiceDevice;
      // The command is sent with an empty parameter list.
      device.sendToProtocol(command, new ArrayList<Map<String,Object>>(), callback);
    } else {
      // Look up the top screen
      String screenId = tab.getScreenId();
      // With no screen id nothing is loaded, but the branding name and title are still set from
      // the tab.
      if (screenId != null) {
        IScreen newScreen = mMediaServiceDevice.getScreens().getScreenById(screenId); 
        loadScreenById(newScreen,true);
      }
      
      mBrandingName.setText(mMediaServiceDevice.localizeText(tab.getName()));
      setTitle(mMediaServiceDevice.localizeText(tab.getName()));
    }
  }
  
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The device is found from the navigator's current room and _deviceId; without it the activity
    // goes home and stops setting up.
    mMediaServiceDevice = MediaServiceHelper.getMediaServiceDevice(
        _navigator.getCurrentRoom(), _deviceId);

    if (mMediaServiceDevice == null) {
      onGoHome();
      return;
    }

    getIntentExtras();

    // Only mFragmentAdded is restored; tabs are requested again below if none are held.
    if (savedInstanceState != null) {
      mFragmentAdded = savedInstanceState.getBoolean(FRAGMENT_ADDED_TAG,false);
    }

    if (mTabs == null) {
      // Get all tabs
      _getTabs();
    }
  }

  
  @Override
  public void onDestroy() {
    // destroyNav runs only while actually finishing, not during a recreation, and only when
    // mDestroyNavOnFinish is still true.
    if (isFinishing()) {
      if (mMediaServiceDevice != null && mDestroyNavOnFinish) {
        mMediaServiceDevice.destroyNav();
      }
    }

    super.onDestroy();
  }


  @Override
  public void onMenuItemClick(final View v, final int menuItemId) {
    if (menuItemId == R.id.search) {
      Intent i = new Intent(this, SearchActivity.class);
      // Search opens SearchActivity with this activity's device id as an extra.
      i.putExtra("com.galdetix.ui.DeviceId", getDeviceId());
      startActivity(i);
    } else if (menuItemId == R.id.list_view || menuItemId == R.id.grid_view) {
      // A list or grid toggle sets the mode, checks its action, saves it for the selected toolbar
      // tab's tag, tells the listeners, and then rebuilds the right-hand pages.
      setDisplayMode(menuItemId == R.id.list_view ? "list" : "grid");

      C4Toolbar c4toolbar = (C4Toolbar)findViewById(R.id.c4toolbar_id);
      if (c4toolbar != null) {
        c4toolbar.checkAction(menuItemId,true);

        saveCurrentTabDisplayMode(c4toolbar.getSelectedTab().getTag());
      }

      if (mMenuItemClickListeners != null) {
        for (MenuItemClickListener menuItemClickListener : mMenuItemClickListeners) {
          menuItemClickListener.onMenuItemClick(v, menuItemId);
        }
      }

      // Uses the pager fragment's current count so every open page is re-created in the new mode.
      reInstantiateRightPages(mPagerFragment.getFragmentCount());
    }
  }

  @Override
  protected void onNewIntent(Intent intent)
  {
    super.onNewIntent(intent);

    // Repeats the onCreate lookup for the new intent; mFragmentAdded is kept as it was.
    setDestroyNavOnFinish(true);
    mMediaServiceDevice = MediaServiceHelper.getMediaServiceDevice(
        _navigator.getCurrentRoom(), _deviceId);

    if (mMediaServiceDevice == null) {
      onGoHome();
      return;
    }

    getIntentExtras();

    if (mTabs == null) {
      // Get all tabs
      _getTabs();
    }
  }
  
  
  /**
   * Otto subscriber that forwards the pager's new stack depth and top fragment to
   * updateSystemValues.
   */
  @Subscribe
  public void onPagerDepthChanged(SplitScreenPager.StackChanged event) {
    updateSystemValues(event.getDepth(),event.getFragment());
  }
  

  @Override
  public void onResponse(ResponseBundle responseFragment, ArrayList<Map<String, Object>> savedData) {
    Ln.d(TAG, "Tabs response called with response object:" + responseFragment.toString());
    // Replies arriving after the activity is inactive are dropped; tabs are replaced only when the
    // reply carries them.
    if (!isActive()) return;

    if (responseFragment.hasTabs()) {
      mTabs = responseFragment.getTabs().getTabs();
    }

    // With no tabs, the activity moves to now-playing and finishes; if the device has no
    // now-playing UI either, nothing happens.
    if (mTabs != null && mTabs.getList().size() > 0) {
      initializeToolbar();
    } else if (mMediaServiceDevice.getNowPlayingUI() != null) {
      // No tabs, so go to NowPlaying
      Intent i = new Intent(this, NowPlayingActivity.class);
      i.putExtra("com.galdetix.ui.DeviceId", mMediaServiceDevice.getId());
      startActivity(i);
      finish();
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outBundle) {
    // Written so onCreate can restore the flag after recreation.
    outBundle.putBoolean(FRAGMENT_ADDED_TAG, mFragmentAdded);
    super.onSaveInstanceState(outBundle);
  }


  @Override
  public void onTabFragmentInstantiated(Fragment fragment, String tag) {

  }


  @Override
  public void onTabFragmentSelected(Fragment fragment, String tag) {

    // The tab is handled only when the toolbar view is found.
    C4Toolbar c4toolbar = (C4Toolbar)findViewById(R.id.c4toolbar_id);
    if (c4toolbar != null) {
      handleTabClick(tag);
    }
  }

  public void removeActionItemClickListener(MediaServiceActivity.MenuItemClickListener menuItemClickListener) {
    // Nothing happens if the list was never created or lacks the listener.
    if (mMenuItemClickListeners != null && mMenuItemClickListeners.contains(menuItemClickListener)) {
      mMenuItemClickListeners.remove(menuItemClickListener);
    }
  }

  public void setDestroyNavOnFinish(boolean destroyNav) {
    mDestroyNavOnFinish = destroyNav;
  }


  @Override
  public void setTitle(CharSequence title)
  {
    super.setTitle(title);

    // The title is also copied into the branding name whenever the toolbar is present.
    C4Toolbar c4toolbar = (C4Toolbar)findViewById(R.id.c4toolbar_id);
    if (c4toolbar != null)
    {
      mBrandingName.setText(title.toString());
    }
  }
}
