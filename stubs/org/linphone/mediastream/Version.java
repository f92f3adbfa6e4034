// Stand-in for the linphone SIP library (org.linphone), written for this project from its calls: not a SIP stack.
package org.linphone.mediastream;

import android.os.Build;

public class Version {
    /** Video capture and rendering need the camera and surface APIs of Android 2.3 (API 9) or later. */
    public static boolean isVideoCapable() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
    }
}
