/*
 * Looks a drawable up by name in the app's own package, giving 0 both for a blank name and for a
 * name that has no resource.
 */
package com.galdetix.util;

import android.content.Context;

public class ResourceUtils {

	/**
	 * The id of the drawable with this name, or 0 if there is none.
	 */
	public static int getIdentifierFromResourceName(Context context, String name) {
		if (name == null || name.isEmpty()) {
			return 0;
		}
		return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
	}
}
