/*
 * Plays a recorded video in a VideoView and overlays a live preview from camera id 0. The camera
 * is opened in showVideo, after any camera held before is released. It is released again in
 * onDestroyView, so it is not kept after the view is gone.
 */
package com.galdetix.intercom.activity.session;

import android.hardware.Camera;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.galdetix.intercom.R;
import com.galdetix.intercom.objects.CameraPreview;
import com.galdetix.util.Ln;

public class VideoMonitorFragment extends Fragment
{
    private VideoView mVideoView;
    private RelativeLayout mPreviewFrameLayout;
    private Camera mCamera;
    private CameraPreview mPreview;
    private static final String TAG = VideoMonitorFragment.class.getSimpleName();

    /**
     * The preview view is removed before the camera stops and is released, so it no longer shows
     * frames from a closed camera. Each step checks for null, so repeated calls are harmless.
     */
    private void releaseCamera()
    {
        if (mPreview != null)
        {
            mPreviewFrameLayout.removeView(mPreview);
            mPreview = null;
        }
        if (mCamera != null)
        {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    @Override
    public void onDestroyView()
    {
        releaseCamera();
        super.onDestroyView();
    }

    /**
     * Returns null instead of throwing when the camera is busy or absent. The exception message is
     * only logged.
     */
    private Camera getCameraInstance()
    {
        Camera c = null;
        try
        {
            c = Camera.open(0); // attempt to get a Camera instance
        }
        catch (Exception e)
        {
            // Camera is not available (in use or does not exist)
            Ln.d(TAG, new StringBuilder("Unable to get camera instance.  Error: ").append(
                e.getMessage()).toString());
        }
        return c; // returns null if camera is unavailable
    }

    private void init(View v)
    {
        mVideoView = (VideoView) v.findViewById(R.id.main_video_view);
        mPreviewFrameLayout = (RelativeLayout) v.findViewById(R.id.outgoing_video_surface_view);
    }

    @Override
    public View onCreateView(LayoutInflater inflate, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflate.inflate(R.layout.video_monitor, container, false);
        return v;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState)
    {
        super.onViewCreated(v, savedInstanceState);
        init(v);
    }

    /**
     * When the view is not yet bound, the video part is skipped and only the camera steps run. A
     * null camera ends the method with the video still playing and no preview shown.
     */
    public void showVideo(String videoPath)
    {
        if (mVideoView != null)
        {
            mVideoView.setVideoPath(videoPath);
            MediaController mc = new MediaController(getActivity());
            mVideoView.setMediaController(mc);
            mVideoView.start();
        }

        releaseCamera();
        mCamera = getCameraInstance();
        if (mCamera == null)
        {
            return;
        }
        mPreview = new CameraPreview(getActivity(), mCamera);
        mPreviewFrameLayout.addView(mPreview);
        mCamera.startPreview();
        // Brought to the front last, so the preview frame draws above the playing video.
        mPreviewFrameLayout.bringToFront();
    }
}
