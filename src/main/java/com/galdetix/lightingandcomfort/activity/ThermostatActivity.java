/*
 * Shows one thermostat, found by device id in the navigator's current room, as a set of toolbar
 * tabs: temperature, plus humidity, schedule and extras when the device and screen allow them. A
 * chain of background tasks loads the dial bitmaps one at a time. Each bitmap is stored in a field
 * and pushed to whichever temperature or humidity tab is selected. The bitmap getters let callers
 * fetch images that were loaded earlier. After a reconnect, a director connection or a refreshed
 * room device list, the thermostat object is looked up again and its listeners are moved to the
 * new instance. The screen goes home when the room or device can no longer be found.
 */
package com.galdetix.lightingandcomfort.activity;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.galdetix.commonui.component.C4Toolbar;
import com.galdetix.commonui.navigator.Navigator;
import com.galdetix.commonui.util.UiUtils;
import com.galdetix.director.Control4Director;
import com.galdetix.director.data.DirectorProject;
import com.galdetix.director.data.Room;
import com.galdetix.director.device.Device;
import com.galdetix.director.device.Thermostat;
import com.galdetix.lightingandcomfort.R;
import com.galdetix.lightingandcomfort.dialog.ThermostatScheduleCopyPresetDialog;
import com.galdetix.lightingandcomfort.dialog.ThermostatScheduleEventDialog;
import com.galdetix.lightingandcomfort.dialog.ThermostatScheduleEventDialogBase;
import com.galdetix.lightingandcomfort.dialog.ThermostatSchedulePresetEventDialog;
import com.galdetix.lightingandcomfort.fragment.LACBaseFragment;
import com.galdetix.lightingandcomfort.fragment.ThermostatExtrasFragment;
import com.galdetix.lightingandcomfort.fragment.ThermostatHumidityFragment;
import com.galdetix.lightingandcomfort.fragment.ThermostatScheduleFragment;
import com.galdetix.lightingandcomfort.fragment.ThermostatTemperatureFragment;
import com.galdetix.util.Analytics;
import com.galdetix.util.Ln;
import com.galdetix.util.SystemVersion;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Acts as the toolbar's tab, menu and focus listener and as the thermostat's capability listener,
 * so all of these callbacks arrive here.
 */
public class ThermostatActivity extends LACBaseDeviceActivity implements C4Toolbar.C4MenuItemClick,
		C4Toolbar.C4TabFragmentChanged, C4Toolbar.C4ToolbarFocusChanged, Thermostat.OnCapabilityChangeListener {
	/**
	 * Key under which the thermostat id is stored in the arguments bundle that every tab fragment
	 * receives.
	 */
	private static final String THERMOSTAT_ID_TAG = "thermostatDeviceIdTag";

	/**
	 * Tab tags serve both when tabs are registered and as the stored value of mCurrentTabKey.
	 */
	private static final String TEMPERATURE_TAB_TAG = "temperature";
	private static final String HUMIDITY_TAB_TAG = "humidity";
	private static final String SCHEDULE_TAB_TAG = "schedule";
	private static final String EXTRAS_TAB_TAG = "extras";
	private static final String CURRENT_TAB_KEY = "current_tab";
	/**
	 * Updated on each tab selection, saved and restored across recreation, and passed to
	 * setDefaultTab on every toolbar rebuild so a rebuild keeps the user on the same tab.
	 */
	private String mCurrentTabKey = TEMPERATURE_TAB_TAG;

	private Navigator.NavigatorListener mNavigatorListener;
	/**
	 * Queue of pending image loads whose head is the running task. A null value means the images
	 * were dropped by onTrimMemory or onDestroy, and onResume then starts a new chain.
	 */
	private ArrayList<ResourceLoaderTaskBase> mResourceLoaders;
	/**
	 * Cached device. It can become null after onTrimMemory, and getThermostat looks it up again
	 * lazily.
	 */
	private Thermostat mThermostat;
	private boolean mResourcesLoaded = false;
	/**
	 * Decides whether the extras tab is built. It is set in onCreate and compared in updateToolbar
	 * to detect a change.
	 */
	private boolean mIsExtrasVisible = false;
	
	/**
	 * These drawables stay null until their loader task finishes and become null again after
	 * onTrimMemory or onDestroy.
	 */
	private BitmapDrawable mBackgroundImage;
	private BitmapDrawable mBackgroundInnerImage;
	private BitmapDrawable mDialOffStateImage;
	private BitmapDrawable mDialCoolStateImage;
	private BitmapDrawable mDialHeatStateImage;
	private BitmapDrawable mDialHumidifyStateImage;
	private BitmapDrawable mDialDehumidifyStateImage;

	@Inject
	protected Control4Director _director;

	/**
	 * Maps the mode strings the thermostat reports to display string resources. A mode not listed
	 * here yields null from get, so callers must handle a missing entry.
	 */
	public final static HashMap<String, Integer> HvacModeTextResourceMap = new HashMap<String, Integer>();
	static {
		HvacModeTextResourceMap.put("Auto", R.string.lac_thermostat_hvac_auto);
		HvacModeTextResourceMap.put("Heat", R.string.lac_thermostat_hvac_heat);
		HvacModeTextResourceMap.put("Cool", R.string.lac_thermostat_hvac_cool);
		HvacModeTextResourceMap.put("Emergency Heat", R.string.lac_thermostat_hvac_emergency_heat);
		HvacModeTextResourceMap.put("Off", R.string.lac_thermostat_hvac_off);
	}

	/**
	 * Fan mode strings mapped to display text. "Auto" and "Off" also occur in the HVAC map but are
	 * looked up independently.
	 */
	public final static HashMap<String, Integer> FanModeTextResourceMap = new HashMap<String, Integer>();
	static {
		FanModeTextResourceMap.put("Auto", R.string.lac_thermostat_fan_auto);
		FanModeTextResourceMap.put("On", R.string.lac_thermostat_fan_on);
		FanModeTextResourceMap.put("High", R.string.lac_thermostat_fan_high);
		FanModeTextResourceMap.put("Medium", R.string.lac_thermostat_fan_med);
		FanModeTextResourceMap.put("Low", R.string.lac_thermostat_fan_low);
		FanModeTextResourceMap.put("Off", R.string.lac_thermostat_fan_off);
		FanModeTextResourceMap.put("Circulate", R.string.lac_thermostat_fan_circulate);
	}

	/**
	 * Hold mode strings mapped to display text, including the "2 Hours" and "Until Next" variants.
	 */
	public final static HashMap<String, Integer> HoldModeTextResourceMap = new HashMap<String, Integer>();
	static {
		HoldModeTextResourceMap.put("Vacation", R.string.lac_thermostat_hold_vacation);
		HoldModeTextResourceMap.put("Permanent", R.string.lac_thermostat_hold_permanent);
		HoldModeTextResourceMap.put("2 Hours", R.string.lac_thermostat_hold_twohours);
		HoldModeTextResourceMap.put("Until Next", R.string.lac_thermostat_hold_tonext);
		HoldModeTextResourceMap.put("Next Event", R.string.lac_thermostat_hold_nextevent);
		HoldModeTextResourceMap.put("Off", R.string.lac_thermostat_hold_off);
	}

	/**
	 * Schedule preset names mapped to display text. Other preset names have no entry.
	 */
	public final static HashMap<String, Integer> ScheduleTextResourceMap = new HashMap<String, Integer>();
	static {
		ScheduleTextResourceMap.put("Wake", R.string.lac_thermostat_preset_wake);
		ScheduleTextResourceMap.put("Leave", R.string.lac_thermostat_preset_leave);
		ScheduleTextResourceMap.put("Return", R.string.lac_thermostat_preset_return);
		ScheduleTextResourceMap.put("Sleep", R.string.lac_thermostat_preset_sleep);
	}

	/**
	 * The key code is sent to the selected temperature or humidity tab on key-down only, so each
	 * press is counted once. Other tabs receive nothing. Super is still called, so normal
	 * dispatch, including onKeyDown below, still runs.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		C4Toolbar toolbar = (C4Toolbar) findViewById(R.id.c4toolbar_id);
		if (toolbar != null) {
			//forward the event to our tab fragment, but only for key down.
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				Fragment selectedTab = toolbar.getSelectedTabFragment();
				if (selectedTab instanceof ThermostatTemperatureFragment) {
					((ThermostatTemperatureFragment) selectedTab).setKeyCommand(event.getKeyCode());
				}
				else if (selectedTab instanceof ThermostatHumidityFragment) {
					((ThermostatHumidityFragment) selectedTab).setKeyCommand(event.getKeyCode());
				}
			}
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * The request is ignored when the thermostat does not support preset schedules.
	 */
	public void changeCurrentPreset(String newEventName) {
		Thermostat thermostat = getThermostat();
		if (thermostat.canPresetSchedule()) {
			thermostat.changeCurrentPreset(newEventName);
		}
	}

	/**
	 * The arguments are reordered: the thermostat call takes the day and event first and
	 * eventIndex third, while this method takes eventIndex first.
	 */
	public void changeScheduleEntry(int eventIndex, int dayOfTheWeek, int event, boolean isEventEnabled, double upperSetpoint, double lowerSetpoint) {
		getThermostat().changeScheduleEntry(dayOfTheWeek, event, eventIndex, isEventEnabled, upperSetpoint, lowerSetpoint);
	}

	/**
	 * This and the other bitmap getters return null while the matching loader task has not
	 * finished, or after the images were cleared.
	 */
	public Bitmap getBackgroundImage() {
		if(mBackgroundImage != null) {
			return mBackgroundImage.getBitmap();
		}
		return null;
	}

	public Bitmap getBackgroundInnerImage() {
		if(mBackgroundInnerImage != null) {
			return mBackgroundInnerImage.getBitmap();
		}
		return null;
	}

	public Room getCurrentRoom() {
		return _navigator.getCurrentRoom();
	}

	public Bitmap getDialCoolStateImage() {
		if(mDialCoolStateImage != null) {
			return mDialCoolStateImage.getBitmap();
		}
		return null;
	}

	public Bitmap getDialDehumidifyStateImage() {
		if(mDialDehumidifyStateImage != null) {
			return mDialDehumidifyStateImage.getBitmap();
		}
		return null;
	}

	public Bitmap getDialHeatStateImage() {
		if(mDialHeatStateImage != null) {
			return mDialHeatStateImage.getBitmap();
		}
		return null;
	}

	public Bitmap getDialHumidifyStateImage() {
		if(mDialHumidifyStateImage != null) {
			return mDialHumidifyStateImage.getBitmap();
		}
		return null;
	}

	public Bitmap getDialOffStateImage() {
		if(mDialOffStateImage != null) {
			return mDialOffStateImage.getBitmap();
		}
		return null;
	}

	@Override
	protected boolean shouldRemoveContentInset() {
		return true;
	}

	@Override
	protected View getInnerContentView() {
		// The layout is inflated with no parent view, so it is not attached at this point.
		return _layoutInflater.inflate(R.layout.com_c4_toolbar_layout, null);
	}

	public DirectorProject getProject() {
		return _director.getProject();
	}

	public View getTabView() {
		return _innerContentView;
	}

	/**
	 * If the cache is empty, the thermostat is looked up by _deviceId in the current room. When no
	 * room or device is found, a new empty Thermostat is returned without being cached, so callers
	 * never get null but each such call creates a fresh object.
	 */
	public Thermostat getThermostat() {
		if (mThermostat != null) {
			return mThermostat;
		}
		Room currentRoom = _navigator.getCurrentRoom();
		if (currentRoom != null) {
			mThermostat = (Thermostat) currentRoom.comfortDeviceWithID(_deviceId);
		}
		return (mThermostat != null) ? mThermostat : new Thermostat();
	}

	/**
	 * Called when a non-schedule tab is selected, so the schedule copy and add actions appear only
	 * on the schedule tab.
	 */
	public void hideScheduleButtons() {
		C4Toolbar toolbar = (C4Toolbar) ThermostatActivity.this.findViewById(R.id.c4toolbar_id);
		if (toolbar != null) {
			toolbar.hideAction(R.id.lac_therm_schedule_copy);
			toolbar.hideAction(R.id.lac_therm_schedule_add);
		}
	}

	/**
	 * Builds the toolbar from the current capabilities and dereferences mThermostat directly, so
	 * the caller must have set it. The temperature tab is always added. For example, a thermostat
	 * with humidity, no scheduling and no extras gets two tabs. The schedule tab also needs
	 * UiUtils.isOnScreen() to be false. Every tab shares the same arguments bundle.
	 */
	private void initializeToolbar() {
		C4Toolbar toolbar = (C4Toolbar) findViewById(R.id.c4toolbar_id);
		C4Toolbar.C4ToolbarBuilder c4ToolbarBuilder = new C4Toolbar.C4ToolbarBuilder<>(toolbar);

		_director.getProject();

		Bundle args = new Bundle();
		args.putInt(THERMOSTAT_ID_TAG, mThermostat.getId());
		c4ToolbarBuilder.addTitle(mThermostat.getName());
		c4ToolbarBuilder.addIconTab(TEMPERATURE_TAB_TAG, R.string.lac_temperature, R.drawable.act_icotab_tst_temp_states, "", ThermostatTemperatureFragment.class, args);

		if (mThermostat.hasHumidity()) {
			c4ToolbarBuilder.addIconTab(HUMIDITY_TAB_TAG, R.string.lac_thermostat_humidity, R.drawable.act_icotab_tst_humidity_states, "", ThermostatHumidityFragment.class, args);
		}
		if (!UiUtils.isOnScreen() && (mThermostat.canSchedule() || mThermostat.canPresetSchedule())) {
			c4ToolbarBuilder.addIconTab(SCHEDULE_TAB_TAG, R.string.lac_thermostat_schedule, R.drawable.act_icotab_tst_schedule_states, "", ThermostatScheduleFragment.class, args);
		}
		if (mIsExtrasVisible) {
			c4ToolbarBuilder.addIconTab(EXTRAS_TAB_TAG, R.string.lac_thermostat_extras, R.drawable.act_icotab_tst_extras_states, "", ThermostatExtrasFragment.class, args);
		}
		c4ToolbarBuilder.setTabFragmentListener(this);
		c4ToolbarBuilder.showIcons(true);

		// An empty saved key leaves the builder's own default tab in place.
		if(!TextUtils.isEmpty(mCurrentTabKey)) {
			c4ToolbarBuilder.setDefaultTab(mCurrentTabKey);
		}
		// The schedule menu is attached for every tab. Its actions are shown or hidden per tab in
		// onTabFragmentSelected.
		c4ToolbarBuilder.addActionMenu(R.menu.thermostat_schedule_menu);
		c4ToolbarBuilder.setMenuItemClickListener(this);
		c4ToolbarBuilder.setFocusChangedListener(this);
		c4ToolbarBuilder.build();
	}

	/**
	 * Seven tasks are queued but only the head is started. Each task's onPostExecute calls
	 * loadResourceTaskFinished, which starts the next one, so the images load one at a time in
	 * this order.
	 */
	public void initializeResourseLoader() {
		mResourceLoaders = new ArrayList<ResourceLoaderTaskBase>();
		mResourceLoaders.add(new BackgroundImageLoaderTask());
		mResourceLoaders.add(new BackgroundInnerImageLoaderTask());
		mResourceLoaders.add(new DialOffStateImageLoaderTask());
		mResourceLoaders.add(new DialCoolStateImageLoaderTask());
		mResourceLoaders.add(new DialHeatStateImageLoaderTask());
		mResourceLoaders.add(new DialHumidifyStateImageLoaderTask());
		mResourceLoaders.add(new DialDehumidifyStateImageLoaderTask());
		mResourceLoaders.get(0).execute();
	}

	public boolean is24HourFormat() {
		return _navigator.getCurrentProject().is24HourFormat();
	}

	/**
	 * A null list means the images were dropped while a task was running, so the whole chain
	 * restarts from the first image. Otherwise the finished head is removed and the next task
	 * starts, whether or not the load succeeded. Worked example: when the fourth (cool) task ends,
	 * the list [cool, heat, humidify, dehumidify] drops to 3 entries and heat starts. After the
	 * last task, the list stays empty but non-null, so onResume does not reload.
	 */
	private void loadResourceTaskFinished(ResourceLoaderTaskBase task, boolean success) {
		if (mResourceLoaders == null) {
			initializeResourseLoader();
		}
		else {
			if (mResourceLoaders.size() > 0) {
				mResourceLoaders.remove(0);
			}
			if (mResourceLoaders.size() > 0) {
				mResourceLoaders.get(0).execute();
			}
		}
	}

	@Override
	public void onCapabilityChanged(Device device) {
		// The toolbar rebuild touches views, so it is posted with runOnUiThread, which runs at
		// once when already on the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Called first so that mThermostat is set again if it was cleared, because
				// initializeToolbar dereferences the field.
				getThermostat();
				initializeToolbar();
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Analytics.getInstance().logEvent(this, "Thermostat Screen");
		System.gc();
		// Only the reconnect-finished callback does any work. The listener is registered in
		// onResume and removed in onPause.
		mNavigatorListener = new Navigator.NavigatorListener() {
			@Override
			public void onCurrentRoomChanged(Room previousRoom, Room newRoom) {
			}

			@Override
			public void onDirectorUpdateStarted(String projectName) {
			}

			@Override
			public void onReconnectCanceled() {
			}

			@Override
			public void onReconnectFinished(boolean success) {
				// On reconnect the device is looked up again, listeners move from the old instance
				// to the new one, and the new instance is asked to refresh its state and schedule.
				// A missing room or device goes home.
				Room currentRoom = _navigator.getCurrentRoom();
				if (currentRoom == null) {
					onGoHome();
				}
				else {
					Thermostat newThermostat = (Thermostat) currentRoom.comfortDeviceWithID(_deviceId);
					if (mThermostat != null) {
						mThermostat.transferListenersTo(newThermostat);
					}
					mThermostat = newThermostat;
					if (mThermostat != null) {
						mThermostat.getUpdatedInfo();
						mThermostat.initializeSchedule();
					}else {
						onGoHome();
					}
				}
			}

			@Override
			public void onReconnectStarted() {
			}

			@Override
			public void onDisableAppExecution(int exitCode, String executeOnExitCommand) {
			}
		};
		// Returning early after onGoHome skips the toolbar and loader setup, so the code below can
		// rely on a non-null mThermostat.
		Room currentRoom = _navigator.getCurrentRoom();
		if (currentRoom == null) {
			onGoHome();
			return;
		}
		mThermostat = (Thermostat) currentRoom.comfortDeviceWithID(_deviceId);
		if (mThermostat == null) {
			onGoHome();
			return;
		}
		// Captured before the toolbar is built so that updateToolbar can detect a later change in
		// extras support.
		mIsExtrasVisible = mThermostat.hasExtras();
		mThermostat.getUpdatedInfo();
		mThermostat.initializeSchedule();

		// Restores the tab that was selected before recreation. A missing or empty key keeps the
		// temperature default.
		if(savedInstanceState != null) {
			String tabKey = savedInstanceState.getString(CURRENT_TAB_KEY);
			if(!TextUtils.isEmpty(tabKey)) {
				mCurrentTabKey = tabKey;
			}
		}
		// The toolbar must exist before loaded images are pushed, since onPostExecute finds the
		// target tab through it.
		initializeToolbar();
		initializeResourseLoader();
	}

	@Override
	public void onDestroy() {
		// Drops all image and device references. A load task that finishes after this finds
		// mResourceLoaders null and restarts the chain through loadResourceTaskFinished.
		mBackgroundImage = null;
		mBackgroundInnerImage = null;
		mDialOffStateImage = null;
		mDialCoolStateImage = null;
		mDialHeatStateImage = null;
		mDialHumidifyStateImage = null;
		mDialDehumidifyStateImage = null;
		mResourceLoaders = null;
		mThermostat = null;
		super.onDestroy();
	}

	@Override
	protected void onDirectorConnected() {
		super.onDirectorConnected();
		Room currentRoom = _navigator.getCurrentRoom();
		if (currentRoom == null) {
			onGoHome();
		}
		else {
			Thermostat newThermostat = (Thermostat) currentRoom.comfortDeviceWithID(_deviceId);
			if (mThermostat != null) {
				mThermostat.transferListenersTo(newThermostat);
			}
			mThermostat = newThermostat;
			if (mThermostat == null) {
				onGoHome();
			}
		}
	}

	@Override
	public boolean onDownFromToolbar(String fragmentTag) {
		C4Toolbar toolbar = (C4Toolbar) findViewById(R.id.c4toolbar_id);
		if (toolbar != null) {
			Fragment selectedTab = toolbar.getSelectedTabFragment();
			if (selectedTab != null && selectedTab instanceof LACBaseFragment) {
				return ((LACBaseFragment) selectedTab).onGetFocusFromToolbar();
			}
		}
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		C4Toolbar toolbar = (C4Toolbar) findViewById(R.id.c4toolbar_id);
		if (toolbar != null) {
			Fragment selectedTab = toolbar.getSelectedTabFragment();
			// on the humidity tab, DPAD up moves focus to the tab view
			if (selectedTab instanceof ThermostatHumidityFragment) {
				if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
					return ((ThermostatHumidityFragment) selectedTab).requestFocusForTabView() || super.onKeyDown(keyCode, event);
				}
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onMenuItemClick(View view, int menuItemId) {
		C4Toolbar toolbar = (C4Toolbar) findViewById(R.id.c4toolbar_id);
		if (toolbar != null) {
			Fragment selectedTab = toolbar.getSelectedTabFragment();
			if (selectedTab != null) {
				if (selectedTab instanceof ThermostatScheduleFragment) {
					if (menuItemId == R.id.lac_therm_schedule_copy) {
						ThermostatScheduleCopyPresetDialog copySchedule = new ThermostatScheduleCopyPresetDialog();
						copySchedule.setCurrentDayIndex(((ThermostatScheduleFragment) selectedTab).getCurrentDayIndex());
						showDialogFragment(copySchedule, "ThermostatScheduleCopyPresetDialog");
					}
					else if (menuItemId == R.id.lac_therm_schedule_add) {
						DialogFragment eventDialog;
						if (getThermostat().canPresetSchedule()) {
							eventDialog = new ThermostatSchedulePresetEventDialog();
						}
						else {
							eventDialog = new ThermostatScheduleEventDialog();
						}

						Bundle arguments = new Bundle(2);
						// Marks the dialog as creating a new event rather than editing one, and
						// passes the day shown in the schedule tab.
						arguments.putBoolean(ThermostatScheduleEventDialogBase.SAVED_INSTANCE_EDITING, false);
						arguments.putInt(ThermostatScheduleEventDialogBase.SAVED_INSTANCE_SELECTED_DAY, ((ThermostatScheduleFragment) selectedTab).getCurrentDayIndex());
						eventDialog.setArguments(arguments);

						showDialogFragment(eventDialog, "ThermostatScheduleEventDialogBase");
					}
				}
			}
		}
	}

	@Override
	public void onPause() {
		// Unregisters both listeners. This is paired with the registrations in onResume.
		_navigator.removeNavigatorListener(mNavigatorListener);
		getThermostat().removeOnCapabilityChangeListener(this);
		super.onPause();
	}

	@Override
	public void onResume() {
		// The capability listener is added only when a device is cached. The loader chain restarts
		// here only if onTrimMemory or onDestroy cleared it, because onCreate has already started
		// the first chain.
		_navigator.addNavigatorListener(mNavigatorListener);
		if (mThermostat != null) {
			mThermostat.addOnCapabilityChangeListener(this);
		}
		if (mResourceLoaders == null) {
			initializeResourseLoader();
		}
		super.onResume();
	}

	@Override
	protected void onRoomDeviceListsReady(Room room) {
		super.onRoomDeviceListsReady(room);
		Room currentRoom = _navigator.getCurrentRoom();
		if (currentRoom == null) {
			onGoHome();
		}
		else {
			if (room == currentRoom) {
				Thermostat newThermostat = (Thermostat) currentRoom.comfortDeviceWithID(_deviceId);
				if (mThermostat != null) {
					mThermostat.transferListenersTo(newThermostat);
				}
				mThermostat = newThermostat;
				if (mThermostat == null) {
					onGoHome();
				}
				else {
					initializeToolbar();
				}
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the selected tab tag so that onCreate can restore it.
		outState.putString(CURRENT_TAB_KEY, mCurrentTabKey);
	}

	@Override
	public void onTabFragmentInstantiated(Fragment tabFragment, String tag) {
	}

	@Override
	public void onTabFragmentSelected(Fragment tabFragment, String tag) {
		mCurrentTabKey = tag;
		if(tabFragment != null) {
			if (tabFragment.isResumed()) {
				if (tabFragment instanceof ThermostatTemperatureFragment) {
					ThermostatTemperatureFragment fragment = ((ThermostatTemperatureFragment) tabFragment);
					fragment.initializeDialControl();
					fragment.onGetFocusFromToolbar();
				}
				else if (tabFragment instanceof ThermostatHumidityFragment) {
					ThermostatHumidityFragment fragment = ((ThermostatHumidityFragment) tabFragment);
					fragment.initializeDialControl();
					fragment.onGetFocusFromToolbar();
				}
				else if (tabFragment instanceof ThermostatExtrasFragment) {
					((ThermostatExtrasFragment) tabFragment).onGetFocusFromToolbar();
				}
				else if (tabFragment instanceof ThermostatScheduleFragment) {
					ThermostatScheduleFragment fragment = ((ThermostatScheduleFragment) tabFragment);
					fragment.reloadThermostatSchedule();
					fragment.onGetFocusFromToolbar();
				}
			}

			if (tabFragment instanceof ThermostatScheduleFragment) {
				showScheduleButtons();
			}
			else {
				hideScheduleButtons();
			}
		}
	}

	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		mResourceLoaders = null;
		mBackgroundImage = null;
		mBackgroundInnerImage = null;
		mDialOffStateImage = null;
		mDialCoolStateImage = null;
		mDialHeatStateImage = null;
		mDialHumidifyStateImage = null;
		mDialDehumidifyStateImage = null;
		mThermostat = null;
	}

	public void requestDisallowPagerInterceptTouchEvent(boolean disallowIntercept) {
		// Calling this on the pager sets the flag for the current touch gesture, and ViewGroup
		// also passes it up to the pager's parents.
		ViewGroup pager = (ViewGroup) this.findViewById(R.id.pager);
		pager.requestDisallowInterceptTouchEvent(disallowIntercept);
	}

	/**
	 * The request is skipped when a fragment with the same tag is already present, so repeated
	 * taps cannot stack duplicate dialogs. The platform FragmentManager is used because the
	 * dialogs are platform DialogFragments.
	 */
	public void showDialogFragment(DialogFragment dialog, String tag) {
		FragmentManager fm = getFragmentManager();
		if (fm.findFragmentByTag(tag) == null) {
			dialog.show(fm.beginTransaction(), tag);
		}
	}

	public void showScheduleButtons() {
		C4Toolbar toolbar = (C4Toolbar) findViewById(R.id.c4toolbar_id);
		Thermostat thermostat = getThermostat();
		if (toolbar != null && thermostat != null) {
			// Add is shown unless the thermostat uses presets and has none. For example, a
			// preset-capable device with 0 preset names keeps Add hidden, while a device without
			// presets always shows it.
			if ((thermostat.canPresetSchedule() && thermostat.getPresetNames().size() > 0) || !thermostat.canPresetSchedule()) {
				toolbar.showAction(R.id.lac_therm_schedule_add);
			}
			// Copy appears only when the director's major version is at least 2.7 in the
			// SystemVersion ordering.
			if (_director != null && _director.getVersion() != null && _director.getMajorVersion().compareTo(SystemVersion.VERSION_2_7) >= 0) {
				toolbar.showAction(R.id.lac_therm_schedule_copy);
			}
		}
	}
	
	/**
	 * The toolbar is rebuilt only when extras support has changed since the last check. This
	 * dereferences mThermostat, so it must be set.
	 */
	public void updateToolbar() {
		boolean isExtrasVisible = mThermostat.hasExtras();
		if(isExtrasVisible != mIsExtrasVisible) {
			mIsExtrasVisible = isExtrasVisible;
			initializeToolbar();
		}
	}
	
	/**
	 * Each task loads one drawable on a worker thread. An OutOfMemoryError or missing resources
	 * yields null. On the UI thread, onPostExecute stores a non-null result, pushes it to the
	 * selected temperature or humidity tab, and then advances the chain even when the load failed.
	 */
	private abstract class ResourceLoaderTaskBase<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
		@Override
		protected Result doInBackground(Params... unused) {
			Resources resources = ThermostatActivity.this.getResources();
			if(resources != null) {
				try {
					return loadResource(resources);
				}
				catch(OutOfMemoryError e) {
					Ln.e("NavigationActivity", "OutOfMemoryError loading animation resource");
				}
			}
			return null;
		}
		/**
		 * Runs on the worker thread and returns the drawable for this task.
		 */
		protected abstract Result loadResource(Resources resources);
		/**
		 * Runs on the UI thread to keep the result in the activity's field for later getter calls.
		 */
		protected abstract void onResourceLoaded(Result result);
		/**
		 * The only call site passes true for isSerialAnimation, and the subclasses shown ignore
		 * it.
		 */
		protected abstract void setResourceInTemperatureFragment(ThermostatTemperatureFragment fragment, Result result, boolean isSerialAnimation);
		/**
		 * Subclasses leave this empty when the humidity dial has no use for their image.
		 */
		protected abstract void setResourceInHumidityFragment(ThermostatHumidityFragment fragment, Result result, boolean isSerialAnimation);
		
		@Override
		protected void onPostExecute(Result result) {
			boolean success = false;
			if(result != null) {
				onResourceLoaded(result);
				C4Toolbar toolbar = (C4Toolbar) findViewById(R.id.c4toolbar_id);
				if (toolbar != null) {
					Fragment tabFragment = toolbar.getSelectedTabFragment();
					if(tabFragment != null) {
						if(tabFragment instanceof ThermostatTemperatureFragment) {
							setResourceInTemperatureFragment((ThermostatTemperatureFragment) tabFragment, result, true);
						}
						else if(tabFragment instanceof ThermostatHumidityFragment) {
							setResourceInHumidityFragment((ThermostatHumidityFragment) tabFragment, result, true);
						}
					}
				}
				success = true;
			}

			loadResourceTaskFinished(this, success);
		}
	}
	
	/**
	 * Loads the dial background, which is used by both the temperature and the humidity tab.
	 */
	private final class BackgroundImageLoaderTask extends ResourceLoaderTaskBase<Integer, Void, BitmapDrawable> {
		@Override
		protected BitmapDrawable loadResource(Resources resources) {
			return (BitmapDrawable) resources.getDrawable(R.drawable.cft_tst_dial);
		}
		@Override
		protected void onResourceLoaded(BitmapDrawable drawable) {
			mBackgroundImage = drawable;
		}
		@Override
		protected void setResourceInTemperatureFragment(ThermostatTemperatureFragment fragment, BitmapDrawable drawable, boolean isSerialAnimation) {
			fragment.setBackgroundImage(drawable.getBitmap());
		}
		@Override
		protected void setResourceInHumidityFragment(ThermostatHumidityFragment fragment, BitmapDrawable drawable, boolean isSerialAnimation) {
			fragment.setBackgroundImage(drawable.getBitmap());
		}
	}

	/**
	 * Loads the inner dial image, which is pushed to both tab types.
	 */
	private final class BackgroundInnerImageLoaderTask extends ResourceLoaderTaskBase<Integer, Void, BitmapDrawable> {
		@Override
		protected BitmapDrawable loadResource(Resources resources) {
			return (BitmapDrawable) resources.getDrawable(R.drawable.cft_tst_dial_temp);
		}
		@Override
		protected void onResourceLoaded(BitmapDrawable drawable) {
			mBackgroundInnerImage = drawable;
		}
		@Override
		protected void setResourceInTemperatureFragment(ThermostatTemperatureFragment fragment, BitmapDrawable drawable, boolean isSerialAnimation) {
			fragment.setBackgroundInnerImage(drawable.getBitmap());
		}
		@Override
		protected void setResourceInHumidityFragment(ThermostatHumidityFragment fragment, BitmapDrawable drawable, boolean isSerialAnimation) {
			fragment.setBackgroundInnerImage(drawable.getBitmap());
		}
	}

	/**
	 * Loads the off-state dial image, which is shared by both tabs.
	 */
	private final class DialOffStateImageLoaderTask extends ResourceLoaderTaskBase<Integer, Void, BitmapDrawable> {
		@Override
		protected BitmapDrawable loadResource(Resources resources) {
			return (BitmapDrawable) resources.getDrawable(R.drawable.cft_tst_dial_off);
		}
		@Override
		protected void onResourceLoaded(BitmapDrawable drawable) {
			mDialOffStateImage = drawable;
		}
		@Override
		protected void setResourceInTemperatureFragment(ThermostatTemperatureFragment fragment, BitmapDrawable drawable, boolean isSerialAnimation) {
			fragment.setDialOffStateImage(drawable.getBitmap());
		}
		@Override
		protected void setResourceInHumidityFragment(ThermostatHumidityFragment fragment, BitmapDrawable drawable, boolean isSerialAnimation) {
			fragment.setDialOffStateImage(drawable.getBitmap());
		}
	}

	/**
	 * Loads the cooling dial image, which only the temperature tab receives. The humidity hook
	 * does nothing.
	 */
	private final class DialCoolStateImageLoaderTask extends ResourceLoaderTaskBase<Integer, Void, BitmapDrawable> {
		@Override
		protected BitmapDrawable loadResource(Resources resources) {
			return (BitmapDrawable) resources.getDrawable(R.drawable.cft_tst_dial_on_cool);
		}
		@Override
		protected void onResourceLoaded(BitmapDrawable drawable) {
			mDialCoolStateImage = drawable;
		}
		@Override
		protected void setResourceInTemperatureFragment(ThermostatTemperatureFragment fragment, BitmapDrawable drawable, boolean isSerialAnimation) {
			fragment.setDialCoolStateImage(drawable.getBitmap());
		}
		@Override
		protected void setResourceInHumidityFragment(ThermostatHumidityFragment fragment, BitmapDrawable drawable, boolean isSerialAnimation) {
		}
	}

	/**
	 * Loads the heating dial image, which only the temperature tab receives.
	 */
	private final class DialHeatStateImageLoaderTask extends ResourceLoaderTaskBase<Integer, Void, BitmapDrawable> {
		@Override
		protected BitmapDrawable loadResource(Resources resources) {
			return (BitmapDrawable) resources.getDrawable(R.drawable.cft_tst_dial_on_heat);
		}
		@Override
		protected void onResourceLoaded(BitmapDrawable drawable) {
			mDialHeatStateImage = drawable;
		}
		@Override
		protected void setResourceInTemperatureFragment(ThermostatTemperatureFragment fragment, BitmapDrawable drawable, boolean isSerialAnimation) {
			fragment.setDialHeatStateImage(drawable.getBitmap());
		}
		@Override
		protected void setResourceInHumidityFragment(ThermostatHumidityFragment fragment, BitmapDrawable drawable, boolean isSerialAnimation) {
		}
	}

	/**
	 * Loads the humidify dial image, which only the humidity tab receives. The temperature hook
	 * does nothing.
	 */
	private final class DialHumidifyStateImageLoaderTask extends ResourceLoaderTaskBase<Integer, Void, BitmapDrawable> {
		@Override
		protected BitmapDrawable loadResource(Resources resources) {
			return (BitmapDrawable) resources.getDrawable(R.drawable.cft_tst_dial_on_humidify);
		}
		@Override
		protected void onResourceLoaded(BitmapDrawable drawable) {
			mDialHumidifyStateImage = drawable;
		}
		@Override
		protected void setResourceInTemperatureFragment(ThermostatTemperatureFragment fragment, BitmapDrawable drawable, boolean isSerialAnimation) {
		}
		@Override
		protected void setResourceInHumidityFragment(ThermostatHumidityFragment fragment, BitmapDrawable drawable, boolean isSerialAnimation) {
			fragment.setDialHumidifyStateImage(drawable.getBitmap());
		}
	}

	/**
	 * Loads the dehumidify dial image, which is the last step of the chain. Only the humidity tab
	 * receives it.
	 */
	private final class DialDehumidifyStateImageLoaderTask extends ResourceLoaderTaskBase<Integer, Void, BitmapDrawable> {
		@Override
		protected BitmapDrawable loadResource(Resources resources) {
			return (BitmapDrawable) resources.getDrawable(R.drawable.cft_tst_dial_on_dehumidify);
		}
		@Override
		protected void onResourceLoaded(BitmapDrawable drawable) {
			mDialDehumidifyStateImage = drawable;
		}
		@Override
		protected void setResourceInTemperatureFragment(ThermostatTemperatureFragment fragment, BitmapDrawable drawable, boolean isSerialAnimation) {
		}
		@Override
		protected void setResourceInHumidityFragment(ThermostatHumidityFragment fragment, BitmapDrawable drawable, boolean isSerialAnimation) {
			fragment.setDialDehumidifyStateImage(drawable.getBitmap());
		}
	}
}
