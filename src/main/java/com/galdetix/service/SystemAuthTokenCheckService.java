/*
 * Checks a system's authorization as queued background work under job id 7777. DirectorService
 * starts it through startAuthTokenCheck when a system is neither authorized nor an upgrade. A
 * passing check sets the stored authorized flag. A failed check, other than a network error,
 * disconnects the system through DirectorService and saves it as unauthorized.
 */
package com.galdetix.service;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.JobIntentService;

import com.galdetix.director.Control4System;
import com.galdetix.net.C4ServiceException;
import com.galdetix.net.client.Response;
import com.galdetix.util.Ln;

import java.util.ArrayList;

public class SystemAuthTokenCheckService extends JobIntentService {
	private static final String TAG = "SystemAuthTokenCheckService";
	private static final int JOB_ID = 7777;

	private static Intent buildScheduleAuthTokenCheckIntent(final Context context, final Control4System system) {
		 final Intent intent = new Intent(context, SystemAuthTokenCheckService.class);
		 intent.putExtra("com.galdetix.director.extra.SYSTEM", system);
		 return intent;
	}
	/**
	 * The disconnect request is sent before the flag is cleared and saved. The error sent with it
	 * comes from the exception's response body.
	 */
	private void handleFailure(final Control4System system, final C4ServiceException cause) {
		Ln.w(TAG, "Unable to authenticate system: " + system.toString());
		DirectorService.disconnectSystem(SystemAuthTokenCheckService.this, system, cause.getBodyAsError());
		system.setIsAuthorized(false);
		system.save(getContentResolver());
	}

	public static void startAuthTokenCheck(final Context context, final Control4System system) {
		final Intent scheduleIntent = buildScheduleAuthTokenCheckIntent(context, system);
		SystemAuthTokenCheckService.enqueueWork(context, SystemAuthTokenCheckService.class, JOB_ID, scheduleIntent);
	}
	@Override
	protected void onHandleWork(Intent intent) {
		Ln.i(TAG, "Starting authToken check");

		Control4System system = intent.getParcelableExtra("com.galdetix.director.extra.SYSTEM");

		if(system == null) {
			Ln.w(TAG, "Service called with null system!");
			return;
		}

		// Perform a network call to authenticate the system authToken
		try {
			// A mismatch is turned into a synthetic 401 so that it goes through the same catch
			// branch as a server rejection. A synthetic 401 is not a network error, so it always
			// reaches handleFailure.
			if(!system.isAuthorized(this)) {
				Ln.w(TAG, "System commonName does not match response's.");
				// Failed authorization due to different commonName.
				// Throw a 401: Unauthorized exception to handle this just like any other authentication failure.
				Response response = new Response(401, "Unauthorized", new ArrayList<>(), null);
				throw  C4ServiceException.httpError(system.getAccountDetailUrl(), response, null, null);
			}
			Ln.i(TAG, "System commonName matches response's.");
			// The system is saved only when the flag changes from false to true.
			if(system.isAuthorized() == false) {
				system.setIsAuthorized(true);
				system.save(getContentResolver());
			}
		} catch (C4ServiceException cause) {
			// After a network error the stored flag is left unchanged and nothing is queued again
			// here.
			if (cause.isNetworkError()) {
				Ln.w(TAG, "Unable to authenticate authToken due to network error. Rescheduling");
				return;
			}
			handleFailure(system, cause);
		}
	}
}
