/*
 * Declares the contract for a door-lock device on top of Device. Small enums turn integer or
 * string codes into volume, mode, custom-setting and schedule values, and three data holders carry
 * users, history entries and custom settings. Many features come as a set of methods: a has-method
 * for the feature, a read method, and a setDevice method that returns a boolean. Users and history
 * are loaded through request methods and read back through getUsers and getHistory.
 */
package com.galdetix.director.device;

import android.text.TextUtils;

import com.galdetix.director.data.Variable;

import java.util.Date;
import java.util.List;

public interface DoorLock extends Device 
{
	public static final int REQUEST_TIMEOUT = 10000;
	
	public enum BatteryStatus
	{
		NORMAL, WARNING, CRITICAL
	}
	
	public enum LockVolume
	{
		SILENT, LOW, HIGH;
		/**
		 * This overload takes an int, unlike the built-in valueOf(String). It maps 1 to LOW and 2
		 * to HIGH, and any other value, including 0 and negatives, gives SILENT, so an unknown
		 * code never throws.
		 */
		public static LockVolume valueOf(int i)
		{
			switch (i)
			{
			case 1:
				return LOW;
			case 2:
				return HIGH;
			default:
				return SILENT;
			}
		}
	}
	public enum LockStatus
	{
		UNKNOWN, UNLOCKED, LOCKED, FAULT
	}
	
	public enum LockMode
	{
		NORMAL, VACATION, PRIVACY;
		/**
		 * Only 1 and 2 are recognised; every other integer falls back to NORMAL rather than
		 * failing.
		 */
		public static LockMode valueOf(int i)
		{
			switch(i)
			{
			case 1:
				return VACATION;
			case 2:
				return PRIVACY;
			default:
				return NORMAL;
			}
		}
	}
	
	public enum CustomSettingMode
	{
		ALPHA, ALPHA_NUMERIC, NUMERIC;
		/**
		 * 1 gives ALPHA_NUMERIC and 2 gives NUMERIC; any other integer gives ALPHA, which is a
		 * different default from toMode.
		 */
		public static CustomSettingMode valueOf(int i)
		{
			switch (i)
			{
			case 1:
				return ALPHA_NUMERIC;
			case 2:
				return NUMERIC;
			default:
				return ALPHA;
			}
		}
		/**
		 * Matching ignores case, so "Numeric" gives NUMERIC. A null, empty or unrecognised string
		 * gives ALPHA_NUMERIC, whereas an unknown integer passed to valueOf gives ALPHA.
		 */
		public static CustomSettingMode toMode(String str)
		{
			CustomSettingMode rtn = ALPHA_NUMERIC;
			if (!TextUtils.isEmpty(str))
			{
				if (str.equalsIgnoreCase("alpha"))
				{
					rtn = ALPHA;
				}
				else if (str.equalsIgnoreCase("numeric"))
				{
					rtn = NUMERIC;
				}
			}
			return rtn;
		}
	}
	
	public enum CustomSettingType
	{
		STRING, LIST, RANGED_INTEGER, RANGED_FLOAT, BOOLEAN;
		
		/**
		 * Codes 1 to 4 map in order to LIST, RANGED_INTEGER, RANGED_FLOAT and BOOLEAN; 0 and any
		 * other value give STRING.
		 */
		static public CustomSettingType valueOf(int i)
		{
			switch (i)
			{
			case 1:
				return LIST;
			case 2:
				return RANGED_INTEGER;
			case 3:
				return RANGED_FLOAT;
			case 4:
				return BOOLEAN;
			default:
				return STRING;
			}
		}
		
		 /**
		  * Matching ignores case, so "Ranged_Float" gives RANGED_FLOAT. A null, empty or unknown
		  * string, including "string" itself, gives STRING.
		  */
		 public static CustomSettingType toType(String str) 
		 {
			 CustomSettingType rtn = STRING;
			 if (!TextUtils.isEmpty(str)) 
			 {
				 if (str.equalsIgnoreCase("boolean")) 
				 {
					 rtn = BOOLEAN;
				 } 
				 else if (str.equalsIgnoreCase("list")) 
				 {
					 rtn = LIST;
				 } 
				 else if (str.equalsIgnoreCase("ranged_integer")) 
				 {
					 rtn = RANGED_INTEGER;
				 } 
				 else if (str.equalsIgnoreCase("ranged_float")) 
				 {
					 rtn = RANGED_FLOAT;
				 }
			 }
			 return rtn;
		 }
	}
	
	public enum ScheduleType
	{
		DAILY,
		DATE_RANGE;
		/**
		 * Only 1 gives DATE_RANGE; every other integer gives DAILY.
		 */
		static public ScheduleType valueOf(int i)
		{
			switch(i)
			{
			case 1:
				return DATE_RANGE;
			default:
				return DAILY;
			}
		}
	}
	
	/**
	 * Mutable, publicly writable record of one lock user. The no-argument constructor sets userID
	 * to -1, both strings to empty, all seven day flags to false, the four dates to null and the
	 * schedule to DAILY.
	 */
	public class UserInfo
	{
		public int userID;
		public String userName;
		public String passcode;
		public boolean isActive;
		public boolean[] days;
		public Date startTime;
		public Date endTime;
		public Date startDate;
		public Date endDate;
		public ScheduleType scheduleType;
		public boolean isRestrictedSchedule;
		
		
		public UserInfo()
		{
			userID = -1;
			userName = "";
			passcode = "";
			isActive = false;
			days = new boolean[7];
			startTime = null;
			endTime = null;
			startDate = null;
			endDate = null;
			scheduleType = ScheduleType.DAILY;
			isRestrictedSchedule = false;
		}
		
		public int getUserID()
		{
			return userID;
		}
		
		/**
		 * Copy constructor that first applies the defaults through this(). A null name or passcode
		 * in the source therefore ends up as an empty string. Each non-null Date is copied into a
		 * new Date, so changing the copy's times leaves the source untouched. At most seven day
		 * flags are copied, so a shorter source array leaves the remaining days false. A null
		 * srcInfo or srcInfo.days throws NullPointerException.
		 */
		public UserInfo(UserInfo srcInfo) 
		{
			this();
			userID = srcInfo.userID;
			if(srcInfo.userName != null) 
			{
				userName = srcInfo.userName;
			}
			if(srcInfo.passcode != null) 
			{
				passcode = srcInfo.passcode;
			}
			isActive = srcInfo.isActive;
			isRestrictedSchedule = srcInfo.isRestrictedSchedule;
			scheduleType = srcInfo.scheduleType;
			for (int i = 0; i < 7 && i < srcInfo.days.length; i++) 
			{
				days[i] = srcInfo.days[i];
			}
			if(srcInfo.startTime != null) 
			{
				startTime = new Date(srcInfo.startTime.getTime());
			}
			if(srcInfo.endTime != null) 
			{
				endTime = new Date(srcInfo.endTime.getTime());
			}
			if(srcInfo.startDate != null) 
			{
				startDate = new Date(srcInfo.startDate.getTime());
			}
			if(srcInfo.endDate != null) 
			{
				endDate = new Date(srcInfo.endDate.getTime());
			}
		}
	}
	
	/**
	 * History entry whose date and time are kept as strings; every field is null or 0 until it is
	 * assigned.
	 */
	public class HistoryInfo
	{
		public int historyID;
		public String message;
		public String date;
		public String time;
		public String source;
		
		public int getHistoryID()
		{
			return historyID;
		}
	}
	
	/**
	 * One adjustable setting. Its limits and step are held as strings, and password is a boxed
	 * Boolean, so it can be null as well as true or false.
	 */
	public class CustomSetting
	{
		public CustomSettingType type;
		public CustomSettingMode mode;
		public List<String> items;
		public String maximum;
		public String minimum;
		public String resolution;
		public String name;
		public String value;
		public Boolean password;
	}
	
	public interface DataHandler
	{
		void handleDataToUi(Variable variable);
		void handleVariableChanged(Variable variable);
	}
	
	boolean hasScheduleLockOut();
	boolean isScheduleLockoutEnabled();
	boolean setDeviceScheduleLockoutEnabled(boolean enabled);
	
	int getShutoutTimer();
	boolean hasDateRangeSchedule();

	boolean setDeviceShutoutTimer(int timer);
	boolean hasShutoutTimer();
	
	String getLocalizedText(String variableName);
	List<String> getLanguageValues();
	String getLanguage();
	boolean setDeviceLanguage(String value);
	boolean hasLanguage();
	
	int getNumberLogItems();
	boolean setDeviceNumberLogItems(int numItems);
	List<Integer> getLogItemCountValues();
	boolean hasNumberLogItems();
	
	boolean isLogFailedAttempts();
	boolean hasLogFailedAttempts();
	boolean setDeviceLogFailedAttempts(boolean logFailedAttempts);
	
	boolean isAdminCodeRequired();
	boolean hasAppAdminCode();
	
	boolean setDeviceCustomSetting(String customSettingName, String value);
	boolean hasCustomSettings();
	List<CustomSetting> getCustomSettings();
	
	boolean isOneTouchLocking();
	boolean hasOneTouchLocking();
	boolean setDeviceOneTouchLocking(boolean oneTouchLocking);
	
	LockVolume getVolume();
	boolean hasVolume();
	boolean setDeviceVolume(LockVolume volume);
	
	boolean requestLockSettings(boolean locked);
	BatteryStatus getBatteryStatus();
	LockStatus getLockStatus();
	LockMode getLockMode();
	void setIsUpdating(boolean isUpdating);
	boolean isUpdating();
	void setIsDirty(boolean isDirty);
	boolean isInitialized();
	String getLastActionDescription();
	
	int getAutoLockTime();
	
	String getAdminCode();
	int maxUsers();
	boolean requestAddUser(DoorLock.UserInfo user, boolean suppressFailureDialog);
	boolean requestDeleteUser(int userID, boolean suppressFailureDialog);
	boolean requestUsers();
	boolean requestEditUser(DoorLock.UserInfo user, boolean suppressFailureDialog);
	boolean requestHistory();
	
	List<String> getAutoLockTimeDisplayValues();
	List<Integer> getAutoLockTimeValues();
	List<LockMode> getLockModeValues();
	List<String> getShutoutTimerDisplayValues();
	List<Integer> getShutoutTimerValues();
	List<Integer> getWrongCodeAttemptsValues();
	
	int getWrongCodeAttempts();
	boolean hasWrongCodeAttempts();
	boolean isEditUserEnabled();
	boolean isAddOrRemoveUserEnabled();
	boolean isEditUserPasscodeEnabled();
	
	boolean isIndicatorLed();
	
	// set methods
	boolean setDeviceLockMode(LockMode m);
	boolean setDeviceAutoLockTime(int t);
	boolean setDeviceAdminCode(String newAdminCode);
	boolean setDeviceWrongCodeAttempts(int value);
	boolean setDeviceIndicatorLed(boolean indicatorLED);
	
	boolean hasLockModes();
	boolean hasAutoLockTime();
	boolean hasIndicatorLed();
	
	boolean setDevicePrivacyButton(boolean enable);
	boolean isPrivacyButton();
	boolean hasPrivacyButton();
	
	List<HistoryInfo> getHistory();
	
	boolean isReady();
	List<UserInfo> getUsers();
	
}
