/*
 * Stores and reads the app's settings and last-session state as typed values in one injected
 * SharedPreferences, using the key strings from Preferences. Each getter reads a single key with a
 * fixed default. Each setter opens an editor, writes one key and saves it, mostly through the
 * static apply helper, which uses Editor.apply when reflection finds it and commit otherwise.
 * Connection records are flattened into delimited strings on save and split back into
 * DirectorConnection objects on read. The last system is kept only as a row id that is looked up
 * again through a ContentResolver.
 */
package com.galdetix.commonui.service;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.text.TextUtils;

import com.galdetix.director.Control4Director;
import com.galdetix.director.Control4System;
import com.galdetix.director.DirectorConnection;
import com.galdetix.provider.HomeControlContract;
import com.galdetix.service.PreferenceService;
import com.galdetix.util.DeviceInfoUtil;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.Vector;

@Singleton
public class MyHomePreferenceService implements PreferenceService {

	@Inject
	private SharedPreferences _prefs;

	/**
	 * Looked up once when the class loads; null when Editor has no public apply method, which
	 * sends every save through the helper to commit.
	 */
	private static final Method sApplyMethod = findApplyMethod();

	/**
	 * Apply changes made to SharedPreferences.
	 * 
	 * By default, use SharedPreference.Editor.apply where available, otherwise use
	 * SharedPreference.Editor.commit.
	 */
	private static void apply(Editor editor) {
		// Invocation failures are swallowed so the edit is still saved synchronously by commit
		// below rather than being dropped.
		if (sApplyMethod != null) {
			try {
				sApplyMethod.invoke(editor);
				return;
			}
			catch (InvocationTargetException e) {
				// fall through
			}
			catch (IllegalAccessException e) {
				// fall through
			}
		}
		editor.commit();
	}

	private static Method findApplyMethod() {
		try {
			Class<Editor> cls = Editor.class;
			return cls.getMethod("apply");
		}
		catch (NoSuchMethodException unused) {
			// fall through
		}
		return null;
	}

	@Override
	public boolean getCameraEditMode(Context context)
	{
		return _prefs.getBoolean(Preferences.CAMERA_EDIT_MODE, false);
	}

	@Override
	public String getDeviceName(Context context)
	{
		// The fallback name is computed from the device on every call, even when a stored name
		// exists; it is returned only while no name is stored.
		return _prefs.getString(Preferences.DEVICE_NAME, DeviceInfoUtil.getDeviceName(context));
	}

	@Override
	public int getHomeLayoutMode(Context context)
	{
		// Layout mode 1 is returned until a mode has been stored.
		return _prefs.getInt(Preferences.HOME_LAYOUT_MODE, 1);
	}
	
	@Override
	public String getWeatherDefaultCity(Context context)
	{
		return _prefs.getString(Preferences.WEATHER_DEFAULT_CITY, "");
	}

	@Override
	public String getWeatherDefaultScale(Context context)
	{
		return _prefs.getString(Preferences.WEATHER_DEFAULT_SCALE, "");
	}

	@Override
	public boolean getWeatherIsHourly(Context context)
	{
		return _prefs.getBoolean(Preferences.WEATHER_IS_HOURLY, false);
	}

	@Override
	public long getLastAuthenticatedAt() {
		// -1 signals that no authentication time has been stored yet.
		return _prefs.getLong(Preferences.LAST_AUTHENTICATED_AT, -1);
	}

	@Override
	public String getActivationCode() {
		return _prefs.getString(Preferences.ACTIVATION_CODE, "");
	}

	@Override
	public DirectorConnection getLastDirectorConnection() {
		// Stored as "host,port,udn", e.g. "h,5020,u" splits into three parts and yields a
		// connection to h on port 5020. An empty or missing value splits into one part and gives
		// null, as does any value with a different field count.
		String val = _prefs.getString(Preferences.LAST_CONNECTION, "");

		// split up the value into host address, port and UDN
		String[] split = val.split("\\,");
		if (split.length != 3)
			return null;

		// The middle field must be a decimal integer, or parseInt throws NumberFormatException.
		return new DirectorConnection(split[0], Integer.parseInt(split[1]), split[2]);
	}

	@Override
	public long getLastSystemConnectionId() {
		return _prefs.getLong(Preferences.LAST_SYSTEM_ID, -1);
	}

	@Override
	public Control4System getLastSystemConnection(ContentResolver cr) {
		// -1 is the "no system" marker that setLastSystemConnection writes for a null or unsaved
		// system.
		long system = getLastSystemConnectionId();
		if (system != -1) {
			// get system connection from the content provider
			Cursor cursor = null;
			Control4System sys = null;
			try {
				// Queries the single-system URI built from the stored id; if no row comes back,
				// sys stays null and null is returned.
				cursor = cr.query(HomeControlContract.Systems.buildSystemUri(system), Control4System.CONTENT_PROJECTION, null, null, null);
				if (cursor != null && cursor.moveToFirst()) {
					sys = new Control4System(cursor);
				}
			}
			finally {
				// Closed in finally so the cursor is released even when the Control4System
				// constructor throws.
				if (cursor != null) {
					cursor.close();
				}
			}
			return sys;
		}

		return null;
	}

	@Override
	public int getLastRoomID(String macAddress, int controllerIndex) {
		// The key is LAST_ROOM_ID, the MAC address, an underscore and the index, e.g. MAC "m1"
		// with index 2 ends in "lastRoomID_m1_2"; it must match setLastRoomID exactly, and 0 comes
		// back when nothing is stored.
		String key = Preferences.LAST_ROOM_ID + macAddress + "_" + controllerIndex;
		return _prefs.getInt(key, 0);
	}

	@Override
	public int getLastFriendlyMessageID() {
		return _prefs.getInt(Preferences.LAST_FRIENDLY_MESSAGE_ID, 0);
	}

	@Override
	public String getSessionId() {
		return _prefs.getString(Preferences.SESSION_ID, "");
	}

	@Override
	public Date getSessionTimestamp() {
		// An unset timestamp gives Date(0), the start of the epoch, rather than null.
		return new Date(_prefs.getLong(Preferences.SESSION_TIMESTAMP, 0));
	}

	@Override
	public boolean shouldStayConnected() {
		return _prefs.getBoolean(Preferences.STAY_CONNECTED, false);
	}

	@Override
	public boolean isLoggingEnabled() {
		// Logging counts as on until setDebugLogging stores false.
		return _prefs.getBoolean(Preferences.LOGGING_ENABLED, true);
	}

	@Override
	public Vector<DirectorConnection> getManualConnections() {
		// Stored as comma-separated records of "host|port|udn", e.g. "a|1|x,b|2|y" yields two
		// connections.
		String search = _prefs.getString(Preferences.MANUAL_CONNECTIONS, "");
		// split up the value into each connection
		String[] split = search.split("\\,");
		Vector<DirectorConnection> manualConnections = new Vector<DirectorConnection>(split.length);
		for (int i = 0; i < split.length; i++) {
			String s = split[i];
			// split up the host addresses, ports and UDNs into parts
			String[] split2 = s.split("\\|");
			// Records without exactly three parts are skipped; an empty stored value splits into
			// one empty record, so the result is an empty vector, not null.
			if (split2.length == 3) {
				String host = split2[0];
				int port = Integer.parseInt(split2[1]);
				String udn = split2[2];
				DirectorConnection conn = new DirectorConnection(host, port, udn);
				manualConnections.add(conn);
			}
		}
		return manualConnections;
	}

	@Override
	public void setCameraEditMode(boolean edit_mode)
	{
		SharedPreferences.Editor edit = _prefs.edit();
		edit.putBoolean(Preferences.CAMERA_EDIT_MODE, edit_mode);
		apply(edit);
	}

	@Override
	public void setDeviceName(String device_name)
	{
		SharedPreferences.Editor edit = _prefs.edit();
		edit.putString(Preferences.DEVICE_NAME, device_name);
		apply(edit);
	}

	@Override
	public void setHomeLayoutMode(int layout_mode)
	{
		SharedPreferences.Editor edit = _prefs.edit();
		edit.putInt(Preferences.HOME_LAYOUT_MODE, layout_mode);
		apply(edit);
	}
	
	@Override
	public void setLastAuthenticatedAt(long time) {
		SharedPreferences.Editor edit = _prefs.edit();
		edit.putLong(Preferences.LAST_AUTHENTICATED_AT, time);
		apply(edit);
	}

	@Override
	public void setWeatherDefaultCity(String city)
	{
		SharedPreferences.Editor edit = _prefs.edit();
		edit.putString(Preferences.WEATHER_DEFAULT_CITY, city);
		apply(edit);
	}

	@Override
	public void setWeatherDefaultScale(String scale)
	{
		SharedPreferences.Editor edit = _prefs.edit();
		edit.putString(Preferences.WEATHER_DEFAULT_SCALE, scale);
		apply(edit);
	}

	@Override
	public void setWeatherIsHourly(boolean is_hourly)
	{
		SharedPreferences.Editor edit = _prefs.edit();
		edit.putBoolean(Preferences.WEATHER_IS_HOURLY, is_hourly);
		apply(edit);
	}
	
	@Override
	public void setActivationCode(String code) {
		SharedPreferences.Editor edit = _prefs.edit();
		edit.putString(Preferences.ACTIVATION_CODE, code);
		apply(edit);
	}

	@Override
	public void setLastDirectorConnection(DirectorConnection val) {
		SharedPreferences.Editor edit = _prefs.edit();
		if (val != null) {
			String host = val.getHost();
			int port = val.getPort();
			String udn = val.getUdn();

			// Written in the comma-separated form that getLastDirectorConnection splits back into
			// three fields.
			edit.putString(Preferences.LAST_CONNECTION, host + "," + port + "," + udn);
		}
		else {
			// Removing the key makes later reads see the empty default, so
			// getLastDirectorConnection returns null.
			edit.remove(Preferences.LAST_CONNECTION);
		}
		apply(edit);
	}

	@Override
	public void setLastSystemConnection(Control4System system) {
		SharedPreferences.Editor edit = _prefs.edit();
		// Only a saved system has a row id that getLastSystemConnection can query; anything else
		// is stored as -1.
		if (system != null && system.isSaved()) {
			edit.putLong(Preferences.LAST_SYSTEM_ID, system.getId());
		}
		else {
			edit.putLong(Preferences.LAST_SYSTEM_ID, -1);
		}
		apply(edit);
	}

	@Override
	public void setLastRoomID(String macAddress, int controllerIndex, int room_id) {
		SharedPreferences.Editor edit = _prefs.edit();
		String key = Preferences.LAST_ROOM_ID + macAddress + "_" + controllerIndex;
		edit.putInt(key, room_id);
		apply(edit);
	}

	@Override
	public void setLastFriendlyMessageId(int friendlyMessageID) {
		SharedPreferences.Editor edit = _prefs.edit();
		edit.putInt(Preferences.LAST_FRIENDLY_MESSAGE_ID, friendlyMessageID);
		apply(edit);
	}

	@Override
	public void setSessionId(String sessionId) {
		SharedPreferences.Editor edit = _prefs.edit();
		edit.putString(Preferences.SESSION_ID, sessionId);
		apply(edit);
	}

	@Override
	public void setSessionTimestamp(Date sessionTS) {
		SharedPreferences.Editor edit = _prefs.edit();
		// getTime is called on the argument, so a null date throws NullPointerException.
		edit.putLong(Preferences.SESSION_TIMESTAMP, sessionTS.getTime());
		apply(edit);
	}

	@Override
	public void setStayConnected(boolean stay) {
		SharedPreferences.Editor edit = _prefs.edit();
		edit.putBoolean(Preferences.STAY_CONNECTED, stay);
		apply(edit);
	}

	@Override
	public void setDebugLogging(boolean debugLogging) {
		SharedPreferences.Editor edit = _prefs.edit();
		edit.putBoolean(Preferences.LOGGING_ENABLED, debugLogging);
		apply(edit);
	}

	@Override
	public void setManualConnections(Vector<DirectorConnection> manualConnections) {
		StringBuilder sb = new StringBuilder();
		// Records are joined with commas and fields with pipes, the format getManualConnections
		// parses; an empty vector stores an empty string.
		for (int i = 0; i < manualConnections.size(); i++) {
			DirectorConnection conn = manualConnections.get(i);
			if (sb.length() > 0) {
				sb.append(",");
			}
			sb.append(conn.getHost());
			sb.append("|");
			sb.append(conn.getPort());
			sb.append("|");
			sb.append(conn.getUdn());
		}
		SharedPreferences.Editor edit = _prefs.edit();
		edit.putString(Preferences.MANUAL_CONNECTIONS, sb.toString());
		apply(edit);
	}

	@Override
	public boolean shouldConfirmRoomOff() {
		return _prefs.getBoolean(Preferences.CONFIRM_ROOM_OFF, true);
	}

	@Override
	public void setConfirmRoomOff(boolean shouldConfirmRoomOff) {
		SharedPreferences.Editor edit = _prefs.edit();
		edit.putBoolean(Preferences.CONFIRM_ROOM_OFF, shouldConfirmRoomOff);
		apply(edit);
	}

	@Override
	public boolean isInRASMode() {
		return _prefs.getBoolean(Preferences.IS_IN_RAS_MODE, false);
	}

	@Override
	public void setInRASMode(boolean isInRASMode) {
		SharedPreferences.Editor edit = _prefs.edit();
		edit.putBoolean(Preferences.IS_IN_RAS_MODE, isInRASMode);
		apply(edit);
    }

    @Override
    public boolean getHideCameraOSDInstructions(Context context) {
        return _prefs.getBoolean(Preferences.HIDE_CAMERA_OSD_INSTRUCTIONS, false);
    }

    @Override
    public void setHideCameraOSDInstructions(boolean hideCameraOSDInstructions) {
        Editor edit = _prefs.edit();
        edit.putBoolean(Preferences.HIDE_CAMERA_OSD_INSTRUCTIONS, hideCameraOSDInstructions);
        apply(edit);
    }

    @Override
    public int getScreensaverTimeIndex() {
        return _prefs.getInt(Preferences.SCREENSAVER_TIME, 0);
    }

    @Override
    public void setScreensaverTimeIndex(int index) {
        Editor edit = _prefs.edit();
        edit.putInt(Preferences.SCREENSAVER_TIME, index);
        apply(edit);
    }

    @Override
    public boolean getIsAppDisabled() {
      return _prefs.getBoolean(Preferences.IS_APP_DISABLED, false);
    }

    @Override
    public void setAppDisabled(boolean isAppDisabled) {
      Editor edit = _prefs.edit();
      edit.putBoolean(Preferences.IS_APP_DISABLED, isAppDisabled);
      apply(edit);
    }

    @Override
    public void setProjectVersionNum(int versionNum, String projectId) {
        // A null or empty project id is ignored, so nothing is written under a bare
        // "projectVersion_" key.
        if (TextUtils.isEmpty(projectId)) {
            return;
        }
        Editor edit = _prefs.edit();
        edit.putInt("projectVersion_" + projectId, versionNum);
        apply(edit);
    }

    @Override
    public int getProjectVersionStoredNum(String projectId) {
        // -1 means no version is stored for this project; the key is built without the empty-id
        // check that the setter makes.
        return _prefs.getInt("projectVersion_" + projectId, -1);
    }

    @Override
    public void setDefaultRoomId (int defaultRoomId, String projectId) {
        if (TextUtils.isEmpty(projectId)) {
            return;
        }
        Editor edit = _prefs.edit();
        edit.putInt(Preferences.DEFAULT_ROOM_ID_PREFIX + projectId, defaultRoomId);
        apply(edit);
    }

    @Override
    public int getDefaultRoomId (String projectId) {
        // Falls back to the director's DEFAULT_ROOM_LAST_VISITED_ID when no default room has been
        // stored for this project.
        return _prefs.getInt(Preferences.DEFAULT_ROOM_ID_PREFIX + projectId, Control4Director.DEFAULT_ROOM_LAST_VISITED_ID);
    }

    @Override
    public void setDefaultRoomName (String defaultRoomName, String projectId) {
        if (TextUtils.isEmpty(projectId)) {
            return;
        }
        Editor edit = _prefs.edit();
        edit.putString(Preferences.DEFAULT_ROOM_NAME_PREFIX + projectId, defaultRoomName);
        apply(edit);
    }

    @Override
    public String getDefaultRoomName (String projectId) {
        return _prefs.getString(Preferences.DEFAULT_ROOM_NAME_PREFIX + projectId, "");
    }

    @Override
    public void removeProjectVersionNum(String projectId) {
        Editor edit = _prefs.edit();
        // Clears only the version key; the default room id and name stored for the same project
        // remain.
        edit.remove("projectVersion_" + projectId);
        apply(edit);
    }

    @Override
    public boolean getShouldClearWebCache() {
        return _prefs.getBoolean(Preferences.SHOULD_CLEAR_WEB_VIEW_CACHE, false);
    }

    @Override
    public void setShouldClearWebCache(boolean shouldClearWebCache) {
        // Saves through Editor.apply directly instead of the reflective helper above.
        _prefs.edit().putBoolean(Preferences.SHOULD_CLEAR_WEB_VIEW_CACHE, shouldClearWebCache).apply();
    }

    @Override
    public boolean isInTurnPermissionMode() {
        return _prefs.getBoolean(Preferences.IS_IN_TURN_PERMISSION_MODE, false);
    }

    @Override
    public void setInTurnPermissionMode(boolean setInTurnPermissionMode) {
        SharedPreferences.Editor edit = _prefs.edit();
        edit.putBoolean(Preferences.IS_IN_TURN_PERMISSION_MODE, setInTurnPermissionMode);
        apply(edit);
    }

    @Override
    public void setIsProjectSyncStarted(boolean isProjectSyncStarted) {
        _prefs.edit().putBoolean(Preferences.IS_PROJECT_SYNC_STARTED, isProjectSyncStarted).apply();
    }

    @Override
    public boolean isProjectSyncStarted() {
        return _prefs.getBoolean(Preferences.IS_PROJECT_SYNC_STARTED, false);
    }

    @Override
    public long getLastSuccessfulLicenseCheckDate() {
        return _prefs.getLong(Preferences.LAST_LICENSE_CHECK_DATE, 0);
    }

    @Override
    public void setLastSuccessfulLicenseCheckDate(long time) {
        SharedPreferences.Editor edit = _prefs.edit();
        edit.putLong(Preferences.LAST_LICENSE_CHECK_DATE, time);
        apply(edit);
    }

    @Override
    public boolean isInDedicatedMode(){
        return _prefs.getBoolean(Preferences.IS_IN_DEDICATED_MODE, false);
    }

    @Override
    public void setInDedicatedMode(boolean inDedicatedMode){
        SharedPreferences.Editor edit = _prefs.edit();
        edit.putBoolean(Preferences.IS_IN_DEDICATED_MODE, inDedicatedMode);
        apply(edit);
    }

    @Override
    public String getSystemPassword(){
        // Returns null rather than an empty string when no password is stored.
        return _prefs.getString(Preferences.SYSTEM_PASSWORD, null);
    }

    @Override
    public void setSystemPassword(String systemPassword){
        _prefs.edit().putString(Preferences.SYSTEM_PASSWORD, systemPassword).apply();
    }
}
