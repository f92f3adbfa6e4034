/*
 * Fetches a system's licence counts and remote-access status from the web service and saves them
 * on the system. This runs on an IntentService worker thread, which handles one request at a time.
 * The system arrives as a parcelled extra, and its URI is set as the intent data.
 */
package com.galdetix.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.galdetix.director.Control4System;
import com.galdetix.net.C4ServiceException;
import com.galdetix.net.data.AccountLicenseInfo;
import com.galdetix.util.Ln;

public class SystemDetailsUpdateService extends IntentService {

	private static final String TAG = "SystemDetailsUpdateService";
	
	public SystemDetailsUpdateService() {
		super(TAG);
	}
	
	public static void startSystemDetailsUpdate(final Context context, final Control4System system) {
		final Intent intent = new Intent(context, SystemDetailsUpdateService.class);
		intent.setData(system.toUri());
		intent.putExtra("com.galdetix.director.extra.SYSTEM", system);
		context.startService(intent);
	}

	@Override protected void onHandleIntent(Intent intent) {
		if(intent == null) {
			Ln.w(TAG, "Service called with null intent");
			return;
		}

		// The parcelled copy is changed and saved, so what is written back is the state the system
		// had when it was queued, plus the fetched fields.
		final Control4System system = (Control4System)intent.getParcelableExtra("com.galdetix.director.extra.SYSTEM");
		Ln.i(TAG, "Starting system details update for system " + system);
		
		try {
			// The save comes only after both fetches succeed. A failure in either one leaves the
			// stored system unchanged.
			AccountLicenseInfo licenseInfo = system.getLicenseInfo(this);
			long status = Control4System.getRemoteCapabilityStatusValue(system.getRemoteAccessCapability(this));
			Ln.d(TAG, "Remote access status is %d", status);
			system.setRemoteAccessStatus(status);
			system.setAvailableLicenses(licenseInfo.getAvailable());
			system.setAllocatedLicenses(licenseInfo.getAllocated());
			system.save(getContentResolver());
		} catch (C4ServiceException cause) {
			// Network errors are logged as information, and other service errors are logged as
			// errors with the exception.
			if(cause.isNetworkError()) {
				Ln.i(TAG, "Unable to retrieve system details because of network error");
			} else {
				Ln.e(TAG, "Unable to retrieve system details because of webservice error!");
				Ln.e(TAG,  cause);
			}
			return;
		}
	}
}
