/*
 * Answers form-factor and orientation questions from the context's current resource configuration,
 * so the results follow configuration changes.
 */
package com.galdetix.android.ui.util;

import android.content.Context;
import android.content.res.Configuration;

public final class Util_Device {

    private Util_Device() {}

    /**
     * A phone is a device whose smallest screen width is under 600dp.
     */
    public static boolean isPhone(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp < 600;
    }

    public static boolean isLandscape(Context context) {
        // Portrait, square and undefined orientations all return false.
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }
}
