/*
 * Typed load and save wrappers around the context's default SharedPreferences, plus two calls that
 * wipe a preference file. Each save puts one value into a fresh editor and hands it to
 * savePreferences. Loads read synchronously and return the caller's default when the key is
 * absent.
 */
package com.galdetix.commonui.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

/**
 * Utilities to be used in saving and loading preferences. Saving uses <code>apply()</code> from API
 * version GINGERBREAD on, and <code>commit()</code> on a background task below it.
 * 
 *
 */
public class PreferencesUtil 
{
	/**
	 * Load a preference.
	 */
	public static int loadPreference( Context context, String preName, int defaultValue )
	{						
		SharedPreferences sharedPres = PreferenceManager.getDefaultSharedPreferences( context );													

		// If the key was stored with another type, the getter throws ClassCastException rather
		// than returning the default; this holds for every typed loader here.
		return sharedPres.getInt( preName, defaultValue );	
	}

	/**
	 * Save a preference.
	 */
	public static void savePreference( Context context, int prevalue, String preName )
	{	
		// The argument order is value before key, the reverse of loadPreference's key-then-default
		// order.
		SharedPreferences.Editor sharedPreEditor = PreferenceManager.getDefaultSharedPreferences( context ).edit();

		sharedPreEditor.putInt( preName, prevalue );
		
		savePreferences( sharedPreEditor );
	}
	
	/**
	 * Store all of the passed preferences. Applies on Gingerbread and up; commits on a background task below it.
	 */
	public static void savePreferences( final SharedPreferences.Editor sharedPreferenceEditor )
	{
		if( UiUtils.hasGingerbread() == true )
		{
			// apply() updates the in-memory preferences at once and writes them to disk
			// asynchronously, so a load right after a save already sees the new value.
			sharedPreferenceEditor.apply();
		}
		else
		{
			// Below Gingerbread, commit() runs on an AsyncTask thread to keep the disk write off
			// the caller's thread. A load made before the task runs can still return the old
			// value.
			new AsyncTask<Void, Void, Void>()
			{
				@Override
				protected Void doInBackground( Void... params )
				{
					sharedPreferenceEditor.commit();
					return null;
				}
			}.execute();
		}
	}

	/**
	 * Load a preferences
	 */
	public static boolean loadPreference( Context context, String preName, boolean defaultValue )
	{						
		SharedPreferences sharedPres = PreferenceManager.getDefaultSharedPreferences( context );													

		return sharedPres.getBoolean( preName, defaultValue );	
	}
	
	/**
	 * Save a preference.
	 */
	public static void savePreference( Context context, boolean value, String preName )
	{	
		SharedPreferences.Editor sharedPreEditor = PreferenceManager.getDefaultSharedPreferences( context ).edit();

		sharedPreEditor.putBoolean( preName, value );
		
		savePreferences( sharedPreEditor );
	}

	
	public static String loadPreference( Context context, String preName, String defaultValue )
	{						
		SharedPreferences sharedPres = PreferenceManager.getDefaultSharedPreferences( context );													

		return sharedPres.getString( preName, defaultValue );	
	}

	public static void nukePrefs( Context context )
	{
		SharedPreferences sharedPres = PreferenceManager.getDefaultSharedPreferences( context );
		SharedPreferences.Editor sharedPreEditor = sharedPres.edit();
		sharedPreEditor.clear();
		// Unlike the savers, commit() here runs synchronously on the calling thread, so the clear
		// has reached disk when the method returns.
		sharedPreEditor.commit();
	}

	public static void nukePrefs( Context context, String preName )
	{
		// Here preName names a whole preference file, not a key. Mode 0 is the private mode, and
		// the default preferences are left alone.
		SharedPreferences sharedPres = context.getSharedPreferences( preName, 0 );
		SharedPreferences.Editor sharedPreEditor = sharedPres.edit();
		sharedPreEditor.clear();
		sharedPreEditor.commit();
	}

	/**
	 * Save a preference.
	 */
	public static void savePreference( Context context, String preValue, String preName )
	{	
		SharedPreferences.Editor sharedPreEditor = PreferenceManager.getDefaultSharedPreferences( context ).edit();

		sharedPreEditor.putString( preName, preValue );
		
		savePreferences( sharedPreEditor );
	}

	public static float loadPreference( Context context, String preName, float defaultValue )
	{						
		SharedPreferences sharedPres = PreferenceManager.getDefaultSharedPreferences( context );													

		return sharedPres.getFloat( preName, defaultValue );
	}

	/**
	 * Save a preference.
	 */
	public static void savePreference( Context context, float prevalue, String preName )
	{	
		SharedPreferences.Editor sharedPreEditor = PreferenceManager.getDefaultSharedPreferences( context ).edit();

		sharedPreEditor.putFloat( preName, prevalue );
		
		savePreferences( sharedPreEditor );
	}

	
	public static long loadPreference( Context context, String preName, long defaultValue )
	{						
		SharedPreferences sharedPres = PreferenceManager.getDefaultSharedPreferences( context );													

		return sharedPres.getLong( preName, defaultValue );
	}

	/**
	 * Save a preference.
	 */
	public static void savePreference( Context context, long prevalue, String preName )
	{	
		SharedPreferences.Editor sharedPreEditor = PreferenceManager.getDefaultSharedPreferences( context ).edit();

		sharedPreEditor.putLong( preName, prevalue );
		
		savePreferences( sharedPreEditor );
	}
}
