// Stand-in for the linphone SIP library (org.linphone), written for this project from its calls: not a SIP stack.
package org.linphone.mediastream.video.capture.hwconf;

import android.hardware.Camera;

public class AndroidCameraConfiguration {
    /**
     * Only id and facing here; linphone's AndroidCamera also carries orientation and resolutions.
     */
    public static class AndroidCamera {
        public final int id;
        public final boolean frontFacing;

        AndroidCamera(int id, boolean frontFacing) {
            this.id = id;
            this.frontFacing = frontFacing;
        }

        @Override
        public String toString() {
            return "camera " + id + (frontFacing ? " (front)" : " (back)");
        }
    }

    /** The cameras the device reports, in its own order. */
    public static AndroidCamera[] retrieveCameras() {
        AndroidCamera[] cameras = new AndroidCamera[Camera.getNumberOfCameras()];
        for (int i = 0; i < cameras.length; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            cameras[i] = new AndroidCamera(i, info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT);
        }
        return cameras;
    }
}
