/*
 * Inflates the VCR layout as the inner content view of an AVDeviceActivity screen.
 */
package com.galdetix.listenandwatch.ui.transport;

import android.view.View;

import com.galdetix.listenandwatch.R;

public class VCRActivity extends AVDeviceActivity {

	@Override
	protected View getInnerContentView() {
		return _layoutInflater.inflate(R.layout.vcr_activity, null);
	}

}
