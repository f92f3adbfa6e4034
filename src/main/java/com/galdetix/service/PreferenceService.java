/*
 * Declares the app's stored settings as get/set pairs. Some values are global, and others are
 * keyed by a system name or path. The keyed values include the default room, last room and project
 * version number. The global ones include session data, modes, device name, weather options,
 * layout and licence or authentication times. Several getters take a Context that their setters do
 * not need.
 */
package com.galdetix.service;

import android.content.ContentResolver;
import android.content.Context;

import com.galdetix.director.Control4System;
import com.galdetix.director.DirectorConnection;

import java.util.Date;
import java.util.Vector;

public interface PreferenceService {
	
	/**
	 * The default room's id and name are stored through separate calls, each keyed by system name.
	 */
	int getDefaultRoomId(String systemName);
	String getDefaultRoomName(String systemName);
	void setDefaultRoomId(int defaultRoomId, String systemName);
	void setDefaultRoomName(String defaultRoomName, String systemName);
	boolean getCameraEditMode(Context context);
	void setCameraEditMode(boolean cameraEditMode);
	String getSystemPassword();
	void setSystemPassword(String systemPassword);
	String getSessionId();
	void setSessionId(String sessionId);
	Date getSessionTimestamp();
	void setSessionTimestamp(Date sessionTimestamp);

	/**
	 * Returns the whole system, resolved through the ContentResolver, while the next method
	 * returns only its id.
	 */
	Control4System getLastSystemConnection(ContentResolver cr);
	long getLastSystemConnectionId();
	void setLastSystemConnection(Control4System system);
	
	/**
	 * The deprecated members handle DirectorConnection values, the older way of recording
	 * connections alongside Control4System.
	 */
	@Deprecated
	Vector<DirectorConnection> getManualConnections();
	@Deprecated
	void setManualConnections(Vector<DirectorConnection> manualConnections);
	
	@Deprecated
	DirectorConnection getLastDirectorConnection();
	@Deprecated
	void setLastDirectorConnection(DirectorConnection lastDirectorConnection);
	
	/**
	 * The last room is keyed by system path together with a cloudOS value.
	 */
	int getLastRoomID(String systemPath, int cloudOS);
	void setLastRoomID(String systemPath, int lastRoomId, int cloudOS);
	
	int getProjectVersionStoredNum(String systemPath);
	void setProjectVersionNum(int versionNumber, String systemPath);
	
	boolean isProjectSyncStarted();
	void setIsProjectSyncStarted(boolean started);
	
	int getLastFriendlyMessageID();
	void setLastFriendlyMessageId(int lastFriendlyMessageId);
	
	boolean getHideCameraOSDInstructions(Context context);
	void setHideCameraOSDInstructions(boolean cameraWelcomeShown);
	
	String getActivationCode();
	void setActivationCode(String activationCode);
	
	int getScreensaverTimeIndex();
	void setScreensaverTimeIndex(int screensaverTime);
	
	boolean isInDedicatedMode();
	void setInDedicatedMode(boolean dedicedModeOn);
	
	boolean isInRASMode();
	void setInRASMode(boolean is);
	
	boolean isInTurnPermissionMode();
	void setInTurnPermissionMode(boolean is);
	
	String getDeviceName(Context context);
	void setDeviceName(String name);
	
	/**
	 * Removal is keyed by system name, while the getter and setter for the version number take a
	 * system path.
	 */
	void removeProjectVersionNum(String systemName);
	
	String getWeatherDefaultScale(Context context);
	void setWeatherDefaultScale(String scale);
	boolean getWeatherIsHourly(Context context);
	void setWeatherIsHourly(boolean is);
	
	String getWeatherDefaultCity(Context context);
	void setWeatherDefaultCity(String city);
	
	boolean getShouldClearWebCache();
	void setShouldClearWebCache(boolean clear);
	
	boolean getIsAppDisabled();
	void setAppDisabled(boolean appDisabled);
	
	int getHomeLayoutMode(Context context);
	void setHomeLayoutMode(int layoutID);
	
	boolean shouldStayConnected();
	void setStayConnected(boolean connection);

	boolean isLoggingEnabled();

	void setDebugLogging(boolean on);
	
	boolean shouldConfirmRoomOff();
	void setConfirmRoomOff(final boolean confirm);

	/**
	 * Both times are plain long values.
	 */
	void setLastAuthenticatedAt(long time);

	long getLastAuthenticatedAt();

	long getLastSuccessfulLicenseCheckDate();

	void setLastSuccessfulLicenseCheckDate(long date);
}
