package com.galdetix.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Both flags live in the default shared preferences and read as false until first set.
 */
public class AppUtil
{
	/**
	 * Changing a key orphans the stored value and resets that flag to false.
	 */
	private static final String HAS_APP_BACKGROUNDED = "has_app_backgrounded";
	private static final String HAS_MODULE_ACTIVITY = "has_module_activity";

	/**
	 * Retrieves whether or not the Control4 application has gone into the
	 * background of the device's OS.
	 * @param context The context on which to retrieve the shared preference from
	 * @return TRUE if the Control4 application has gone into the OS's
	 * background.
	 */
	public static boolean hasApplicationBackgrounded( Context context ) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( context );
		return prefs.getBoolean( HAS_APP_BACKGROUNDED, false );
	}
	
	public static boolean hasModuleActivity( Context context ) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( context );
		return prefs.getBoolean( HAS_MODULE_ACTIVITY, false );
	}
	
	/**
	 * Stores whether or not the Control4 application has gone into the
	 * background of the Android OS.
	 * @param context The context on which to store the shared preference
	 * @param value Whether or not the Control4 app has gone into the OS's
	 * background.
	 */
	public static void setHasApplicationBackgrounded( Context context, boolean value ) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( context );
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean( HAS_APP_BACKGROUNDED, value );
		// apply() updates the in-memory preferences at once and writes to disk in the background,
		// so a read right after sees the new value.
		editor.apply();
	}
	
	public static void setHasModuleActivity( Context context, boolean value ) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( context );
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean( HAS_MODULE_ACTIVITY, value );
		editor.apply();
	}
}
