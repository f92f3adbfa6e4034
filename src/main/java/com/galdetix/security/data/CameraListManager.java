/*
 * Fetches snapshot frames for one camera row of a list, decodes them, and binds them to that row's
 * views. getImageLoader hands out a runnable that checks isViable, resolves the camera URL and
 * credentials once, and calls getConnection, following at most one redirect. It then decodes the
 * body with loadBitmap or loadGif, schedules the next refresh, and posts _paintFrame to the UI
 * thread, which lets the adapter call repaint. The fetch side writes _bitmap, _gifMovie and the
 * stats strings, and repaint reads them. Replaced bitmaps wait in _toRecycle until a row has bound
 * the new one. pause and resume flip _run, and stop also aborts the request in flight and recycles
 * the current frame.
 */
package com.galdetix.security.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Movie;
import android.text.TextUtils;
import android.view.View;

import com.galdetix.commonui.cam.CameraHttpUtil;
import com.galdetix.commonui.cam.CameraManager;
import com.galdetix.commonui.cam.GifView;
import com.galdetix.commonui.util.UiUtils;
import com.galdetix.connection.Connection;
import com.galdetix.connection.ConnectionBroker;
import com.galdetix.connection.ConnectionRequest;
import com.galdetix.director.device.WebCam;
import com.galdetix.net.auth.AuthUtils;
import com.galdetix.security.R;
import com.galdetix.security.activity.CameraListActivity;
import com.galdetix.security.adapter.CameraListAdapter;
import com.galdetix.util.Ln;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * Keeps the per-camera fetch state and the last decoded frame for one camera in the list.
 */
public class CameraListManager implements CameraManager {

    /**
     * This camera's frames replaced by a newer one wait here. They are recycled on the UI thread,
     * after its row has been bound to the new frame, so recycling runs between draws rather than
     * during one.
     */
    private final Vector<Bitmap> _toRecycle = new Vector<Bitmap>();

    private static final String TAG = "Cameras";

    /**
     * Shared by every instance and formats the timestamp shown under each frame as month/day and
     * 24-hour time. The US locale keeps the digits and layout fixed.
     */
    private static final SimpleDateFormat _dateFormat = new SimpleDateFormat("MM/dd HH:mm:ss", Locale.US);

    /**
     * Static lock, so across all instances only one frame is decoded and scaled at a time.
     */
    private static final Object _memorySemaphore = new Object();

    /**
     * Posted to the thumbnail view by repaint, so it runs on the UI thread after the new frame is
     * bound. It recycles each queued frame, skipping nulls and frames that are already recycled,
     * and then empties the queue.
     */
    private final Runnable _recycleBitmaps = new Runnable() {
        @Override
        public void run() {
            // Cheap unlocked check that skips taking the lock when nothing is queued.
            if (_toRecycle.size() > 0) {
                // Holds the Vector's own lock for the whole loop and the clear. Vector.add locks
                // the same object, so a worker queuing a frame waits rather than changing the list
                // mid-iteration.
                synchronized (_toRecycle) {
                    for (Bitmap bitmap : _toRecycle) {
                        if ((bitmap != null) && !bitmap.isRecycled()) {
                            bitmap.recycle();
                        }
                    }
                    _toRecycle.clear();
                }
            }
        }
    };

    /**
     * Current frame. loadBitmap replaces it off the UI thread, repaint binds it, and reset
     * recycles and clears it.
     */
    private Bitmap _bitmap; 
    /**
     * Load duration, frame size and fetch time are shown by repaint. They are overwritten after
     * each fetch and are null until the first one.
     */
    private String _timeToLoad;
    private String _timeStamp;
    private String _sizeOfFrame;
    /**
     * Set only when the camera serves GIFs. A failed decode sets it to null, which makes repaint
     * show the placeholder.
     */
    private Movie _gifMovie;
    private final int _cameraIndex;
    private final WebCam _camera;
    /**
     * Milliseconds added to the finish time of each successful load to get _nextTime.
     */
    private final long _refreshRate;
    private CameraListActivity _activity = null;
    private final ConnectionBroker _connectionBroker;
    private Connection _connection = null;
    private HttpGet _httpGet = null;
    /**
     * Earliest time, in ms, at which a camera that already has a frame may fetch again.
     */
    private long _nextTime;
    /**
     * Cleared by pause and stop. isViable and getConnection check it so that no new fetch starts.
     */
    private boolean _run = true;
    /**
     * Set while a runnable is fetching for this camera, so another runnable for the same camera
     * returns at once.
     */
    private boolean _busy = false;
    private boolean _isGif = false; // Whether the camera serves a GIF image.
    private final boolean _isPublic;
    /**
     * Green for a local connection and red for a remote one. repaint applies it to the load-time
     * text.
     */
    private int _timeColor = Color.WHITE;

    public CameraListManager(int cameraIndex, WebCam camera, CameraListActivity activity, ConnectionBroker connectionBroker, int refreshRate, boolean isPublic) {
        _cameraIndex = cameraIndex;
        _camera = camera;
        _activity = activity;
        _connectionBroker = connectionBroker;
        _refreshRate = refreshRate; 
        _isPublic = isPublic;
        // One millisecond in the past, so the first refresh is already due.
        _nextTime = System.currentTimeMillis() - 1;
    }

    /**
     * Decodes a frame under the global lock and records its size string. It rejects frames whose
     * header gives no positive size and scales frames larger than 320x240 down to a fixed size.
     * Returns null on failure.
     */
    @SuppressWarnings("deprecation")
    private Bitmap decodeBitmap(InputStream stream) {
        
        Bitmap out = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // RGB_565 uses 2 bytes per pixel instead of the 4 of ARGB_8888, halving frame memory.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        // These are the deprecated purgeable-bitmap flags, hence the suppressed warning.
        options.inPurgeable = true;
        options.inInputShareable = false;
        Object memorySemaphoreClaimed = _memorySemaphore;
        synchronized (memorySemaphoreClaimed) {
            // Count the bytes read, to report the size of the frame.
            CountingStream counter = new CountingStream(stream);
            out = BitmapFactory.decodeStream(counter, null, options);
            if (out != null) {
                // Rounds up to whole thousands of bytes. For example, 12001 bytes gives (999 +
                // 12001) / 1000 = 13, so "13k", while exactly 12000 gives "12k".
                long kSize = (999L + counter.getByteCount()) / 1000L;
                _sizeOfFrame = String.format("%dk", kSize);
            }
            else {
                _sizeOfFrame = "Error";
            }

            // The decoder fills outWidth and outHeight from the image header. A non-positive value
            // means the header was unusable, so any partial bitmap is recycled and the size reads
            // "Error - invalid" or "<n>k - invalid".
            if ((options.outHeight <= 0) || (options.outWidth <= 0)) {
                _sizeOfFrame += " - invalid";
                Ln.e(TAG, "Invalid bitmap (" + options.outWidth + ", " + options.outHeight + ") for image " + _cameraIndex);
                if (out != null) {
                    out.recycle();
                }
                return null;
            }
            
            // A 320x240 or 160x120 frame is kept as is. A 640x480 frame, or a 400x200 frame with
            // its wider width, is scaled.
            if ((options.outWidth <= 320) && ((options.outHeight <= 240) || (out == null))) {
                Ln.d(TAG, "Image " + _cameraIndex + ": Using bitmap as is (" + options.outWidth + ", " + options.outHeight + ")");
            }

            else { // Larger than 320x240: scale the bitmap down to save memory.
                // The target is a fixed 160x120 on mobile and 320x240 otherwise, regardless of the
                // source shape. A 640x360 frame therefore becomes 320x240 on a non-mobile device.
                int height = UiUtils.isMobile() ? 120 : 240;
                int width = UiUtils.isMobile() ? 160 : 320;
                Bitmap scaledBitmap; 
                if (UiUtils.isMobile()) {
                    Ln.d(TAG, "Image " + _cameraIndex + ": Scaling bitmap from (" + options.outWidth + ", " + options.outHeight + ") to (" + width + ", "
                            + height + ")");
                    scaledBitmap = Bitmap.createScaledBitmap(out, width, height, false);
                }
                else {
                    
                    Ln.d(TAG, "Image " + _cameraIndex + ": Scaling bitmap from (" + options.outWidth + ", " + options.outHeight + ") to (" + width + ", "
                            + height + ")");
                    scaledBitmap = Bitmap.createScaledBitmap(out, width, height, false);
                }
                    
                // createScaledBitmap can hand back the source itself when no change is needed.
                // Recycling only a distinct result keeps the returned bitmap from being recycled.
                if ((scaledBitmap != null) && (scaledBitmap != out)) {
                    out.recycle();
                    out = scaledBitmap;
                }
            }
        }
        return out;
    }

    /**
     * Gets a connection from the broker, reusing it while the host matches, and rewrites the
     * camera URL onto that connection's host and port. It forces https when the connection is
     * remote, keeps the camera's own host in the Host header, attaches credentials and the link
     * key, and executes the request. Returns null if stopped or on any exception.
     */
    private HttpResponse getConnection(GetImageRunnable imageTask, boolean handleAuth) {
        HttpClient httpClient;
        HttpResponse response = null;
        try {
            // The host check is case-insensitive. A redirect to another host, or a cleared
            // connection after an error, triggers a new broker request.
            if (_connection == null || !_connection.getHost().equalsIgnoreCase(imageTask._url.getHost())) {
                _connection = _connectionBroker.getConnection(ConnectionRequest.ConnectionType.IPCAMERA, imageTask._url, "_Snapshot_" + _cameraIndex, _isPublic);
            }
            String host = _connection.getHost();
            int port = _connection.getPort();
            String linkKey = _connection.getLinkKey();
            boolean isLocal = _connection.isLocal();
            
            // Set time text color to green (local) or red (remote)
            if (isLocal) {
                // The color is picked here, per request, so the text reflects the route of the
                // latest fetch.
                _timeColor = Color.GREEN;
            }
            else {
                _timeColor = Color.RED;
            }
            
            String controllerName = _connection.getControllerCommonName();

            // Remote connections always use HTTPS.
            String protocol = imageTask._url.getProtocol();
            // A local connection keeps the camera URL's own scheme.
            if (!isLocal) {
                protocol = "https";
            }

            URL newurl = new URL(protocol, host, port, imageTask._url.getFile());
            HttpHost target = new HttpHost(newurl.getHost().trim(), newurl.getPort(), newurl.getProtocol());

            httpClient = CameraHttpUtil.getHttpClient(_activity, controllerName);

            HttpGet httpget = new HttpGet(newurl.getFile());

            // Pass along the camera's original host.
            String hostToPass = imageTask._url.getHost();
            // The default port 80 and an unspecified port (-1) are left out. A camera on port 8080
            // sends "cam:8080".
            if (imageTask._url.getPort() != 80 && imageTask._url.getPort() != -1) {
                hostToPass = hostToPass + ":" + imageTask._url.getPort();
            }
            httpget.setHeader("Host", hostToPass);

            // Kept so that stop can abort this request from another thread.
            _httpGet = httpget;

            // The credentials apply only to the rewritten host and port that the request actually
            // goes to.
            AuthScope scope = new AuthScope(newurl.getHost(), newurl.getPort());
            HttpContext localContext = new BasicHttpContext();
            if (imageTask._username != null) {
                UsernamePasswordCredentials creds = new UsernamePasswordCredentials(imageTask._username, imageTask._password);
                CredentialsProvider basicAuthProvider = new BasicCredentialsProvider();
                basicAuthProvider.setCredentials(scope, creds);
                // Both callers pass true, so the credentials are installed whenever the camera has
                // a username.
                if (handleAuth) {
                    localContext.setAttribute(ClientContext.CREDS_PROVIDER, basicAuthProvider);
                }
            }

            // Write the link key for non-local connections.
            if (!isLocal) {
                AuthUtils.writeLinkKeyToHttpGet(httpget, linkKey);
            }

            // Quit loading camera images once stopped or paused
            if (_run == false) {
                return null;
            }
            
            response = httpClient.execute(target, httpget, localContext);

        } catch (Exception e) {
            Ln.e(TAG, "Can't get connection for image " + _cameraIndex + ": " + e);
            response = null;
            // Dropping the cached connection makes the next call ask the broker for a new one.
            _connection = null;
        }

        return response;
    }

    /**
     * Swaps in the new frame and returns whether the decode worked, closing the stream in every
     * case. A failed decode leaves the previous frame in place. The old frame is only queued,
     * because the row may still be drawing it, and _recycleBitmaps frees it after repaint binds
     * the new one.
     */
    private boolean loadBitmap(InputStream inputStream) throws IOException {

        boolean success = false;
        try {
            Bitmap bitmap = decodeBitmap(inputStream);
            if (bitmap != null) {
                Bitmap old = _bitmap;
                _bitmap = bitmap;
                if (old != null) {
                    _toRecycle.add(old);
                }
                success = true;
            }
        } finally {
            inputStream.close();
        }
        return success;
    }

    private boolean loadGif(InputStream inputStream) throws IOException {

        // Unlike loadBitmap, this does not close the stream, and it replaces the previous movie
        // even when the result is null.
        _gifMovie = GifView.decodeMovie(inputStream);
        return _gifMovie != null;
    }

    @Override
    protected void finalize() throws Throwable {

        // If the manager is collected while still running, this aborts any request in flight and
        // recycles the frame.
        if (_run) {
            stop();
        }

        super.finalize();
    }

    public Runnable getImageLoader() {

        // Each runnable caches its own URL and credentials, so a new runnable resolves them again
        // on its first run.
        return new GetImageRunnable(_camera);
    }

    @Override
    public int getWidth() {

        return 0;
    }

    @Override
    public int getHeight() {

        return 0;
    }
    
    @Override
    public float getAspectRatio() {
        
        return 0.0F;
    }

    /**
     * A check to see if this image can have more frames loaded into it.
     * 
     * This method can be called before the image fetch process is started, to skip work that is not needed.
     * 
     * @return False if stopped, or if a frame is already loaded and the image is off screen or not yet due for a refresh; true otherwise.
     */
    public boolean isViable() {

        if (!_run) {
            Ln.d(TAG, "Image " + _cameraIndex + " has aborted");
            return false;
        } else {
            // A camera with no frame yet stays viable whenever it is running, even off screen, so
            // that every row gets a first frame.
            if ((_bitmap != null) || (_gifMovie != null)) {
                // A last visible position below zero is taken to mean no rows are laid out, so no
                // camera is treated as off screen. With rows 2 to 5 visible, index 7 is skipped.
                if (_activity.getLastVisiblePosition() >= 0
                        && (_cameraIndex < _activity.getFirstVisiblePosition() || _cameraIndex > _activity.getLastVisiblePosition())) {
                    Ln.d(TAG, "Image " + _cameraIndex + " is off screen");
                    return false;
                } else {
                    long time = System.currentTimeMillis();
                    if (time < _nextTime) {
                        Ln.d(TAG, "Not yet time for image " + _cameraIndex);
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Performs one fetch attempt per run. The URL, credentials and GIF flag are resolved on the
     * first run and reused on later runs.
     */
    class GetImageRunnable implements Runnable {
        private WebCam _camera;
        private String _urlString;
        private URL _url;
        private String _username;
        private String _password;

        public GetImageRunnable(WebCam camera) {
            _camera = camera;
        }

        @Override
        public void run() {
            HttpResponse response;
            Ln.v(TAG, "Starting image " + _cameraIndex);

            if (_busy) {
                Ln.d(TAG, "Image " + _cameraIndex + " is busy on another thread");
                return;
            }
            
            // Skip the work below if this image shouldn't be loaded now.
            if (!isViable()) {
                return;
            }

            
            // Set only after the early returns, and cleared in the finally block, so no path
            // leaves it set.
            _busy = true;

            try {
                
                // Set up the url and credentials.
                if (_urlString == null) {
                    
                    // Always asks the camera for its 320x240 image URL.
                    _urlString = _camera.getImageURL(WebCam.ImageSize.SIZE_320_240);
                    
                    if (_urlString != null) {
                        if (_camera.isGifImage()) {
                            // Only ever set to true, so a camera once seen as GIF stays on the GIF
                            // path.
                            _isGif = true;
                        }
                        if (_camera.getUsesAuthorization()) {
                            _username = _camera.getAuthUsername();
                            _password = _camera.getAuthPassword();
                        }
                    }
                }

                // With a null or empty URL string, _url keeps its previous value, which on a first
                // run is null.
                if (!TextUtils.isEmpty(_urlString)) {
                    Ln.v(TAG, "Image " + _cameraIndex + ":  URL - " + _urlString);
                    try {
                        _url = new URL(_urlString);
                    } catch (MalformedURLException e) {
                        if (e.toString().toLowerCase().contains("protocol")) {
                            try {
                                _url = new URL("http://" + _urlString);
                            } catch (MalformedURLException e1) {
                                Ln.e(TAG, e1);
                            }
                        } else {
                            Ln.e(TAG, e);
                        }
                    }
                }

                // Taken before connecting, so the reported time covers both the connection and the
                // download.
                long startTime = System.currentTimeMillis();

                if (_url == null) {
                    return;
                }
                response = getConnection(this, true /*handleAuth*/);
                // Checked again after the request, so a pause or stop while it ran drops the
                // result.
                if (!isViable()) {
                    return;
                }

                // Check if 301 Permanently Moved or 302 Temporary Redirect
                if ((response != null) && ((response.getStatusLine().getStatusCode() == HttpStatus.SC_MOVED_PERMANENTLY) || (response.getStatusLine()
                        .getStatusCode() == HttpStatus.SC_MOVED_TEMPORARILY))) {
                    // Set to the new URL
                    Header locationHeader = response.getFirstHeader("Location");
                    // The redirect target replaces _urlString, so later runs of this runnable go
                    // straight to it.
                    _urlString = locationHeader.getValue();

                    try {
                        // If the target is malformed, _url keeps the old address and the request
                        // below repeats to it.
                        _url = new URL(_urlString);
                    } catch (MalformedURLException e) {
                        Ln.e(TAG, e);
                    }

                    // Get a new HttpResponse 
                    response = getConnection(this, true /*handleAuth*/);
                }

                boolean success = false;
                if (response != null) {
                    try {
                        InputStream inputstream = response.getEntity().getContent();

                        success = _isGif ? loadGif(inputstream) : loadBitmap(inputstream);
                        // Measured whether or not the decode worked. For example, 1534 ms gives
                        // "1.534s".
                        _timeToLoad = String.format("%.3fs", (System.currentTimeMillis() - startTime) * .001f);
                        long currentTime = System.currentTimeMillis();

                        _timeStamp = _dateFormat.format(new Date(currentTime));

                    } catch (IOException e) {
                        Ln.e(TAG, e);
                    }
                }

                // Only a success moves _nextTime forward. A failure leaves it in the past, so the
                // next run retries at once.
                if (success) {
                    long time = System.currentTimeMillis();
                    _nextTime = time + _refreshRate;
                    Ln.v(TAG, "Finished image " + _cameraIndex);
                    // Repaint on the UI thread.
                    _activity.runOnUiThread(_paintFrame);

                }
                // Returning still runs the finally block that clears _busy.
                return;
            } catch (Exception e) {
                Ln.e(TAG, e);
            } finally {
                _busy = false;
            }
        }
    };

    /**
     * Runs on the UI thread. It tells the adapter to rebind only when this camera's row is
     * visible, or when no rows are laid out yet.
     */
    private final Runnable _paintFrame = new Runnable() {

        @Override
        public void run() {

            if ((_activity.getLastVisiblePosition() < 0)
                    || ((_cameraIndex >= _activity.getFirstVisiblePosition()) && (_cameraIndex <= _activity.getLastVisiblePosition()))) {
                _activity.notifyDataSetChanged();
            }
        }
    };

    /**
     * Only clears the flag. A request already running is not aborted, but isViable drops its
     * result.
     */
    @Override
    public void pause() {

        _run = false;
    }

    @Override
    public void resume() {

        _run = true;
    }

    /**
     * Binds the current frame and stats to the row. A GIF shows the movie view and a still frame
     * shows the thumbnail. With no usable frame, the row shows the progress bar, the camera icon
     * and the default labels.
     */
    public void repaint(CameraListAdapter.CameraViewsHolder holder) {

        boolean paintNow = true;
        if (_isGif) {
            if (_gifMovie != null) {
                if (holder.thumbnail.getVisibility() == View.VISIBLE) {
                    holder.thumbnail.setVisibility(View.INVISIBLE);
                    holder.gifMovie.setVisibility(View.VISIBLE);
                }
                holder.gifMovie.setMovie(_gifMovie);
            } else {
                paintNow = false;
            }
        } else {
            if (holder.thumbnail.getVisibility() == View.INVISIBLE) {
                holder.thumbnail.setVisibility(View.VISIBLE);
                holder.gifMovie.setVisibility(View.INVISIBLE);
            }
            if ((_bitmap != null) && !_bitmap.isRecycled()) {
                holder.thumbnail.setImageBitmap(_bitmap);
                // Posted after the new frame is bound, so queued older frames are recycled on a
                // later UI-thread pass, once nothing shows them.
                holder.thumbnail.post(_recycleBitmaps);
            } else {
                paintNow = false;
                // A frame recycled elsewhere, for example by reset, is dropped so that it is never
                // bound again.
                _bitmap = null;
            }
        }
        if (paintNow) {
            if (holder.progress.getVisibility() == View.VISIBLE) {
                holder.progress.setVisibility(View.GONE);
            }
            holder.timeToLoadInfo.setText(_timeToLoad);
            holder.timeToLoadInfo.setTextColor(_timeColor);
            holder.sizeOfFrameInfo.setText(_sizeOfFrame);
            holder.timeStampInfo.setText(_timeStamp);
        } else {
            if (holder.progress.getVisibility() != View.VISIBLE) {
                holder.progress.setVisibility(View.VISIBLE);
            }
            if (holder.thumbnail.getVisibility() == View.INVISIBLE) {
                holder.thumbnail.setVisibility(View.VISIBLE);
                holder.gifMovie.setVisibility(View.INVISIBLE);
            }
            holder.thumbnail.setImageResource(R.drawable.btngrid_ipcamera);
            holder.timeToLoadInfo.setText("Time");
            holder.timeToLoadInfo.setTextColor(Color.WHITE);
            holder.sizeOfFrameInfo.setText("Size");
            holder.timeStampInfo.setText("Timestamp");
        }
    }

    /**
     * Later visibility checks and UI posts use the new activity.
     */
    public void setActivity(CameraListActivity activity) {

        _activity = activity;
    }

    @Override
    public void reset() {

        // Recycles the current frame immediately. The GIF movie and the frames queued in
        // _toRecycle are left as they are.
        Object old = _bitmap;
        if (old != null) {
            _bitmap = null;
            if (old instanceof Bitmap) {
                if (!((Bitmap) old).isRecycled()) {
                    ((Bitmap) old).recycle();
                }
            }
        }
    }

    @Override
    public void stop() {

        // Cleared first, so a fetch in progress stops at its next check of _run, and a finished
        // fetch is dropped by isViable.
        _run = false;
        
        // Take the HttpGet connection down immediately so a slow
        // connection or download doesn't keep running.
        try {
            if (_httpGet != null) {
                if (!_httpGet.isAborted()) {
                    _httpGet.abort();
                }
            }
        } catch (Exception e) {
            Ln.i(TAG, e);
        }
        
        // Because _bitmap is now null, a later resume fetches a new frame without waiting for the
        // refresh time.
        reset();
    }
}
