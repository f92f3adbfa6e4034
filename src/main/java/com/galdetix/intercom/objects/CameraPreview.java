/*
 * Displays a camera's live preview in a surface view. It registers itself for surface callbacks,
 * attaches the camera to the surface when the surface is created, and restarts the preview when
 * the surface changes.
 */
package com.galdetix.intercom.objects;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.galdetix.util.Ln;

import java.io.IOException;

/**
 * A surface showing the live picture of a camera: the camera draws into it from the moment the
 * surface exists, and restarts its preview when the surface changes size.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private static final String TAG = CameraPreview.class.getSimpleName();
    private final Camera mCamera;

    public CameraPreview(Context context, Camera camera) {
        super(context);
        mCamera = camera;
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // The display must be attached before startPreview; if that fails, the error is only
            // logged at debug level and no preview shows.
            mCamera.setPreviewDisplay(holder);
            mCamera.startPreview();
        } catch (IOException e) {
            Ln.d(TAG, "Unable to show the camera preview: " + e.getMessage());
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // A change that comes without a surface has nothing to draw into, so the preview is left
        // as it is.
        if (holder.getSurface() == null) {
            return;
        }
        // Stopping first lets surfaceCreated reattach the display and start the preview again at
        // the new size.
        mCamera.stopPreview();
        surfaceCreated(holder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The fragment that opened the camera releases it.
    }
}
