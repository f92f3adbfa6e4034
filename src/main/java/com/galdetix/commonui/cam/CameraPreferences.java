/*
 * Keeps one camera data string in a private shared-preferences file, or does nothing when built
 * with useShared false.
 */
package com.galdetix.commonui.cam;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class CameraPreferences
{
    private boolean mUseShared;

    public CameraPreferences(Context parent, boolean useShared)
    {
        mUseShared = useShared;
        if (mUseShared)
        {
            // When useShared is false this is skipped and the preferences stay null, which every
            // later mUseShared check guards.
            mSharedPreferences = parent.getSharedPreferences(CAMERA_DISPLAY_PREFERENCES, 0);
        }
    }

    public String getCameraData()
    {
        if (mUseShared)
        {
            return mSharedPreferences.getString(CAMERA_DISPLAY_DATA,"");
        }
        return "";
    }

    public void putCameraData(String cameraData)
    {
        // Null or empty data is ignored, so a stored value is never replaced by an empty one.
        // apply writes in the background.
        if (TextUtils.isEmpty(cameraData)) return;

        if (mUseShared)
        {
            mSharedPreferences.edit().putString(CAMERA_DISPLAY_DATA, cameraData).apply();
        }

    }

    public static final String CAMERA_DISPLAY_DATA = "com.galdetix.app.camera.data";
    public static final String CAMERA_DISPLAY_PREFERENCES = "com.galdetix.app.camera.prefs";

    private SharedPreferences mSharedPreferences;
}
