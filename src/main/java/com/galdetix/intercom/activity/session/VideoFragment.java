/*
 * Hosts the remote video for a call and connects it to the media engine. onViewCreated binds the
 * GL video surface, puts the activity's capture preview above it, and creates an
 * AndroidVideoWindowImpl over both surfaces with this fragment as listener. That window is given
 * to the IntercomClient singleton on resume and when its rendering surface becomes ready. It is
 * cleared on pause and when that surface is destroyed, and both surfaces and the window are
 * released in onDestroy.
 */
package com.galdetix.intercom.activity.session;

import android.app.Activity;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.galdetix.intercom.R;
import com.galdetix.intercom.service.IntercomClient;
import com.galdetix.intercom.service.IntercomLog;

import org.linphone.mediastream.video.AndroidVideoWindowImpl;

public class VideoFragment extends Fragment implements AndroidVideoWindowImpl.VideoWindowListener
{
    public static final String TAG = VideoFragment.class.getSimpleName();
    private IntercomSessionActivity mActivity;
    private SurfaceView mVideoContainer;
    private AndroidVideoWindowImpl mAndroidVideoWindowImpl;


    /**
     * Both z-order calls on each view must be made before the surfaces attach to the window. Here
     * that happens during view creation. They keep the local preview drawn over the remote video.
     */
    private void fixZOrder(SurfaceView remoteVideoContainer, SurfaceView monitorPreview)
    {
        IntercomLog.d(TAG, "fixZOrder: called");
        remoteVideoContainer.setZOrderOnTop(false);
        remoteVideoContainer.setZOrderMediaOverlay(false);

        monitorPreview.setZOrderOnTop(true);
        monitorPreview.setZOrderMediaOverlay(true);
    }

    private void init(View v){
        IntercomLog.d(TAG, "init: called");
        mVideoContainer = (SurfaceView) v.findViewById(R.id.videoContainer);
        // This requires the activity's capture container to be non-null already, or fixZOrder
        // throws.
        fixZOrder(mVideoContainer, mActivity.getCaptureContainer());
    }

    @Override
    public View onCreateView(LayoutInflater inflate, ViewGroup container, Bundle savedInstanceState)
    {
        IntercomLog.d(TAG, "onCreateView: called");
        return inflate.inflate(R.layout.fragment_video_call, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState)
    {
        super.onViewCreated(v, savedInstanceState);
        IntercomLog.d(TAG, "onViewCreated: called");
        // init must run first, because the window implementation is built from mVideoContainer.
        init(v);
        setupVideoWindowImplementation();

    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        IntercomLog.d(TAG, "onAttach: called");
        mActivity = (IntercomSessionActivity) activity;
    }

    /**
     * Sets the video window (see AndroidVideoWindowImpl) in the IntercomClient.
     *
     * Nothing is set while this fragment has no video window of its own.
     *
     * @param awp Android video window object, or null to clear it.
     */
    private void setVideoWindow(AndroidVideoWindowImpl awp) {
        IntercomLog.d(TAG, "setVideoWindow: called");

        if (mAndroidVideoWindowImpl != null)
        {
            synchronized (mAndroidVideoWindowImpl) {

                Bitmap bitmap = mAndroidVideoWindowImpl.getBitmap();
                Surface surface = mAndroidVideoWindowImpl.getSurface();

                if(bitmap != null) {
                    boolean wasRecycled = bitmap.isRecycled();
                    IntercomLog.d(TAG, "setVideoWindow: bitmap recycled = " + wasRecycled);
                } else {
                    IntercomLog.d(TAG, "setVideoWindow: bitmap is null");
                }

                if(surface != null) {
                    boolean valid = surface.isValid();
                    IntercomLog.d(TAG, "setVideoWindow: surface valid = " + valid);
                } else {
                    IntercomLog.d(TAG, "setVideoWindow: surface is null");
                }

                IntercomClient clientInstance = IntercomClient.get_instance();
                if(clientInstance != null) {
                    clientInstance.set_video_window(awp);
                    String paramName = (awp != null) ? awp.toString() : "null";
                    IntercomLog.d(TAG, "setVideoWindow: set video window called with " + paramName);
                } else {
                    IntercomLog.w(TAG, "setVideoWindow: No instance of IntercomClient");
                }
            }
        }
    }

    /**
     * Instantiates the android video window for the video container and the capture preview.
     */
    private void setupVideoWindowImplementation()
    {
        IntercomLog.d(TAG, "setupVideoWindowImplementation: called");
        mAndroidVideoWindowImpl = new AndroidVideoWindowImpl(mVideoContainer, mActivity.getCaptureContainer(), this);
    }

    @Override
    public void onPause()
    {
        IntercomLog.d(TAG, "onPause: called");
        // The engine is detached before the GL view pauses, so it does not render into a paused
        // surface.
        setVideoWindow(null);
        if (mVideoContainer != null)
        {
            // This cast assumes the layout's videoContainer is a GLSurfaceView. Any other
            // SurfaceView would throw ClassCastException.
            GLSurfaceView glSurfaceView = (GLSurfaceView) mVideoContainer;
            glSurfaceView.onPause();
        }

        super.onPause();
    }

    @Override
    public void onResume()
    {
        // onResume follows onViewCreated, so the window exists here and registration goes through.
        super.onResume();
        IntercomLog.d(TAG, "onResume: called");
        setVideoWindow(mAndroidVideoWindowImpl);

        if (mVideoContainer != null)
        {
            GLSurfaceView glSurfaceView = (GLSurfaceView) mVideoContainer;
            glSurfaceView.onResume();
        }
    }

    @Override
    public void onDestroy()
    {
        IntercomLog.d(TAG, "onDestroy: called");

        // The container surface is released first, and then the window's own surface and the
        // window itself. Nulling the fields makes a later setVideoWindow call do nothing.
        if (mVideoContainer != null)
        {
            mVideoContainer.getHolder().getSurface().release();
            mVideoContainer = null;
        }

        if (mAndroidVideoWindowImpl != null)
        {
            Surface surface = mAndroidVideoWindowImpl.getSurface();
            if (surface != null) surface.release();
            mAndroidVideoWindowImpl.release();
            mAndroidVideoWindowImpl = null;
        }

        super.onDestroy();
    }

    @Override
    public void onVideoPreviewSurfaceDestroyed(AndroidVideoWindowImpl vwi) {
        IntercomLog.d(TAG, "onVideoPreviewSurfaceDestroyed: called");
    }

    @Override
    public void onVideoPreviewSurfaceReady(AndroidVideoWindowImpl vwi, SurfaceView sf) {
        IntercomLog.d(TAG, "onVideoPreviewSurfaceReady: called");
        // The preview surface handed back by the window becomes the activity's capture container
        // for later use.
        mActivity.setCaptureContainer(sf);
    }

    @Override
    public void onVideoRenderingSurfaceDestroyed(AndroidVideoWindowImpl vwi)
    {
        IntercomLog.d(TAG, "onVideoRenderingSurfaceDestroyed: called");
        // Detaches the engine as soon as its rendering target disappears.
        setVideoWindow(null);
    }

    /**
     * Sets the ready video window.
     */
    @Override
    public void onVideoRenderingSurfaceReady(AndroidVideoWindowImpl vwi, SurfaceView sf) {
        IntercomLog.d(TAG, "onVideoRenderingSurfaceReady: called");
        setVideoWindow(vwi);
        // The previous container is made visible before the field is replaced by the surface the
        // window reports. The order matters because the call targets the old view.
        mVideoContainer.setVisibility(View.VISIBLE);
        mVideoContainer = sf;
    }
}
