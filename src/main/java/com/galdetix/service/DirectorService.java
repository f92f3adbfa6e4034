/*
 * Runs the connect and disconnect requests for the shared Director as a started, unbound service.
 * Other code calls the static helpers, which put the system in an extra, and onStartCommand then
 * sends the request to connect or disconnect. When no system extra is present, the system is
 * loaded from the intent's data URI. Every path returns START_NOT_STICKY, so a killed service only
 * comes back when a new request starts it.
 */
package com.galdetix.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.IBinder;

import com.galdetix.director.Control4System;
import com.galdetix.director.Director;
import com.galdetix.net.data.C4Error;
import com.galdetix.util.Ln;

import javax.inject.Inject;

import roboguice.RoboGuice;

public class DirectorService extends Service {

	private static final String TAG = "DirectorService";
	
	@Inject private Director mDirector;

	/**
	 * The Director has to be injected here because onStartCommand and the connect thread use
	 * mDirector, and the platform always calls onCreate before them.
	 */
	@Override public void onCreate() {
		RoboGuice.getInjector(getApplicationContext()).injectMembers(this);
	}
	
	public static void connectSystem(final Context context, final Control4System system) {
		// Connect uses an action and the system URI, and like disconnect it
		// targets this class explicitly.
		final Intent intent = new Intent("com.galdetix.director.action.CONNECT", system.toUri());
		intent.setClass(context, DirectorService.class);
		intent.putExtra("com.galdetix.director.extra.SYSTEM", system);
		context.startService(intent);
	}
	
	/**
	 * No data URI is set, so the service relies on the system extra.
	 */
	public static void disconnectSystem(final Context context, final Control4System system, final C4Error error) {
		final Intent intent = new Intent(context, DirectorService.class);
		intent.setAction("com.galdetix.director.action.DISCONNECT");
		intent.putExtra("com.galdetix.director.extra.SYSTEM", system);
		intent.putExtra("com.galdetix.director.extra.ERROR", error);
		try {
			context.startService(intent);
		} catch (IllegalStateException ex) {
			// App is running in the background.
			// We can handle the failure by just not doing anything.
			Ln.d(TAG, "disconnectSystem(): app is in the background so failed to send disconnect to DirectorService.", new Object[0]);
		}

	}

	@Override public IBinder onBind(Intent intent) {
		return null;
	}
	
	/**
	 * This runs on the main thread, so the fallback query below also runs there.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent == null) {
			Ln.i(TAG, "Called with null intent!");
			return START_NOT_STICKY;
		}

		final String action = intent.getAction();
		// A parcelled system is used as it is. The provider is queried only when the extra is
		// missing, and a missing row ends the request.
		Control4System system = intent.getParcelableExtra("com.galdetix.director.extra.SYSTEM");
		if(system == null) {
			Cursor cursor = null;
			try {
				cursor = getContentResolver().query(intent.getData(), Control4System.CONTENT_PROJECTION, null, null, null);
				if(cursor != null && cursor.moveToFirst()) {
					system = new Control4System(cursor);
				} else {
					Ln.w(TAG, "Unable to load system! System might not exist. Intent: " + intent);
					return START_NOT_STICKY;
				}
			} catch(Throwable e) {
				Ln.e(e, "Unable to load system!");
			} finally {
				if(cursor != null) {
					cursor.close();
				}
			}
		}

		if ("com.galdetix.director.action.CONNECT".equals(action)) {
			Ln.i(TAG, "Connecting director");
			connect(system);
		} else if ("com.galdetix.director.action.DISCONNECT".equals(action)) {
			Ln.i(TAG, "Disconnecting director");
			final C4Error error = intent.getParcelableExtra("com.galdetix.director.extra.ERROR");
			disconnect(error);
		} else {
			Ln.i(TAG, "Service called with invalid action!");
			return START_NOT_STICKY;
		}

		return START_NOT_STICKY;
	}

	/**
	 * getOpenSystem is read only after isConnected is true. Connecting a second system while
	 * another is open goes on to Director.connect.
	 */
	private void connect(Control4System system) {

		if (mDirector.isConnected()) {
			if (system.getId() == mDirector.getOpenSystem().getId()) {
				Ln.i(TAG, "Attempting to connect to an already connected system.");
				// trying to connect to something that is already connected, no harm.
				return;
			}
		}
		// A system that is neither authorized nor an upgrade needs an authorization check.
		if(!system.isAuthorized() && !system.isUpgrade()) {
			// The connect request stops here. The check service shown only updates the stored
			// authorization flag or asks this service to disconnect; it does not retry the
			// connect.
			SystemAuthTokenCheckService.startAuthTokenCheck(this, system);
			return;
		}
		// Connecting waits on the network, so it runs off the main thread.
		new Thread(new Runnable() {
			@Override public void run() {
				try {
					mDirector.connect(system);
				} catch (Exception e) {
					Ln.e(e, "Unable to connect director!");
				}
			}
		}).start();

	}
	private void disconnect() {
		mDirector.disconnect();
	}
	private void disconnect(final C4Error error) {
		mDirector.disconnect(error);
	}
}
