/*
 * Models a door lock controller: it keeps a cached picture of the lock's status, capabilities,
 * settings, users, custom settings and history, fills it from XML sent by the controller, and
 * turns user actions into named commands carrying XML parameter blocks. Two XML entry points feed
 * the cache: onDeviceCommandResult reads command replies with lock_state and lock_setup sections,
 * and onDataToUI reads pushed messages, one wrapper element per call, unless a DataHandler is
 * installed, which then receives the data instead. requestUsers, requestHistory and
 * requestLockSettings block for up to ten seconds on a monitor that onDataToUI notifies when the
 * matching list closes, and user, custom setting and history lists arriving while no such request
 * is open are dropped. User and history lists are guarded by their own monitors and handed out as
 * copies. The same state also serves as a contact device that counts as closed only while locked.
 */
package com.galdetix.director.device;

import android.text.TextUtils;

import com.galdetix.director.command.Command;
import com.galdetix.director.data.DeviceBinding;
import com.galdetix.director.data.Variable;
import com.galdetix.util.Ln;
import com.galdetix.util.StringUtil;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Serves both the DoorLock and the ContactDevice contracts from one set of fields, so a status
 * change parsed for the lock is also what the contact view reports.
 */
public class DoorLockDevice extends DirectorDevice implements DoorLock, ContactDevice {
    private static final String TAG = "DoorLockDevice";
	
    /**
     * Cached users; every add, clear, delete and update below synchronizes on this list, and
     * getUsers hands out a copy taken under the same lock.
     */
    private final ArrayList<UserInfo> mUserInfoList = new ArrayList<UserInfo>();
    /**
     * Cached history entries, guarded the same way as the user list and rebuilt whole each time an
     * accepted lock_history list opens.
     */
    private final ArrayList<HistoryInfo> mHistoryInfoList = new ArrayList<HistoryInfo>();
	/**
	 * Language choices, filled from language_values in the lock_setup reply or through
	 * setLanguageList.
	 */
	private final ArrayList<String> mLanguageList = new ArrayList<String>();
    /**
     * The choice lists from here down are each cleared and refilled from one comma-separated field
     * of the lock_setup reply; a reply that lacks a field, or sends it empty, keeps the previous
     * choices.
     */
    private final ArrayList<LockMode> mModeList = new ArrayList<LockMode>();
    private final ArrayList<Integer> mLogItemCountList = new ArrayList<Integer>();
    private final ArrayList<Integer> mAutoLockTimeList = new ArrayList<Integer>();
    private final ArrayList<String> mAutoLockTimeDisplayList = new ArrayList<String>();
    private final ArrayList<Integer> mWrongCodeAttemptsList = new ArrayList<Integer>();
    private final ArrayList<Integer> mShutoutTimerList = new ArrayList<Integer>();
    private final ArrayList<String> mShutoutTimerDisplayList = new ArrayList<String>();
    /**
     * Custom settings with names unique without regard to case; add and clear take this list's
     * monitor.
     */
    private final ArrayList<CustomSetting> mCustomSettingList = new ArrayList<CustomSetting>();
    
    /**
     * Goes true when a lock_setup section has been read to its closing tag; getUpdatedInfo sets it
     * back to false before asking again.
     */
    private boolean mIsReady = false;
    /**
     * True once a settings or custom settings list has closed in onDataToUI; requestLockSettings
     * sets it false at its start.
     */
    private boolean mIsInitialized = false;
    /**
     * True from getUpdatedInfo until the lock_setup section closes; while it is set, the status
     * and battery setters that take text do not call the listener, so one refresh produces one
     * notification.
     */
    private boolean mIsUpdating = false;
    private boolean mIsManagementOnly = false;

    /**
     * Capability flags, all filled from the lock_setup section of a command reply; each starts
     * false except mHasAdminCode, so before setup arrives the lock reports an app admin code and
     * no optional features.
     */
    private boolean mHasAdminCode = true;
    private boolean mHasScheduleLockout = false;
    private boolean mHasAutoLockTime = false;
    private boolean mHasLogItemsCount = false;
    private boolean mHasLockModes = false;
    private boolean mHasLogFailedAttempts = false;
    private boolean mHasWrongCodeAttempts = false;
    private boolean mHasShutoutTimer = false;
    private boolean mHasLanguage = false;
    private boolean mHasVolume = false;
    private boolean mHasOneTouchLocking = false;
    private boolean mHasPrivacyButton = false;
    private boolean mHasIndicatorLed = false;
    private boolean mHasDailySchedule = false;
    private boolean mHasDateRangeSchedule = false;
    /**
     * Upper bound used by requestAddUser; it stays 0 until setup sends max_users, so adds are
     * refused before then.
     */
    private int     mMaxUsers = 0;
    private boolean mHasSettings = false;
    private boolean mHasCustomSettings = false;
    private boolean mHasInternalHistory = false;
    /**
     * The current values from here down come from lock_state, lock_settings and the change
     * messages; the defaults shown stand until the first such message.
     */
    private BatteryStatus mBatteryStatus = BatteryStatus.NORMAL;
    private LockStatus mLockStatus = LockStatus.UNKNOWN;
    private String mLastActionDesc = null;
    /**
     * Starts as required with an empty code; a received admin_code sets both fields together:
     * non-blank text makes the code required and stores it trimmed, while blank or empty text
     * clears the code and marks it not required.
     */
    private boolean mIsAdminCodeRequired = true;
    private String mAdminCode = "";
    private int mAutoLockTime = 0;
    private int mNumberLogItems = 0; 
    private boolean mIsLockoutEnabled = false;
    private LockMode mLockMode = LockMode.NORMAL;
    private boolean mIsLogFailedAttempts = false;
    private int mWrongCodeAttempts = 0;
    private int mShutoutTimer = 0;
    private String mLanguage = "";
    private LockVolume mVolume = LockVolume.SILENT;
    private boolean mIsOneTouchLocking = false;
    private boolean mIsPrivacyButton = false;
    private boolean mIsIndicatorLed = false;
    /**
     * Permission flags that default to true and are overwritten by can_edit_user,
     * can_edit_user_pin and can_add_remove_user in the setup reply.
     */
    private boolean mIsEditUserEnabled = true;
    private boolean mIsEditUserPasscodeEnabled = true;
    private boolean mIsAddOrRemoveUserEnabled = true;
    
    /**
     * The three requesting flags double as wait/notify monitors between the requesting thread and
     * onDataToUI. Each kind has its own result flag (mRequestSucceeded is the user list's), so a
     * request of one kind does not clear the result of another that is still waiting.
     */
    private final AtomicBoolean mRequestSucceeded = new AtomicBoolean();
    /**
     * Result flag for a settings request; whichever of the lock_settings or lock_custom_settings
     * lists closes first sets it.
     */
    private final AtomicBoolean mLockSettingsSucceeded = new AtomicBoolean();
    /**
     * Result flag for a history request, set only when an accepted lock_history list closes.
     */
    private final AtomicBoolean mHistorySucceeded = new AtomicBoolean();
    /**
     * Set for the life of a users request; while it is false, onDataToUI returns at the lock_users
     * opening tag and leaves the cached users as they were.
     */
    private final AtomicBoolean mRequestingUserList = new AtomicBoolean();
    private final AtomicBoolean mRequestingLockSettings = new AtomicBoolean();
    private final AtomicBoolean mRequestingHistory = new AtomicBoolean();

    private UserInfo mCurrentUser = null;

    /**
     * When set, onDataToUI and onVariableChanged hand the variable to this handler and skip the
     * built-in XML parsing.
     */
    private DataHandler mDataHandler = null;

    /**
     * Clears under the list's own monitor, the same lock addCustomSettings takes, so a clear and
     * an add cannot interleave.
     */
    private void clearCustomSettings() {
    	synchronized (mCustomSettingList) {
    		mCustomSettingList.clear();
    	}
    }
    
    /**
     * Builds the seven-entry comma list sent as SCHEDULED_DAYS, one true or false per index of
     * userInfo.days, with indexes past the array's end sent as false. With days holding
     * true,false,true the result is true,false,true,false,false,false,false. The loop leaves a
     * trailing comma that the substring removes; the builder always holds at least 35 characters,
     * so lastComma is positive and the else branch is not reached.
     */
    private String getDowMask(UserInfo userInfo) {
    	StringBuilder retVal = new StringBuilder();
        for(int i = 0; i < 7; i++) {
        	if(i < userInfo.days.length && userInfo.days[i]) {
        		retVal.append("true,");
        	}
        	else {
        		retVal.append("false,");
        	}
        }
        int lastComma = retVal.length() - 1;
        if(lastComma > 0) {
        	return retVal.toString().substring(0, lastComma);
        }
        else {
        	return retVal.toString();
        }
    }
    
    /**
     * Day of month of endDate in the default time zone, or 0 when no end date is set; with no end
     * date the requests send 0 for all three end-date parts.
     */
    private int getEndDay(UserInfo userInfo) {
    	if(userInfo.endDate == null) return 0;
    	
    	Calendar cal = Calendar.getInstance();
    	cal.setTime(userInfo.endDate);
    	return cal.get(Calendar.DAY_OF_MONTH);
    }
    
    /**
     * Calendar counts months from 0, so one is added: a date in March has MONTH 2 and is sent as
     * 3, the reverse of the month - 1 in setEndDate.
     */
    private int getEndMonth(UserInfo userInfo) {
    	if(userInfo.endDate == null) return 0;
    	
    	Calendar cal = Calendar.getInstance();
    	cal.setTime(userInfo.endDate);
    	return cal.get(Calendar.MONTH) + 1;
    }
    
    /**
     * End time as minutes after midnight in the default time zone, so 17:45 gives 17 * 60 + 45 =
     * 1065. With no end time it returns 1439, which is 23 * 60 + 59, the last minute of the day;
     * getStartTime returns 0 for no start, so an unset window covers the whole day.
     */
    private int getEndTime(UserInfo userInfo) {
    	if(userInfo.endTime == null) return 1439;
    	
    	Calendar cal = Calendar.getInstance();
    	cal.setTime(userInfo.endTime);
    	int minutes = cal.get(Calendar.HOUR_OF_DAY) * 60;
    	minutes = minutes + cal.get(Calendar.MINUTE);
    	return minutes;
    }
    
    /**
     * Year of endDate, or 0 when unset; setEndDate treats a zero year as no date, so 0 comes back
     * as an absent date.
     */
    private int getEndYear(UserInfo userInfo) {
    	if(userInfo.endDate == null) return 0;
    	
    	Calendar cal = Calendar.getInstance();
    	cal.setTime(userInfo.endDate);
    	return cal.get(Calendar.YEAR);
    }
    
    /**
     * Only DATE_RANGE maps to date_range; DAILY and a null type both go out as daily, and
     * setUserScheduleType reads these same two words back.
     */
    private String getScheduleType(UserInfo userInfo) {
    	String retVal = "daily";
    	if(userInfo.scheduleType == ScheduleType.DATE_RANGE) {
    		retVal = "date_range";
    	}
    	return retVal;
    }
    
    /**
     * Same as getEndDay but for startDate, with 0 meaning no start date.
     */
    private int getStartDay(UserInfo userInfo) {
    	if(userInfo.startDate == null) return 0;
    	
    	Calendar cal = Calendar.getInstance();
    	cal.setTime(userInfo.startDate);
    	return cal.get(Calendar.DAY_OF_MONTH);
    }
    
    /**
     * Adds one to Calendar's zero-based month, mirroring getEndMonth.
     */
    private int getStartMonth(UserInfo userInfo) {
    	if(userInfo.startDate == null) return 0;
    	
    	Calendar cal = Calendar.getInstance();
    	cal.setTime(userInfo.startDate);
    	return cal.get(Calendar.MONTH) + 1;
    }
    
    /**
     * Minutes after midnight of startTime; only hour and minute are read, so the day part of the
     * stored Date does not matter, and a missing start gives 0.
     */
    private int getStartTime(UserInfo userInfo) {
    	if(userInfo.startTime == null) return 0;
    	
    	Calendar cal = Calendar.getInstance();
    	cal.setTime(userInfo.startTime);
    	int minutes = cal.get(Calendar.HOUR_OF_DAY) * 60;
    	minutes = minutes + cal.get(Calendar.MINUTE);
    	return minutes;
    }
    
    /**
     * Year of startDate, or 0 when unset, which setStartDate reads back as no date.
     */
    private int getStartYear(UserInfo userInfo) {
    	if(userInfo.startDate == null) return 0;
    	
    	Calendar cal = Calendar.getInstance();
    	cal.setTime(userInfo.startDate);
    	return cal.get(Calendar.YEAR);
    }
    
    /**
     * Case-insensitive lookup used to keep custom setting names unique; a null or empty name
     * counts as absent. Its one caller, addCustomSettings, holds the list's monitor around it.
     */
    private boolean isNameInCustomSettingList(String name) {
    	
    	if(mCustomSettingList != null && !TextUtils.isEmpty(name)) {
    		for(CustomSetting setting : mCustomSettingList) {
    			if(name.equalsIgnoreCase(setting.name))
    				return true;
    		}
    	}
    	return false;
    }
    
    /**
     * Rebuilds endDate at local midnight from the parts received for a user; a zero year leaves
     * endDate as it was. Calendar is lenient by default, so an out-of-range day rolls over: day 31
     * of month 4 becomes day 1 of month 5.
     */
    private void setEndDate(UserInfo userInfo, int year, int month, int day) {
    	if(year == 0) return;
    	Calendar cal = Calendar.getInstance();
    	//month is 0 based
    	cal.set(year, month - 1, day, 0, 0, 0);
    	// Calendar.set with six fields keeps the millisecond taken from getInstance, so it is
    	// cleared here to give an exact midnight.
    	cal.set(Calendar.MILLISECOND, 0);
    	
    	userInfo.endDate = cal.getTime();
    }
    
    /**
     * Matches an optional sign, optional digits, an optional point and at least one digit: 5, -2,
     * +0.25 and .5 match, while 1., 1e3 and an empty string do not. Used to vet a custom setting's
     * resolution.
     */
    public boolean isNumeric(String str) {
        return str.matches("[-+]?\\d*\\.?\\d+");  //match a number with optional sign and decimal.
    }
    
    /**
     * Splits minutes after midnight into hour and minute on a fixed reference day: 1065 gives 17
     * and 45. Only the time of day is meaningful, and getEndTime reads back the same hour and
     * minute.
     */
    private void setEndTime(UserInfo userInfo, int minutes) {
    	Calendar cal = Calendar.getInstance();
    	int hours = minutes/60;
    	minutes = minutes%60;
    	cal.set(1970, Calendar.JANUARY, 1, hours, minutes, 0);
    	cal.set(Calendar.MILLISECOND, 0);
    	
    	userInfo.endTime = cal.getTime();
    }
    
    /**
     * Replaces the language choices with the comma-separated words, trimmed: " en , fr " gives en
     * and fr. Text without a comma gives one entry, since String.split returns the whole input in
     * that case.
     */
    private void setLanguageValues(String languageStr) {
    	mLanguageList.clear();
    	String[] languages = languageStr.split(",");

		for (String value : languages) {
			mLanguageList.add(value.trim());
		}
    }
    
    /**
     * Matches silent, low or high in any case after trimming; any other word leaves the volume
     * unchanged, unlike setLockMode(String), which falls back to NORMAL.
     */
    private void setLockVolume(String volume) {
    	volume = volume.trim();	
    	if (volume.equalsIgnoreCase("silent")) {
    		setVolume(LockVolume.SILENT);
    	}
    	else if (volume.equalsIgnoreCase("low")){
    		setVolume(LockVolume.LOW);
    	}
    	else if (volume.equalsIgnoreCase("high")){
    		setVolume(LockVolume.HIGH);
    	}
    }
    
    /**
     * Same rules as setEndDate, applied to the start date: zero year skips, month is converted
     * back to Calendar's zero-based count, time is local midnight.
     */
    private void setStartDate(UserInfo userInfo, int year, int month, int day) {
    	if(year == 0) return;
    	Calendar cal = Calendar.getInstance();
    	//month is 0 based
    	cal.set(year, month - 1, day, 0, 0, 0);
    	cal.set(Calendar.MILLISECOND, 0);
    	
    	userInfo.startDate = cal.getTime();
    }
    
    /**
     * Same split as setEndTime: 570 minutes becomes 9:30 on the fixed reference day.
     */
    private void setStartTime(UserInfo userInfo, int minutes) {
    	Calendar cal = Calendar.getInstance();
    	int hours = minutes/60;
    	minutes = minutes%60;
    	cal.set(1970, Calendar.JANUARY, 1, hours, minutes, 0);
    	cal.set(Calendar.MILLISECOND, 0);
    	
    	userInfo.startTime = cal.getTime();
    }
    
    /**
     * Reads up to seven comma-separated values into ui.days; Boolean.parseBoolean treats anything
     * other than true, in any case, as false, and when fewer than seven values arrive the later
     * days keep what they held.
     */
    private void setUserScheduleDays(UserInfo ui, String days) {
    	String[] dayBits = days.split(",");
        for(int i = 0; i < 7 && i < dayBits.length; i++) {
        	boolean isDayOn = Boolean.parseBoolean(dayBits[i].trim());
        	ui.days[i] = isDayOn;
        }
    }
    
    /**
     * Only date_range, in any case, selects DATE_RANGE; the parser passes unknown for an empty
     * schedule_type element, which lands on DAILY.
     */
    private void setUserScheduleType(UserInfo ui, String scheduleType) {
    	if(scheduleType.equalsIgnoreCase("date_range")) {
    		ui.scheduleType = ScheduleType.DATE_RANGE;
    	}
    	else {
    		ui.scheduleType = ScheduleType.DAILY;
    	}
    }

    /**
     * Drops null settings and names already present without regard to case, so within one list the
     * first custom setting with a given name is the one kept.
     */
    public void addCustomSettings(CustomSetting ui) {
    	synchronized (mCustomSettingList) {
    		if(ui != null && 
    				!isNameInCustomSettingList(ui.name))
    			mCustomSettingList.add(ui);
    	}
    }
    
    /**
     * Appends as given; onDataToUI calls this at each closing history_item with the entry built
     * from its children.
     */
    public void addHistory(HistoryInfo history) {
        synchronized (mHistoryInfoList) {
            mHistoryInfoList.add(history);
        }
    }
    
    /**
     * Appends without checking for an existing userID, so duplicate IDs are kept, and deleteUser
     * and updateUser then act on the first of them.
     */
    public void addUser(UserInfo ui) {
        synchronized (mUserInfoList) {
            mUserInfoList.add(ui);
        }
    }
    
    public void clearHistory() {
        synchronized (mHistoryInfoList) {
            mHistoryInfoList.clear();
        }
    }

    public void clearUsers() {
        synchronized (mUserInfoList) {
            mUserInfoList.clear();
        }
    }
    
    /**
     * Finds the position of the first user with the given ID and removes it by index. With IDs 4,
     * 7 and 9, deleting 7 stops the loop at index 1; when no ID matches, the loop runs off the end
     * with index equal to the size and nothing is removed.
     */
    public void deleteUser(int userID) {
        synchronized (mUserInfoList) {
            //get user to delete
            int index = 0;
            Iterator<UserInfo> iter = mUserInfoList.iterator();
            while (iter.hasNext()) {
                UserInfo ui = iter.next();
                if (ui.userID == userID) {
                    break;
                }
                index++; 
            }
            
            if(index < mUserInfoList.size()) {
                mUserInfoList.remove(index);
            }
        }
    }
    
    @Override
    public String getAdminCode() {
    	return mAdminCode;
    }
    
    @Override
    public int getAutoLockTime() {
    	return mAutoLockTime;
    }

    /**
     * Returns a copy, so a caller's list does not change when the next setup reply refills the
     * choices.
     */
    @Override
    public List<String> getAutoLockTimeDisplayValues() {
    	return new ArrayList<String>(mAutoLockTimeDisplayList);
    	
    }

    @Override
    public List<Integer> getAutoLockTimeValues() {
    	return new ArrayList<Integer>(mAutoLockTimeList);
    	
    }
    
    @Override
    public BatteryStatus getBatteryStatus() {
    	return mBatteryStatus;
    }
    
    /**
     * The copy is shallow: it holds the same CustomSetting objects, so a later
     * lock_custom_setting_changed message that updates a value in place is visible through lists
     * returned earlier.
     */
    @Override
    public List<CustomSetting> getCustomSettings() {
    	return new ArrayList<CustomSetting>(mCustomSettingList);
    }
    
    @Override
    public boolean isAdminCodeRequired() {
    	return mIsAdminCodeRequired;
    }
    
    @Override
    public DeviceType getDeviceType() {
    	return DeviceType.doorLockDeviceType;
    }
    
    /**
     * Copies under the list's monitor, so the caller gets a consistent snapshot even while
     * onDataToUI is adding entries.
     */
    @Override
    public List<HistoryInfo> getHistory() {
        ArrayList<HistoryInfo> history = new ArrayList<HistoryInfo>();
		synchronized (mHistoryInfoList) {
			history.addAll(mHistoryInfoList);
		}
		return history;
    }

    @Override
    public String getLanguage() {
    	return mLanguage;
    }
    
    @Override
    public List<String> getLanguageValues() {
    	return new ArrayList<String>(mLanguageList);
    	
    }

    @Override
    public String getLastActionDescription() {
    	return mLastActionDesc;
    }

    @Override
    public String getLocalizedText(String text) {
    	return gettext(text);
    }
    
    @Override
    public LockMode getLockMode() {
    	return mLockMode;
    }

    @Override
    public List<LockMode> getLockModeValues() {
    	// Returns the backing list itself rather than a copy, so a holder sees it cleared and
    	// refilled when the next lock_setup reply is parsed.
    	return mModeList;
    }

    @Override
    public LockStatus getLockStatus() {
    	return mLockStatus;
    }
    
    @Override
    public List<Integer> getLogItemCountValues() {
    	// Also hands out the backing list, like getLockModeValues.
    	return mLogItemCountList;
    }
    
    @Override
    public int getNumberLogItems() {
    	return mNumberLogItems;
    }
    
    @Override
    public int getShutoutTimer() {
    	return mShutoutTimer;
    }

    @Override
    public List<String> getShutoutTimerDisplayValues() {
    	return new ArrayList<String>(mShutoutTimerDisplayList);
    	
    }

    @Override
    public List<Integer> getShutoutTimerValues() {
    	return new ArrayList<Integer>(mShutoutTimerList);
    	
    }
    
    /**
     * Starts a full refresh by sending GET_LOCK_STATE and GET_SETUP; the lock_state and lock_setup
     * sections that onDeviceCommandResult parses complete it.
     */
    @Override
    public void getUpdatedInfo() {
		// The cached status, battery and description are reset and updating is set before sending,
		// so readers see UNKNOWN and not-ready until the replies land, and the text setters for
		// status and battery skip the listener while each parsed field is applied.
		setIsDirty(false);
		setIsReady(false);
		setIsUpdating(true);
		setLockStatus(LockStatus.UNKNOWN);
		setLastActionDescription(null);
		setBatteryStatus(BatteryStatus.NORMAL);
		// Ready goes true, updating goes false and the listener runs once, all at the closing
		// lock_setup tag of the reply.
		sendCommandWithResponse("GET_LOCK_STATE");
		sendCommandWithResponse("GET_SETUP");
	}
	
    /**
     * Copies under the list's monitor, so callers can iterate while onDataToUI rebuilds the cached
     * users.
     */
    @Override
    public List<UserInfo> getUsers() {
        ArrayList<UserInfo> users = new ArrayList<UserInfo>();
		synchronized (mUserInfoList) {
			users.addAll(mUserInfoList);
		}
		return users;
    }

    @Override
    public LockVolume getVolume() {
    	return mVolume;
    }

    @Override
    public int getWrongCodeAttempts() {
    	return mWrongCodeAttempts;
    	
    }

    @Override
    public List<Integer> getWrongCodeAttemptsValues() {
    	// Another getter that returns the backing list rather than a copy.
    	return mWrongCodeAttemptsList;
    	
    }

    @Override
    public boolean hasAppAdminCode() {
    	return mHasAdminCode;
    }
    
    @Override
    public boolean hasAutoLockTime() {
    	return mHasAutoLockTime;
    }
    
    @Override
    public boolean hasCustomSettings() {
    	return mHasCustomSettings;
    }

    @Override
    public boolean hasDateRangeSchedule() {
    	return mHasDateRangeSchedule;
    }

    @Override
    public boolean hasIndicatorLed() {
    	return mHasIndicatorLed;
    }

    @Override
    public boolean hasLanguage() {
    	return mHasLanguage;
    }
    
    @Override
    public boolean hasLockModes() {
    	return mHasLockModes;
    }
    
    @Override
    public boolean hasLogFailedAttempts() {
    	return mHasLogFailedAttempts;
    }
    
    @Override
    public boolean hasNumberLogItems() {
    	return mHasLogItemsCount;
    }
    
    @Override
    public boolean hasOneTouchLocking() {
    	return mHasOneTouchLocking;
    }

    @Override
    public boolean hasPrivacyButton() {
    	return mHasPrivacyButton;
    }
    
    @Override
    public boolean hasScheduleLockOut() {
    	return mHasScheduleLockout;
    }

    @Override
    public boolean hasShutoutTimer() {
    	return mHasShutoutTimer;
    }
    
    @Override
    public boolean hasVolume() {
    	return mHasVolume;
    }
    
    @Override
    public boolean hasWrongCodeAttempts() {
    	return mHasWrongCodeAttempts;
    }
    
    @Override
    public boolean isAddOrRemoveUserEnabled() {
    	return mIsAddOrRemoveUserEnabled;
    }

    @Override
    public boolean isEditUserEnabled() {
    	return mIsEditUserEnabled;
    }
    
    @Override
    public boolean isEditUserPasscodeEnabled() {
    	return mIsEditUserPasscodeEnabled;
    }

    @Override
    public boolean isIndicatorLed() {
    	return mIsIndicatorLed;
    }
    
    @Override
    public boolean isInitialized() {
    	return mIsInitialized;
    }
    
    @Override
    public boolean isLogFailedAttempts() {
    	return mIsLogFailedAttempts;
    }
    
    @Override
    public boolean isOneTouchLocking() {
    	return mIsOneTouchLocking;
    }

    @Override
    public boolean isPrivacyButton() {
    	return mIsPrivacyButton;
    }

    @Override
    public boolean isReady() {
    	return mIsReady;
    }
    
    @Override
    public boolean isScheduleLockoutEnabled() {
    	return mIsLockoutEnabled;
    }

    @Override
    public boolean isUpdating() {
    	return mIsUpdating;
    }
    
    @Override
    public int maxUsers() {
    	return mMaxUsers;
    }
    
    /**
     * Parses one pushed XML message and applies it to the cache. The message's wrapper element
     * picks a mode flag, the children are read while that flag is set, and most wrappers end the
     * method at their closing tag with one listener call. User, custom setting and history lists
     * are taken only while the matching request flag is set; settings and change messages are
     * taken at any time.
     */
    @Override
    public void onDataToUI(Variable var, boolean changed) {
    	
    	// An installed DataHandler takes all data, and none of the XML handling below runs.
    	if(mDataHandler != null) {
    		mDataHandler.handleDataToUi(var);
    		return;
    	}
    	
    	try {
    		// The outer try covers building the parser and setting its input; failures there are
    		// logged with the dataToUi message, while failures during the walk are caught by the
    		// inner try.
    		XmlPullParserFactory pullFactory = XmlPullParserFactory.newInstance();
    		XmlPullParser parser = pullFactory.newPullParser();
    		parser.setInput(new StringReader(var.getValue()));
    
    		try {
    			// The in* flags record which wrapper is open; the remaining locals carry the user,
    			// history item or setting being built across pull events, and start fresh on every
    			// call.
    			boolean inLockUsers = false;
    			boolean inLockUserChanged = false;
    			boolean inLockUserAdded = false;
    			boolean inLockUserDeleted = false;
    			boolean inLockSettings = false;
    			boolean inLockSettingChanged = false;
    			boolean inLockCustomSettings = false;
    			boolean inLockCustomSettingChanged = false;
    			boolean inLockHistory = false;
    			boolean inLockStatusChanged = false;
    			boolean hasStartDate = false;
    			boolean hasEndDate = false;
    			boolean isPassword = false;
    			String settingType = null;
    			String setting = null;
    			String settingName = null;
    			String settingValue = null;
    			String settingMode = null;
    			// Resolution defaults to 1 and is reset to 1 at each custom_setting, so a setting
    			// without a resolution element gets 1.
    			String settingResolution = "1";
    			String minimum = null;
    			String maximum = null;
    			ArrayList<String> itemsList = null;
    			int startDay = 0;
    			int startMonth = 0;
    			int startYear = 0;
    			int endDay = 0;
    			int endMonth = 0;
    			int endYear = 0;
    			UserInfo ui = null;
    			HistoryInfo hi = null;

    			// Each child element is read by calling next() once from its START_TAG: text
    			// content gives a TEXT event whose text is taken, while an empty element gives its
    			// END_TAG at once, which is why most branches check for TEXT before reading.
    			while(true) {
    				int eventType = parser.next();

    				if(eventType == XmlPullParser.END_DOCUMENT) {
    					break;
    				}

    				if(eventType == XmlPullParser.START_TAG) {
    					String tagName = parser.getName();

    					if(tagName.equalsIgnoreCase("lock_users")) {
    						// An unrequested user list is dropped before the cache is cleared, so
    						// a reply arriving after requestUsers timed out cannot wipe the cached
    						// users.
    						if(!mRequestingUserList.get()) return;
    						clearUsers();
    						inLockUsers = true;
    					}
    					else if(tagName.equalsIgnoreCase("lock_user_changed")) {
    						// A changed or added user arrives as fields directly inside the
    						// wrapper, so the UserInfo is created here; a user element inside it
    						// would start a fresh one.
    						ui = new UserInfo();
    						inLockUserChanged = true;
    					}
    					else if(tagName.equalsIgnoreCase("lock_user_added")) {
    						ui = new UserInfo();
    						inLockUserAdded = true;
    					}
    					else if(tagName.equalsIgnoreCase("lock_user_deleted")) {
    						// Deletions carry only user IDs, each applied as soon as it is read.
    						inLockUserDeleted = true;
    					}
    					else if(tagName.equalsIgnoreCase("lock_settings")) {
    						inLockSettings = true;
    					}
    					else if(tagName.equalsIgnoreCase("lock_setting_changed")) {
    						inLockSettingChanged = true;
    					}
    					else if(tagName.equalsIgnoreCase("lock_custom_settings")) {
    						// Same gate as the user list: without an open settings request the
    						// custom settings are left untouched.
    						if(!mRequestingLockSettings.get()) return;
    						clearCustomSettings();
    						inLockCustomSettings = true;
    					}
    					else if(tagName.equalsIgnoreCase("lock_custom_setting_changed")) {
    						inLockCustomSettingChanged = true;
    					}
    					else if(tagName.equalsIgnoreCase("lock_history")) {
    						// Same gate for history; an accepted list replaces all cached entries.
    						if(!mRequestingHistory.get()) return;
    						clearHistory();
    						inLockHistory = true;
    					}
    					else if(tagName.equalsIgnoreCase("lock_status_changed")) {
    						inLockStatusChanged = true;
    					}
    					else if(tagName.equalsIgnoreCase("lock_battery_status_changed")) {
    						// Battery status is read whatever wrapper is open;
    						// setBatteryStatus(String) calls the listener itself when the level
    						// changes outside an update. An empty element gives no text, trim then
    						// throws, and the inner catch logs it and drops the rest of the
    						// message.
    						eventType = parser.next();	//goto next nodes, should be text
    						String batteryStatus = parser.getText();
    						setBatteryStatus(batteryStatus);
    					}
    					else if(inLockUsers || inLockUserChanged || inLockUserAdded) {
    						if(tagName.equalsIgnoreCase("user")) {
    							// Each user element resets the date parts, so one user's dates
    							// cannot carry into the next user of the same list.
    							ui = new UserInfo();
    							hasStartDate = false;
    							hasEndDate = false;
    							startDay = 0;
    							startMonth = 0;
    							startYear = 0;
    							endDay = 0;
    							endMonth = 0;
    							endYear = 0;
    						}
    						else if(tagName.equalsIgnoreCase("user_name")) {
    							eventType = parser.next();
    							ui.userName = parser.getText();
    						}
    						else if(tagName.equalsIgnoreCase("user_id")) {
    							eventType = parser.next();
    							// parseInt throws on a non-numeric ID; the inner catch logs it and
    							// the rest of the message, including the closing-tag handling, is
    							// dropped, so a waiting requestUsers runs to its timeout.
    							int id = Integer.parseInt(parser.getText());
    							ui.userID = id;
    						}
    						else if(tagName.equalsIgnoreCase("passcode")) {
    							// Text read this way can be null, and it is stored as an empty
    							// string instead.
    							eventType = parser.next();
    							ui.passcode = parser.getText();
    							if(ui.passcode == null)
    								ui.passcode = "";
    						}
    						else if(tagName.equalsIgnoreCase("is_active")) {
    							eventType = parser.next();
    							ui.isActive = Boolean.parseBoolean(parser.getText());
    						}
    						else if(tagName.equalsIgnoreCase("is_restricted_schedule")) {
    							eventType = parser.next();
    							ui.isRestrictedSchedule = Boolean.parseBoolean(parser.getText());
    						}
    						else if(tagName.equalsIgnoreCase("start_time")) {
    							// Times arrive as minutes after midnight: 570 is stored as 9:30.
    							eventType = parser.next();
    							if(eventType == XmlPullParser.TEXT) {
    								int minutes = Integer.parseInt(parser.getText());
    								setStartTime(ui, minutes);
    							}
    						}
    						else if(tagName.equalsIgnoreCase("end_time")) {
    							eventType = parser.next();
    							if(eventType == XmlPullParser.TEXT) {
    								int minutes = Integer.parseInt(parser.getText());
    								setEndTime(ui, minutes);
    							}
    						}
    						else if(tagName.equalsIgnoreCase("schedule_type")) {
    							eventType = parser.next();
    							if(eventType == XmlPullParser.TEXT)
    								setUserScheduleType(ui, parser.getText());
    							else
    								setUserScheduleType(ui, "unknown");
    						}
    						else if(tagName.equalsIgnoreCase("scheduled_days")) {
    							eventType = parser.next();
    							if(eventType == XmlPullParser.TEXT)
    								setUserScheduleDays(ui, parser.getText());
    						}
    						else if(tagName.equalsIgnoreCase("start_day")) {
    							eventType = parser.next();
    							if(eventType == XmlPullParser.TEXT) {
    								// Only the day element marks a start date as present; month
    								// and year alone do not, and a present date whose year stayed
    								// 0 is still skipped by setStartDate.
    								hasStartDate = true;
    								startDay = Integer.parseInt(parser.getText());
    							}
    						}
    						else if(tagName.equalsIgnoreCase("end_day")) {
    							eventType = parser.next();
    							if(eventType == XmlPullParser.TEXT) {
    								hasEndDate = true;
    								endDay = Integer.parseInt(parser.getText());
    							}
    						}
    						else if(tagName.equalsIgnoreCase("start_month")) {
    							eventType = parser.next();
    							if(eventType == XmlPullParser.TEXT) {
    								startMonth = Integer.parseInt(parser.getText());
    							}
    						}
    						else if(tagName.equalsIgnoreCase("end_month")) {
    							eventType = parser.next();
    							if(eventType == XmlPullParser.TEXT) {
    								endMonth = Integer.parseInt(parser.getText());
    							}
    						}
    						else if(tagName.equalsIgnoreCase("start_year")) {
    							eventType = parser.next();
    							if(eventType == XmlPullParser.TEXT) {
    								startYear = Integer.parseInt(parser.getText());
    							}
    						}
    						else if(tagName.equalsIgnoreCase("end_year")) {
    							eventType = parser.next();
    							if(eventType == XmlPullParser.TEXT) {
    								endYear = Integer.parseInt(parser.getText());
    							}
    						}
    					}
    					else if (inLockUserDeleted) {
    						// Each user_id inside a deletion removes that user from the cache
    						// right away; the listener runs once at the wrapper's closing tag.
    						if(tagName.equalsIgnoreCase("user_id")) {
    							eventType = parser.next();
    							int id = Integer.parseInt(parser.getText());
    							deleteUser(id);
    						}
    					}
    					else if (inLockSettings) {
    						// A full settings list updates one current value per element. Empty
    						// elements leave a value alone, except admin_code, where an empty
    						// element clears the code and marks it not required.
    						if(tagName.equalsIgnoreCase("admin_code")) {
    							eventType = parser.next();
    							if(eventType == XmlPullParser.TEXT) {
    								String adminCode = parser.getText().trim();
    								if (adminCode.length() > 0) {
    									setAdminCodeRequired(true);
    									setAdminCode(adminCode);
    								}
    								else {
    									setAdminCodeRequired(false);
    									setAdminCode("");
    								}
    							}
    							else {
    								setAdminCodeRequired(false);
    								setAdminCode("");
    							}
    						}
    						else if(tagName.equalsIgnoreCase("auto_lock_time")) {
    							eventType = parser.next();
    							if(eventType == XmlPullParser.TEXT) {
    								setAutoLockTime(Integer.parseInt(parser.getText()));
    							}
    						}
    						else if(tagName.equalsIgnoreCase("log_item_count")) {
    							eventType = parser.next();
    							if(eventType == XmlPullParser.TEXT) {
    								setNumberLogItems(Integer.parseInt(parser.getText()));
    							}
    						}
    						else if(tagName.equalsIgnoreCase("schedule_lockout_enabled")) {
    							eventType = parser.next();
    							if(eventType == XmlPullParser.TEXT) {
    								setScheduleLockoutEnabled(Boolean.parseBoolean(parser.getText()));
    							}
    						}
    						else if(tagName.equalsIgnoreCase("log_failed_attempts")) {
    							eventType = parser.next();
    							if(eventType == XmlPullParser.TEXT) {
    								setLogFailedAttempts(Boolean.parseBoolean(parser.getText()));
    							}
    						}
    						else if(tagName.equalsIgnoreCase("language")) {
    							eventType = parser.next();
    							if(eventType == XmlPullParser.TEXT) {
    								setLanguage(parser.getText());
    							}
    						}
    						else if(tagName.equalsIgnoreCase("one_touch_locking")) {
    							eventType = parser.next();
    							if(eventType == XmlPullParser.TEXT) {
    								setOneTouchLocking(Boolean.parseBoolean(parser.getText()));
    							}
    						}
    						else if(tagName.equalsIgnoreCase("lock_mode")) {
    							eventType = parser.next();
    							if(eventType == XmlPullParser.TEXT) {
    								setLockMode(parser.getText());
    							}
    						}
    						else if(tagName.equalsIgnoreCase("shutout_timer")) {
    							eventType = parser.next();
    							if(eventType == XmlPullParser.TEXT) {
    								setShutoutTimer(Integer.parseInt(parser.getText()));
    							}
    						}
    						else if(tagName.equalsIgnoreCase("volume")) {
    							eventType = parser.next();
    							if(eventType == XmlPullParser.TEXT) {
    								setLockVolume(parser.getText());
    							}
    						}
    						else if(tagName.equalsIgnoreCase("wrong_code_attempts")) {
    							eventType = parser.next();
    							if(eventType == XmlPullParser.TEXT) {
    								setWrongCodeAttempts(Integer.parseInt(parser.getText()));
    							}
    						}
    					}
    					else if(inLockSettingChanged) {
    						// A setting change is a name and a value applied together at the
    						// closing tag; an empty value element becomes an empty string here, so
    						// the change is still applied.
    						if(tagName.equalsIgnoreCase("name")) {
    							eventType = parser.next();
    							setting = parser.getText();
    							
    						}
    						else if(tagName.equalsIgnoreCase("value")) {
    							eventType = parser.next();
    							if(eventType == XmlPullParser.TEXT) {
    								settingValue = parser.getText();
    							}
    							else {
    								settingValue = new String();
    							}
    						}
    					}
    					else if(inLockCustomSettings) {
    						// Each custom_setting element resets every field, so values from the
    						// previous setting in the list cannot leak into this one.
    						if(tagName.equalsIgnoreCase("custom_setting")) {
    							settingType = null;
    							settingName = null;
    							settingValue = null;
    							settingMode = null;
    							minimum = null;
    							maximum = null;
    							settingResolution = "1";
    							itemsList = null;
    							isPassword = false;
    						}
    						else if(tagName.equalsIgnoreCase("name")) {
    							eventType = parser.next();
    							settingName = parser.getText();
    						}
    						else if(tagName.equalsIgnoreCase("value")) {
    							eventType = parser.next();
    							if(eventType == XmlPullParser.TEXT) {
    								settingValue = parser.getText();
    							}
    						}
    						else if(tagName.equalsIgnoreCase("type")) {
    							eventType = parser.next();
    							settingType = parser.getText();
    						}
    						else if(tagName.equalsIgnoreCase("mode")) {
    							eventType = parser.next();
    							settingMode = parser.getText();
    						}
    						else if(tagName.equalsIgnoreCase("items")) {
    							// items creates the list once per setting, and each following item
    							// element appends its text when it is not empty.
    							if(itemsList==null) {
    								itemsList = new ArrayList<String>();
    							}
    						}
    						else if(tagName.equalsIgnoreCase("item")){
    							eventType = parser.next();
    							String value = parser.getText();
    							if(!TextUtils.isEmpty(value)) {
    								itemsList.add(value);
    							}
    						}
    						else if(tagName.equalsIgnoreCase("minimum")) {
    							eventType = parser.next();
    							minimum = parser.getText();
    						}
    						else if(tagName.equalsIgnoreCase("maximum")){
    							eventType = parser.next();
    							maximum = parser.getText();
    						}
    						else if(tagName.equalsIgnoreCase("resolution") 
    								|| tagName.equalsIgnoreCase("res")){
    							eventType = parser.next();
    							settingResolution = parser.getText();
    				
    						}
    						else if(tagName.equalsIgnoreCase("password")) {
    							eventType = parser.next();
    							isPassword = Boolean.parseBoolean(parser.getText());
    						}
    					}
    					else if(inLockCustomSettingChanged) {
    						// A new name clears any value read before it, so the value has to
    						// follow the name to be applied.
    						if(tagName.equalsIgnoreCase("name")) {
    							eventType = parser.next();
    							setting = parser.getText();
    							settingValue = null;
    						}
    						else if(tagName.equalsIgnoreCase("value")) {
    							eventType = parser.next();
    							if(eventType == XmlPullParser.TEXT) {
    								settingValue = parser.getText();
    							}
    							else {
    								settingValue = null;
    							}
    						}
    						else {
    							// Any element other than name or value also clears the value, so
    							// value must be the last child for the change to take effect.
    							settingValue = null;
    						}
    					}
    					else if(inLockHistory) {
    						// Each history_item starts a fresh entry, filled by the children below
    						// and added at its closing tag.
    						if(tagName.equalsIgnoreCase("history_item")) {
    							hi = new HistoryInfo();
    						}
    						else if(tagName.equalsIgnoreCase("history_id")) {
    							eventType = parser.next();
    							hi.historyID = Integer.parseInt(parser.getText());
    						}
    						else if(tagName.equalsIgnoreCase("message")) {
    							eventType = parser.next();
    							hi.message = parser.getText();
    						}
    						else if(tagName.equalsIgnoreCase("date")) {
    							eventType = parser.next();
    							hi.date = parser.getText();
    						}
    						else if(tagName.equalsIgnoreCase("time")) {
    							eventType = parser.next();
    							hi.time = parser.getText();
    						}
    						else if(tagName.equalsIgnoreCase("source")) {
    							eventType = parser.next();
    							if(eventType == XmlPullParser.TEXT) {
    								hi.source = parser.getText();
    							}
    						}
    					}
    					else if(inLockStatusChanged) {
    						// The status text goes through setLockStatus(String), which maps
    						// unknown words to UNKNOWN and notifies on a change outside an update.
    						if(tagName.equalsIgnoreCase("lock_status")) {
    							eventType = parser.next();
    							setLockStatus(parser.getText());
    						}
    						else if(tagName.equalsIgnoreCase("last_action_description")) {
    							eventType = parser.next();
    							// An empty description element leaves the previous description in
    							// place.
    							if(eventType == XmlPullParser.TEXT)
    								mLastActionDesc = parser.getText();
    						}
    					}
    					
    				}
    				else if(eventType == XmlPullParser.END_TAG) {
    					String tagName = parser.getName();
    					
    					if(inLockUsers) {
    						if(tagName.equalsIgnoreCase("user")) {
    							// Users without a name are left out of the list, and dates are
    							// built only for the parts actually received.
    							if(ui != null && !TextUtils.isEmpty(ui.userName)) {
    								if(hasStartDate)
    									setStartDate(ui, startYear, startMonth, startDay);
    								if(hasEndDate)
    									setEndDate(ui, endYear, endMonth, endDay);

    								addUser(ui);
    							}
    						}
    						else if(tagName.equalsIgnoreCase("lock_users")) {
    							// this function is a synchronous call.
    							// If mRequestingUserList is false, then either this function
    							// is called without the requestUserList, or we have timed out
    							// (and we need to ignore any received data. also mRequestingUserList
    							// is set to false when a timeout occurs)
    							// We reach here only if this is synchronous call completing
    							synchronized (mRequestingUserList) {
    								// The flag is set and notified while holding the monitor that
    								// requestUsers holds when it checks the flag and waits, so the
    								// notification cannot fall between that check and the wait.
    								mRequestSucceeded.set(true);
    								mRequestingUserList.notifyAll();
    							}
    							// The listener runs after the waiting thread has been released and
    							// outside the monitor; the request flag itself is cleared by
    							// requestUsers after it wakes.
    							OnDeviceUpdateListener listener = getOnUpdateListener();
    							if(listener != null)
    								listener.onDeviceUpdated(this);
    							return;
    						}
    					}
    					else if(inLockUserChanged) {
    						if(tagName.equalsIgnoreCase("lock_user_changed")) {
    							// Replaces the cached entry with the same userID by the newly
    							// built object; updateUser drops a change for an ID that is not
    							// cached, but the listener still runs.
    							if(hasStartDate)
    								setStartDate(ui, startYear, startMonth, startDay);
    							if(hasEndDate)
    								setEndDate(ui, endYear, endMonth, endDay);

    							updateUser(ui);
    							OnDeviceUpdateListener listener = getOnUpdateListener();
    							if(listener != null)
    								listener.onDeviceUpdated(this);
    							return;
    						}
    					}
    					else if(inLockUserAdded) {
    						if(tagName.equalsIgnoreCase("lock_user_added")) {
    							// An added user without a name is neither stored nor reported, but
    							// the method still returns at the wrapper's end.
    							if(ui != null && !TextUtils.isEmpty(ui.userName)) {
    								if(hasStartDate)
    									setStartDate(ui, startYear, startMonth, startDay);
    								if(hasEndDate)
    									setEndDate(ui, endYear, endMonth, endDay);

    								addUser(ui);
    								OnDeviceUpdateListener listener = getOnUpdateListener();
    								if(listener != null)
    									listener.onDeviceUpdated(this);
    							}
    							return;
    						}
    					}
    					else if(inLockUserDeleted) {
    						if(tagName.equalsIgnoreCase("lock_user_deleted")) {
    							OnDeviceUpdateListener listener = getOnUpdateListener();
    							if(listener != null)
    								listener.onDeviceUpdated(this);
    							return;
    						}
    					}
    					else if(inLockSettings && tagName.equalsIgnoreCase("lock_settings")) {
    						//if we are here, then we can say our settings been initialized...
    						setIsInitialized(true);
    						// this function is a synchronous call.
    						// If mRequestingLockSettings is false, then either this function
    						// is called without the requestLockSettings, or we have timed out
    						// (and we need to ignore any received data. also mRequestingLockSettings
    						// is set to false when a timeout occurs)
    						synchronized (mRequestingLockSettings) {
    							// The request flag is cleared here as well, so a
    							// lock_custom_settings list that arrives after this is dropped at
    							// its opening tag, while lock_settings has no such check and is
    							// applied whenever it comes.
    							mLockSettingsSucceeded.set(true);
    							mRequestingLockSettings.notifyAll();
    						}
    						//reset the lock settings requesting flag
    						mRequestingLockSettings.set(false);
    						OnDeviceUpdateListener listener = getOnUpdateListener();
    		            
    						if(listener != null)
    							listener.onDeviceUpdated(this);
    						return;
    					}
    					else if(inLockSettingChanged && tagName.equalsIgnoreCase("lock_setting_changed")) {
    						OnDeviceUpdateListener listener = getOnUpdateListener();
    						
    						// A change that lacks its name or its value is ignored without calling
    						// the listener.
    						if(setting == null || settingValue == null) return;
    						
    						// Applies the same conversions as the full settings list; a numeric
    						// setting with empty or non-numeric text makes parseInt throw, and the
    						// inner catch logs it without calling the listener.
    						if(setting.equalsIgnoreCase("admin_code")) {
    							String adminCode = settingValue.trim();
    							if (adminCode.length() > 0) {
    								setAdminCodeRequired(true);
    								setAdminCode(adminCode);
    							}
    							else {
    								setAdminCodeRequired(false);
    								setAdminCode("");
    							}
    						}
    						else if(setting.equalsIgnoreCase("auto_lock_time")) {
    							setAutoLockTime(Integer.parseInt(settingValue));
    						}
    						else if(setting.equalsIgnoreCase("log_item_count")) {
    							setNumberLogItems(Integer.parseInt(settingValue));
    						}
    						else if(setting.equalsIgnoreCase("schedule_lockout_enabled")) {
    							setScheduleLockoutEnabled(Boolean.parseBoolean(settingValue));
    						}
    						else if(setting.equalsIgnoreCase("log_failed_attempts")) {
    							setLogFailedAttempts(Boolean.parseBoolean(settingValue));
    						}
    						else if(setting.equalsIgnoreCase("language")) {
    							setLanguage(settingValue);
    						}
    						else if(setting.equalsIgnoreCase("one_touch_locking")) {
    							setOneTouchLocking(Boolean.parseBoolean(settingValue));
    						}
    						else if(setting.equalsIgnoreCase("lock_mode")) {
    							setLockMode(settingValue);
    						}
    						else if(setting.equalsIgnoreCase("shutout_timer")) {
    							setShutoutTimer(Integer.parseInt(settingValue));
    						}
    						else if(setting.equalsIgnoreCase("volume")) {
    							setLockVolume(settingValue);
    						}
    						else if(setting.equalsIgnoreCase("wrong_code_attempts")) {
    							setWrongCodeAttempts(Integer.parseInt(settingValue));
    						}
    						
    						if(listener != null)
    							listener.onDeviceUpdated(this);
    						return;
    					}
    					else if(inLockCustomSettings) {
    						if(tagName.equalsIgnoreCase("custom_setting")) {
    							// A custom setting needs name, value and type; one missing any of
    							// them is skipped without notice, while mode, items, minimum and
    							// maximum may stay null.
    							if(settingName != null && settingValue != null && settingType != null) {
    								CustomSetting cs = new CustomSetting();
    								cs.name = settingName;
    								cs.value = settingValue;
    								cs.type = CustomSettingType.toType(settingType);
    								cs.mode = CustomSettingMode.toMode(settingMode);
    								cs.items = itemsList;
    								cs.minimum = minimum;
    								cs.maximum = maximum;
    								//make sure resolution is numeric
    								if(isNumeric(settingResolution)) {
    								    cs.resolution = settingResolution;
    								}
    								else {
    								    //default to 1
    								    cs.resolution = "1";
    								}
    								cs.password = isPassword;

    								addCustomSettings(cs);
    							}
    						}
    						else if(tagName.equalsIgnoreCase("lock_custom_settings")) {
    							//if we are here, then we can say our settings been initialized...
    							setIsInitialized(true);
    							// this function is a synchronous call.
    							// If mRequestingLockSettings is false, then either this function
    							// is called without the requestLockSettings, or we have timed out
    							// (and we need to ignore any received data. also mRequestingLockSettings
    							// is set to false when a timeout occurs)
    							synchronized (mRequestingLockSettings) {
    								mLockSettingsSucceeded.set(true);
    								mRequestingLockSettings.notifyAll();
    							}
    							
    							//reset the lock settings requesting flag
    							mRequestingLockSettings.set(false);
    							OnDeviceUpdateListener listener = getOnUpdateListener();
    							
    							if(listener != null)
    								listener.onDeviceUpdated(this);
    							return;
    						}
    					}
    					else if(inLockCustomSettingChanged && tagName.equalsIgnoreCase("lock_custom_setting_changed")) {
    						// Updates the first setting whose name matches without regard to case,
    						// changing the shared object that earlier getCustomSettings copies
    						// also hold; an unknown name ends the message without a listener call.
    						if(setting != null && settingValue != null
    								&& mCustomSettingList != null) {
    							for(int i=0; i<mCustomSettingList.size(); ++i) {
    								if(setting.equalsIgnoreCase(mCustomSettingList.get(i).name)){
    									mCustomSettingList.get(i).value = settingValue;

    									OnDeviceUpdateListener listener = getOnUpdateListener();
    									if(listener != null)
    										listener.onDeviceUpdated(this);
    									return;
    								}
    							}
    							return;
    						}
    					}
    					else if(inLockHistory) {
    						// Adds the entry built since the matching history_item opened.
    						if(tagName.equalsIgnoreCase("history_item")) {
    							addHistory(hi);
    						}
    						else if(tagName.equalsIgnoreCase("lock_history")) {
    							// this function is a synchronous call.
    							// If mRequestingHistory is false, then either this function
    							// is called without the requestHistory, or we have timed out
    							// (and we need to ignore any received data. also mRequestingHistory
    							// is set to false when a timeout occurs)
    							synchronized (mRequestingHistory) {
    								// As with users, the history request flag is left for
    								// requestHistory to clear after it wakes.
    								mHistorySucceeded.set(true);
    								mRequestingHistory.notifyAll();
    							}

    							OnDeviceUpdateListener listener = getOnUpdateListener();
    							if(listener != null)
    								listener.onDeviceUpdated(this);
    							return;
    						}
    					}
    					else if(inLockStatusChanged && tagName.equalsIgnoreCase("lock_status_changed")) {
    						// The status and description were applied while reading the children;
    						// this closing tag adds one more listener call for the message as a
    						// whole.
    						OnDeviceUpdateListener listener = getOnUpdateListener();
    						
    						if(listener != null)
    							listener.onDeviceUpdated(this);
    						return;
    					}
    				}
    			}
    		}
    		catch(XmlPullParserException ex) {
    			// Any exception while walking the message, from parsing or from a conversion, ends
    			// handling of that message; state already applied before the failure stays.
    			Ln.e("Security Door Lock", ex, "Problem with pull parser");
    		} catch (Exception ex) {
    			Ln.e("Security Door Lock", ex);
    		}
    	}
    	catch (Exception ex) {
    		Ln.e("Security Door Lock", ex, "Problem with dataToUi handler");
    	}
    }

    /**
     * Reads a command reply from a parser supplied by the caller: lock_state carries status,
     * battery and last action, and lock_setup carries capability flags, choice lists, the admin
     * code and permission flags. The closing lock_setup tag marks the device ready, ends the
     * update begun by getUpdatedInfo and calls the listener once.
     */
    @Override
    public void onDeviceCommandResult(XmlPullParser parser, Command commandOut) {
    	
    	try {
    		// These flags mark which section the following tags belong to; each is set at its
    		// section's opening tag and is not cleared at the section's end.
    		boolean isGetLockState = false;
    		boolean isGetSetup = false;
    		
    		while (true) {
    			int eventType = parser.next();
    			
    			if(eventType == XmlPullParser.END_DOCUMENT) {
    				break;
    			}
    			
    			if (eventType == XmlPullParser.START_TAG) {
    				String tagName = parser.getName();
    				
    				if (tagName.equalsIgnoreCase("lock_state")) {
    					isGetLockState = true;
    				}
    				else if (tagName.equalsIgnoreCase("lock_setup")) {
    					isGetSetup = true;
    				}
    				else if (isGetLockState) {
    					 // These setters call the listener themselves only when no update is
    					 // running; during getUpdatedInfo the single call at the lock_setup
    					 // closing tag covers them.
    					 if (tagName.equalsIgnoreCase("lock_status")) {
    	                    eventType = parser.next();
    	                    setLockStatus(parser.getText());
    	                }
    	                else if (tagName.equalsIgnoreCase("lock_battery_status")) {
    	                    eventType = parser.next();
    	                    setBatteryStatus(parser.getText());
    	                }
    	                else if (tagName.equalsIgnoreCase("last_action_description")) {
    	                    eventType = parser.next();
    	                    if(eventType == XmlPullParser.TEXT)
    	                    	mLastActionDesc = parser.getText();
    	                }
    				}
    				else if (isGetSetup) {
    					 // Boolean.parseBoolean reads anything other than true, in any case, as
    					 // false, so an empty flag element turns the feature off.
    					 if (tagName.equalsIgnoreCase("is_management_only")) {
    						 eventType = parser.next();
    						 mIsManagementOnly = Boolean.parseBoolean(parser.getText());
    					 }
    					 else if (tagName.equalsIgnoreCase("has_admin_code")) {
    		                 eventType = parser.next();
    		                 mHasAdminCode = Boolean.parseBoolean(parser.getText());
    		            }
    		            else if (tagName.equalsIgnoreCase("admin_code")) {
    		                // Same admin code rule as the settings messages: non-blank text sets
    		                // the code and marks it required, blank or empty clears both.
    		                eventType = parser.next();
    		                if(eventType == XmlPullParser.TEXT) {
    		                	String adminCode = parser.getText().trim();
    							if (adminCode.length() > 0) {
    								setAdminCodeRequired(true);
    								setAdminCode(adminCode);
    							}
    							else {
    								setAdminCodeRequired(false);
    								setAdminCode("");
    							}
    		                }
    		                else {
    							setAdminCodeRequired(false);
    							setAdminCode("");
    						}
    		            }
    		            else if (tagName.equalsIgnoreCase("has_schedule_lockout")) {
    		                eventType = parser.next();
    		                mHasScheduleLockout = Boolean.parseBoolean(parser.getText());
    		            }
    		            else if (tagName.equalsIgnoreCase("has_auto_lock_time")) {
    		                eventType = parser.next();
    		                mHasAutoLockTime = Boolean.parseBoolean(parser.getText());
    		            }
    		            else if (tagName.equalsIgnoreCase("auto_lock_time_values")) {
    		                eventType = parser.next();
    		                if(eventType == XmlPullParser.TEXT)
    		                    setAutoLockTimeValues(parser.getText());
    		            }
    		            else if (tagName.equalsIgnoreCase("auto_lock_time_display_values")) {
    		                eventType = parser.next();
    		                if(eventType == XmlPullParser.TEXT)
    		                    setAutoLockTimeDisplayValues(parser.getText());
    		            }
    		            else if (tagName.equalsIgnoreCase("has_log_item_count")) {
    		                eventType = parser.next();
    		                mHasLogItemsCount = Boolean.parseBoolean(parser.getText());
    		            }
    		            else if (tagName.equalsIgnoreCase("log_item_count_values")) {
    		                eventType = parser.next();
    		                if(eventType == XmlPullParser.TEXT)
    		                    setLogItemCountValues(parser.getText());
    		            }
    		            else if (tagName.equalsIgnoreCase("has_lock_modes")) {
    		                eventType = parser.next();
    		                mHasLockModes = Boolean.parseBoolean(parser.getText());
    		            }
    		            else if (tagName.equalsIgnoreCase("lock_modes_values")) {
    		                eventType = parser.next();
    		                if(eventType == XmlPullParser.TEXT)
    		                    setLockModeValues(parser.getText());
    		            }
    		            else if (tagName.equalsIgnoreCase("has_log_failed_attempts")) {
    		                eventType = parser.next();
    		                mHasLogFailedAttempts = Boolean.parseBoolean(parser.getText());
    		            }
    		            else if (tagName.equalsIgnoreCase("has_wrong_code_attempts")) {
    		                eventType = parser.next();
    		                mHasWrongCodeAttempts = Boolean.parseBoolean(parser.getText());
    		            }
    		            else if (tagName.equalsIgnoreCase("wrong_code_attempts_values")) {
    		                eventType = parser.next();
    		                if(eventType == XmlPullParser.TEXT)
    		                    setWrongCodeAttemptsValues(parser.getText());
    		            }
    		            else if (tagName.equalsIgnoreCase("has_shutout_timer")) {
    		                eventType = parser.next();
    		                mHasShutoutTimer = Boolean.parseBoolean(parser.getText());
    		            }
    		            else if (tagName.equalsIgnoreCase("shutout_timer_values")) {
    		                eventType = parser.next();
    		                if(eventType == XmlPullParser.TEXT)
    		                    setShutoutTimerValues(parser.getText());
    		            }
    		            else if (tagName.equalsIgnoreCase("shutout_timer_display_values")) {
    		                eventType = parser.next();
    		                if(eventType == XmlPullParser.TEXT)
    		                    setShutoutTimerDisplayValues(parser.getText());
    		            }
    		            else if (tagName.equalsIgnoreCase("has_language")) {
    		                eventType = parser.next();
    		                mHasLanguage = Boolean.parseBoolean(parser.getText());
    		            }
    		            else if (tagName.equalsIgnoreCase("language_values")) {
    		                eventType = parser.next();
    		                if(eventType == XmlPullParser.TEXT)
    		                    setLanguageValues(parser.getText());
    		            }
    		            else if (tagName.equalsIgnoreCase("has_volume")) {
    		                eventType = parser.next();
    		                mHasVolume = Boolean.parseBoolean(parser.getText());
    		            }
    		            else if (tagName.equalsIgnoreCase("has_volume")) {
    		                eventType = parser.next();
    		                mHasVolume = Boolean.parseBoolean(parser.getText());
    		            }
    		            else if (tagName.equalsIgnoreCase("has_one_touch_locking")) {
    		                eventType = parser.next();
    		                mHasOneTouchLocking = Boolean.parseBoolean(parser.getText());
    		            }
    		            else if (tagName.equalsIgnoreCase("has_daily_schedule")) {
			                eventType = parser.next();
			                mHasDailySchedule = Boolean.parseBoolean(parser.getText());
			            }
			            else if (tagName.equalsIgnoreCase("has_date_range_schedule")) {
			                eventType = parser.next();
			                mHasDateRangeSchedule = Boolean.parseBoolean(parser.getText());
			            }			            
    		            else if (tagName.equalsIgnoreCase("max_users")) {
    		                // A non-numeric max_users throws; the outer catch logs it and the rest
    		                // of the reply, including the lock_setup closing tag, is not
    		                // processed, so the device stays not ready and updating.
    		                eventType = parser.next();
    		                mMaxUsers = Integer.parseInt(parser.getText());
    		            }
    		            else if (tagName.equalsIgnoreCase("has_settings")) {
			                eventType = parser.next();
			                mHasSettings = Boolean.parseBoolean(parser.getText());
			            }
			            else if (tagName.equalsIgnoreCase("has_custom_settings")) {
			                eventType = parser.next();
			                mHasCustomSettings = Boolean.parseBoolean(parser.getText());
			            }
			            else if (tagName.equalsIgnoreCase("has_internal_history")) {
			                eventType = parser.next();
			                mHasInternalHistory = Boolean.parseBoolean(parser.getText());
			            }
			            else if (tagName.equalsIgnoreCase("can_edit_user")) {
			                eventType = parser.next();
			                mIsEditUserEnabled = Boolean.parseBoolean(parser.getText());
			            }
			            else if (tagName.equalsIgnoreCase("can_edit_user_pin")) {
			                eventType = parser.next();
			                mIsEditUserPasscodeEnabled = Boolean.parseBoolean(parser.getText());
			            }
			            else if (tagName.equalsIgnoreCase("can_add_remove_user")) {
			                eventType = parser.next();
			                mIsAddOrRemoveUserEnabled = Boolean.parseBoolean(parser.getText());
			            }
    				}
    			}
    			else if (eventType == XmlPullParser.END_TAG) {
    				String tagName = parser.getName();
    				if(tagName.equalsIgnoreCase("lock_setup")) {
    					// Ready and updating are switched before the listener runs, so a listener
    					// reading the device sees the finished state.
    					setIsReady(true);
    					setIsUpdating(false);

    					OnDeviceUpdateListener listener = getOnUpdateListener();
    					if(listener != null)
    						listener.onDeviceUpdated(this);
    				}
					else if (tagName.equalsIgnoreCase("c4soap")) {
						// The closing c4soap element ends the read even if the parser has more
						// input.
						break;
					}
    			}
    		}
    	} catch(XmlPullParserException ex) {
			Ln.e("Security Door Lock", ex, "Problem with pull parser");
		} catch (Exception ex) {
			Ln.e("Security Door Lock", ex);
		}
    }

    /**
     * Without a DataHandler, variable change notices are not acted on here.
     */
    @Override
    public void onVariableChanged(Variable var, boolean changed) {
    	if(mDataHandler != null) {
    		mDataHandler.handleVariableChanged(var);
    	}    	
    } 
    
    @Override
    public boolean requestAddUser(UserInfo userInfo, boolean waitForReply) {
    	// mMaxUsers is 0 until setup arrives, so every add is refused before then; at the limit
    	// the call returns false without sending anything.
    	if (mUserInfoList.size() >= mMaxUsers)
    		return false;
    	
    	StringBuilder b = new StringBuilder();
    	
        b.append("<param><name>USER_ID</name><value type=\"STRING\"><static>");
        b.append(userInfo.getUserID());
        b.append("</static></value></param>");
        
        b.append("<param><name>USER_NAME</name><value type=\"STRING\"><static>");
        // Name and passcode go through StringUtil.addEncodedXMLCharacters before being placed
        // between the static tags; the other fields are numbers, booleans or fixed words written
        // as they are.
        b.append(StringUtil.addEncodedXMLCharacters(userInfo.userName));
        b.append("</static></value></param>");
        
        b.append("<param><name>PASSCODE</name><value type=\"STRING\"><static>");
        b.append(StringUtil.addEncodedXMLCharacters(userInfo.passcode));
        b.append("</static></value></param>");
        
        b.append("<param><name>IS_ACTIVE</name><value type=\"STRING\"><static>");
        b.append(userInfo.isActive);
        b.append("</static></value></param>");
        
        b.append("<param><name>SCHEDULED_DAYS</name><value type=\"STRING\"><static>");
        b.append(getDowMask(userInfo));
        b.append("</static></value></param>");
        
        b.append("<param><name>START_DAY</name><value type=\"STRING\"><static>");
        // Unset start and end dates go out as 0 for day, month and year, and unset times as 0 and
        // 1439, so an unscheduled user spans the whole day.
        b.append(getStartDay(userInfo));
        b.append("</static></value></param>");
        
        b.append("<param><name>START_MONTH</name><value type=\"STRING\"><static>");
        b.append(getStartMonth(userInfo));
        b.append("</static></value></param>");
        
        b.append("<param><name>START_YEAR</name><value type=\"STRING\"><static>");
        b.append(getStartYear(userInfo));
        b.append("</static></value></param>");
        
        b.append("<param><name>END_DAY</name><value type=\"STRING\"><static>");
        b.append(getEndDay(userInfo));
        b.append("</static></value></param>");
        
        b.append("<param><name>END_MONTH</name><value type=\"STRING\"><static>");
        b.append(getEndMonth(userInfo));
        b.append("</static></value></param>");
        
        b.append("<param><name>END_YEAR</name><value type=\"STRING\"><static>");
        b.append(getEndYear(userInfo));
        b.append("</static></value></param>");
        
        b.append("<param><name>START_TIME</name><value type=\"STRING\"><static>");
        b.append(getStartTime(userInfo));
        b.append("</static></value></param>");
        
        b.append("<param><name>END_TIME</name><value type=\"STRING\"><static>");
        b.append(getEndTime(userInfo));
        b.append("</static></value></param>");
        
        b.append("<param><name>SCHEDULE_TYPE</name><value type=\"STRING\"><static>");
        b.append(getScheduleType(userInfo));
        b.append("</static></value></param>");
        
        b.append("<param><name>IS_RESTRICTED_SCHEDULE</name><value type=\"STRING\"><static>");
        b.append(userInfo.isRestrictedSchedule);
        b.append("</static></value></param>");
        
        // This method does not touch the cached list; onDataToUI adds the user when a
        // lock_user_added message arrives.
        boolean retVal = sendCommand("ADD_USER", waitForReply, false, b.toString());
        
    	return retVal;
    }
    
    @Override
    public boolean requestDeleteUser(int userID, boolean waitForReply) {
    	// Only the ID is sent; the cached user is removed when a lock_user_deleted message comes
    	// back.
    	StringBuilder b = new StringBuilder();
        b.append("<param><name>USER_ID</name><value type=\"STRING\"><static>");
        b.append(userID);
        b.append("</static></value></param>");
        
        boolean retVal = sendCommand("DELETE_USER", waitForReply, false, b.toString());
        
        return retVal;
    }
    
    @Override
    public boolean requestEditUser(UserInfo userInfo, boolean waitForReply) {
    	// Builds the same parameter set as requestAddUser under EDIT_USER, without the user-count
    	// limit; the cached entry changes when a lock_user_changed message comes back.
    	StringBuilder b = new StringBuilder();
    	
        b.append("<param><name>USER_ID</name><value type=\"STRING\"><static>");
        b.append(userInfo.getUserID());
        b.append("</static></value></param>");
        
        b.append("<param><name>USER_NAME</name><value type=\"STRING\"><static>");
        b.append(StringUtil.addEncodedXMLCharacters(userInfo.userName));
        b.append("</static></value></param>");
        
        b.append("<param><name>PASSCODE</name><value type=\"STRING\"><static>");
        b.append(StringUtil.addEncodedXMLCharacters(userInfo.passcode));
        b.append("</static></value></param>");
        
        b.append("<param><name>IS_ACTIVE</name><value type=\"STRING\"><static>");
        b.append(userInfo.isActive);
        b.append("</static></value></param>");
        
        b.append("<param><name>SCHEDULED_DAYS</name><value type=\"STRING\"><static>");
        b.append(getDowMask(userInfo));
        b.append("</static></value></param>");
        
        b.append("<param><name>START_DAY</name><value type=\"STRING\"><static>");
        b.append(getStartDay(userInfo));
        b.append("</static></value></param>");
        
        b.append("<param><name>START_MONTH</name><value type=\"STRING\"><static>");
        b.append(getStartMonth(userInfo));
        b.append("</static></value></param>");
        
        b.append("<param><name>START_YEAR</name><value type=\"STRING\"><static>");
        b.append(getStartYear(userInfo));
        b.append("</static></value></param>");
        
        b.append("<param><name>END_DAY</name><value type=\"STRING\"><static>");
        b.append(getEndDay(userInfo));
        b.append("</static></value></param>");
        
        b.append("<param><name>END_MONTH</name><value type=\"STRING\"><static>");
        b.append(getEndMonth(userInfo));
        b.append("</static></value></param>");
        
        b.append("<param><name>END_YEAR</name><value type=\"STRING\"><static>");
        b.append(getEndYear(userInfo));
        b.append("</static></value></param>");
        
        b.append("<param><name>START_TIME</name><value type=\"STRING\"><static>");
        b.append(getStartTime(userInfo));
        b.append("</static></value></param>");
        
        b.append("<param><name>END_TIME</name><value type=\"STRING\"><static>");
        b.append(getEndTime(userInfo));
        b.append("</static></value></param>");
        
        b.append("<param><name>SCHEDULE_TYPE</name><value type=\"STRING\"><static>");
        b.append(getScheduleType(userInfo));
        b.append("</static></value></param>");
        
        b.append("<param><name>IS_RESTRICTED_SCHEDULE</name><value type=\"STRING\"><static>");
        b.append(userInfo.isRestrictedSchedule);
        b.append("</static></value></param>");
        
        boolean retVal = sendCommand("EDIT_USER", waitForReply, false, b.toString());
        
        return retVal;
    }

    @Override
    public boolean requestHistory() {
    	// Locks without internal history report failure at once without sending.
    	if(!mHasInternalHistory)
    		return false;
    	
        // Stays false until a requested response is received and processed;
        // only the handler of that response sets it to true.
        mHistorySucceeded.set(false);
        //set the history requesting flag so that onDataToUI accepts the response
        mRequestingHistory.set(true);
		// If the send fails, the flag is cleared at once so no later history list is taken.
		if (!sendCommand("REQUEST_HISTORY", true, false)) {
		    mRequestingHistory.set(false);
		    return false;
		}
		try {
		    // The success check inside the monitor covers a reply that was processed before this
		    // thread reached the wait; without it the thread would sleep the full ten seconds.
		    synchronized (mRequestingHistory) {
		        if (!mHistorySucceeded.get()) {
		            mRequestingHistory.wait(10000);
		        }
		    }
		} catch (InterruptedException e) {
		}
		// Clearing the flag after the wait, whether woken, timed out or interrupted, makes
		// onDataToUI drop a history list that arrives late; an interrupt simply ends the wait
		// early.
		mRequestingHistory.set(false);
		return (mHistorySucceeded.get() == true);
    }
    
    @Override
	public boolean requestLockSettings(boolean fromInit) {
    	// Reset so that isInitialized turns true only once a settings list of this request closes.
    	setIsInitialized(false);
        // Stays false until a requested response is received and processed;
        // only the handler of that response sets it to true.
        mLockSettingsSucceeded.set(false);
        //set the lock settings requesting flag so that onDataToUI accepts the response
        mRequestingLockSettings.set(true);
        // The custom settings send's result is not checked; only REQUEST_SETTINGS decides failure,
        // so a lock without settings support returns false even after sending the custom request.
        if (mHasCustomSettings)
        	sendCommand("REQUEST_CUSTOM_SETTINGS", true, false);
		if (!mHasSettings || !sendCommand("REQUEST_SETTINGS", true, false)) {
		    mRequestingLockSettings.set(false);
		    return false;
		}
		
		// From initialisation the call returns without waiting; the request flag stays set, so the
		// lists are still applied whenever they arrive.
		if (fromInit)
			return true;
		try {
		    synchronized (mRequestingLockSettings) {
		        // Waits up to ten seconds for either closing settings tag to notify; an interrupt
		        // ends the wait early.
		        mRequestingLockSettings.wait(10000);
		    }
		} catch (InterruptedException e) {
		}
		// After the wait the flag is cleared, so a lock_custom_settings list arriving later is
		// dropped; the return reports whether either list closed in time.
		mRequestingLockSettings.set(false);
		return (mLockSettingsSucceeded.get() == true);
    	
    }
    
    @Override
    public boolean requestUsers() {
        // Stays false until a requested response is received and processed;
        // only the handler of that response sets it to true.
        mRequestSucceeded.set(false);
        //set the userlist requesting flag so that onDataToUI accepts the response
        mRequestingUserList.set(true);
		if (!sendCommand("REQUEST_USERS", true, false)) {
		    mRequestingUserList.set(false);
		    return false;
		}
		try {
		    synchronized (mRequestingUserList) {
		        // Same check-then-wait as requestHistory, on the user list's monitor and flags.
		        if (!mRequestSucceeded.get()) {
		            mRequestingUserList.wait(10000);
		        }
		    }
		} catch (InterruptedException e) {
		}
		mRequestingUserList.set(false);
		return (mRequestSucceeded.get() == true);
    }
    
    public void setAddOrRemoveUserEnabled(boolean isEnabled) {
    	mIsAddOrRemoveUserEnabled = isEnabled;
    }

    public void setAdminCode(String adminCode) {
    	mAdminCode = adminCode;
    }
    
    public void setAdminCodeRequired(boolean isRequired) {
    	mIsAdminCodeRequired = isRequired;
    }
    
    public void setAutoLockTime(int time) {
    	mAutoLockTime = time;
    }
    
    /**
     * The public list setters replace contents in place, so lists handed out by the non-copying
     * getters see the change.
     */
    public void setAutoLockTimeDisplayValues(List<String> autoLockTimeList) {
    	mAutoLockTimeDisplayList.clear();
    	mAutoLockTimeDisplayList.addAll(autoLockTimeList);
    }
    
    public void setAutoLockTimeValues(List<Integer> autoLockTimeList) {
    	mAutoLockTimeList.clear();
    	mAutoLockTimeList.addAll(autoLockTimeList);
    }
    
    public void setBatteryStatus(BatteryStatus level) {
    	mBatteryStatus = level;
    }

    public void setDataHandler(DataHandler handler) {
    	mDataHandler = handler;
    }
	
    /**
     * The setDevice methods send with waitForReply set and return sendCommand's result; none of
     * them updates the cache, which follows the lock's own setting change messages.
     */
    @Override
    public boolean setDeviceAdminCode(String adminCode) {
        StringBuilder b = new StringBuilder();
        b.append("<param><name>PASSCODE</name><value type=\"STRING\"><static>");
        // The code is written between the static tags as given, without the encoding applied to
        // user names and passcodes.
        b.append(adminCode);
        b.append("</static></value></param>");
        return sendCommand("SET_ADMIN_CODE", true, false, b.toString());
    }
    
    @Override
    public boolean setDeviceAutoLockTime(int time) {
        StringBuilder b = new StringBuilder();
        b.append("<param><name>SECONDS</name><value type=\"STRING\"><static>");
        b.append(time);
        b.append("</static></value></param>");
        return sendCommand("SET_AUTO_LOCK_SECONDS", true, false, b.toString());
    }
    
    /**
     * Name and value are written as given, and the cached custom setting changes when a
     * lock_custom_setting_changed message comes back.
     */
    @Override
    public boolean setDeviceCustomSetting(String name, String value) {
        StringBuilder b = new StringBuilder();
        b.append("<param><name>NAME</name><value type=\"STRING\"><static>");
        b.append(name);
        b.append("</static></value></param>");
        b.append("<param><name>VALUE</name><value type=\"STRING\"><static>");
        b.append(value);
        b.append("</static></value></param>");
        return sendCommand("SET_CUSTOM_SETTING", true, false, b.toString());
    }
    
    /**
     * The indicator LED and privacy button have no command of their own and go through
     * SET_CUSTOM_SETTING under fixed names, with the boolean written as true or false.
     */
    @Override
    public boolean setDeviceIndicatorLed(boolean enabled) {
        StringBuilder b = new StringBuilder();
        b.append("<param><name>NAME</name><value type=\"STRING\"><static>");
        b.append("Indicator LED");
        b.append("</static></value></param>");
        b.append("<param><name>VALUE</name><value type=\"STRING\"><static>");
        b.append(enabled);
        b.append("</static></value></param>");
        return sendCommand("SET_CUSTOM_SETTING", true, false, b.toString());
    }
    
    @Override
    public boolean setDeviceLanguage(String language) {
        StringBuilder b = new StringBuilder();
        b.append("<param><name>LANGUAGE</name><value type=\"STRING\"><static>");
        b.append(language);
        b.append("</static></value></param>");
        return sendCommand("SET_LANGUAGE", true, false, b.toString());
    }
    
    @Override
    public boolean setDeviceLockMode(LockMode mode) {
       StringBuilder b = new StringBuilder();
       b.append("<param><name>MODE</name><value type=\"STRING\"><static>");
       // PRIVACY and VACATION have their own words, and NORMAL or any other mode sends normal;
       // these are the words setLockMode(String) reads back.
       switch(mode) {
       case VACATION:
    	   b.append("vacation");
    	   break;
       case PRIVACY:
    	   b.append("privacy");
    	   break;
       default:
    	   b.append("normal");
    	   break;        	   
       }
       b.append("</static></value></param>");
       return sendCommand("SET_LOCK_MODE", true, false, b.toString());
    }
    
    @Override
    public boolean setDeviceLogFailedAttempts(boolean enabled) {
        StringBuilder b = new StringBuilder();
        b.append("<param><name>ENABLED</name><value type=\"STRING\"><static>");
        b.append(enabled);
        b.append("</static></value></param>");
        return sendCommand("SET_LOG_FAILED_ATTEMPTS", true, false, b.toString());
    }
    
    @Override
    public boolean setDeviceNumberLogItems(int numberLogItems) {
        StringBuilder b = new StringBuilder();
        b.append("<param><name>COUNT</name><value type=\"STRING\"><static>");
        b.append(numberLogItems);
        b.append("</static></value></param>");
        return sendCommand("SET_NUMBER_LOG_ITEMS", true, false, b.toString());
    }
    
    @Override
    public boolean setDeviceOneTouchLocking(boolean enabled) {
        StringBuilder b = new StringBuilder();
        b.append("<param><name>ENABLED</name><value type=\"STRING\"><static>");
        b.append(enabled);
        b.append("</static></value></param>");
        return sendCommand("SET_ONE_TOUCH_LOCKING", true, false, b.toString());
    }
    
    @Override
    public boolean setDevicePrivacyButton(boolean enabled) {
        StringBuilder b = new StringBuilder();
        b.append("<param><name>NAME</name><value type=\"STRING\"><static>");
        b.append("Privacy Button");
        b.append("</static></value></param>");
        b.append("<param><name>VALUE</name><value type=\"STRING\"><static>");
        b.append(enabled);
        b.append("</static></value></param>");
        return sendCommand("SET_CUSTOM_SETTING", true, false, b.toString());
    }
    
    @Override
    public boolean setDeviceScheduleLockoutEnabled(boolean enabled) {
        StringBuilder b = new StringBuilder();
        b.append("<param><name>ENABLED</name><value type=\"STRING\"><static>");
        b.append(enabled);
        b.append("</static></value></param>");
        return sendCommand("SET_SCHEDULE_LOCKOUT_ENABLED", true, false, b.toString());
    }
    
    @Override
    public boolean setDeviceShutoutTimer(int time) {
        StringBuilder b = new StringBuilder();
        b.append("<param><name>SECONDS</name><value type=\"STRING\"><static>");
        b.append(time);
        b.append("</static></value></param>");
        return sendCommand("SET_SHUTOUT_TIMER", true, false, b.toString());
    }
    
    @Override
    public boolean setDeviceVolume(LockVolume volume) {
        StringBuilder b = new StringBuilder();
        b.append("<param><name>VOLUME</name><value type=\"STRING\"><static>");
        // SILENT and any unlisted volume send silent; the three words match those setLockVolume
        // accepts.
        switch (volume) {
        case LOW:
        	b.append("low");
        	break;
        case HIGH:
        	b.append("high");
        	break;
        case SILENT:
        default:
        	b.append("silent");
        }
        b.append("</static></value></param>");
        return sendCommand("SET_VOLUME", true, false, b.toString());
    }
    
    @Override
    public boolean setDeviceWrongCodeAttempts(int attempts) {
        StringBuilder b = new StringBuilder();
        b.append("<param><name>COUNT</name><value type=\"STRING\"><static>");
        b.append(attempts);
        b.append("</static></value></param>");
        return sendCommand("SET_WRONG_CODE_ATTEMPTS", true, false, b.toString());
    }
    
    public void setEditUserEnabled(boolean isEnabled) {
    	mIsEditUserEnabled = isEnabled;
    }
    
    public void setEditUserPasscodeEnabled(boolean isEnabled) {
    	mIsEditUserPasscodeEnabled = isEnabled;
    }
    
    public void setIndicatorLed(boolean isEnabled) {
    	mIsIndicatorLed = isEnabled;
    }
    
    public void setIsInitialized(boolean initialized) {
    	mIsInitialized = initialized;
    }

	public void setIsReady(boolean ready) {
		mIsReady = ready;
	}

	@Override
	public void setIsUpdating(boolean updating) {
		mIsUpdating = updating;
	}

    public void setLanguage(String language) {
    	mLanguage = language;
    }
    
    public void setLanguageList(List<String> languageList) {
    	mLanguageList.clear();
    	mLanguageList.addAll(languageList);
    }
    
    public void setLastActionDescription(String lastActionDesc) {
    	mLastActionDesc = lastActionDesc;
    }
    
    public void setLockMode(LockMode mode) {
    	mLockMode = mode;
    }
    
    public void setLockModeValues(List<LockMode> modeList) {
    	mModeList.clear();
    	mModeList.addAll(modeList);
    }
    
    public void setLockStatus(LockStatus status) {
    	mLockStatus = status;
    }
    
    public void setLogFailedAttempts(boolean isEnabled) {
    	mIsLogFailedAttempts = isEnabled;
    }
    
    public void setLogItemCountValues(List<Integer> itemCountList) {
    	mLogItemCountList.clear();
    	mLogItemCountList.addAll(itemCountList);
    }
    
    public void setNumberLogItems(int numberLogItems) {
    	mNumberLogItems = numberLogItems;
    }
    
    public void setOneTouchLocking(boolean isEnabled) {
    	mIsOneTouchLocking = isEnabled;
    }
    
    public void setPrivacyButton(boolean isEnabled) {
    	mIsPrivacyButton = isEnabled;
    }
    
    public void setScheduleLockoutEnabled(boolean isEnabled) {
    	mIsLockoutEnabled = isEnabled;
    }
    
    public void setShutoutTimer(int time) {
    	mShutoutTimer = time;
    }
    
    public void setShutoutTimerDisplayValues(List<String> displayList) {
    	mShutoutTimerDisplayList.clear();
    	mShutoutTimerDisplayList.addAll(displayList);
    }
    
    public void setShutoutTimerValues(List<Integer> timerList) {
    	mShutoutTimerList.clear();
    	mShutoutTimerList.addAll(timerList);
    }
    
    public void setVolume(LockVolume volume) {
    	mVolume = volume;
    }
    
    public void setWrongCodeAttempts(int attempts) {
    	mWrongCodeAttempts = attempts;
    }
    
    public void setWrongCodeAttemptsValues(List<Integer> attemptsList) {
    	mWrongCodeAttemptsList.clear();
    	mWrongCodeAttemptsList.addAll(attemptsList);
    }
    
    /**
     * Replaces the first cached user with the same userID by the given object, at the same
     * position; with no match the loop ends with index equal to the size and the list is left as
     * it was.
     */
    public void updateUser(UserInfo ui) {
        synchronized (mUserInfoList) {
            //get user to update
            int index = 0;
            Iterator<UserInfo> iter = mUserInfoList.iterator();
            while (iter.hasNext()) {
                UserInfo ui2 = iter.next();
                if (ui2.userID == ui.userID) {
                    break;
                }
                index++; 
            }
            
            if(index < mUserInfoList.size()) {
                mUserInfoList.set(index, ui);
            }
        }
    }

    /**
     * Maps battery text to a level and calls the listener when the level changed, unless an update
     * is running.
     */
    private void setBatteryStatus(String batteryStatus) {

		batteryStatus = batteryStatus.trim();

		BatteryStatus oldStatus = getBatteryStatus();
		// Matching is exact and case-sensitive, unlike lock status; any other text leaves the
		// level unchanged.
		if (batteryStatus.equals("normal")) 
			setBatteryStatus(BatteryStatus.NORMAL);
		else if (batteryStatus.equals("warning"))
			setBatteryStatus(BatteryStatus.WARNING);
		else if (batteryStatus.equals("critical"))
			setBatteryStatus(BatteryStatus.CRITICAL);

		// During getUpdatedInfo the listener is held back; the lock_setup closing tag reports the
		// whole refresh once.
		if(isUpdating())
			return;

		if (oldStatus != getBatteryStatus()) {
			OnDeviceUpdateListener listener = getOnUpdateListener();
			if(listener != null)
				listener.onDeviceUpdated(this);
		}
    }
    
    /**
     * Maps mode text to a LockMode, ignoring case; vacation and privacy have their own values, and
     * any other text sets NORMAL.
     */
    private void setLockMode(String mode) {
    	//default to NORMAL for unrecognized values
		LockMode lm = LockMode.NORMAL; 
		
    	if(mode.equalsIgnoreCase("vacation")) {
    		lm = LockMode.VACATION;
    	}
    	else if(mode.equalsIgnoreCase("privacy")) {
    		lm = LockMode.PRIVACY;
    	}

    	setLockMode(lm);
    }
    
    /**
     * Maps status text to a LockStatus, ignoring case and surrounding spaces; any word other than
     * locked, unlocked or fault sets UNKNOWN, so an unexpected word also turns the contact view's
     * state info off.
     */
    private void setLockStatus(String status) {
    	status = status.trim();

    	LockStatus oldStatus = getLockStatus();
    	
    	if (status.equalsIgnoreCase("locked")) 
			setLockStatus(LockStatus.LOCKED);
		else if (status.equalsIgnoreCase("unlocked"))
			setLockStatus(LockStatus.UNLOCKED);
		else if (status.equalsIgnoreCase("fault"))
			setLockStatus(LockStatus.FAULT);
		else
			setLockStatus(LockStatus.UNKNOWN);
	
		// Same rule as for the battery: no listener call during an update, and outside one a call
		// only when the status actually changed.
		if(isUpdating())
			return;
		
		OnDeviceUpdateListener listener = getOnUpdateListener();
		if(oldStatus != getLockStatus() && listener != null)
				listener.onDeviceUpdated(this);
	}
    
    /**
     * Trimmed display labels in the order sent; nothing here checks that they line up with the
     * numeric auto lock values.
     */
    private void setAutoLockTimeDisplayValues(String autoLockDisplayTimeValues) {
    	mAutoLockTimeDisplayList.clear();
		String parts[] = autoLockDisplayTimeValues.split(",");
		for(String value : parts) {
			mAutoLockTimeDisplayList.add(value.trim());
			
		}		
    }

    /**
     * Each part must parse as an integer: "10, 30,x" clears the list, adds 10 and 30, then throws
     * on x, leaving the list partly filled, and the caller's catch stops reading the rest of the
     * reply. The other numeric list parsers below follow the same rule.
     */
    private void setAutoLockTimeValues(String autoLockTimeValues) {
    	mAutoLockTimeList.clear();
		String parts[] = autoLockTimeValues.split(",");
		for(String value : parts)
			mAutoLockTimeList.add(Integer.parseInt(value.trim()));
    }

	/**
	 * Known words are matched without case after trimming, and unknown ones are skipped: "normal,
	 * away, privacy" gives NORMAL and PRIVACY.
	 */
	private void setLockModeValues(String modeValues) {
		mModeList.clear();
		String parts[] = modeValues.split(",");
		for(String value : parts) {
			if(value.trim().equalsIgnoreCase("normal"))
				mModeList.add(LockMode.NORMAL);
			else if(value.trim().equalsIgnoreCase("vacation"))
				mModeList.add(LockMode.VACATION);
			else if(value.trim().equalsIgnoreCase("privacy"))
				mModeList.add(LockMode.PRIVACY);
			
		}		
    }

	private void setLogItemCountValues(String logItemCountValues) {
		mLogItemCountList.clear();
		String parts[] = logItemCountValues.split(",");
		for(String value : parts)
			mLogItemCountList.add(Integer.parseInt(value.trim()));
    }

	/**
	 * Trimmed labels in the order sent, like the auto lock display values.
	 */
	private void setShutoutTimerDisplayValues(String shutoutTimerDisplayValues) {
		mShutoutTimerDisplayList.clear();
		String parts[] = shutoutTimerDisplayValues.split(",");
		for(String value : parts)
			mShutoutTimerDisplayList.add(value.trim());
    }
	
	private void setShutoutTimerValues(String shutoutTimerValues) {
		mShutoutTimerList.clear();
		String parts[] = shutoutTimerValues.split(",");
		for(String value : parts)
			mShutoutTimerList.add(Integer.parseInt(value.trim()));
    }

	private void setWrongCodeAttemptsValues(String wrongCodeAttemptsValues) {
		mWrongCodeAttemptsList.clear();
		String parts[] = wrongCodeAttemptsValues.split(",");
		for(String value : parts)
			mWrongCodeAttemptsList.add(Integer.parseInt(value.trim()));
    }

    // The lock as a contact of the motors & sensors list: closed is locked, and the lock is bound
    // to itself.

    @Override
    public boolean isReadOnly() {
        // The lock can be driven from the contact view through toggle, open and close.
        return false;
    }

    @Override
    public boolean isVerified() {
        // A contact counts as verified only while the lock reports a known status.
        return hasStateInfo();
    }

    @Override
    public java.util.Date getLastEventTime() {
        // No event time is kept for the lock, so callers get null.
        return null;
    }

    @Override
    public DeviceBinding getDeviceBinding() {
        // A new binding is made on each call, naming this lock's own id and marked bound through
        // an instance initializer of an anonymous subclass; the id is copied into a final local so
        // the initializer can read it.
        final int lockId = getId();
        return new DeviceBinding() {
            {
                _deviceId = lockId;
                _isBound = true;
            }
        };
    }

    @Override
    public void setDeviceBinding(DeviceBinding deviceBinding) {
        // always bound to itself
    }

    @Override
    public ContactDeviceType getContactType() {
        return ContactDeviceType.doorLockContactType;
    }

    @Override
    public boolean toggle() {
        // Sends the command and returns sendCommand's result; the cached status changes later,
        // through lock state or lock_status_changed messages.
        return sendCommand("TOGGLE");
    }

    @Override
    public boolean open() {
        // Opening the contact unlocks the lock.
        return sendCommand("UNLOCK");
    }

    @Override
    public boolean close() {
        // Closing the contact locks the lock.
        return sendCommand("LOCK");
    }

    @Override
    public boolean stop() {
        // A lock has no stop action, so this reports false without sending anything.
        return false;
    }

    @Override
    public boolean isClosed() {
        // Only LOCKED counts as closed; UNLOCKED, FAULT and UNKNOWN all read as open.
        return getLockStatus() == LockStatus.LOCKED;
    }

    @Override
    public boolean hasStateInfo() {
        // Any status other than UNKNOWN counts as known, including FAULT; getUpdatedInfo resets it
        // to UNKNOWN until the next lock_state arrives.
        return getLockStatus() != LockStatus.UNKNOWN;
    }
}
