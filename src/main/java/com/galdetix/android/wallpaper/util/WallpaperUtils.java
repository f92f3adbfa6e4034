/*
 * Stores in private shared preferences whether the current wallpaper is custom, and tells from a
 * wallpaper URL's path whether it points to a custom wallpaper.
 */
package com.galdetix.android.wallpaper.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.List;

public final class WallpaperUtils {

	private static final String PREFERENCES_WALLPAPER = "c4_wallpaper_preferences";
	private static final String CURRENT_WALLPAPER_IS_CUSTOM = "is_custom";
	
	private WallpaperUtils() {}
	
	public static boolean currentWallpaperIsCostum(Context context) {
		// Gives false until setCurrentWallpaperIsCustom has stored a value.
		return getPreferences(context).getBoolean(CURRENT_WALLPAPER_IS_CUSTOM, false);
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES_WALLPAPER, Context.MODE_PRIVATE);
	}

	public static boolean isWallpaperUrlCustom(String url) {
		Uri uri = Uri.parse(url);
		List<String> list = uri.getPathSegments();
		for (String path : list) {
			if("custom".equalsIgnoreCase(path)) {
				return true;
			}
		}
		return false;
	}

	public static void setCurrentWallpaperIsCustom(Context context, boolean isCustom) {
		getPreferences(context).edit().putBoolean(CURRENT_WALLPAPER_IS_CUSTOM, isCustom).apply();
	}
}
