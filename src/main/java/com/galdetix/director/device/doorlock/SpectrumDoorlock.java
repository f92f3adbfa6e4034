/*
 * Adapts a generic door lock device object to the DoorLock interface, forwarding most getters to
 * it and turning user, settings and history requests into named commands or variable reads.
 * Replies arrive later through handleDataToUi and handleVariableChanged, which parse XML or table
 * text into the device's users, history and settings. Each blocking request sets an AtomicBoolean
 * flag, sends, then waits on that same flag object for up to ten seconds. The parser checks the
 * flag before taking a reply, sets the shared mRequestSucceeded and calls notifyAll. Per-user
 * settings are parsed into mCurrentUser, so requestUsers must set it before each per-user command.
 */
package com.galdetix.director.device.doorlock;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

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
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class SpectrumDoorlock implements DoorLock, DoorLock.DataHandler {
    /**
     * Variable id whose value is an HTML-style table of log rows; it is only parsed while
     * requestHistory is waiting.
     */
    private static final int HISTORY_VARIABLE = 1005;

    /**
     * Variable id whose raw value is a battery code from 1 to 4, mapped in setBatteryStatus.
     */
    private static final int BATTERY_VARIABLE = 1006;

    /**
     * Result of the most recent blocking request, shared by the history, lock settings, user list
     * and per-user requests. Each request clears it before sending and a parser sets it just
     * before notifying, so a result read back belongs to whichever reply finished last.
     */
    private final AtomicBoolean mRequestSucceeded = new AtomicBoolean();

    /**
     * Set while requestUsers waits for the user list, and also the monitor that the userlist end
     * tag notifies; when false, a userlist reply is dropped at its first tag.
     */
    private final AtomicBoolean mRequestingUserList = new AtomicBoolean();

    /**
     * Set while one user's settings are awaited; a usersettings reply is abandoned at its first
     * inner tag when this is false.
     */
    private final AtomicBoolean mRequestingUser = new AtomicBoolean();

    /**
     * Set while lock settings are awaited and used as their wait/notify monitor; unlike the other
     * flags the parser does not check it before taking a reply, and it clears it itself when the
     * locksettings element closes.
     */
    private final AtomicBoolean mRequestingLockSettings = new AtomicBoolean();

    /**
     * Set while requestHistory waits; handleVariableChanged returns at the first history tag when
     * it is false, so late or unrequested history is ignored.
     */
    private final AtomicBoolean mRequestingHistory = new AtomicBoolean();

    private Context mContext;

    /**
     * User whose settings the usersettings parser fills in; requestUsers sets it before each Get
     * User Settings command, and the parser compares it with the userslot tag in the reply.
     */
    private UserInfo mCurrentUser = null;

    /**
     * Variable id whose raw value is the lock state, "1" for locked and "0" for unlocked.
     */
    private static final int LOCKED_VARIABLE = 1001;

    /**
     * Variable id whose raw value is the last action text; text starting with ERROR marks the lock
     * as faulted.
     */
    private static final int LAST_ACTION_DESC_VARIABLE = 1004;

    /**
     * Backing device that holds all state; nearly every getter below forwards to it.
     */
    private final DoorLockDevice mDoorLockDevice;
    
    public SpectrumDoorlock(DoorLockDevice doorlock,Context context){
    	mDoorLockDevice=doorlock;
    	mContext=context;
    	
    	// Registering this object as the data handler routes the device's reply variables into
    	// handleDataToUi and handleVariableChanged.
    	mDoorLockDevice.setDataHandler(this);
    	
    	// Auto-lock choices in seconds; the display list below is index-aligned with it, so index
    	// 0 pairs 0 with "OFF" and index 3 pairs 60 with "1m".
    	List<Integer> autoLockTimeValues = new ArrayList<Integer>();
        autoLockTimeValues.add(0);
        autoLockTimeValues.add(10);
        autoLockTimeValues.add(30);
        autoLockTimeValues.add(60);
        autoLockTimeValues.add(120);
        autoLockTimeValues.add(300);
        autoLockTimeValues.add(600);
        autoLockTimeValues.add(1800);
        autoLockTimeValues.add(3600);
        mDoorLockDevice.setAutoLockTimeValues(autoLockTimeValues);

        List<String> autoLockTimeDisplayValues = new ArrayList<String>();
        autoLockTimeDisplayValues.add("OFF");
        autoLockTimeDisplayValues.add("10s");
        autoLockTimeDisplayValues.add("30s");
        autoLockTimeDisplayValues.add("1m");
        autoLockTimeDisplayValues.add("2m");
        autoLockTimeDisplayValues.add("5m");
        autoLockTimeDisplayValues.add("10m");
        autoLockTimeDisplayValues.add("30m");
        autoLockTimeDisplayValues.add("1h");
        mDoorLockDevice.setAutoLockTimeDisplayValues(autoLockTimeDisplayValues);
  
        // Log-length choices, a multiple of ten from 10 to 50.
        List<Integer> logItemCountValues = new ArrayList<Integer>();
        logItemCountValues.add(10);
        logItemCountValues.add(20);
        logItemCountValues.add(30);
        logItemCountValues.add(40);
        logItemCountValues.add(50);
        mDoorLockDevice.setLogItemCountValues(logItemCountValues);
    }

    /**
     * Builds a seven-character day mask with '1' for each allowed day, but only for restricted
     * daily users; everyone else gets an empty string. Days past the end of the array count as
     * '0', so days {true, false, true} give "1010000".
     */
    private String getDowMask(UserInfo user) {
        StringBuilder sb = new StringBuilder();
        if(user.isRestrictedSchedule && user.scheduleType == ScheduleType.DAILY) {
          for(int i = 0; i < 7; i++)
            if(i < user.days.length && user.days[i])
              sb.append("1");
            else
              sb.append("0");
        }
        else
          return "";

        return sb.toString();
    }

    /**
     * Gives MM/dd/yyyy for a restricted date-range user, an empty string if that user has no end
     * date, and "n/a" for any other user; getStartDate follows the same three cases.
     */
    private String getEndDate(UserInfo user) {
        if(user.isRestrictedSchedule && user.scheduleType == ScheduleType.DATE_RANGE) {
          if(user.endDate == null) {
            return "";
          }
          SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
          return sdf.format(user.endDate);
        }

        return "n/a";
    }

    /**
     * Unlike the date getters, a time is sent for any restricted user, daily or date range;
     * unrestricted users get "n/a" and a missing time gives an empty string. getStartTime follows
     * the same cases.
     */
    private String getEndTime(UserInfo user) {
        if(!user.isRestrictedSchedule)
          return "n/a";
        else if(user.endTime == null) {
          return "";
        }
        else {
          SimpleDateFormat sdf = new SimpleDateFormat ("HH:mm");
          return sdf.format(user.endTime);
        }
    }

    private String getStartDate(UserInfo user) {
        if(user.isRestrictedSchedule && user.scheduleType == ScheduleType.DATE_RANGE) {
          if(user.startDate == null) {
            return "";
          }
          SimpleDateFormat sdf = new SimpleDateFormat ("MM/dd/yyyy");
          return sdf.format(user.startDate);
        }
        else
          return "n/a";
    }

    private String getStartTime(UserInfo user) {
        if(!user.isRestrictedSchedule)
          return "n/a";
        else if(user.startTime == null) {
          return "";
        }
        else {
          SimpleDateFormat sdf = new SimpleDateFormat ("HH:mm");
          return sdf.format(user.startTime);
        }
    }

    /**
     * Linear search of the cached user list; returns an empty string when no user has the id,
     * which requestDeleteUser then replaces with a placeholder.
     */
    private String getUserNameFromUserId(int userID) {
        for (UserInfo user : mDoorLockDevice.getUsers())
          if(user.getUserID() == userID)
            return user.userName;

        return "";
    }

    /**
     * Zero-pads to two digits, so user 3 becomes "03"; ids above 99 keep all their digits.
     */
    private String getUserSlot(UserInfo user) {
        return String.format("%02d", user.userID);
    }

    private String getUserStatus(UserInfo user) {
        if(user.isActive)
          return "Enabled";
        else
          return "Disabled";
    }
    
    /**
     * Maps the schedule to a role label: unrestricted is Owner, restricted date range is Guest,
     * and any other restricted schedule is Worker.
     */
    private String getUserType(UserInfo user) {
        if(!user.isRestrictedSchedule)
          return "Owner";
        else if(user.scheduleType == ScheduleType.DATE_RANGE)
          return "Guest";
        else
          return "Worker";
    }
    
    /**
     * Codes "1" and "2" map to NORMAL and WARNING, and "3" and "4" both map to CRITICAL; any other
     * code leaves the previous status in place. The listener fires only outside a bulk update and
     * only when the status actually changed.
     */
    private void setBatteryStatus(String batteryStatus) {
        BatteryStatus oldLockStatus = mDoorLockDevice.getBatteryStatus();
        if(batteryStatus.equals("1")) {
          mDoorLockDevice.setBatteryStatus(BatteryStatus.NORMAL);
        }
        else if(batteryStatus.equals("2")) {
          mDoorLockDevice.setBatteryStatus(BatteryStatus.WARNING);
        }
        else if(batteryStatus.equals("3") || batteryStatus.equals("4")) {
          mDoorLockDevice.setBatteryStatus(BatteryStatus.CRITICAL);
        }
        
        // During getUpdatedInfo the listener is held back; the locksettings reply fires it once
        // for the whole refresh.
        if (mDoorLockDevice.isUpdating()) {
          return;
        }
        
        BatteryStatus newLockStatus = mDoorLockDevice.getBatteryStatus();
        if (newLockStatus != oldLockStatus) {
          if (mDoorLockDevice.getOnUpdateListener() != null) {
            mDoorLockDevice.getOnUpdateListener().onDeviceUpdated(mDoorLockDevice);
          }
        }
    }
    
    /**
     * A value of "n/a" leaves the field untouched, and text that fails to parse is dropped without
     * notice, so the user keeps its previous end date; the other three date and time setters
     * behave the same way.
     */
    private void setEndDate(UserInfo user, String endDate) {
        if(endDate.equals("n/a")) {
          return;
        }
        SimpleDateFormat sdf = new SimpleDateFormat ("MM/dd/yyyy");
        try {
        	user.endDate = sdf.parse(endDate);
        } catch(ParseException e) {
        }
    }
    
    private void setEndTime(UserInfo user, String endTime) {
        if(endTime.equals("n/a")) {
          return;
        }
        SimpleDateFormat sdf = new SimpleDateFormat ("HH:mm");
        try {
        	user.endTime = sdf.parse(endTime);
        } catch(ParseException e) {
        }
    }
    
    private void setLastActionDescription(String lastActionDesc) {
        mDoorLockDevice.setLastActionDescription(lastActionDesc);

        // If the last action description starts with "ERROR", lock status should be set to FAULT.
        if(lastActionDesc.startsWith("ERROR"))
          mDoorLockDevice.setLockStatus(LockStatus.FAULT);

        // Unlike the lock and battery setters, this fires the listener for every description
        // received outside a bulk update, even when the text has not changed.
        if (mDoorLockDevice.isUpdating())
          return;
        
        Device.OnDeviceUpdateListener listener = mDoorLockDevice.getOnUpdateListener();
        if (listener != null)
          listener.onDeviceUpdated(mDoorLockDevice);
    }

    /**
     * Only the exact texts "1" and "0" are known; anything else, including an empty value, becomes
     * UNKNOWN.
     */
    private void setLockStatus(String lockStatus) {
        LockStatus oldLockStatus = mDoorLockDevice.getLockStatus();
        if(lockStatus.equalsIgnoreCase("1")) {
          mDoorLockDevice.setLockStatus(LockStatus.LOCKED);
        }
        else if(lockStatus.equalsIgnoreCase("0")) {
          mDoorLockDevice.setLockStatus(LockStatus.UNLOCKED);
        }
        else {
          mDoorLockDevice.setLockStatus(LockStatus.UNKNOWN);
        }
        
        if (mDoorLockDevice.isUpdating())
          return;
        
        Device.OnDeviceUpdateListener listener = mDoorLockDevice.getOnUpdateListener();
        LockStatus newLockStatus = mDoorLockDevice.getLockStatus();
        
        // The listener fires only on a real change, so a repeated "1" while already LOCKED stays
        // silent.
        if (newLockStatus != oldLockStatus) {
          if (listener != null)
            listener.onDeviceUpdated(mDoorLockDevice);
        }
    }
    
    /**
     * Any text other than "enabled" in any letter case, including "Enable", turns lockout off.
     */
    private void setLockoutEnabled(String enablelockout) {
        if(enablelockout.equalsIgnoreCase("enabled"))
          mDoorLockDevice.setScheduleLockoutEnabled(true);
        else
          mDoorLockDevice.setScheduleLockoutEnabled(false);
    }

    private void setStartDate(UserInfo user, String startDate) {
        if(startDate.equals("n/a")) {
          return;
        }
        SimpleDateFormat sdf = new SimpleDateFormat ("MM/dd/yyyy");
        try {
        	user.startDate = sdf.parse(startDate);
        }
        catch(ParseException e) {
        }
    }

    private void setStartTime(UserInfo user, String startTime) {
        if(startTime.equals("n/a")) {
          return;
        }
        SimpleDateFormat sdf = new SimpleDateFormat ("HH:mm");
        try {
        	user.startTime = sdf.parse(startTime);
        } catch(ParseException e) {
        }
    }
    
    /**
     * This setter and the schedule type and status setters write to mCurrentUser rather than a
     * passed user, so they depend on requestUsers having set it; anything but "Yes" means
     * unrestricted.
     */
    private void setUserRestrictedSchedule(String restricted) {
        if(restricted.equalsIgnoreCase("Yes"))
          mCurrentUser.isRestrictedSchedule = true;
        else
          mCurrentUser.isRestrictedSchedule = false;
    }
    
    /**
     * Each of the first seven characters sets one day, '0' for off and any other character for on.
     * A shorter mask leaves later days unchanged, so "10" turns day 0 on, day 1 off and keeps days
     * 2 to 6.
     */
    private void setUserScheduleDays(UserInfo user, String daymask) {
        if (daymask.equals("n/a"))
          return;
        
        for (int x = 0; x < 7; x++) {
          if (x < daymask.length()) {
            if (daymask.charAt(x) == '0')
              user.days[x] = false;
            else
              user.days[x] = true;
          }
        }
    }

    /**
     * Only "Date Range" selects DATE_RANGE; every other text, including the "Unknown" the parser
     * passes for an empty tag, means DAILY.
     */
    private void setUserScheduleType(String scheduleType) {
        if (scheduleType.equalsIgnoreCase("Date Range"))
          mCurrentUser.scheduleType = ScheduleType.DATE_RANGE;
        else
          mCurrentUser.scheduleType = ScheduleType.DAILY;
    }
    
    private void setUserStatus(String userStatus) {
        if(userStatus.equalsIgnoreCase("Enabled"))
          mCurrentUser.isActive = true;
        else
          mCurrentUser.isActive = false;
    }
    
	/**
	 * The plain getters from here on forward straight to the backing device, whose values the
	 * parsers below fill in.
	 */
	@Override
	public String getAdminCode() {
		return mDoorLockDevice.getAdminCode();
	}

	@Override
	public int getAutoLockTime() {
		return mDoorLockDevice.getAutoLockTime();
	}

	@Override
	public List<String> getAutoLockTimeDisplayValues() {
		return mDoorLockDevice.getAutoLockTimeDisplayValues();
	}

	@Override
	public List<Integer> getAutoLockTimeValues() {
		return mDoorLockDevice.getAutoLockTimeValues();
	}

	@Override
	public BatteryStatus getBatteryStatus() {
		return mDoorLockDevice.getBatteryStatus();
	}

	@Override
	public List<CustomSetting> getCustomSettings() {
		return mDoorLockDevice.getCustomSettings();
	}

	@Override
	public String getDefaultDisplayIconName() {
		return mDoorLockDevice.getDefaultDisplayIconName();
	}

	@Override
	public String getDeviceImage(int index) {
		return mDoorLockDevice.getDeviceImage(index);
	}

	@Override
	public Drawable getDeviceImageDrawable() {
		return mDoorLockDevice.getDeviceImageDrawable();
	}

	@Override
	public Device.DeviceType getDeviceType() {
		return mDoorLockDevice.getDeviceType();
	}

	@Override
	public List<HistoryInfo> getHistory() {
		return mDoorLockDevice.getHistory();
	}

	@Override
	public int getId() {
		return mDoorLockDevice.getId();
	}

	@Override
	public String getLanguage() {
		return mDoorLockDevice.getLanguage();
	}

	@Override
	public List<String> getLanguageValues() {
		return mDoorLockDevice.getLanguageValues();
	}

	@Override
	public String getLastActionDescription() {
		return mDoorLockDevice.getLastActionDescription();
	}

	@Override
	public String getLocalizedText(String text) {
		return mDoorLockDevice.gettext(text);
	}

	@Override
	public LockMode getLockMode() {
		return mDoorLockDevice.getLockMode();
	}

	@Override
	public List<LockMode> getLockModeValues() {
		return mDoorLockDevice.getLockModeValues();
	}

	@Override
	public LockStatus getLockStatus() {
		return mDoorLockDevice.getLockStatus();
	}

	@Override
	public List<Integer> getLogItemCountValues() {
		return mDoorLockDevice.getLogItemCountValues();
	}

	@Override
	public String getName() {
		return mDoorLockDevice.getName();
	}

	@Override
	public int getNumberLogItems() {
		return mDoorLockDevice.getNumberLogItems();
	}

	@Override
	public Device.OnDeviceUpdateListener getOnUpdateListener() {
		return mDoorLockDevice.getOnUpdateListener();
	}

	@Override
	public int getRoomId() {
		return mDoorLockDevice.getRoomId();
	}

	@Override
	public int getShutoutTimer() {
		return mDoorLockDevice.getShutoutTimer();
	}

	@Override
	public List<String> getShutoutTimerDisplayValues() {
		return mDoorLockDevice.getShutoutTimerDisplayValues();
	}

	@Override
	public List<Integer> getShutoutTimerValues() {
		return mDoorLockDevice.getShutoutTimerValues();
	}

	/**
	 * Starts a full refresh. isUpdating stays true until the locksettings reply closes, so the
	 * three variable replies update state without each firing the listener. Status fields are
	 * reset first, so a reply that never arrives leaves them at UNKNOWN, null and NORMAL.
	 */
	@Override
	public void getUpdatedInfo() {
        mDoorLockDevice.setIsDirty(false);
        mDoorLockDevice.setIsReady(false);
        mDoorLockDevice.setIsUpdating(true);
        mDoorLockDevice.setLockStatus(LockStatus.UNKNOWN);
        mDoorLockDevice.setLastActionDescription(null);
        mDoorLockDevice.setBatteryStatus(BatteryStatus.NORMAL);
        
        mDoorLockDevice.getVariable(LOCKED_VARIABLE);
        mDoorLockDevice.getVariable(LAST_ACTION_DESC_VARIABLE);
        mDoorLockDevice.getVariable(BATTERY_VARIABLE);
        // Passing true sends the settings command without waiting, so this method returns before
        // any reply is handled.
        requestLockSettings(true);
	}

	@Override
	public List<UserInfo> getUsers() {
		return mDoorLockDevice.getUsers();
	}

	@Override
	public LockVolume getVolume() {
		return mDoorLockDevice.getVolume();
	}

	@Override
	public int getWrongCodeAttempts() {
		return mDoorLockDevice.getWrongCodeAttempts();
	}

	@Override
	public List<Integer> getWrongCodeAttemptsValues() {
		return mDoorLockDevice.getWrongCodeAttemptsValues();
	}

	/**
	 * Parses command replies of three shapes, chosen by the first recognised element: userlist,
	 * usersettings or locksettings. Flags set at that element steer how later tags are read, and
	 * closing the element records success and wakes the request waiting on the matching flag.
	 */
	@Override
	public void handleDataToUi(Variable variable) {
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser xmlPullParser = factory.newPullParser();
            xmlPullParser.setInput(new StringReader(variable.getValue()));

            UserInfo user = null;
            boolean isUserList = false;
            boolean isUserSettings = false;
            boolean isLockSettings = false;
            try {
              while (true) {
                int event = xmlPullParser.next();
                if (event == XmlPullParser.END_DOCUMENT)
                  break;
                
                if (event == XmlPullParser.START_TAG) {
                  String tag = xmlPullParser.getName();
                  // A user list that no request is waiting for ends parsing at once and leaves the
                  // cached users intact; otherwise the cache is cleared before the new entries
                  // arrive.
                  if (tag.equalsIgnoreCase("userlist")) {
                    if (!mRequestingUserList.get()) {
                      break;
                    }
                    else {
                      mDoorLockDevice.clearUsers();
                      isUserList = true;
                    }
                  }
                  else if (tag.equalsIgnoreCase("usersettings")) {
                    isUserSettings = true;
                  }
                  else if (tag.equalsIgnoreCase("locksettings")) {
                    isLockSettings = true;
                  }
                  else if (isUserList) {
                    // A user element starts a fresh record; Username and id fill it from the text
                    // event that follows, and the record is kept at the user end tag.
                    if (tag.equalsIgnoreCase("user")) {
                      user = new UserInfo();
                    }
                    else if (tag.equalsIgnoreCase("Username")) {
                      event = xmlPullParser.next();
                      user.userName = xmlPullParser.getText();
                     } 
                    else if (tag.equalsIgnoreCase("id")) {
                      event = xmlPullParser.next();
                      // A non-numeric id throws NumberFormatException, caught below, which ends
                      // parsing with no success signal, so the requester times out.
                      user.userID = Integer.parseInt(xmlPullParser.getText());
                    }
                  }
                  else if (isUserSettings) {
                    // The waiting check runs on the first child tag rather than on usersettings
                    // itself.
                    if (!mRequestingUser.get()) {
                      break;
                    }
                    else {
                      if (tag.equalsIgnoreCase("userslot")) {
                        event = xmlPullParser.next();
                        // A reply for another slot stops parsing without notifying, so the waiting
                        // request uses its full ten seconds and the loop in requestUsers then
                        // stops.
                        if (Integer.parseInt(xmlPullParser.getText()) != mCurrentUser.userID )
                          break;
                      } 
                      else if (tag.equalsIgnoreCase("userrestricted")) {
                        event = xmlPullParser.next();
                        // An empty element yields an end tag instead of text, and it is treated as
                        // "No".
                        if(event == XmlPullParser.TEXT)
                          setUserRestrictedSchedule(xmlPullParser.getText());
                        else
                          setUserRestrictedSchedule("No");
                      }
                      else if (tag.equalsIgnoreCase("userschedtype")) {
                        event = xmlPullParser.next();
                        if(event == XmlPullParser.TEXT)
                          setUserScheduleType(xmlPullParser.getText());
                        else
                          setUserScheduleType("Unknown");
                      }
                      else if (tag.equalsIgnoreCase("userstatus")) {
                        event = xmlPullParser.next();
                        setUserStatus(xmlPullParser.getText());
                      }
                      else if (tag.equalsIgnoreCase("usercode")) {
                        // An empty element gives null text, which is stored as an empty code.
                        event = xmlPullParser.next();
                        mCurrentUser.passcode = xmlPullParser.getText();
                        if(mCurrentUser.passcode == null)
                          mCurrentUser.passcode = "";
                      }
                      else if (tag.equalsIgnoreCase("daymask")) {
                        event = xmlPullParser.next();
                        if (event == XmlPullParser.TEXT)
                          setUserScheduleDays(mCurrentUser, xmlPullParser.getText());
                      }
                      else if (tag.equalsIgnoreCase("starttime")) {
                        event = xmlPullParser.next();
                        if (event == XmlPullParser.TEXT)
                          setStartTime(mCurrentUser, xmlPullParser.getText());
                      }
                      else if (tag.equalsIgnoreCase("endtime")) {
                        event = xmlPullParser.next();
                        if (event == XmlPullParser.TEXT)
                          setEndTime(mCurrentUser, xmlPullParser.getText());
                      }
                      else if (tag.equalsIgnoreCase("startdate")) {
                        event = xmlPullParser.next();
                        if (event == XmlPullParser.TEXT)
                          setStartDate(mCurrentUser, xmlPullParser.getText());
                      }
                      else if (tag.equalsIgnoreCase("enddate")) {
                        event = xmlPullParser.next();
                        if (event == XmlPullParser.TEXT)
                          setEndDate(mCurrentUser, xmlPullParser.getText());
                      }
                    }
                  }
                  else if (isLockSettings) {
                    // An empty element or text that trims to empty clears the admin code and marks
                    // it not required; any other text is stored trimmed and marks it required.
                    if (tag.equalsIgnoreCase("admincode")) {
                      event = xmlPullParser.next();
                      if (event == XmlPullParser.TEXT) {
                        String adminCode = xmlPullParser.getText().trim();
                        if (adminCode.length() > 0) {
                          mDoorLockDevice.setAdminCodeRequired(true);
                          mDoorLockDevice.setAdminCode(adminCode);
                        }
                        else {
                          mDoorLockDevice.setAdminCodeRequired(false);
                          mDoorLockDevice.setAdminCode("");
                        }
                      }
                      else {
                        mDoorLockDevice.setAdminCodeRequired(false);
                        mDoorLockDevice.setAdminCode("");
                      }
                    } 
                    else if (tag.equalsIgnoreCase("autolock")) {
                      event = xmlPullParser.next();
                      // Auto-lock time and log count are parsed as integers; bad text throws, is
                      // caught below, and the settings reply then never completes.
                      mDoorLockDevice.setAutoLockTime(Integer.parseInt(xmlPullParser.getText()));
                    }
                    else if (tag.equalsIgnoreCase("logitems")) {
                      event = xmlPullParser.next();
                      mDoorLockDevice.setNumberLogItems(Integer.parseInt(xmlPullParser.getText()));
                    }
                    else if (tag.equalsIgnoreCase("enablelockout")) {
                      event = xmlPullParser.next();
                      setLockoutEnabled(xmlPullParser.getText());
                    }
                  }
                } 
                else if (event == XmlPullParser.END_TAG) {
                  String tag = xmlPullParser.getName();
                  if (isUserList) {
                    if (tag.equalsIgnoreCase("user")) {
                      // Entries with a null or empty name are not added to the cache.
                      if((user != null) && (!TextUtils.isEmpty(user.userName))) { 
                        mDoorLockDevice.addUser(user);
                      }
                    } else if (tag.equalsIgnoreCase("userlist")) {
                      // This break leaves the whole parse loop; the monitor is released as the
                      // synchronized block exits.
                      synchronized( mRequestingUserList ) {
                        mRequestSucceeded.set(true);
                        mRequestingUserList.notifyAll();
                        break;
                      }
                    }
                  }
                  else {
                    // Each completion check takes the monitor it notifies, because notifyAll
                    // requires the caller to hold that monitor.
                    if (isUserSettings && tag.equalsIgnoreCase("usersettings")) {
                      synchronized( mRequestingUser ) {
                        mRequestSucceeded.set(true);
                        mRequestingUser.notifyAll();
                        break;
                      }
                    }
                    if (isLockSettings && tag.equalsIgnoreCase("locksettings")) {
                      // Settings completion also ends the refresh begun by getUpdatedInfo:
                      // initialized and ready are set, updating is cleared and the listener fires,
                      // even when no caller was waiting.
                      mDoorLockDevice.setIsInitialized(true);
                      synchronized( mRequestingLockSettings ) {
                        mRequestSucceeded.set(true);
                        mRequestingLockSettings.notifyAll();
                      }
                      mRequestingLockSettings.set(false);
                      mDoorLockDevice.setIsReady(true);
                      mDoorLockDevice.setIsUpdating(false);
                      Device.OnDeviceUpdateListener listener = mDoorLockDevice.getOnUpdateListener();
                      if (listener != null)
                        listener.onDeviceUpdated(mDoorLockDevice);
                      break;
                    }
                  }
                }
              }
            }
            catch (XmlPullParserException e) {
                // Any exception is logged and ends the parse without a success signal, so the
                // waiting request times out and returns false.
                Ln.e("Security Door Lock", e, "Problem with pull parser");
            }
            catch (Exception e) {
                Ln.e("Security Door Lock", e);
            }
        }
        catch (Exception e) {
          Ln.e("Security Door Lock", e, "Problem with dataToUi handler");
        }
	}

	/**
	 * Handles pushed variables and history replies. The lock, action and battery ids are applied
	 * from the raw value and return at once; the history id is parsed as a table in which each row
	 * becomes one entry; any other id is parsed but nothing is stored.
	 */
	@Override
	public void handleVariableChanged(Variable variable) {
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser xmlPullParser = factory.newPullParser();
            xmlPullParser.setInput(new StringReader(variable.getValue()));
            
            HistoryInfo entry = null;
            LinkedList<HistoryInfo> historyList = null;
            boolean isHistoryList = false;
            // The first cell of a row holds the date and time, the following ones the message
            boolean isFirstColumn = false;
            
            // The parser is created before this check, but for the three simple ids its input is
            // never read.
            if(variable.getId() == HISTORY_VARIABLE) {
              isHistoryList = true;
            }
            else {
              if(variable.getId() == LOCKED_VARIABLE) {
                setLockStatus(variable.getValue());
                return;
              }
              else if(variable.getId() == LAST_ACTION_DESC_VARIABLE) {
                setLastActionDescription(variable.getValue());
                return;
              }
              else if(variable.getId() == BATTERY_VARIABLE) {
                setBatteryStatus(variable.getValue());
                return;
              }
            }
            
            try {
              while (true) {
                int event = xmlPullParser.next();
                if (event == XmlPullParser.END_DOCUMENT)
                  break;
                
                if (event == XmlPullParser.START_TAG) {
                  String tag = xmlPullParser.getName();
                  if(isHistoryList) {
                    if (!mRequestingHistory.get()) {
                      return;
                    }
                    // A table start clears the cached history; rows gather in a local list and are
                    // copied into the device only when the table closes.
                    if (tag.equalsIgnoreCase("table")) {
                      mDoorLockDevice.clearHistory();
                      historyList = new LinkedList<HistoryInfo>();
                    }
                    else if (tag.equalsIgnoreCase("tr")) {
                      entry = new HistoryInfo();
                      isFirstColumn = true;
                    }
                    else if ( tag.equalsIgnoreCase("td")) {
                      event = xmlPullParser.next();
                      if (isFirstColumn) {
                        StringBuffer historyValue = new StringBuffer();
                        int historyItem=0;
                        // The first cell is split on single spaces and empty pieces are skipped;
                        // the first three words form the date, the fourth is the time, and any
                        // more are ignored. For "A  B C D E" the date is "A B C" and the time "D".
                        String[] historyString = xmlPullParser.getText().split(" ");
                        int endloop = historyString.length;
                        for(int i = 0; i < endloop; i++) {
                          if(!historyString[i].equals("")) {
                            if(historyItem < 2) {
                              historyItem++;
                              historyValue.append(historyString[i]+" ");
                            }
                            else if(historyItem == 2) {
                              historyItem++;
                              historyValue.append(historyString[i]);//last part of the date string
                              entry.date = historyValue.toString();
                            }
                            else if(historyItem == 3) {
                              historyItem++;
                              entry.time = historyString[i];
                            }
                          }
                        }
                        isFirstColumn = false;
                      }
                      else {
                        String message = xmlPullParser.getText(); 
                        // With the marker, the message is everything before "-- by user" and the
                        // source is the text between the first '(' and the first ')'; "Unlocked --
                        // by user (2)" gives message "Unlocked " with its trailing space and
                        // source "2".
                        if(message.indexOf("-- by user") != -1) {
                          entry.message = message.substring(0, message.indexOf("-- by user"));
                          entry.source = message.substring(message.indexOf('(')+1, message.indexOf(')'));
                        }
                        else {
                          // Without the marker the whole cell becomes the message and the source
                          // is empty.
                          entry.source = "";
                          entry.message = xmlPullParser.getText();
                        }
                      }
                    }
                  }
                } 
                else if (event == XmlPullParser.END_TAG) {
                  String tag = xmlPullParser.getName();
                  if(isHistoryList) {
                    if (tag.equalsIgnoreCase("table")) {
                      // Rows were added to the front, so they are numbered in reverse table order:
                      // rows r1, r2 and r3 get ids 3, 2 and 1.
                      Iterator<HistoryInfo> it = historyList.iterator();
                      int i = 1;
                      
                      while(it.hasNext()) {
                        HistoryInfo element = it.next(); 
                        element.historyID = i++;
                        mDoorLockDevice.addHistory(element);
                      }
                      synchronized( mRequestingHistory ) {
                        mRequestSucceeded.set(true);
                        mRequestingHistory.notifyAll();
                        return;
                      }
                    }
                    else if (tag.equalsIgnoreCase("tr")) {
                      // Adding at the front reverses the table, so the last row in the text ends
                      // up first in the list.
                      historyList.addFirst(entry);
                    }
                  }
                }
              }
            }
            catch (XmlPullParserException e) {
                Ln.e("Security Door Lock", e, "Problem with pull parser");
            }
            catch (Exception e) {
                Ln.e("Security Door Lock", e);
            }
        }
        catch (Exception e) {
          Ln.e("Security Door Lock", e, "Problem with variableChanged handler");
        }
	}

	@Override
	public boolean hasAppAdminCode() {
		return mDoorLockDevice.hasAppAdminCode();
	}

	@Override
	public boolean isAdminCodeRequired() {
		return mDoorLockDevice.isAdminCodeRequired();
	}

	@Override
	public boolean isDirty() {
		return mDoorLockDevice.isDirty();
	}

	@Override
	public boolean isIndicatorLed() {
		return mDoorLockDevice.isIndicatorLed();
	}

	@Override
	public boolean isInitialized() {
		return mDoorLockDevice.isInitialized();
	}

	@Override
	public boolean isLogFailedAttempts() {
		return mDoorLockDevice.isLogFailedAttempts();
	}

	@Override
	public boolean isOneTouchLocking() {
		return mDoorLockDevice.isOneTouchLocking();
	}

	@Override
	public boolean isPrivacyButton() {
		return mDoorLockDevice.isPrivacyButton();
	}

	@Override
	public boolean isReady() {
		return mDoorLockDevice.isReady();
	}

	@Override
	public boolean isRegisteredForEvents() {
		return mDoorLockDevice.isRegisteredForEvents();
	}

	@Override
	public boolean isScheduleLockoutEnabled() {
		return mDoorLockDevice.isScheduleLockoutEnabled();
	}

	@Override
	public boolean isUpdating() {
		return mDoorLockDevice.isUpdating();
	}

	@Override
	public boolean registerForEvents() {
		return mDoorLockDevice.registerForEvents();
	}

	/**
	 * Picks the lowest slot from 1 to 30 not used by a cached user, so ids 1, 2 and 4 give slot 3;
	 * with all 30 taken it returns false without sending. The chosen id is written into the
	 * caller's user object before the command is built.
	 */
	@Override
	public boolean requestAddUser(UserInfo user, boolean requireSucceed) {
        List<UserInfo> users = getUsers();
        int userCode = 0;
        for (int i = 1; i <= 30; i++) {
            boolean userCodeUsed = false;
            for (UserInfo info : users) {
                if (info.getUserID() == i) {
                    userCodeUsed = true;
                    break;
                }
            }
            if (!userCodeUsed) {
                userCode = i;
                break;
            }
        }
        if (userCode == 0)
            return false;
        user.userID = userCode;
        // Eleven named string parameters make up the Update To Lock command; strOperation "A"
        // marks an add. Only the passcode and the name go through
        // StringUtil.addEncodedXMLCharacters, and the other values come from the formatting
        // helpers above.
        StringBuilder command = new StringBuilder();
        command.append("<param><name>dayMask</name><value type=\"STRING\"><static>");
        command.append(getDowMask(user));
        command.append("</static></value></param>");
        command.append("<param><name>endDate</name><value type=\"STRING\"><static>");
        command.append(getEndDate(user));
        command.append("</static></value></param>");
        command.append("<param><name>endTime</name><value type=\"STRING\"><static>");
        command.append(getEndTime(user));
        command.append("</static></value></param>");
        command.append("<param><name>startDate</name><value type=\"STRING\"><static>");
        command.append(getStartDate(user));
        command.append("</static></value></param>");
        command.append("<param><name>startTime</name><value type=\"STRING\"><static>");
        command.append(getStartTime(user));
        command.append("</static></value></param>");
        command.append("<param><name>strOperation</name><value type=\"STRING\"><static>");
        command.append("A");
        command.append("</static></value></param>");
        command.append("<param><name>userAccessCode</name><value type=\"STRING\"><static>");
        command.append(StringUtil.addEncodedXMLCharacters(user.passcode));
        command.append("</static></value></param>");
        command.append("<param><name>userName</name><value type=\"STRING\"><static>");
        command.append(StringUtil.addEncodedXMLCharacters(user.userName));
        command.append("</static></value></param>");
        command.append("<param><name>userSlot</name><value type=\"STRING\"><static>");
        command.append(getUserSlot(user));
        command.append("</static></value></param>");
        command.append("<param><name>userStatus</name><value type=\"STRING\"><static>");
        command.append(getUserStatus(user));
        command.append("</static></value></param>");
        command.append("<param><name>userType</name><value type=\"STRING\"><static>");
        command.append(getUserType(user));
        command.append("</static></value></param>");
        // The result is whatever sendCommand reports; the cached user list is not touched here.
        return mDoorLockDevice.sendCommand("Update To Lock", requireSucceed, false, command.toString());
	}

	/**
	 * Removes a slot with operation "D": schedule fields and user type are blank, the access code
	 * is the fixed "0000", the status is Disabled, and the name comes from the cached list, or the
	 * placeholder "name" when the id is unknown.
	 */
	@Override
	public boolean requestDeleteUser(int userId, boolean requireSucceed) {
		StringBuilder command = new StringBuilder();
        command.append("<param><name>dayMask</name><value type=\"STRING\"><static>");
        command.append("");
        command.append("</static></value></param>");
        command.append("<param><name>endDate</name><value type=\"STRING\"><static>");
        command.append("");
        command.append("</static></value></param>");
        command.append("<param><name>endTime</name><value type=\"STRING\"><static>");
        command.append("");
        command.append("</static></value></param>");
        command.append("<param><name>startDate</name><value type=\"STRING\"><static>");
        command.append("");
        command.append("</static></value></param>");
        command.append("<param><name>startTime</name><value type=\"STRING\"><static>");
        command.append("");
        command.append("</static></value></param>");
        command.append("<param><name>strOperation</name><value type=\"STRING\"><static>");
        command.append("D");
        command.append("</static></value></param>");
        command.append("<param><name>userAccessCode</name><value type=\"STRING\"><static>");
        command.append("0000");
        command.append("</static></value></param>");
        command.append("<param><name>userName</name><value type=\"STRING\"><static>");
        String name = getUserNameFromUserId(userId);
        if (TextUtils.isEmpty(name))
            name = "name";
        command.append(name);
        command.append("</static></value></param>");
        command.append("<param><name>userSlot</name><value type=\"STRING\"><static>");
        // Same two-digit padding as getUserSlot, applied to the raw id.
        command.append(String.format("%02d", userId));
        command.append("</static></value></param>");
        command.append("<param><name>userStatus</name><value type=\"STRING\"><static>");
        command.append("Disabled");
        command.append("</static></value></param>");
        command.append("<param><name>userType</name><value type=\"STRING\"><static>");
        command.append("");
        command.append("</static></value></param>");
        return mDoorLockDevice.sendCommand("Update To Lock", requireSucceed, false, command.toString());
	}

	/**
	 * Same parameter set as requestAddUser with operation "U", but it keeps the user's existing id
	 * as the slot instead of searching for a free one.
	 */
	@Override
	public boolean requestEditUser(UserInfo user, boolean requireSucceed) {
		StringBuilder command = new StringBuilder();
        command.append("<param><name>dayMask</name><value type=\"STRING\"><static>");
        command.append(getDowMask(user));
        command.append("</static></value></param>");
        command.append("<param><name>endDate</name><value type=\"STRING\"><static>");
        command.append(getEndDate(user));
        command.append("</static></value></param>");
        command.append("<param><name>endTime</name><value type=\"STRING\"><static>");
        command.append(getEndTime(user));
        command.append("</static></value></param>");
        command.append("<param><name>startDate</name><value type=\"STRING\"><static>");
        command.append(getStartDate(user));
        command.append("</static></value></param>");
        command.append("<param><name>startTime</name><value type=\"STRING\"><static>");
        command.append(getStartTime(user));
        command.append("</static></value></param>");
        command.append("<param><name>strOperation</name><value type=\"STRING\"><static>");
        command.append("U");
        command.append("</static></value></param>");
        command.append("<param><name>userAccessCode</name><value type=\"STRING\"><static>");
        command.append(StringUtil.addEncodedXMLCharacters(user.passcode));
        command.append("</static></value></param>");
        command.append("<param><name>userName</name><value type=\"STRING\"><static>");
        command.append(StringUtil.addEncodedXMLCharacters(user.userName));
        command.append("</static></value></param>");
        command.append("<param><name>userSlot</name><value type=\"STRING\"><static>");
        command.append(getUserSlot(user));
        command.append("</static></value></param>");
        command.append("<param><name>userStatus</name><value type=\"STRING\"><static>");
        command.append(getUserStatus(user));
        command.append("</static></value></param>");
        command.append("<param><name>userType</name><value type=\"STRING\"><static>");
        command.append(getUserType(user));
        command.append("</static></value></param>");
        return mDoorLockDevice.sendCommand("Update To Lock", requireSucceed, false, command.toString());
	}

	/**
	 * Blocks the caller for up to ten seconds until handleVariableChanged closes a history table;
	 * an interrupt is swallowed and just ends the wait early.
	 */
	@Override
	public boolean requestHistory() {
        mRequestSucceeded.set(false);
        mRequestingHistory.set(true);
        
        // The flag is set before the variable is read, because the parser drops history that
        // arrives while it is false.
        boolean statSent = mDoorLockDevice.getVariable(HISTORY_VARIABLE);
        if (!statSent) {
            mRequestingHistory.set(false);
            return false;
        }
        
        try {
            synchronized (mRequestingHistory) {
                mRequestingHistory.wait(10000);
            }
        } catch (InterruptedException e) {
        }
        
        // Clearing the flag makes any reply that arrives after the timeout stop at its first tag.
        mRequestingHistory.set(false);
        return mRequestSucceeded.get();
	}

	/**
	 * When requireSucceed is true the method returns as soon as the command is sent and leaves
	 * mRequestingLockSettings set until the parser clears it on the closing tag; when false it
	 * waits up to ten seconds and returns the parsed result.
	 */
	@Override
	public boolean requestLockSettings(boolean requireSucceed) {
		// Initialized stays false until a locksettings reply closes.
		mDoorLockDevice.setIsInitialized(false);
        mRequestSucceeded.set(false);
        mRequestingLockSettings.set(true);
        
        boolean statSent = mDoorLockDevice.sendCommand("Get Lock Settings", true, false);
        if (!statSent) {
            mRequestingLockSettings.set(false);
            return false;
        }
        if (requireSucceed) {
            return true;
        }
        
        try {
            synchronized (mRequestingLockSettings) {
                mRequestingLockSettings.wait(10000);
            }
        } catch (InterruptedException e) {
        }
        
        mRequestingLockSettings.set(false);
        return mRequestSucceeded.get();
	}

	/**
	 * Works in two phases: fetch the list, then fetch each user's settings one at a time.
	 * mRequestingUser is cleared first so a late per-user reply cannot be taken as part of the
	 * list request.
	 */
	@Override
	public boolean requestUsers() {
        mRequestSucceeded.set(false);
        mRequestingUserList.set(true);
        mRequestingUser.set(false);
        
        boolean statSent = mDoorLockDevice.sendCommand("Print All Users", true, false);
        if (!statSent) {
            mRequestingUserList.set(false);
            return false;
        }
        
        try {
            synchronized (mRequestingUserList) {
                mRequestingUserList.wait(10000);
            }
        } 
        catch (InterruptedException e) {
        }
        
        mRequestingUserList.set(false);
        
        // Per-user settings are fetched only if the list arrived. Each pass needs the previous one
        // to have succeeded, and the first pass relies on the list's success, so a timeout on user
        // N stops the loop before user N+1 is sent.
        if (mRequestSucceeded.get()) {
          for (UserInfo userInfo : mDoorLockDevice.getUsers()) {
            mRequestingUser.set(false);
            // mCurrentUser is set before sending because the usersettings parser writes into it
            // and checks its id against the slot in the reply.
            mCurrentUser = userInfo;
            
            if (!mRequestSucceeded.get()) {
              break;
            }
            
            mRequestSucceeded.set(false);
            mRequestingUser.set(true);
            String userSlot = getUserSlot(userInfo);
            boolean userStatSent = mDoorLockDevice.sendCommand("Get User Settings", true, false, 
                "<param><name>userSlot</name><value type=\"STRING\"><static>" + userSlot + "</static></value></param>");
            if (!userStatSent) {
                mRequestingUser.set(false);
                break;
            }
            
            synchronized (mRequestingUser) {
                try {
                  mRequestingUser.wait(10000);
                } catch (InterruptedException e) {
                }
            }
          }
        }
        
        // True only if the list and every per-user reply succeeded; an empty list returns true
        // after the first phase alone.
        return mRequestSucceeded.get();
	}

	@Override
	public boolean setDeviceAdminCode(String code) {
		// Returns true once the command is sent, without waiting for the settings refresh that
		// follows.
		boolean statSent = mDoorLockDevice.sendCommand("Set App Admin Code", true, false, 
		        "<param><name>App Admin Code</name><value type=\"STRING\"><static>" + code + "</static></value></param>");
		if (!statSent) {
		    return false;
		}
		
		requestLockSettings(true);
		return true;
	}

	@Override
	public boolean setDeviceAutoLockTime(int autoLockTime) {
		// Two commands are needed: the value is set, then the Save Changes to Lock property is set
		// to Yes. A failure at either step returns false before any refresh.
		boolean statSent = mDoorLockDevice.sendCommand("Set Auto Lock Time", true, false,      
		        "<param><name>Auto Lock Time</name><value type=\"NUMBER\"><static>" + autoLockTime + "</static></value></param>");
		if (!statSent) {
		    return false;
		}
		
		statSent = mDoorLockDevice.sendCommand("UPDATE_PROPERTY", true, false,
		        "<param><name>Name</name><value type=\"STRING\"><static>Save Changes to Lock</static></value></param>" + 
		        "<param><name>Value</name><value type=\"STRING\"><static>Yes</static></value></param>");
		if (!statSent) {
		    return false;
		}
		
		requestLockSettings(true);
		return true;
	}

	@Override
	public boolean setDeviceCustomSetting(String name, String value) {
		return mDoorLockDevice.setDeviceCustomSetting(name, value);
	}

	@Override
	public boolean setDeviceNumberLogItems(int numberLogItems) {
		// Same set-then-save sequence as setDeviceAutoLockTime, followed by the same refresh that
		// does not wait.
		boolean statSent = mDoorLockDevice.sendCommand("Set # of Log Items", true, false,      
		        "<param><name>Log Items</name><value type=\"NUMBER\"><static>" + numberLogItems + "</static></value></param>");
		if (!statSent) {
		    return false;
		}
		
		statSent = mDoorLockDevice.sendCommand("UPDATE_PROPERTY", true, false,
		        "<param><name>Name</name><value type=\"STRING\"><static>Save Changes to Lock</static></value></param>" + 
		        "<param><name>Value</name><value type=\"STRING\"><static>Yes</static></value></param>");
		if (!statSent) {
		    return false;
		}
		
		requestLockSettings(true);
		return true;
	}

	@Override
	public boolean setDeviceScheduleLockoutEnabled(boolean scheduleLockOutMode) {
		// Lockout takes no value parameter; the choice is made by which of two command names is
		// sent, followed by the same save step.
		String command = (scheduleLockOutMode) ? "Enable Schedule Lock Out Mode" : "Disable Schedule Lock Out Mode";
		
		boolean statSent = mDoorLockDevice.sendCommand(command, true, false);
		if (!statSent) {
		    return false;
		}
		
		statSent = mDoorLockDevice.sendCommand("UPDATE_PROPERTY", true, false,
		        "<param><name>Name</name><value type=\"STRING\"><static>Save Changes to Lock</static></value></param>" + 
		        "<param><name>Value</name><value type=\"STRING\"><static>Yes</static></value></param>");
		if (!statSent) {
		    return false;
		}
		
		requestLockSettings(true);
		return true;
	}

	@Override
	public void setIsDirty(boolean isDirty) {
		mDoorLockDevice.setIsDirty(isDirty);
	}

	@Override
	public void setIsUpdating(boolean isUpdating) {
		mDoorLockDevice.setIsUpdating(isUpdating);
	}

	@Override
	public void setOnUpdateListener(Device.OnDeviceUpdateListener onUpdateListener) {
		mDoorLockDevice.setOnUpdateListener(onUpdateListener);
	}

	@Override
	public boolean unRegisterForEvents() {
		return mDoorLockDevice.unRegisterForEvents();
	}
	
	/**
	 * Settings this lock does not offer return false without sending anything, and the matching
	 * has methods below return false for each of them.
	 */
	@Override
	public boolean setDeviceIndicatorLed(boolean indicatorLed) {
	  return false;
	}

	@Override
	public boolean setDeviceLanguage(String language) {
	  return false;
	}

	@Override
	public boolean setDeviceLockMode(LockMode lockMode) {
	  return false;
	}

	@Override
	public boolean setDeviceLogFailedAttempts(boolean logFailedAttempts) {
	  return false;
	}

	@Override
	public boolean setDeviceOneTouchLocking(boolean oneTouchLocking) {
	  return false;
	}

	@Override
	public boolean setDevicePrivacyButton(boolean privacyButton) {
	  return false;
	}

	@Override
	public boolean setDeviceShutoutTimer(int shutoutTimer) {
	  return false;
	}

	@Override
	public boolean setDeviceVolume(LockVolume volume) {
	  return false;
	}

	@Override
	public boolean setDeviceWrongCodeAttempts(int wrongCodeAttempts) {
	  return false;
	}

	/**
	 * The capabilities reported true match the setters that send commands: auto-lock time, number
	 * of log items and schedule lockout.
	 */
	@Override
	public boolean hasAutoLockTime() {
	  return true;
	}

	@Override
	public boolean hasCustomSettings() {
	  return false;
	}

	/**
	 * Matches the DATE_RANGE handling in the user formatting and parsing helpers.
	 */
	@Override
	public boolean hasDateRangeSchedule() {
	  return true;
	}

	@Override
	public boolean hasIndicatorLed() {
	  return false;
	}

	@Override
	public boolean hasLanguage() {
	  return false;
	}

	@Override
	public boolean hasLockModes() {
	  return false;
	}

	@Override
	public boolean hasLogFailedAttempts() {
	  return false;
	}

	@Override
	public boolean hasNumberLogItems() {
	  return true;
	}

	@Override
	public boolean hasOneTouchLocking() {
	  return false;
	}

	@Override
	public boolean hasPrivacyButton() {
	  return false;
	}

	@Override
	public boolean hasScheduleLockOut() {
	  return true;
	}

	@Override
	public boolean hasShutoutTimer() {
	  return false;
	}

	@Override
	public boolean hasVolume() {
	  return false;
	}

	@Override
	public boolean hasWrongCodeAttempts() {
	  return false;
	}

	@Override
	public boolean isAddOrRemoveUserEnabled() {
	  return true;
	}

	@Override
	public boolean isEditUserEnabled() {
	  return true;
	}

	@Override
	public boolean isEditUserPasscodeEnabled() {
	  return true;
	}

	/**
	 * Matches the 1 to 30 slot search in requestAddUser.
	 */
	@Override
	public int maxUsers() {
	  return 30;
	}


}
