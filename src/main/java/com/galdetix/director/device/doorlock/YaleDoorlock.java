/*
 * Adapts a generic door-lock device to one lock model. Settings and user edits become named
 * commands with XML parameter blocks, sent through the wrapped DoorLockDevice, and the XML
 * responses and variable values that come back are parsed into that device's cached state. Most
 * query methods delegate to the wrapped device, which holds the confirmed values and owns the
 * update listener. Setters first record the requested value in a pending field; the
 * SET_LOCK_PROPERTY response then either commits every pending field to the device or reloads them
 * all from it. The user-list, history and lock-settings requests can block the calling thread on a
 * monitor for up to ten seconds, until handleDataToUi reaches the end of the matching response and
 * notifies it.
 */
package com.galdetix.director.device.doorlock;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.galdetix.director.R;
import com.galdetix.director.data.Variable;
import com.galdetix.director.device.Device;
import com.galdetix.director.device.DoorLock;
import com.galdetix.director.device.DoorLockDevice;
import com.galdetix.util.Ln;
import com.galdetix.util.StringUtil;

import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Acts both as the DoorLock that callers use and as the DataHandler of the wrapped device, which
 * the constructor sets. The two handler methods are where command results and variable values
 * arrive.
 */
public class YaleDoorlock implements DoorLock, DoorLock.DataHandler
{
	private final static String TAG = "YaleDoorlock";
	/**
	 * Variable ids requested in getUpdatedInfo and matched in handleVariableChanged; values for
	 * any other id are ignored.
	 */
	private final static int STATUS_VARIABLE = 1001;
	private final static int BATTERY_VARIABLE = 1002;
	private final static int LAST_ACTION_DESC_VARIABLE = 1006;
	private final DoorLockDevice mDoorLockDevice;
	/**
	 * Outcome of the latest blocking request, shared by requestUsers, requestHistory and
	 * requestLockSettings. Each of them resets it to false, and only handleDataToUi sets it to
	 * true, when it reaches the closing response tag.
	 */
	private final AtomicBoolean mRequestSucceeded;
	/**
	 * Each requesting flag has two roles: its value tells handleDataToUi whether a response is
	 * awaited, and the object itself is the monitor that the requester waits on and the parser
	 * notifies.
	 */
	private final AtomicBoolean mRequestingUserList;
	private final AtomicBoolean mRequestingHistory;
	private final AtomicBoolean mRequestingLockSettings;
	private final AtomicBoolean mLoginReceived;
	/**
	 * This field and the nine below hold pending setting values. Each setter stores its value here
	 * before sending, and a SET_LOCK_PROPERTY response copies all of them to the device on Success
	 * or reloads them from the device otherwise.
	 */
	private int mAutoLockTime; // seconds
	private DoorLock.LockMode mLockMode;
	private boolean mIsLogFailedAttempts;
	private int mWrongCodeAttempts;
	private int mShutoutTimer; // seconds
	private String mLanguage;
	private DoorLock.LockVolume mLockVolume;
	private boolean mIsOneTouchLocking;
	private boolean mIsPrivacyButton;
	private boolean mIsIndicatorLed;
	/**
	 * Used only to look up the default name for unnamed users; when it is null, unnamed users get
	 * no default name.
	 */
	private Context mContext;
	

	/**
	 * Seeds the pending fields with defaults, registers this object as the device's data handler
	 * and publishes the value lists the device offers as choices.
	 */
	public YaleDoorlock(DoorLockDevice doorlock, Context context)
	{
		mRequestSucceeded = new AtomicBoolean();
		mRequestingUserList = new AtomicBoolean();
		mRequestingHistory = new AtomicBoolean();
		mRequestingLockSettings = new AtomicBoolean();
		mLoginReceived = new AtomicBoolean();
		mAutoLockTime = 0;
		mLockMode = DoorLock.LockMode.NORMAL;
		mIsLogFailedAttempts = false;
		mWrongCodeAttempts = 3;
		mShutoutTimer = 10; // seconds
		mLanguage = "";
		mLockVolume = DoorLock.LockVolume.SILENT;
		mIsOneTouchLocking = false;
		mIsPrivacyButton = false;
		mIsIndicatorLed = false;
        mDoorLockDevice = doorlock;
        mContext = context;
		mDoorLockDevice.setDataHandler(this);
		// The list order matters: setDeviceLanguage and the Language property parser convert a
		// language to and from its one-based position in the language values, so French at index 2
		// travels as 3.
		List<String> languages = new ArrayList<String>();
    	languages.add("English");
    	languages.add("Spanish");
    	languages.add("French");
    	mDoorLockDevice.setLanguageList(languages);
    	// Auto-lock seconds, paired by index with the display labels below: 60 shows as 1m and 0
    	// as OFF. 0 is also the one value under 10 that setDeviceAutoLockTime lets through
    	// unchanged.
    	List<Integer> values = new ArrayList<>();
    	values.add(0);
    	values.add(10);
    	values.add(30);
    	values.add(60);
    	values.add(120);
    	values.add(240);
    	mDoorLockDevice.setAutoLockTimeValues(values);
    	List<String> displayValues = new ArrayList<>();
    	displayValues.add("OFF");
    	displayValues.add("10s");
    	displayValues.add("30s");
    	displayValues.add("1m");
    	displayValues.add("2m");
    	displayValues.add("4m");
    	mDoorLockDevice.setAutoLockTimeDisplayValues(displayValues);
    	// Shutout seconds, paired by index with their labels, so 120 shows as 2m.
    	values = new ArrayList<Integer>();
    	values.add(10);
    	values.add(20);
    	values.add(30);
    	values.add(60);
    	values.add(120);
    	values.add(240);
    	mDoorLockDevice.setShutoutTimerValues(values);
    	displayValues = new ArrayList<>();
    	displayValues.add("10s");
    	displayValues.add("20s");
    	displayValues.add("30s");
    	displayValues.add("1m");
    	displayValues.add("2m");
    	displayValues.add("4m");
    	mDoorLockDevice.setShutoutTimerDisplayValues(displayValues);
    	// Published even though hasNumberLogItems is false and setDeviceNumberLogItems sends
    	// nothing.
    	values = new ArrayList<Integer>();
    	values.add(10);
    	values.add(20);
    	values.add(30);
    	values.add(40);
    	values.add(50);
    	mDoorLockDevice.setLogItemCountValues(values);
    	List<DoorLock.LockMode> lockModes = new ArrayList<DoorLock.LockMode>();
    	lockModes.add(DoorLock.LockMode.NORMAL);
    	lockModes.add(DoorLock.LockMode.VACATION);
    	lockModes.add(DoorLock.LockMode.PRIVACY);
    	mDoorLockDevice.setLockModeValues(lockModes);
    	// Wrong-code limits 1 to 7, the same range that setDeviceWrongCodeAttempts clamps to.
    	values = new ArrayList<Integer>();
    	values.add(1);
    	values.add(2);
    	values.add(3);
    	values.add(4);
    	values.add(5);
    	values.add(6);
    	values.add(7);
    	mDoorLockDevice.setWrongCodeAttemptsValues(values);
	}

	
	/**
	 * Starts a refresh. It marks the device not ready and updating, resets the status fields, then
	 * asks for the three variables and the login. While updating is true, the variable setters
	 * change values without notifying the listener. The GET_LOGIN response in handleDataToUi ends
	 * the refresh, marks the device ready and fires a single update.
	 */
	@Override
	public void getUpdatedInfo()
	{
		mDoorLockDevice.setIsDirty(false);
		mDoorLockDevice.setIsReady(false);
		mDoorLockDevice.setIsUpdating(true);
		mDoorLockDevice.setLockStatus(DoorLock.LockStatus.UNKNOWN);
		mDoorLockDevice.setLastActionDescription(null);
		mDoorLockDevice.setBatteryStatus(DoorLock.BatteryStatus.NORMAL);
		mDoorLockDevice.getVariable(STATUS_VARIABLE);
		mDoorLockDevice.getVariable(BATTERY_VARIABLE);
		mDoorLockDevice.getVariable(LAST_ACTION_DESC_VARIABLE);
		
		// The login response is what clears the updating flag and sets readiness; until it is
		// handled, the device stays not ready.
		mDoorLockDevice.sendCommand("GET_LOGIN", true, false);
	}

	
	@Override
	public boolean isRegisteredForEvents()
	{
		return mDoorLockDevice.isRegisteredForEvents();
	}

	
	@Override
	public boolean registerForEvents()
	{
		return mDoorLockDevice.registerForEvents();
	}

	
	@Override
	public boolean unRegisterForEvents()
	{
		return mDoorLockDevice.unRegisterForEvents();
	}

	
	@Override
	public boolean isUpdating()
	{
		return mDoorLockDevice.isUpdating();
	}

	
	@Override
	public void setIsUpdating(boolean isUpdating)
	{
		mDoorLockDevice.setIsUpdating(isUpdating);
	}

	
	@Override
	public boolean isDirty()
	{
		return mDoorLockDevice.isDirty();
	}

	
	@Override
	public void setIsDirty(boolean isDirty)
	{
		mDoorLockDevice.setIsDirty(isDirty);
	}

	
	@Override
	public boolean isInitialized()
	{
		return mDoorLockDevice.isInitialized();
	}

	
	@Override
	public String getName()
	{
		return mDoorLockDevice.getName();
	}

	
	@Override
	public String getDeviceImage(int displayType)
	{
		return mDoorLockDevice.getDeviceImage(displayType);
	}

	
	@Override
	public String getDefaultDisplayIconName()
	{
		return mDoorLockDevice.getDefaultDisplayIconName();
	}

	
	@Override
	public Drawable getDeviceImageDrawable()
	{
		return mDoorLockDevice.getDeviceImageDrawable();
	}

	
	@Override
	public int getId()
	{
		return mDoorLockDevice.getId();
	}

	
	@Override
	public int getRoomId()
	{
		return mDoorLockDevice.getRoomId();
	}

	
	@Override
	public Device.OnDeviceUpdateListener getOnUpdateListener()
	{
		return mDoorLockDevice.getOnUpdateListener();
	}

	
	@Override
	public void setOnUpdateListener(Device.OnDeviceUpdateListener listener)
	{
		mDoorLockDevice.setOnUpdateListener(listener);
	}

	
	@Override
	public Device.DeviceType getDeviceType()
	{
		return mDoorLockDevice.getDeviceType();
	}

	
	@Override
	public boolean isReady()
	{
		return mDoorLockDevice.isReady();
	}

	
	@Override
	public boolean isPrivacyButton()
	{
		return mDoorLockDevice.isPrivacyButton();
	}

	
	@Override
	public boolean isIndicatorLed()
	{
		return mDoorLockDevice.isIndicatorLed();
	}

	
	@Override
	public int getWrongCodeAttempts()
	{
		return mDoorLockDevice.getWrongCodeAttempts();
	}

	
	@Override
	public List<Integer> getWrongCodeAttemptsValues()
	{
		return mDoorLockDevice.getWrongCodeAttemptsValues();
	}

	
	@Override
	public int getNumberLogItems()
	{
		return mDoorLockDevice.getNumberLogItems();
	}

	
	@Override
	public List<Integer> getLogItemCountValues()
	{
		return mDoorLockDevice.getLogItemCountValues();
	}

	
	@Override
	public boolean isOneTouchLocking()
	{
		return mDoorLockDevice.isOneTouchLocking();
	}

	
	@Override
	public String getLanguage()
	{
		return mDoorLockDevice.getLanguage();
	}

	
	@Override
	public List<String> getLanguageValues()
	{
		return mDoorLockDevice.getLanguageValues();
	}

	
	@Override
	public boolean isLogFailedAttempts()
	{
		return mDoorLockDevice.isLogFailedAttempts();
	}

	
	@Override
	public int getAutoLockTime()
	{
		return mDoorLockDevice.getAutoLockTime();
	}

	
	@Override
	public List<Integer> getAutoLockTimeValues()
	{
		return mDoorLockDevice.getAutoLockTimeValues();
	}

	
	@Override
	public List<String> getAutoLockTimeDisplayValues()
	{
		return mDoorLockDevice.getAutoLockTimeDisplayValues();
	}

	
	@Override
	public String getAdminCode()
	{
		return mDoorLockDevice.getAdminCode();
	}

	
	@Override
	public boolean hasAppAdminCode()
	{
		return mDoorLockDevice.hasAppAdminCode();
	}

	
	@Override
	public boolean isAdminCodeRequired()
	{
		return mDoorLockDevice.isAdminCodeRequired();
	}

	
	@Override
	public DoorLock.LockMode getLockMode()
	{
		return mDoorLockDevice.getLockMode();
	}

	
	@Override
	public List<DoorLock.LockMode> getLockModeValues()
	{
		return mDoorLockDevice.getLockModeValues();
	}

	
	@Override
	public LockStatus getLockStatus()
	{
		return mDoorLockDevice.getLockStatus();
	}

	
	@Override
	public BatteryStatus getBatteryStatus()
	{
		return mDoorLockDevice.getBatteryStatus();
	}

	
	@Override
	public int getShutoutTimer()
	{
		return mDoorLockDevice.getShutoutTimer();
	}

	
	@Override
	public List<Integer> getShutoutTimerValues()
	{
		return mDoorLockDevice.getShutoutTimerValues();
	}

	
	@Override
	public List<String> getShutoutTimerDisplayValues()
	{
		return mDoorLockDevice.getShutoutTimerDisplayValues();
	}

	
	@Override
	public DoorLock.LockVolume getVolume()
	{
		return mDoorLockDevice.getVolume();
	}

	
	@Override
	public String getLastActionDescription()
	{
		return mDoorLockDevice.getLastActionDescription();
	}

	
	@Override
	public String getLocalizedText(String text)
	{
		return mDoorLockDevice.gettext(text);
	}

	
	/**
	 * Fixed capacity for this lock model; it is not read from the lock.
	 */
	@Override
	public int maxUsers()
	{
		return 249;
	}

	
	@Override
	public List<HistoryInfo> getHistory()
	{
		return mDoorLockDevice.getHistory();
	}

	
	@Override
	public List<UserInfo> getUsers()
	{
		return mDoorLockDevice.getUsers();
	}


	/**
	 * Sends GET_USERS and blocks the calling thread for up to ten seconds, until handleDataToUi
	 * reaches the end of the users response. Returns false if the command could not be sent or no
	 * complete response arrived in time, and true once the user list on the device has been
	 * rebuilt.
	 */
	@Override
	public boolean requestUsers()
	{
		// Reset before sending, so a success left over from an earlier request is not read as this
		// one's.
		mRequestSucceeded.set(false);
		// Set before sending, because handleDataToUi drops any users response that arrives while
		// this is false.
		mRequestingUserList.set(true);
		
		if (!mDoorLockDevice.sendCommand("GET_USERS", true, false))
		{
			// Cleared on send failure, so a late response is not treated as awaited.
			mRequestingUserList.set(false);
			return false;
		}
		
		try
		{
			synchronized (mRequestingUserList)
			{
				// Waits on the same object that handleDataToUi notifies. The wait ends on notify
				// or after 10 000 ms, and only mRequestSucceeded tells the two cases apart.
				mRequestingUserList.wait(10 * 1000);
			}
		}
		catch (InterruptedException e)
		{
			// timeout or problem so return
		}
		
		// Cleared after the wait, so later users responses that nobody asked for are ignored.
		mRequestingUserList.set(false);

		return mRequestSucceeded.get();
	}
	
	
	/**
	 * Same blocking pattern as requestUsers, for GET_HISTORY. On success the device's history has
	 * been cleared and refilled in response order.
	 */
	@Override
	public boolean requestHistory()
	{
		mRequestSucceeded.set(false);
		mRequestingHistory.set(true);
		
		if (!mDoorLockDevice.sendCommand("GET_HISTORY", true, false))
		{
			mRequestingHistory.set(false);
			return false;
		}
		
		try
		{
			synchronized (mRequestingHistory)
			{
				mRequestingHistory.wait(10 * 1000);
			}
		}
		catch (InterruptedException e)
		{
			// timeout or problem so return
		}
		
		mRequestingHistory.set(false);

		return mRequestSucceeded.get();
	}
	

	/**
	 * Capability flags tell callers which settings this lock supports. Each flag that returns true
	 * here has a setDevice counterpart that sends SET_LOCK_PROPERTY.
	 */
	@Override
	public boolean hasLanguage()
	{
		return true;
	}

	
	@Override
	public boolean hasAutoLockTime()
	{
		return true;
	}

	
	/**
	 * The false flags mark features this adapter does not offer; the matching setters for schedule
	 * lockout and log item count return false.
	 */
	@Override
	public boolean hasDateRangeSchedule()
	{
		return false;
	}

	
	@Override
	public boolean hasScheduleLockOut()
	{
		return false;
	}

	
	@Override
	public boolean hasLockModes()
	{
		return true;
	}

	
	@Override
	public boolean hasLogFailedAttempts()
	{
		return true;
	}

	
	@Override
	public boolean hasWrongCodeAttempts()
	{
		return true;
	}

	
	@Override
	public boolean hasShutoutTimer()
	{
		return true;
	}

	
	@Override
	public boolean hasIndicatorLed()
	{
		return true;
	}

	
	@Override
	public boolean hasVolume()
	{
		return true;
	}

	
	@Override
	public boolean hasOneTouchLocking()
	{
		return true;
	}

	
	@Override
	public boolean hasPrivacyButton()
	{
		return true;
	}

	
	@Override
	public boolean hasNumberLogItems()
	{
		return false;
	}

	
	/**
	 * Custom settings are reported as absent, yet the getter and the setter still pass through to
	 * the device.
	 */
	@Override
	public boolean hasCustomSettings()
	{
		return false;
	}

	
	@Override
	public List<CustomSetting> getCustomSettings()
	{
		return mDoorLockDevice.getCustomSettings();
	}

	
	/**
	 * Sends GET_LOCK_PROPERTIES and marks the device uninitialized until the properties response
	 * has been parsed. With get true it returns right after sending, and the response is applied
	 * later with no one waiting; with get false it blocks for up to ten seconds, like
	 * requestUsers. Unlike users and history, the properties response is applied whether or not a
	 * request is flagged as pending.
	 */
	@Override
	public boolean requestLockSettings(boolean get)
	{
		// Cleared here and set again only at the end of the properties response, so isInitialized
		// tells whether a full settings read has completed.
		mDoorLockDevice.setIsInitialized(false);
		mRequestSucceeded.set(false);
		mLoginReceived.set(false);
		mRequestingLockSettings.set(true);
		
		if (!mDoorLockDevice.sendCommand("GET_LOCK_PROPERTIES", true, false))
		{
			mRequestingLockSettings.set(false);
			return false;
		}
		
		// Asynchronous mode: the requesting flag stays set until handleDataToUi clears it at the
		// end of the response.
		if (get)
		{
			return true;
		}
		
		try
		{
			synchronized (mRequestingLockSettings)
			{
				mRequestingLockSettings.wait(10 * 1000);
			}
		}
		catch (InterruptedException e)
		{
			// timeout or problem so return
		}
		
		mRequestingLockSettings.set(false);

		return mRequestSucceeded.get();
	}

	
	/**
	 * Clamps to what the lock accepts: a negative value becomes 0 (off), 1 to 9 becomes 10, and
	 * anything above 240 becomes 240. For example, 5 is sent as 10 and 300 as 240.
	 */
	@Override
	public boolean setDeviceAutoLockTime(int value)
	{
		int newValue = value; // seconds
		
		if (newValue < 0)
			newValue = 0;
		else if (newValue > 0 && newValue < 10)
			newValue = 10;
		else if (newValue > 240)
			newValue = 240;
		
		// Stored as pending; the device value changes only when the SET_LOCK_PROPERTY response
		// reports Success.
		mAutoLockTime = newValue;
		
		// Every property setter uses the same two-parameter block: PROPERTY names the lock
		// property and PROPERTY_VALUE carries the value as text.
		return mDoorLockDevice.sendCommand("SET_LOCK_PROPERTY", true, false, "<param><name>PROPERTY</name><value type=\"STRING\"><static>AutoRelockTimeout</static></value></param>" +
				 															 "<param><name>PROPERTY_VALUE</name><value type=\"STRING\"><static>" + newValue + "</static></value></param>");
	}

	
	@Override
	public boolean setDeviceLanguage(String language)
	{
		mLanguage = language;

		// The language goes out as its one-based position in getLanguageValues, so Spanish at
		// index 1 is sent as 2.
		int index = getLanguageValues().indexOf(language) + 1;
		return mDoorLockDevice.sendCommand("SET_LOCK_PROPERTY", true, false, "<param><name>PROPERTY</name><value type=\"STRING\"><static>Language</static></value></param>" +
																			 "<param><name>PROPERTY_VALUE</name><value type=\"STRING\"><static>" + index + "</static></value></param>");
	}

	
	@Override
	public boolean setDeviceLockMode(DoorLock.LockMode value)
	{
		mLockMode = value;
		
		// The enum ordinal is the OperatingMode value; the parser turns the number back into a
		// mode with LockMode's int-based valueOf.
		int newValue = value.ordinal();
		return mDoorLockDevice.sendCommand("SET_LOCK_PROPERTY", true, false, "<param><name>PROPERTY</name><value type=\"STRING\"><static>OperatingMode</static></value></param>" +
																			 "<param><name>PROPERTY_VALUE</name><value type=\"STRING\"><static>" + newValue + "</static></value></param>");
	}

	
	@Override
	public boolean setDeviceLogFailedAttempts(boolean value)
	{
		mIsLogFailedAttempts = value;
		
		// Boolean settings go to the lock as 1 or 0.
		int newValue = value ? 1 : 0;
		return mDoorLockDevice.sendCommand("SET_LOCK_PROPERTY", true, false, "<param><name>PROPERTY</name><value type=\"STRING\"><static>EnableLogging</static></value></param>" +
																			 "<param><name>PROPERTY_VALUE</name><value type=\"STRING\"><static>" + newValue + "</static></value></param>");
	}

	
	@Override
	public boolean setDeviceWrongCodeAttempts(int value)
	{
		// Clamped to 1..7, the range published in the constructor: 0 becomes 1 and 9 becomes 7.
		int newValue = value;
		
		if (newValue < 1)
			newValue = 1;
		else if (newValue > 7)
			newValue = 7;
		
		mWrongCodeAttempts = newValue;
		
		return mDoorLockDevice.sendCommand("SET_LOCK_PROPERTY", true, false, "<param><name>PROPERTY</name><value type=\"STRING\"><static>WrongCodeEntryLimit</static></value></param>" +
				 															 "<param><name>PROPERTY_VALUE</name><value type=\"STRING\"><static>" + newValue + "</static></value></param>");
	}

	
	/**
	 * Not supported by this lock: returns false without sending anything.
	 */
	@Override
	public boolean setDeviceNumberLogItems(int value)
	{
		return false;
	}

	
	@Override
	public boolean setDeviceShutoutTimer(int value)
	{
		// Clamped to 10..250 seconds, so 5 is sent as 10 and 300 as 250. The value stays pending
		// until the SET response commits it.
		int newValue = value; // seconds
		
		if (newValue < 10)
			newValue = 10;
		else if (newValue > 250)
			newValue = 250;
		
		mShutoutTimer = newValue;
		
		return mDoorLockDevice.sendCommand("SET_LOCK_PROPERTY", true, false, "<param><name>PROPERTY</name><value type=\"STRING\"><static>ShutdownTime</static></value></param>" +
																			 "<param><name>PROPERTY_VALUE</name><value type=\"STRING\"><static>" + newValue + "</static></value></param>");
	}

	
	@Override
	public boolean setDeviceIndicatorLed(boolean value)
	{
		// Pending until confirmed, and sent as 1 or 0 under InsideEscutcheonLED.
		mIsIndicatorLed = value;
		
		int newValue = value ? 1 : 0;
		return mDoorLockDevice.sendCommand("SET_LOCK_PROPERTY", true, false, "<param><name>PROPERTY</name><value type=\"STRING\"><static>InsideEscutcheonLED</static></value></param>" +
																			 "<param><name>PROPERTY_VALUE</name><value type=\"STRING\"><static>" + newValue + "</static></value></param>");
	}

	
	@Override
	public boolean setDeviceOneTouchLocking(boolean value)
	{
		// Pending until confirmed, and sent as 1 or 0 under OneTouchLocking.
		mIsOneTouchLocking = value;
		
		int newValue = value ? 1 : 0;
		return mDoorLockDevice.sendCommand("SET_LOCK_PROPERTY", true, false, "<param><name>PROPERTY</name><value type=\"STRING\"><static>OneTouchLocking</static></value></param>" +
																			 "<param><name>PROPERTY_VALUE</name><value type=\"STRING\"><static>" + newValue + "</static></value></param>");
	}

	
	@Override
	public boolean setDevicePrivacyButton(boolean value)
	{
		// Pending until confirmed, and sent as 1 or 0 under PrivacyMode.
		mIsPrivacyButton = value;
		
		int newValue = value ? 1 : 0;
		return mDoorLockDevice.sendCommand("SET_LOCK_PROPERTY", true, false, "<param><name>PROPERTY</name><value type=\"STRING\"><static>PrivacyMode</static></value></param>" +
																			 "<param><name>PROPERTY_VALUE</name><value type=\"STRING\"><static>" + newValue + "</static></value></param>");
	}

	
	@Override
	public boolean setDeviceVolume(DoorLock.LockVolume value)
	{
		mLockVolume = value;
		
		// Turns the zero-based enum ordinal into the lock's one-based value; the clamp below caps
		// the result at 3 for any constant past the third. The property parser undoes the shift by
		// subtracting one.
		int newValue = value.ordinal() + 1; // 0 is not valid - 1, 2 or 3
		
		if (newValue < 1)
			newValue = 1;
		else if (newValue > 3)
			newValue = 3;
		
		return mDoorLockDevice.sendCommand("SET_LOCK_PROPERTY", true, false, "<param><name>PROPERTY</name><value type=\"STRING\"><static>SilentMode</static></value></param>" +
				 															 "<param><name>PROPERTY_VALUE</name><value type=\"STRING\"><static>" + newValue + "</static></value></param>");
	}

	/**
	 * Stores the value as the Login PIN through UPDATE_PROPERTY, then sends GET_LOGIN so that
	 * handleDataToUi refreshes the admin code cached on the device. It returns false only when the
	 * first command fails, because the result of GET_LOGIN is not checked. The GET_LOGIN response
	 * also marks the device ready, clears updating and fires the listener.
	 */
	@Override
	public boolean setDeviceAdminCode(String value)
	{
		if (!mDoorLockDevice.sendCommand("UPDATE_PROPERTY", true, false, "<param><name>Name</name><value type=\"STRING\"><static>Login PIN</static></value></param>" +
																		 "<param><name>Value</name><value type=\"STRING\"><static>" + value + "</static></value></param>"))
			return false;
		
		mDoorLockDevice.sendCommand("GET_LOGIN", true, false);
		return true;
	}

	
	@Override
	public boolean isScheduleLockoutEnabled()
	{
		return mDoorLockDevice.isScheduleLockoutEnabled();
	}

	
	/**
	 * Schedule lockout is not supported: returns false, which matches hasScheduleLockOut.
	 */
	@Override
	public boolean setDeviceScheduleLockoutEnabled(boolean value)
	{
		return false;
	}

	
	@Override
	public boolean setDeviceCustomSetting(String name, String value)
	{
		return mDoorLockDevice.setDeviceCustomSetting(name, value);
	}

	
	/**
	 * Adding, removing and editing users, passcodes included, are all reported as enabled; the
	 * request methods below build the parameters the lock expects.
	 */
	@Override
	public boolean isAddOrRemoveUserEnabled()
	{
		return true;
	}

	
	@Override
	public boolean isEditUserEnabled()
	{
		return true;
	}

	
	@Override
	public boolean isEditUserPasscodeEnabled()
	{
		return true;
	}

	
	/**
	 * Sends ADD_USER with the user's name, status, PIN and schedule as XML parameters, without the
	 * LOCK_SLOT that requestEditUser adds. Name and PIN are free text, so they are XML-escaped;
	 * the numeric fields come from the helper methods at the end of the class. refreshList is
	 * passed straight through as sendCommand's second argument.
	 */
	@Override
	public boolean requestAddUser(UserInfo user, boolean refreshList)
	{
		StringBuilder sb = new StringBuilder();
		
    	// Example: a user allowed from 08:30 to 17:30 with only days[0] set gets ALL_DAY_ACCESS 0,
    	// DOW_MASK 1000000, START_HOUR 8, START_MINUTE 30, NUMBER_OF_HOURS 9 and NUMBER_OF_MINUTES
    	// 0.
    	sb.append("<param><name>USER_NAME</name><value type=\"STRING\"><static>").append(StringUtil.addEncodedXMLCharacters(user.userName)).append("</static></value></param>")
    	  .append("<param><name>STATUS</name><value type=\"STRING\"><static>").append(getUserStatus(user)).append("</static></value></param>")
          .append("<param><name>PIN</name><value type=\"STRING\"><static>").append(StringUtil.addEncodedXMLCharacters(user.passcode)).append("</static></value></param>")
          .append("<param><name>ALL_DAY_ACCESS</name><value type=\"STRING\"><static>").append(getAllDayAccess(user)).append("</static></value></param>")
          .append("<param><name>DOW_MASK</name><value type=\"STRING\"><static>").append(getDowMask(user)).append("</static></value></param>")
          .append("<param><name>START_HOUR</name><value type=\"STRING\"><static>").append(getStartHour(user)).append("</static></value></param>")
          .append("<param><name>START_MINUTE</name><value type=\"STRING\"><static>").append(getStartMinute(user)).append("</static></value></param>")
          .append("<param><name>NUMBER_OF_HOURS</name><value type=\"STRING\"><static>").append(getNumberHours(user)).append("</static></value></param>")
          .append("<param><name>NUMBER_OF_MINUTES</name><value type=\"STRING\"><static>").append(getNumberMinutes(user)).append("</static></value></param>");
		
		return mDoorLockDevice.sendCommand("ADD_USER", refreshList, false, sb.toString());
	}

	
	/**
	 * Same parameters as requestAddUser, preceded by LOCK_SLOT set to user.userID, which is the
	 * slot number parsed from the users response and identifies the entry to change.
	 */
	@Override
	public boolean requestEditUser(UserInfo user, boolean refreshList)
	{
		StringBuilder sb = new StringBuilder();
		
    	sb.append("<param><name>LOCK_SLOT</name><value type=\"STRING\"><static>").append(user.userID).append("</static></value></param>")
    	  .append("<param><name>USER_NAME</name><value type=\"STRING\"><static>").append(StringUtil.addEncodedXMLCharacters(user.userName)).append("</static></value></param>")
    	  .append("<param><name>STATUS</name><value type=\"STRING\"><static>").append(getUserStatus(user)).append("</static></value></param>")
          .append("<param><name>PIN</name><value type=\"STRING\"><static>").append(StringUtil.addEncodedXMLCharacters(user.passcode)).append("</static></value></param>")
          .append("<param><name>ALL_DAY_ACCESS</name><value type=\"STRING\"><static>").append(getAllDayAccess(user)).append("</static></value></param>")
          .append("<param><name>DOW_MASK</name><value type=\"STRING\"><static>").append(getDowMask(user)).append("</static></value></param>")
          .append("<param><name>START_HOUR</name><value type=\"STRING\"><static>").append(getStartHour(user)).append("</static></value></param>")
          .append("<param><name>START_MINUTE</name><value type=\"STRING\"><static>").append(getStartMinute(user)).append("</static></value></param>")
          .append("<param><name>NUMBER_OF_HOURS</name><value type=\"STRING\"><static>").append(getNumberHours(user)).append("</static></value></param>")
          .append("<param><name>NUMBER_OF_MINUTES</name><value type=\"STRING\"><static>").append(getNumberMinutes(user)).append("</static></value></param>");
		
		return mDoorLockDevice.sendCommand("UPDATE_USER", refreshList, false, sb.toString());
	}

	
	/**
	 * Removes the user in the given slot; userId is the same slot number that UserInfo.userID
	 * holds.
	 */
	@Override
	public boolean requestDeleteUser(int userId, boolean refreshList)
	{
		String params = "<param><name>LOCK_SLOT</name><value type=\"STRING\"><static>" + userId + "</static></value></param>";
		
		return mDoorLockDevice.sendCommand("REMOVE_USER", refreshList, false, params);
	}

	
	/**
	 * Passes a variable value to the setter that matches its id. Any exception from a setter, such
	 * as one caused by a non-numeric battery value, is logged here, so the caller never sees it.
	 */
	@Override
	public void handleVariableChanged(Variable variable)
	{
		try
		{
			if (variable.getId() == STATUS_VARIABLE)
			{
				setLockStatus(variable.getValue());
			}
			else if (variable.getId() == BATTERY_VARIABLE)
			{
				setBatteryStatus(variable.getValue());
			}
			else if (variable.getId() == LAST_ACTION_DESC_VARIABLE)
			{
				setLastActionDescription(variable.getValue());
			}
		}
		catch (Exception e)
		{
			Ln.e(TAG, e, "Problem with variableChanged handler");
		}
	}

	
    /**
     * Maps 0, 1 and 2 to UNLOCKED, LOCKED and FAULT; any other text becomes UNKNOWN. The listener
     * fires only outside a refresh and only when the mapped status differs from the previous one,
     * so repeated identical reports stay silent.
     */
    private void setLockStatus(String value)
    {
    	// Captured before the update so that the change check below compares against the previous
    	// state.
    	LockStatus oldLockStatus = mDoorLockDevice.getLockStatus();
    	
		if (value.equals("0"))
		{
			mDoorLockDevice.setLockStatus(LockStatus.UNLOCKED);
		}
		else if (value.equals("1"))
		{
			mDoorLockDevice.setLockStatus(LockStatus.LOCKED);
		}
		else if (value.equals("2"))
		{
			mDoorLockDevice.setLockStatus(LockStatus.FAULT);
		}
		else
		{
			mDoorLockDevice.setLockStatus(LockStatus.UNKNOWN);
		}
		
		// Only notify listener if value changed and we're not inititalizing
		if (mDoorLockDevice.isUpdating())
			return;
		
        Device.OnDeviceUpdateListener listener = mDoorLockDevice.getOnUpdateListener();

        if ((oldLockStatus != mDoorLockDevice.getLockStatus()) && (listener != null))
        {
            listener.onDeviceUpdated(mDoorLockDevice);
        }
    }

    
    /**
     * Treats the value as a percentage: 10 or less is CRITICAL, 11 to 26 is WARNING, and above 26
     * is NORMAL, so 26 gives WARNING and 27 NORMAL. A non-numeric value makes parseInt throw
     * before anything is set, which leaves the status unchanged and is logged by
     * handleVariableChanged.
     */
    private void setBatteryStatus(String value)
    {
    	BatteryStatus oldBatteryStatus = mDoorLockDevice.getBatteryStatus();
    	int percentage = Integer.parseInt(value); 
    	
        if (percentage <= 10)
        {
            mDoorLockDevice.setBatteryStatus(BatteryStatus.CRITICAL);
        }
        else if (percentage <= 26)
        {
            mDoorLockDevice.setBatteryStatus(BatteryStatus.WARNING);
        }
        else
        {
            mDoorLockDevice.setBatteryStatus(BatteryStatus.NORMAL);
        }
		
		// Only notify listener if value changed and we're not inititalizing
		if (mDoorLockDevice.isUpdating())
			return;
		
        Device.OnDeviceUpdateListener listener = mDoorLockDevice.getOnUpdateListener();

        if ((oldBatteryStatus != mDoorLockDevice.getBatteryStatus()) && (listener != null))
        {
            listener.onDeviceUpdated(mDoorLockDevice);
        }
    }

    
    /**
     * Unlike the other two setters, this one notifies on every value that arrives outside a
     * refresh, even when the value is unchanged.
     */
    private void setLastActionDescription(String value)
    {
		mDoorLockDevice.setLastActionDescription(value);
		
		// Only notify listener if we're not inititalizing
		if (mDoorLockDevice.isUpdating())
			return;
		
        Device.OnDeviceUpdateListener listener = mDoorLockDevice.getOnUpdateListener();

        if (listener != null)
        {
            listener.onDeviceUpdated(mDoorLockDevice);
        }
    }

	/*  Parses the XML responses to the commands sent to the lock and
	 *  caches the user list, history and lock settings on the device
	 */
	@Override
	public void handleDataToUi(Variable variable)
	{
		// user and info hold the record being built between its start and end tags; they live
		// across loop passes so that child elements can fill them in.
		UserInfo user = null;
		HistoryInfo info = null;
		XmlPullParser parser;
		
		try
		{
			// A fresh parser per call, reading the payload as one XML document; if setup fails,
			// the whole payload is dropped.
			parser = XmlPullParserFactory.newInstance().newPullParser();
			parser.setInput(new StringReader(variable.getValue()));
		}
		catch (Exception e)
		{
			Ln.e(TAG, e, "Problem with dataToUi handler");
			return;
		}
		
		// Mode flags set by the command attribute of a response tag; they decide how later start
		// and end tags are read.
		boolean processingUsers = false;
		boolean processingHistory = false;
		boolean processingProps = false;
		// Schedule fields for the current user, reset at each user tag. The defaults, a 0:00 start
		// and a span of 23 h 59 min, give a window of 00:00 to 23:59 when the lock omits them.
		int hours = 0;
		int minutes = 0;
		int numberOfHours = 23;
		int numberOfMinutes = 59;
		// History entries get sequential ids from 1 in document order, so an id is unique only
		// within one response.
		int eventID = 1;
		
		try
    	{
			while (true)
    		{
				int eventType = parser.next();
				
    			if (eventType == XmlPullParser.END_DOCUMENT)
    			{
					break;
    			}
    			else if (eventType == XmlPullParser.START_TAG)
    			{
    				String name = parser.getName();
					if (name.equalsIgnoreCase("response"))
					{
						// The command attribute picks the mode. In the three list modes, continue
						// skips the response element itself, so it never reaches the child-element
						// checks below.
						String command = parser.getAttributeValue("", "command");
						if (command != null && command.equalsIgnoreCase("GET_USERS"))
						{
							processingUsers = true;
							continue;
						}
						else if (command != null && command.equalsIgnoreCase("GET_HISTORY"))
						{
							processingHistory = true;
							continue;
						}
						else if (command != null && command.equalsIgnoreCase("GET_LOGIN"))
						{
							// Reads the first event inside the element. Text means the lock has a
							// login PIN, which is cached as the admin code; an empty element
							// yields END_TAG, and the code is cleared.
							eventType = parser.next();
							
							if (eventType == XmlPullParser.TEXT)
							{
								mDoorLockDevice.setAdminCodeRequired(true);
								mDoorLockDevice.setAdminCode(parser.getText());
							}
							else
							{
								mDoorLockDevice.setAdminCodeRequired(false);
								mDoorLockDevice.setAdminCode("");
							}
							
							// Completes a getUpdatedInfo refresh; from here on, the variable
							// setters notify the listener.
							mDoorLockDevice.setIsReady(true);
				    		mDoorLockDevice.setIsUpdating(false);
							Device.OnDeviceUpdateListener listener = mDoorLockDevice.getOnUpdateListener();
							
					        if (listener != null)
					        {
					            listener.onDeviceUpdated(mDoorLockDevice);
					        }
						}
						else if (command != null && command.equalsIgnoreCase("GET_LOCK_PROPERTIES"))
						{
							processingProps = true;
							continue;
						}
						else if (command != null && command.equalsIgnoreCase("SET_LOCK_PROPERTY"))
						{
							// The result attribute decides whether the pending fields become the
							// device's values. All ten are copied at once, not only the property
							// just set.
							String result = parser.getAttributeValue("", "result");
							
							if (result.equalsIgnoreCase("Success"))
							{
	            				mDoorLockDevice.setAutoLockTime(mAutoLockTime);
	            				mDoorLockDevice.setLockMode(mLockMode);
	            				mDoorLockDevice.setLogFailedAttempts(mIsLogFailedAttempts);
	            				mDoorLockDevice.setWrongCodeAttempts(mWrongCodeAttempts);
	            				mDoorLockDevice.setShutoutTimer(mShutoutTimer);
	            				mDoorLockDevice.setLanguage(mLanguage);
	            				mDoorLockDevice.setVolume(mLockVolume);
	            				mDoorLockDevice.setOneTouchLocking(mIsOneTouchLocking);
	            				mDoorLockDevice.setPrivacyButton(mIsPrivacyButton);
	            				mDoorLockDevice.setIndicatorLed(mIsIndicatorLed);
							}
							else
							{
								// revert back to old values when SET fails
	            				mAutoLockTime = mDoorLockDevice.getAutoLockTime();
	            				mLockMode = mDoorLockDevice.getLockMode();
	            				mIsLogFailedAttempts = mDoorLockDevice.isLogFailedAttempts();
	            				mWrongCodeAttempts = mDoorLockDevice.getWrongCodeAttempts();
	            				mShutoutTimer = mDoorLockDevice.getShutoutTimer();
	            				mLanguage = mDoorLockDevice.getLanguage();
	            				mLockVolume = mDoorLockDevice.getVolume();
	            				mIsOneTouchLocking = mDoorLockDevice.isOneTouchLocking();
	            				mIsPrivacyButton = mDoorLockDevice.isPrivacyButton();
	            				mIsIndicatorLed = mDoorLockDevice.isIndicatorLed();
							}
							
							// Fires in both cases, so the UI redraws with either the committed or
							// the restored values.
							Device.OnDeviceUpdateListener listener = mDoorLockDevice.getOnUpdateListener();
							
					        if (listener != null)
					        {
					            listener.onDeviceUpdated(mDoorLockDevice);
					        }
						}
					}
    				
					// Users mode: a response that nobody is waiting for is abandoned at once,
					// leaving the cached list untouched.
					if (processingUsers)
					{
						if (!mRequestingUserList.get())
						{
							return;
						}
						else if (name.equalsIgnoreCase("users"))
						{
							// The cached list is cleared only when the users element arrives, and
							// each closing user tag adds one record to it.
							mDoorLockDevice.clearUsers();
						}
						else if (name.equalsIgnoreCase("user"))
						{
							// Starts a new record and resets the schedule fields to their
							// defaults.
							user = new UserInfo();
							hours = 0;
							minutes = 0;
							numberOfHours = 23;
							numberOfMinutes = 59;
						}
						else if (name.equalsIgnoreCase("name"))
						{
							// next() moves to the element's text; for an empty element it lands on
							// the END_TAG, where getText returns null.
							parser.next();
							user.userName = parser.getText();
						}
						else if (name.equalsIgnoreCase("pin"))
						{
							parser.next();
							user.passcode = parser.getText();
							
							if (user.passcode == null)
							{
								user.passcode = "";
							}
						}
						else if (name.equalsIgnoreCase("slot"))
						{
							parser.next();
							String number = parser.getText();
							// A missing slot becomes 0, which also keeps the default-name rule
							// from applying to that user.
							user.userID = !TextUtils.isEmpty(number) ? Integer.parseInt(number) : 0;
						}
						else if (name.equalsIgnoreCase("status"))
						{
							parser.next();
							setUserStatus(user, parser.getText());
						}
						else if (name.equalsIgnoreCase("dowmask"))
						{
							parser.next();
							setUserScheduleDays(user, parser.getText());
						}
						else if (name.equalsIgnoreCase("alldayaccess"))
						{
							parser.next();
							setUserAllDayAccess(user, parser.getText());
						}
						else if (name.equalsIgnoreCase("starthour"))
						{
							parser.next();
							String number = parser.getText();
							// Empty fields fall back to the same defaults as the reset at the user
							// tag.
							hours = !TextUtils.isEmpty(number) ? Integer.parseInt(number) : 0;
						}
						else if (name.equalsIgnoreCase("numberofhours"))
						{
							parser.next();
							String number = parser.getText();
							numberOfHours = !TextUtils.isEmpty(number) ? Integer.parseInt(number) : 23;
						}
						else if (name.equalsIgnoreCase("startminute"))
						{
							parser.next();
							String number = parser.getText();
							minutes = !TextUtils.isEmpty(number) ? Integer.parseInt(number) : 0;
						}
						else if (name.equalsIgnoreCase("numberofminutes"))
						{
							parser.next();
							String number = parser.getText();
							numberOfMinutes = !TextUtils.isEmpty(number) ? Integer.parseInt(number) : 59;
						}
					}
					else if (processingHistory)
					{
						// History mode follows the users pattern: a response that nobody awaits is
						// abandoned without touching the cached history.
						if (!mRequestingHistory.get())
						{
							return;
						}
						else if (name.equalsIgnoreCase("events"))
						{
							// Cleared at the events element, then refilled as each event element
							// closes.
							mDoorLockDevice.clearHistory();
						}
						else if (name.equalsIgnoreCase("event"))
						{
							info = new HistoryInfo();
							info.historyID = eventID;
							eventID++;
						}
						else if (name.equalsIgnoreCase("text"))
						{
							parser.next();
							info.message = parser.getText();
						}
						else if (name.equalsIgnoreCase("date"))
						{
							parser.next();
							info.date = parser.getText();
						}
						else if (name.equalsIgnoreCase("time"))
						{
							parser.next();
							info.time = parser.getText();
						}
						else if (name.equalsIgnoreCase("user"))
						{
							parser.next();
							info.source = parser.getText();
						}
					}
					else if (processingProps)
					{
						// Property mode: each property's text is stored on the device and then
						// read back into its pending field, so after a settings read the two
						// agree.
						if (name.equalsIgnoreCase("AutoRelockTimeout"))
						{
							parser.next();
							int time = Integer.parseInt(parser.getText());
							
							mDoorLockDevice.setAutoLockTime(time);
							mAutoLockTime = mDoorLockDevice.getAutoLockTime();
						}
						else if (name.equalsIgnoreCase("EnableLogging"))
						{
							parser.next();
							// Boolean.parseBoolean returns true only for the text true, ignoring
							// case; any other text, digits included, gives false.
							boolean logging = Boolean.parseBoolean(parser.getText());
							
							mDoorLockDevice.setLogFailedAttempts(logging);
							mIsLogFailedAttempts = mDoorLockDevice.isLogFailedAttempts();
						}
						else if (name.equalsIgnoreCase("InsideEscutcheonLED"))
						{
							parser.next();
							
							// Only the text 1 turns the LED on; anything else turns it off.
							if (parser.getText().equals("1"))
							{
								mDoorLockDevice.setIndicatorLed(true);
							}
							else
							{
								mDoorLockDevice.setIndicatorLed(false);
							}
							
							mIsIndicatorLed = mDoorLockDevice.isIndicatorLed();
						}
						else if (name.equalsIgnoreCase("Language"))
						{
							parser.next();
							List<String> languages = getLanguageValues();
							int value = Integer.parseInt(parser.getText());

							// The lock's value is one-based: 1 selects the first language in the
							// list, 3 the third.
							mDoorLockDevice.setLanguage(languages.get(value-1));
							mLanguage = mDoorLockDevice.getLanguage();
						}
						else if (name.equalsIgnoreCase("OneTouchLocking"))
						{
							parser.next();
							boolean locking = Boolean.parseBoolean(parser.getText());

							mDoorLockDevice.setOneTouchLocking(locking);
							mIsOneTouchLocking = mDoorLockDevice.isOneTouchLocking();
						}
						else if (name.equalsIgnoreCase("OperatingMode"))
						{
							parser.next();
							// The numeric mode becomes an enum through LockMode's int-based
							// valueOf.
							DoorLock.LockMode mode = DoorLock.LockMode.valueOf(Integer.parseInt(parser.getText()));
							
							mDoorLockDevice.setLockMode(mode);
							mLockMode = mDoorLockDevice.getLockMode();
						}
						else if (name.equalsIgnoreCase("PrivacyMode"))
						{
							parser.next();
							boolean mode = Boolean.parseBoolean(parser.getText());
							
							mDoorLockDevice.setPrivacyButton(mode);
							mIsPrivacyButton = mDoorLockDevice.isPrivacyButton();
						}
						else if (name.equalsIgnoreCase("ShutdownTime"))
						{
							parser.next();
							int time = Integer.parseInt(parser.getText());

							mDoorLockDevice.setShutoutTimer(time);
							mShutoutTimer = mDoorLockDevice.getShutoutTimer();
						}
						else if (name.equalsIgnoreCase("SilentMode"))
						{
							parser.next();
							int volume = Integer.parseInt(parser.getText()); 							// 1-based on the lock
							mDoorLockDevice.setVolume(DoorLock.LockVolume.valueOf(volume-1)); 			// 0-based in LockVolume
							mLockVolume = mDoorLockDevice.getVolume();
						}
						else if (name.equalsIgnoreCase("WrongCodeEntryLimit"))
						{
							parser.next();
							int limit = Integer.parseInt(parser.getText());

							mDoorLockDevice.setWrongCodeAttempts(limit);
							mWrongCodeAttempts = mDoorLockDevice.getWrongCodeAttempts();
						}
					}
    			}

    			// End tags close records; the closing response tag finishes the request, and the
    			// return ends parsing of this payload.
    			if (eventType == XmlPullParser.END_TAG)
    			{
    				String name = parser.getName();
    				
    				if (processingUsers)
					{
    					if (name.equalsIgnoreCase("response"))
    					{
    						// The flag and notifyAll both happen under the monitor the requester
    						// waits on, so the waiting thread sees success when it wakes.
    						synchronized (mRequestingUserList)
    						{
								mRequestSucceeded.set(true);
								mRequestingUserList.notifyAll();
    						}
    						
    						return;
    					}
    					
    					if (name.equalsIgnoreCase("user"))
    					{
    						// Skips a closing user tag that has no record behind it.
    						if (user == null)
    							continue;
							
							// Builds HH:mm strings from the collected fields: a start of 8 and 30
							// with a 9 h 0 min span gives 08:30 and 17:30.
							setStartTime(user, String.format("%02d", hours) + ":" + String.format("%02d", minutes));
							setEndTime(user, String.format("%02d", hours + numberOfHours) + ":" + String.format("%02d", minutes + numberOfMinutes));
							
							// An unnamed user with a real slot gets a default label made of the
							// localized base name plus the slot number, so slot 5 becomes the base
							// name followed by 5.
							if (TextUtils.isEmpty(user.userName) && user.userID > 0 && mContext != null)
							{
								user.userName = String.format("%s %d", mContext.getString(R.string.dir_yale_lock_default_name), user.userID);
							}
							
							// Records still without a name, such as an unnamed one in slot 0, are
							// logged and dropped.
							if (!TextUtils.isEmpty(user.userName))
							{
								mDoorLockDevice.addUser(user);
							}
							else
							{
								Ln.e(TAG, "Bad user");
							}
						}
    				}
    				else if (processingHistory)
					{
    					if (name.equalsIgnoreCase("response"))
    					{
    						synchronized (mRequestingHistory)
    						{
								mRequestSucceeded.set(true);
								mRequestingHistory.notifyAll();
    						}
    						
    						return;
    					}
    					
    					if (name.equalsIgnoreCase("event"))
						{
							// The event is added when it closes, after its child fields have been
							// filled.
							mDoorLockDevice.addHistory(info);
						}
    				}
					else if (processingProps)
					{
    					if (name.equalsIgnoreCase("response"))
    					{
							// Marked as loaded before the requester is woken, so it sees
							// isInitialized as true.
							mDoorLockDevice.setIsInitialized(true);
							
    						synchronized (mRequestingLockSettings)
    						{
    							mRequestSucceeded.set(true);
    							mRequestingLockSettings.notifyAll();
							}
							
							// Cleared here too, because a request made with get true returned
							// without waiting and will not clear the flag itself.
							mRequestingLockSettings.set(false);
							
							Device.OnDeviceUpdateListener listener = mDoorLockDevice.getOnUpdateListener();
							
					        if (listener != null)
					        {
					            listener.onDeviceUpdated(mDoorLockDevice);
					        }
    						
    						return;
    					}
					}
    			}
    		}
    	}
		catch (XmlPullParserException e)
		{
			// A parse or conversion error stops processing partway through the response; a request
			// blocked on it then times out and returns false.
			Ln.e(TAG, e, "Problem with pull parser");
		}
		catch (Exception e)
		{
			Ln.e(TAG, e);
		}
	}

	
	/**
	 * Unrestricted users are sent as 1 (all day) and restricted ones as 0, the same encoding that
	 * setUserAllDayAccess reads.
	 */
	private int getAllDayAccess(DoorLock.UserInfo user)
	{
		return user.isRestrictedSchedule ? 0 : 1;
	}


	/**
	 * Seven characters, one for each entry of user.days in order; entries missing from a shorter
	 * array count as 0, so days true, false, true gives 1010000.
	 */
	private String getDowMask(DoorLock.UserInfo user)
	{
		StringBuilder sb = new StringBuilder();
		
		for (int x = 0; x < 7; x++)
		{
			if (x < user.days.length && user.days[x])
				sb.append("1");									// enabled day
			else
				sb.append("0");									// unchecked day
		}
		
		return sb.toString();
	}

	
	/**
	 * Start hour in the default time zone; it is 0 unless both start and end times are set, so an
	 * open schedule sends 0.
	 */
	private int getStartHour(DoorLock.UserInfo user)
	{
		int value = 0;
		
		if (user.startTime != null && user.endTime != null)
		{
			Calendar cal = Calendar.getInstance();
			cal.setTime(user.startTime);
			value = cal.get(Calendar.HOUR_OF_DAY);
		}
		
		return value;
	}
	
	
	private int getStartMinute(DoorLock.UserInfo user)
	{
		int value = 0;
		
		if (user.startTime != null && user.endTime != null)
		{
			Calendar cal = Calendar.getInstance();
			cal.setTime(user.startTime);
			value = cal.get(Calendar.MINUTE);
		}
		
		return value;
	}

	
	/**
	 * The span is the difference of the hour fields alone, with minutes handled by
	 * getNumberMinutes, so 08:30 to 17:30 gives 9 and 0.
	 */
	private int getNumberHours(DoorLock.UserInfo user)
	{
		int value = 0;
		
		if (user.startTime != null && user.endTime != null)
		{
			Calendar cal = Calendar.getInstance();
			cal.setTime(user.startTime);
			int start = cal.get(Calendar.HOUR_OF_DAY);
			cal.setTime(user.endTime);
			int end = cal.get(Calendar.HOUR_OF_DAY);
			value = end - start;
		}
		
		return value;
	}

	
	/**
	 * Difference of the minute fields alone: 08:15 to 17:45 gives 30.
	 */
	private int getNumberMinutes(DoorLock.UserInfo user)
	{
		int value = 0;
		
		if (user.startTime != null && user.endTime != null)
		{
			Calendar cal = Calendar.getInstance();
			cal.setTime(user.startTime);
			int start = cal.get(Calendar.MINUTE);
			cal.setTime(user.endTime);
			int end = cal.get(Calendar.MINUTE);
			value = end - start;
		}
		
		return value;
	}

	
	/**
	 * Active users are sent as 1 and the rest as 0; setUserStatus reads the same encoding.
	 */
	private int getUserStatus(DoorLock.UserInfo user)
	{
		return (user.isActive) ? 1 : 0;
	}

	
	/**
	 * Parses an HH:mm string into a Date that carries only the time of day, on the epoch date in
	 * the default zone. A string that fails to parse leaves the previous endTime in place.
	 */
	private void setEndTime(DoorLock.UserInfo user, String timeString)
	{
		try
    	{
	        SimpleDateFormat format = new SimpleDateFormat("HH:mm");
	        user.endTime = format.parse(timeString);
    	}
    	catch (ParseException e)
    	{
    		// do nothing
    	}  
    }

	
	/**
	 * An empty value or 1 means all-day access; any other value marks the user's schedule as
	 * restricted.
	 */
	private void setUserAllDayAccess(DoorLock.UserInfo user, String value)
	{
		if (TextUtils.isEmpty(value))
		{
			user.isRestrictedSchedule = false;
		}
		else
		{
			if (value.equalsIgnoreCase("1"))
			{
				user.isRestrictedSchedule = false;
			}
			else
			{
				user.isRestrictedSchedule = true;
			}
		}
	}

	
	/**
	 * Reads a seven-character mask where 0 clears a day and any other character sets it, so
	 * 0110000 sets entries 1 and 2 and clears the rest. An empty value, or positions past the end
	 * of a shorter string, leave those days untouched.
	 */
	private void setUserScheduleDays(DoorLock.UserInfo user, String value)
	{
		if (TextUtils.isEmpty(value))
		{
			return;
		}
		else
		{
			for (int inx = 0; inx < 7; inx++)
			{
				if (inx < value.length())
				{
					char ch = value.charAt(inx);
					
					if (ch == '0')
						user.days[inx] = false;
					else
						user.days[inx] = true;
				}
			}
		}
	}

	
	/**
	 * Only the text 1, in any case, marks a user active; an empty or other value makes the user
	 * inactive.
	 */
	private void setUserStatus(DoorLock.UserInfo user, String value)
	{
		if (TextUtils.isEmpty(value))
		{
			user.isActive = false;
		}
		else
		{
			if (value.equalsIgnoreCase("1"))
			{
				user.isActive = true;
			}
			else
			{
				user.isActive = false;
			}
		}
	}

	
	/**
	 * Counterpart of setEndTime for the start of the access window; on a parse failure the
	 * previous startTime stays.
	 */
	private void setStartTime(DoorLock.UserInfo user, String timeString)
	{
		try
    	{
	        SimpleDateFormat format = new SimpleDateFormat("HH:mm");
	        user.startTime = format.parse(timeString);
    	}
    	catch (ParseException e)
    	{
    		// do nothing
    	}  
    }
}
