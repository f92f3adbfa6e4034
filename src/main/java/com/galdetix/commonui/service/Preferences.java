/*
 * Defines the preferences file name and the key strings under which MyHomePreferenceService stores
 * each setting. Most keys start with the file name, while others are bare names or prefixes to
 * which the service appends a suffix such as a MAC address or project id.
 */
package com.galdetix.commonui.service;

import roboguice.inject.SharedPreferencesName;

public interface Preferences {
	/**
	 * Holds this interface's fully qualified class name; the roboguice SharedPreferencesName
	 * annotation makes it the name of the preferences file injected as SharedPreferences, and it
	 * also prefixes most keys below.
	 */
	@SharedPreferencesName
	public final String PREFERENCES = com.galdetix.commonui.service.Preferences.class.getName();

	/**
	 * Keys like this one carry no file-name prefix and are stored exactly as written, so renaming
	 * any key string here leaves values saved under the old string unread.
	 */
	public static final String CAMERA_EDIT_MODE = ".cameraEditMode";
	public static final String DEVICE_NAME = ".deviceName";
	public static final String HOME_LAYOUT_MODE = ".homeLayoutMode";
	public static final String WEATHER_DEFAULT_CITY = ".weatherDefaultCity";
	public static final String WEATHER_DEFAULT_SCALE = ".weatherDefaultScale";
	public static final String WEATHER_IS_HOURLY = ".weatherIsHourly";
	public static final String LAST_AUTHENTICATED_AT = PREFERENCES + ".lastAuthenticatedAt";
	public static final String MANUAL_CONNECTIONS = PREFERENCES + ".manualConnections";
	public static final String LAST_CONNECTION = PREFERENCES + ".lastConnection";
	public static final String LAST_SYSTEM_ID = PREFERENCES + ".lastSystemId";
	/**
	 * Ends in an underscore because the service appends a MAC address, another underscore and a
	 * controller index, giving one key per controller.
	 */
	public static final String LAST_ROOM_ID = PREFERENCES + ".lastRoomID_";
    public static final String LAST_FRIENDLY_MESSAGE_ID = PREFERENCES + ".lastFriendlyMessageId";
    public static final String IS_APP_DISABLED = PREFERENCES + ".isAppDisabled";
	public static final String CURRENT_ROOM_FOR_WIDGET = PREFERENCES + ".currentRoomFor_";
	public static final String VOLUME_VISIBLE_FOR_WIDGET = PREFERENCES + ".volumeVisibleFor_";
	public static final String CURRENT_AUDIO_QUEUE_ID_FOR_WIDGET = PREFERENCES + ".currentAudioQueueIdFor_";
	public static final String CURRENT_DEVICE_ID_FOR_WIDGET = PREFERENCES + ".currentDeviceIdFor_";
	public static final String LAST_LICENSE_CHECK_DATE = PREFERENCES + ".lastLicenseCheckDate";;
	public static final String IS_IN_DEDICATED_MODE = PREFERENCES + ".isInDedicatedMode";
	public static final String SCREENSAVER_TIME = PREFERENCES + ".screensaverTime";;

	public static final String HIDE_CAMERA_OSD_INSTRUCTIONS = ".hideCameraOSDInstructions";

	public static final String STAY_CONNECTED = PREFERENCES + ".stayConnected";
	public static final String LOGGING_ENABLED = PREFERENCES + ".loggingEnabled";
	public static final String ACTIVATION_CODE = PREFERENCES + ".activationCode";
	public static final String SESSION_ID = PREFERENCES + ".sessionId";
	public static final String SESSION_TIMESTAMP = PREFERENCES + ".sessionTimestamp";
	public static final String CONFIRM_ROOM_OFF = PREFERENCES + ".confirmRoomOff";
	public static final String IS_IN_RAS_MODE= PREFERENCES + ".isInRASMode";

	public static final String LOCATION_INDEX = PREFERENCES + ".locationIndex";
	/**
	 * Prefixes followed directly by a project id, so each project keeps its own default room id
	 * and name.
	 */
	public static final String DEFAULT_ROOM_ID_PREFIX = "defaultRoomID_";
	public static final String DEFAULT_ROOM_NAME_PREFIX = "defaultRoomName_";
	public static final String SHOULD_CLEAR_WEB_VIEW_CACHE = "shouldClearWebViewCache";
	public static final String IS_IN_TURN_PERMISSION_MODE = PREFERENCES + ".isInTurnPermissionMode";
	public static final String IS_PROJECT_SYNC_STARTED = ".isProjectSyncStarted";

    public static final String SYSTEM_PASSWORD = ".systemPassword";
}
