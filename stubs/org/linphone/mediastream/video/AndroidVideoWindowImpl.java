// Stand-in for the linphone SIP library (org.linphone), written for this project from its calls: not a SIP stack.
package org.linphone.mediastream.video;

import android.graphics.Bitmap;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Ties a rendering surface and a capture-preview surface to a listener: it tells the listener when
 * each surface becomes ready or goes away, and holds a frame buffer the size of the rendering surface.
 */
public class AndroidVideoWindowImpl {
    public interface VideoWindowListener {
        void onVideoRenderingSurfaceReady(AndroidVideoWindowImpl vw, SurfaceView surface);
        void onVideoRenderingSurfaceDestroyed(AndroidVideoWindowImpl vw);
        void onVideoPreviewSurfaceReady(AndroidVideoWindowImpl vw, SurfaceView surface);
        void onVideoPreviewSurfaceDestroyed(AndroidVideoWindowImpl vw);
    }

    private final SurfaceView rendering;
    private final SurfaceView preview;
    private final VideoWindowListener listener;
    private Bitmap bitmap;

    private final SurfaceHolder.Callback renderingCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            synchronized (AndroidVideoWindowImpl.this) {
                bitmap = (width > 0 && height > 0) ? Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565) : null;
            }
            listener.onVideoRenderingSurfaceReady(AndroidVideoWindowImpl.this, rendering);
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            synchronized (AndroidVideoWindowImpl.this) {
                bitmap = null;
            }
            listener.onVideoRenderingSurfaceDestroyed(AndroidVideoWindowImpl.this);
        }
    };

    private final SurfaceHolder.Callback previewCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            listener.onVideoPreviewSurfaceReady(AndroidVideoWindowImpl.this, preview);
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            listener.onVideoPreviewSurfaceDestroyed(AndroidVideoWindowImpl.this);
        }
    };

    public AndroidVideoWindowImpl(SurfaceView renderingSurface, SurfaceView previewSurface, VideoWindowListener listener) {
        this.rendering = renderingSurface;
        this.preview = previewSurface;
        this.listener = listener;
        rendering.getHolder().addCallback(renderingCallback);
        if (preview != null) {
            preview.getHolder().addCallback(previewCallback);
        }
    }

    public Surface getSurface() {
        return rendering.getHolder().getSurface();
    }

    public synchronized Bitmap getBitmap() {
        return bitmap;
    }

    public synchronized void release() {
        rendering.getHolder().removeCallback(renderingCallback);
        if (preview != null) {
            preview.getHolder().removeCallback(previewCallback);
        }
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
    }
}
