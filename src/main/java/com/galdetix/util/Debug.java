/*
 * Writes each key and value of a Bundle to the debug log, one line per key.
 */
package com.galdetix.util;

import android.os.Bundle;

public class Debug {
	private static final String TAG = "Debug";

	public static void logBundle(Bundle bundle) {
		if (bundle == null) {
			Ln.d(TAG, "Bundle: null");
			return;
		}
		for (String key : bundle.keySet()) {
			Ln.d(TAG, "Bundle: " + key + " = " + bundle.get(key));
		}
	}
}
