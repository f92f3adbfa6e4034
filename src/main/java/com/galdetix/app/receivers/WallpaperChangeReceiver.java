/*
 * Records whether the current wallpaper is custom, based on the extras of a wallpaper-changed
 * broadcast. A live component name wins over a URL: when one is present, the wallpaper is marked
 * not custom and any URL is ignored.
 */
package com.galdetix.app.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.galdetix.android.wallpaper.util.WallpaperUtils;

public class WallpaperChangeReceiver extends BroadcastReceiver {

    private static final String TAG = "WallpaperChangeReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "received wallpaper change");
        String wallpaperUrl = intent.getStringExtra("com.galdetix.wallpaper.EXTRA_URL_DATA");
        String thirdPartyWallpaper = intent.getStringExtra("com.galdetix.wallpaper.EXTRA_LIVE_COMPONENT");


        if (!TextUtils.isEmpty(thirdPartyWallpaper)) {
            Log.i(TAG, "Wallpaper has been set to a live wallpaper: " + thirdPartyWallpaper);
            WallpaperUtils.setCurrentWallpaperIsCustom(context, false);
        } else if (!TextUtils.isEmpty(wallpaperUrl)) {
            Log.i(TAG, "wallpaper url is " + wallpaperUrl);
            // The URL decides only when there is no live component, and WallpaperUtils judges
            // whether it counts as custom.
            boolean wallpaperIsCustom = WallpaperUtils.isWallpaperUrlCustom(wallpaperUrl);
            Log.i(TAG, "wallpaper is custom " + wallpaperIsCustom);
            WallpaperUtils.setCurrentWallpaperIsCustom(context, wallpaperIsCustom);
        } else {
            // With neither extra present, the stored flag is left unchanged.
            Log.e(TAG, "EVENT_WALLPAPER_CHANGED: wallpaper extras missing!");
        }
    }
}
