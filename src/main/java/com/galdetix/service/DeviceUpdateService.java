/*
 * Sends this device's name to every stored system as background work queued under a fixed job id.
 * onHandleWork loads all systems from the content provider and calls the web service once per
 * system. If no systems load, or any call fails, the same work is queued again. A try count in the
 * default shared preferences caps the runs, and the count is reset to 1 once the work succeeds or
 * the tries run out. One preference key holds the count for every device name.
 */
package com.galdetix.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.support.v4.app.JobIntentService;
import android.text.TextUtils;

import com.galdetix.director.Control4System;
import com.galdetix.net.C4ServiceException;
import com.galdetix.net.C4WebServicesFactory;
import com.galdetix.net.WebServices;
import com.galdetix.net.data.DeviceInfo;
import com.galdetix.net.data.DeviceUpdate;
import com.galdetix.provider.HomeControlContract;
import com.galdetix.util.Installation;
import com.galdetix.util.Ln;

public class DeviceUpdateService extends JobIntentService {

	private static final String TAG = "DeviceUpdateService";
	public static final String EXTRA_DEVICE_NAME = "com.galdetix.director.EXTRA_DEVICE_NAME";
	private static final String PREF_NUMBER_OF_TRIES = "number_of_tries";
	private static final int MAX_RETRIES = 3;

	/**
	 * Each call queues separate work carrying only the name, and the count in preferences is what
	 * links the runs.
	 */
	public static void startDeviceUpdate(final Context context, final String deviceName) {
		final Intent intent = new Intent(context, DeviceUpdateService.class);
		intent.putExtra(EXTRA_DEVICE_NAME, deviceName);
		enqueueWork(context, DeviceUpdateService.class, 9876, intent);
	}

	@Override
	protected void onHandleWork(final Intent intent) {
		Ln.i(TAG, "Starting device update service");

		final String deviceName = intent.getStringExtra(EXTRA_DEVICE_NAME);
		if(TextUtils.isEmpty(deviceName)) {
			Ln.w(TAG, "Device update service called with null device name");
			return;
		}

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// Tries to store; falls back to 1 on success or once the retries are used up
		int retries = 1;
		// The count is read before the query so that both the empty-cursor path and the failure
		// path compute the next try from the same stored value.
		final int previousTries = prefs.getInt(PREF_NUMBER_OF_TRIES, 1);

		final WebServices service = C4WebServicesFactory.getService(this);
		final DeviceUpdate deviceUpdate = new DeviceUpdate(DeviceInfo.getDevice(this, deviceName));
		Cursor cursor = null;
		try {
			cursor = getContentResolver().query(HomeControlContract.Systems.CONTENT_URI, Control4System.CONTENT_PROJECTION, null, null, null);
			// With no systems loaded, the work is requeued while tries remain and the count is stored.
			if(cursor == null || cursor.moveToFirst() == false) {
				Ln.w(TAG, "Unable to load systems!");
				// Stored 1 gives nextTry 2, so the work is queued again and 2 is stored. Stored 3
				// gives 4, which is more than MAX_RETRIES, so nothing is queued and 1 is stored. A
				// chain of work therefore runs at most three times.
				final int nextTry = previousTries + 1;
				if(nextTry <= MAX_RETRIES) {
					startDeviceUpdate(this, deviceName);
					retries = nextTry;
				}
				prefs.edit().putInt(PREF_NUMBER_OF_TRIES, retries).apply();
				return;
			}

			// A failure for one system does not stop the loop, and a retry sends the update to all
			// systems again, including ones that already succeeded.
			boolean updateSuccessful = true;
			while(cursor.isAfterLast() == false) {
				final Control4System system = new Control4System(cursor);
				Ln.i(TAG, "Updating " + system + " " + deviceUpdate);
				try {
					service.updateDevice(system.getAccountDetailUrl(), system.getAuthToken(), Installation.id(this), deviceUpdate);
				} catch(final C4ServiceException e) {
					Ln.e(TAG, "Unable to update the device name for system " + system, e);
					updateSuccessful = false;
				}
				cursor.moveToNext();
			}

			if (updateSuccessful) {
				Ln.i(TAG, "Device successfully updated");
			} else {
				final int nextTry = previousTries + 1;
				if(nextTry <= MAX_RETRIES) {
					startDeviceUpdate(this, deviceName);
					retries = nextTry;
				}
			}

			final SharedPreferences.Editor editor = prefs.edit();
			editor.putInt(PREF_NUMBER_OF_TRIES, retries);
			editor.apply();

		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
	}
}
