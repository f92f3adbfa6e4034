/*
 * Shows a Result's thumbnail in an ImageView, with _cache, _imageViews and _queue shared between
 * the UI thread and one worker thread. DisplayImage records which result each view now wants,
 * shows a cached bitmap at once, and otherwise shows the stub and queues a Request. The worker
 * takes requests in order and skips any whose view has moved on to another result. It caches each
 * bitmap it gets and posts it to the activity's UI thread. stopThread empties the queue and ends
 * the worker; the next DisplayImage starts a new one.
 */
package com.galdetix.listenandwatch.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.galdetix.director.data.Result;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Shows the thumbnail of a Result in an ImageView. Images are kept by result id; a missing one is
 * taken from the result (memory, its disk cache, else a download) on one background thread, and
 * the stub image shows until it arrives. An ImageView reused for another result meanwhile keeps
 * the newer one.
 */
public class ImageLoader {
    private final Map<String, Bitmap> _cache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
    /**
     * The value is the id each view last asked for. Weak keys let views that are no longer
     * referenced be collected.
     */
    private final Map<ImageView, String> _imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    private final LinkedBlockingQueue<Request> _queue = new LinkedBlockingQueue<Request>();
    private Thread _thread;
    private int _stubImageResource;
    private boolean _useLargeImages;

    public ImageLoader(Context context) {
    }

    public void setStubImageResource(int resId) {
        _stubImageResource = resId;
    }

    public void setUseLargeImages(boolean useLargeImages) {
        _useLargeImages = useLargeImages;
    }

    public void DisplayImage(Result result, Activity activity, ImageView imageView) {
        String id = result.getId();
        // The id is recorded first, so any older queued request for this view stops counting as
        // wanted.
        _imageViews.put(imageView, id);
        Bitmap bitmap = _cache.get(id);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            return;
        }
        imageView.setImageResource(_stubImageResource);
        // Without thumbnail support the stub stays and nothing is queued.
        if (!result.getSupportsThumbnailImage()) {
            return;
        }
        _queue.add(new Request(result, activity, imageView));
        // The worker is started lazily, once, and again only after stopThread has set _thread to
        // null.
        if (_thread == null) {
            _thread = new Thread(_loader, "ImageLoader");
            _thread.setPriority(Thread.NORM_PRIORITY - 1);
            _thread.start();
        }
    }

    public void removeCachedImage(String id) {
        _cache.remove(id);
    }

    public void clearCache() {
        _cache.clear();
    }

    public void stopThread() {
        _queue.clear();
        if (_thread != null) {
            // The interrupt makes a waiting take() throw InterruptedException, which ends run().
            _thread.interrupt();
            _thread = null;
        }
    }

    private final Runnable _loader = new Runnable() {
        @Override
        public void run() {
            try {
                while (!Thread.currentThread().isInterrupted()) {
                    final Request request = _queue.take();
                    // A view reused for another result drops the request before any loading work
                    // is done.
                    if (!request.isWanted()) {
                        continue;
                    }
                    Result result = request.result;
                    Bitmap bitmap = result.getThumbnailImage();
                    if (bitmap == null && result.loadCachedThumbnailImage()) {
                        bitmap = result.getThumbnailImage();
                    }
                    // The order is the result's in-memory image, then its disk cache, then a
                    // download.
                    if (bitmap == null) {
                        bitmap = result.downloadThumbnailImageSync(_useLargeImages);
                    }
                    if (bitmap == null) {
                        // A failed load is not cached, so a later DisplayImage for the same id
                        // tries again.
                        continue;
                    }
                    // The bitmap is cached even when the view no longer wants it.
                    _cache.put(result.getId(), bitmap);
                    final Bitmap image = bitmap;
                    request.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // This is checked again on the UI thread, since the view may have been
                            // reused while the image loaded.
                            if (request.isWanted()) {
                                request.imageView.setImageBitmap(image);
                            }
                        }
                    });
                }
            } catch (InterruptedException e) {
                // stopThread
            }
        }
    };

    private class Request {
        final Result result;
        final Activity activity;
        final ImageView imageView;

        Request(Result result, Activity activity, ImageView imageView) {
            this.result = result;
            this.activity = activity;
            this.imageView = imageView;
        }

        boolean isWanted() {
            // This is false once the view has been given to another id.
            return result.getId().equals(_imageViews.get(imageView));
        }
    }
}
