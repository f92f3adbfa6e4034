/*
 * Shows the cable box layout inside the shared AV remote-control screen, keeping all its buttons
 * and device tracking.
 */
package com.galdetix.listenandwatch.ui.transport;

import android.view.View;

import com.galdetix.listenandwatch.R;

public class CableBoxActivity extends AVDeviceActivity {
	
	@Override
	protected View getInnerContentView() {
		return this._layoutInflater.inflate(R.layout.cablebox_activity, null);
	}
}
