/*
 * Pulls camera snapshots on a background thread and shows them in an ImageView, or in a GifView
 * when built for GIFs. Each loop pass asks the ConnectionBroker for an endpoint when
 * _requestConnection is set, sends an HTTP GET, follows one redirect, decodes the body, posts
 * painting to the UI thread and sleeps for the refresh interval. The worker and the UI thread
 * share _run, _pause, _bitmap and the recycle queue, and swaps and painting both lock on the
 * manager. Call start to begin. pause and resume only gate the loop, and stop ends it for good.
 */
package com.galdetix.commonui.cam;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Movie;
import android.view.View;
import android.widget.ImageView;

import com.galdetix.connection.Connection;
import com.galdetix.connection.ConnectionBroker;
import com.galdetix.connection.ConnectionRequest;
import com.galdetix.net.auth.AuthUtils;
import com.galdetix.util.Ln;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.protocol.BasicHttpContext;

public class CameraImageManager implements CameraManager
{
    /**
     * onImageStreamMetricsInit runs on the worker thread before every decode, onImageStreamPlaying
     * runs on the UI thread after each painted frame, and onImageStreamStop runs on whichever
     * thread calls stop.
     */
    public static interface ImageStreamStateChangedListener
    {
        void onImageStreamMetricsInit();

        void onImageStreamPlaying();

        void onImageStreamStop();
    }

    private final Activity _activity;

    private ImageView _imageView;
    private GifView _gifView;

    private final View _progress;

    /**
     * Milliseconds the worker sleeps after each pass that does not throw.
     */
    private final int _refreshInterval;

    private final boolean _isGifView;
    private Bitmap _bitmap;
    private Movie _gifMovie;

    private final ConnectionBroker _connectionBroker;
    private Connection _connection;

    private Thread _thread;
    /**
     * Cleared only by stop. The loop and every posted UI runnable check it, so nothing is drawn
     * after stopping.
     */
    private boolean _run;

    /**
     * While set, the loop only sleeps 200 ms per pass and sends no requests, keeping its current
     * connection.
     */
    private boolean _pause;

    private URL _url;
    /**
     * Frames replaced by a newer one wait here until the UI thread has shown the newer frame. The
     * queue is guarded by its own lock.
     */
    private final ArrayList<Bitmap> _recycleBitmaps = new ArrayList<Bitmap>(4);

    /**
     * Endpoint details copied from the broker's Connection, refreshed together whenever a
     * connection is requested and after a redirect.
     */
    private String _remoteHost;
    private int _remotePort;
    private String _linkKey;
    private String _controllerCommonName;
    private boolean _isLocal;

    /**
     * Starts true so the first pass asks the broker. Any failed request or thrown exception sets
     * it again, forcing a new connection.
     */
    private boolean _requestConnection = true;
    private boolean _isPublic = false;
    private boolean _useAuthentication = false;

    private int _cameraIndex;
    /**
     * Derived from the view size at the last decode, not from the image size. It stays 0 until a
     * decode sees a positive view height.
     */
    private float _aspectRatio = 0.0f;
    private int _width = 0;
    private int _height = 0;

    private static final String TAG = "CameraImageManager";

    ImageStreamStateChangedListener _imageStreamStateChangedListener;



    public CameraImageManager(int cameraIndex, Activity activity, ImageView imageView,
            GifView gifView, View progress, int refreshInterval, boolean gif,
            ConnectionBroker connectionBroker,boolean isPublic,boolean useAuthentication)
    {
        _cameraIndex = cameraIndex;
        _activity = activity;
        _imageView = imageView;
        _gifView = gifView;
        _progress = progress;
        _refreshInterval = refreshInterval;
        _isGifView = gif;
        _connectionBroker = connectionBroker;
        _run = true;
        _pause = false;
        _isPublic = isPublic;
        _useAuthentication = useAuthentication;
    }

    /**
     * Sends the request to the host and port supplied by the broker, not to the camera URL's own
     * host. Remote links always use https and carry the link key, while local ones keep the URL's
     * protocol. Any failure is logged, makes the loop ask the broker for a new connection, and
     * returns null.
     */
    private HttpResponse getHttpConnection(String username, String password)
    {
        HttpResponse httpResponse = null;

        try
        {
            String proto;

            if (_isLocal == true)
            {
                proto = _url.getProtocol();
            }
            else
            {
                proto = "https";
            }

            // getFile keeps both the path and the query of the camera URL, so a URL ending
            // /snap.cgi?res=2 still requests /snap.cgi?res=2.
            URL url = new URL(proto, _remoteHost,_remotePort,_url.getFile());

            HttpHost targetHost =
                    new HttpHost(url.getHost(), url.getPort(), url.getProtocol());

            HttpClient httpClient = CameraHttpUtil.getHttpClient(_activity, _controllerCommonName);

            HttpGet httpGet = new HttpGet(url.getFile());
            // The Host header names the camera URL's own host, with its port appended unless that
            // port is 80 or absent (-1). Port 8080 gives host:8080, and port 80 gives just the
            // host.
            String host = _url.getHost();

            if (_url.getPort() != 80 && _url.getPort() != -1)
            {
                host = host + ":" + _url.getPort();
            }

            httpGet.setHeader("Host", host);

            BasicHttpContext localContext = new BasicHttpContext();

            // Credentials are scoped to the broker endpoint and reach the client only when a
            // username is given and authentication is enabled.
            AuthScope authScope = new AuthScope(url.getHost(), url.getPort());

            if (username != null)
            {
                UsernamePasswordCredentials upc =
                        new UsernamePasswordCredentials(username, password);
                BasicCredentialsProvider cp = new BasicCredentialsProvider();
                cp.setCredentials(authScope, upc);

                if (_useAuthentication)
                {
                    localContext.setAttribute(ClientContext.CREDS_PROVIDER, cp);
                }
            }

            if (_isLocal == false)
            {
                AuthUtils.writeLinkKeyToHttpGet(httpGet,_linkKey);
            }

            httpResponse = httpClient.execute(targetHost, httpGet, localContext);
        }
        catch (Exception e)
        {
            Ln.e(TAG,e);
            _requestConnection = true;
        }

        return (httpResponse);
    }

    /**
     * Reads the whole body into memory in 16 KB chunks, measures it with a bounds-only decode,
     * then decodes in RGB_565. A frame that fits within width and height is decoded at full size.
     * Otherwise inSampleSize is round(1/scale), so a 1280x960 frame for a 640x480 view gives scale
     * 0.5 and sample size 2. Returns null on a read error or undecodable data.
     */
    private Bitmap getImage(InputStream is, int width, int height)
    {
        try
        {
            byte[] tmp = new byte[16384];
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int length;

            while ((length = is.read(tmp,0, tmp.length)) != -1)
            {
                baos.write(tmp,0, length);
            }

            baos.flush();

            byte[] imageBytes = baos.toByteArray();

            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;

            BitmapFactory.decodeByteArray(baos.toByteArray(),0, baos.size(), opts);

            boolean useExistingImageSize;

            if (opts.outWidth <= width && opts.outHeight <= height)
            {
                useExistingImageSize = true;
            }
            else
            {
                useExistingImageSize = false;
            }

            // The reported width and height are the view size passed in, so the getters describe
            // the target view.
            _width = width;
            _height = height;

            if (_height > 0)
            {
                _aspectRatio = (float)_width / (float)_height;
            }

            BitmapFactory.Options decodeOpts = new BitmapFactory.Options();
            decodeOpts.inPreferredConfig = Bitmap.Config.RGB_565;
            decodeOpts.inPurgeable = true;
            decodeOpts.inInputShareable = false;

            if (_imageStreamStateChangedListener != null)
            {
                _imageStreamStateChangedListener.onImageStreamMetricsInit();
            }

            // Before the view is laid out, width or height is 0, the scale is 0 and the sample
            // size falls back to 1, so the frame is decoded at full size.
            if (useExistingImageSize == false)
            {
                float scale = Math.min((float)width / (float)opts.outWidth,
                        (float)height / (float)opts.outHeight);
                decodeOpts.inSampleSize = scale > 0 ? Math.round(1 / scale) : 1;

                Ln.d(TAG,"JPEG manager frame image is too large and will be downsized to " + width
                        + "x" + height + " for " + _url);

                return BitmapFactory.decodeByteArray(baos.toByteArray(),0, baos.size(), decodeOpts);
            }

            Ln.d(TAG,"JPEG manager decoding image with dimensions " + opts.outWidth + "x"
                    + opts.outHeight + " for " + _url);
            return BitmapFactory.decodeByteArray(baos.toByteArray(),0, baos.size(), decodeOpts);
        }
        catch (IOException e)
        {
            Ln.e(TAG,e);
        }

        return (null);
    }

    /**
     * Leaves the decoded movie in _gifMovie for the UI runnable and reports whether decoding
     * produced one.
     */
    private boolean loadGif(InputStream inputStream) throws IOException
    {
        _gifMovie = GifView.decodeMovie(inputStream);

        if (_gifMovie != null)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Runs on the UI thread under the manager lock that stop also holds, so after stop it returns
     * before touching the nulled view. It hides the progress view, shows _bitmap, and only then
     * recycles queued frames, since the view no longer draws them. Exceptions are logged and do
     * not reach the UI thread.
     */
    private final Runnable _paintFrame = new Runnable()
    {
        public void run()
        {
            try
            {
                synchronized (CameraImageManager.this)
                {
                    if (_run == false)
                    {
                        return;
                    }

                    Ln.d(TAG,"Painting JPEG for url " + _url);

                    if (_progress.getVisibility() == View.VISIBLE)
                    {
                        Ln.v(TAG,"Hiding busy progress");
                        _progress.setVisibility(View.GONE);
                    }

                    _imageView.setImageBitmap(_bitmap);

                    if (_imageStreamStateChangedListener != null)
                    {
                        _imageStreamStateChangedListener.onImageStreamPlaying();
                    }


                    recycleBitmaps();
                }
            }
            catch (Exception e)
            {
                Ln.e(TAG,e);
            }

        }
    };

    /**
     * The previous bitmap is queued rather than recycled here, because the ImageView may still be
     * drawing it. The swap locks on the manager like _paintFrame, so a frame cannot be queued
     * between the view taking it and the queue being recycled. The stream is closed even when the
     * manager has stopped.
     */
    private void modifyBitmap(InputStream is) throws IOException
    {
        if (_run == true)
        {
            // Decoding happens outside the lock, so painting is not held up while a frame is read.
            Bitmap bitmap = getImage(is, _imageView.getWidth(), _imageView.getHeight());

            synchronized (this)
            {
                Bitmap recycleBitmap = _bitmap;
                _bitmap = bitmap;

                if (recycleBitmap != null)
                {
                    synchronized (_recycleBitmaps)
                    {
                        _recycleBitmaps.add(recycleBitmap);
                    }
                }
            }
        }

        is.close();
    }

    /**
     * Skips null and already recycled entries, then empties the queue, so repeated calls are
     * harmless.
     */
    private void recycleBitmaps()
    {
        Ln.d(TAG,"recycleBitmaps");

        synchronized (_recycleBitmaps)
        {
            for (Bitmap recycleBitmap : _recycleBitmaps)
            {
                if ((recycleBitmap != null) && !recycleBitmap.isRecycled())
                {
                    recycleBitmap.recycle();
                }
            }

            _recycleBitmaps.clear();
        }
    }

    /**
     * Stops a manager that is collected while still running.
     */
    @Override
    protected void finalize()
    {
        if (_run == true)
        {
            stop();
        }

        _thread = null;

        Ln.d(TAG,"JPEG manager is being finalized for " + _url);
    }

    @Override
    public float getAspectRatio()
    {
        return _aspectRatio;
    }

    @Override
    public int getHeight()
    {
        return _height;
    }

    @Override
    public int getWidth()
    {
        return _width;
    }

    @Override
    public void pause()
    {
        Ln.d(TAG,"Request to pause url " + _url);
        _pause = true;
    }

    @Override
    public void reset()
    {
        // Only recycles queued frames and leaves the bitmap currently shown alone.
        recycleBitmaps();
    }

    @Override
    public void resume()
    {
        Ln.d(TAG,"Request to resume url " + _url);
        _pause = false;
    }

    public void setImageStreamStateChangedListener(ImageStreamStateChangedListener listener)
    {
        _imageStreamStateChangedListener = listener;
    }

    /**
     * Starts a new worker thread on each call. A null username means no credentials are sent.
     */
    public void start(final String viewUrl, final String username, final String password)
    {
        _thread = new Thread()
        {
            @Override
            public void run()
            {
                try
                {
                    _url = new URL(viewUrl);
                }
                catch (MalformedURLException e)
                {
                    if (e.toString().toLowerCase().contains("protocol"))
                    {
                        try
                        {
                            _url = new URL("http://" + viewUrl);
                        }
                        catch (MalformedURLException e2)
                        {
                            Ln.e(TAG,e2);
                        }
                    }
                    else
                    {
                        Ln.e(TAG,e);
                    }
                }

                // Each pass runs in order: pause check, connection refresh, request, at most one
                // redirect, decode and paint, then sleep.
                while (_run)
                {
                    try
                    {
                        if (_pause == true)
                        {
                            Thread.sleep(200);
                            continue;
                        }

                        if (_requestConnection == true)
                        {
                            // Cleared before asking the broker. If getConnection throws, the catch
                            // below sets it again.
                            _requestConnection = false;

                            _connection = _connectionBroker.getConnection(
                                    ConnectionRequest.ConnectionType.IPCAMERA,_url,"_Snapshot_" + _cameraIndex,_isPublic);

                            _remoteHost = _connection.getHost();
                            _remotePort = _connection.getPort();
                            _linkKey = _connection.getLinkKey();
                            _isLocal = _connection.isLocal();
                            _controllerCommonName = _connection.getControllerCommonName();
                        }

                        HttpResponse httpResponse = getHttpConnection(username, password);

                        // Only one 301 or 302 is followed. The Location header becomes the new
                        // URL, a fresh connection is fetched and the request is sent once more. A
                        // missing Location header throws into the generic catch, which forces a
                        // reconnect.
                        if (httpResponse != null
                                && (httpResponse.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_MOVED_PERM
                                || httpResponse.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_MOVED_TEMP))
                        {
                            String location = httpResponse.getFirstHeader("Location").getValue();

                            try
                            {
                                _url = new URL(location);

                                _connection = _connectionBroker.getConnection(ConnectionRequest.ConnectionType.IPCAMERA,
                                        _url,"_Snapshot_" + _cameraIndex,_isPublic);
                                _remoteHost = _connection.getHost();
                                _remotePort = _connection.getPort();
                                _linkKey = _connection.getLinkKey();
                                _isLocal = _connection.isLocal();
                                _controllerCommonName = _connection.getControllerCommonName();
                            }
                            catch (MalformedURLException e)
                            {
                                Ln.e(TAG,e);
                            }

                            httpResponse = getHttpConnection(username, password);
                        }

                        // A null response or an empty body skips drawing but still sleeps before
                        // the next try.
                        if (httpResponse != null && httpResponse.getEntity() != null)
                        {
                            if (_isGifView)
                            {
                                try
                                {
                                    InputStream is = httpResponse.getEntity().getContent();

                                    if (loadGif(is) == true)
                                    {
                                        // Like _paintFrame, setMovie runs under the manager lock
                                        // after a _run check, so a stopped manager never touches
                                        // the nulled GifView.
                                        _activity.runOnUiThread(new Runnable()
                                        {
                                            public void run()
                                            {
                                                synchronized (CameraImageManager.this)
                                                {
                                                    if (_run == false)
                                                    {
                                                        return;
                                                    }

                                                    _gifView.setMovie(_gifMovie);
                                                }
                                            }
                                        });
                                    }
                                }
                                catch (IOException e1)
                                {
                                    Ln.e(TAG,e1);
                                }

                            }
                            else
                            {
                                modifyBitmap(httpResponse.getEntity().getContent());

                                // No paint is posted when decoding yielded no bitmap.
                                if (_bitmap != null)
                                {
                                    _activity.runOnUiThread(_paintFrame);
                                }
                            }
                        }

                        // Passes that throw skip this sleep, so the next attempt follows at once
                        // on a new connection.
                        Thread.sleep(_refreshInterval);
                    }
                    catch (InterruptedException ex)
                    {
                        Ln.v(TAG,"Webcam download interrupted: " + _url);
                        break;
                    }
                    catch (Exception ex)
                    {
                        Ln.e(TAG,ex);
                        _requestConnection = true;
                        _connection = null;
                    }
                }
            }
        };

        _thread.start();
    }

    /**
     * Shares the manager lock with both UI runnables, so it waits for one in progress, and
     * afterwards they see _run false. It drops the views, tells the listener, and recycles queued
     * frames.
     */
    @Override
    public synchronized void stop()
    {
        Ln.d(TAG,"Stopping image for " + _url);

        _run = false;

        if (_thread != null)
        {
            _thread.interrupt();
        }

        _thread = null;

        _imageView = null;
        _gifView = null;
        _gifMovie = null;


        if (_imageStreamStateChangedListener != null)
        {
            _imageStreamStateChangedListener.onImageStreamStop();
        }

        reset();
    }
}
