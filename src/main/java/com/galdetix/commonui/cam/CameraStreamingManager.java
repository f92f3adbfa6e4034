/*
 * Plays one camera's video stream through a native GStreamer-based player and draws the decoded
 * frames onto a SurfaceHolder. After setup has stored the activity, surface, camera and connection
 * settings, start loads the native libraries once per process and initializes the native player.
 * Native code then calls back into onGStreamerInitialized, which runs setupMovieMode; that retries
 * RunStream on a background thread to resolve a connection and stream URL, optionally routed
 * through a local proxy, and then hands them to native code on the UI thread. Native status
 * messages arrive in setMessage, which drives reinitialization, the MJPEG/movie failover and
 * listener notifications, while onImageData converts each YUV frame with RenderScript and draws it
 * scaled. The _started flag and the native lifecycle calls are guarded by _monitor, because UI,
 * worker and native threads all touch them.
 */
package com.galdetix.commonui.cam;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Build;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.renderscript.Type;
import android.view.SurfaceHolder;
import android.widget.ImageView;

import com.galdetix.commonui.runnable.LoadNativeLibs;
import com.galdetix.commonui.util.UiUtils;
import com.galdetix.connection.Connection;
import com.galdetix.connection.ConnectionBroker;
import com.galdetix.connection.ConnectionRequest;
import com.galdetix.director.device.WebCam;
import com.galdetix.net.auth.AuthUtils;
import com.galdetix.util.Ln;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import javax.net.ssl.SSLSocketFactory;

/**
 * A single instance, returned by getInstance, serves every caller, so setup replaces whatever
 * stream the previous caller configured.
 */
public class CameraStreamingManager implements CameraManager
{
	private final static String TAG = CameraStreamingManager.class.getSimpleName();

	/**
	 * Static, so the native library load and class initialization happen once per process rather
	 * than once per stream.
	 */
	private static boolean _needInit = true;
    private static CameraStreamingManager _instance;
	/**
	 * Pixel offset used only for 1920x1080 frames on tablets; updateImage takes it off the usable
	 * canvas height when centring the frame.
	 */
	private static final int VERTICAL_ADJUSTMENT_1080P = 20;

    // Member variables related to the stream
    private final Object _monitor = new Object();
	private ConnectionBroker _broker;

	private WebCam _webCam;
	private int _cameraIndex;

	/**
	 * Holds the mode requested in setup, while _mjpeg may flip during failover; comparing the two
	 * allows only one switch away from the requested mode.
	 */
	private boolean _preferMjpeg;
	private WebCam.ImageSize _imageSize;
	private boolean _isRemote;
	
	/**
	 * Guarded by _monitor; every native play, init and finalize call checks it first, so late
	 * callbacks after stop do nothing.
	 */
	private boolean _started = false;
	/**
	 * Lets onGStreamerInitialized start the stream only once per native init; each reinit clears
	 * it so the next init callback starts the stream again.
	 */
	private boolean _gStreamerInit = false;
	private boolean _mjpeg = false;
	/**
	 * Passed to nativeInit; reset clears it, so setRenderNative must be called after setup and
	 * before start.
	 */
	private boolean _renderNative = false;

	/**
	 * Weak references keep the long-lived instance from holding the activity, listener or surface
	 * alive; get() can therefore return null once they are collected.
	 */
	private WeakReference<Activity> _activityRef;
	private WeakReference<VideoStreamStateChangedListener> _videoStateListenerRef;
	private WeakReference<SurfaceHolder> _surfaceRef;
	private LocalRemoteAccessProxy remoteAccessProxy;

    // Member variables related to frame serialization and the final image 
    private long _TS = 0;
    private int _count = 0;
    private Bitmap _bitmap = null;
    private float _aspectRatio = 0;
    private int _width = 0;
    private int _height = 0;
    private int _screenWidth = 0;
    private int _screenHeight = 0;
    /**
     * The RenderScript objects, the bitmap and the frame size are created lazily on the first
     * frame after reset and reused for later frames.
     */
    private RenderScript _rs = null;
    private ScriptIntrinsicYuvToRGB _yuvToRgbIntrinsic = null;
    private Allocation _in = null;
    private Allocation _out = null;
    private ImageView.ScaleType _scaleType = ImageView.ScaleType.FIT_CENTER;

	private CameraStreamingManager()
	{
	}

	public static CameraStreamingManager getInstance()
	{
		if (_instance == null) {
			_instance = new CameraStreamingManager();
		}
		
		return _instance;
	}

	/**
	 * Calls reset first, so any previous stream is stopped and its frame state cleared before the
	 * new values are stored.
	 */
	public void setup(Activity activity,
			VideoStreamStateChangedListener videoStreamStateChangedListener,
			SurfaceHolder surface,
			WebCam webCam,
			int index,
			WebCam.ImageSize imageSize,
			boolean isRemote,
			ConnectionBroker connectionBroker,
			boolean isMJPEG) {
		reset();

		_activityRef = new WeakReference<>(activity);
		_videoStateListenerRef = new WeakReference<>(videoStreamStateChangedListener);
		_surfaceRef = new WeakReference<>(surface);
		_webCam = webCam;
		_cameraIndex = index;
		_imageSize = imageSize;
		_isRemote = isRemote;
		_broker = connectionBroker;
		_mjpeg = isMJPEG;
		_preferMjpeg = isMJPEG;
	}

	/**
	 * Must follow setup, because it reads _activityRef and _surfaceRef; the libraries must be
	 * loaded before nativeClassInit can bind to them.
	 */
	public void start()
	{
		if(_needInit)
		{
			LoadNativeLibs.loadSync(_activityRef.get());
			nativeClassInit();
			_needInit = false;
		}

		synchronized(_monitor)
		{	
			if (!_started)
			{
				_started = true;
				
				// Runs inside the monitor so a concurrent stop cannot finalize the native player
				// while it is still initializing.
				nativeInit(_surfaceRef.get().getSurface(), _renderNative);
			}
		}
	}

	@Override
	public void pause()
	{
		synchronized(_monitor)
		{
			if(_started)
			{
				nativePause();
			}
		}
	}

	/**
	 * Runs on the setupMovieMode worker thread; any IOException propagates there and is retried.
	 * The broker key combines mode and index, for example "_MJPEG_0" for MJPEG on camera 0.
	 */
	private void RunStream(final String url) throws IOException
	{
		Connection connection = _broker.getConnection(ConnectionRequest.ConnectionType.IPCAMERA, 
				new URL(url.replace("rtsp","http")),
				new StringBuilder("_").append(_mjpeg ? "MJPEG" : "Movie").append("_").append(_cameraIndex).toString(),
				_webCam.isPubliclyAccessible());

		StringBuilder uri = new StringBuilder(_webCam.getMovieURL(_imageSize, _mjpeg, _isRemote, connection));
		// An empty URL leaves the native player with no URI and nothing else happens.
		if (uri.length() > 0)
		{
			Ln.v(TAG,uri.toString());
			String linkKey = connection.getLinkKey();
			// A missing link key becomes an empty string, so native code never receives null.
			linkKey = (linkKey == null ? "" : AuthUtils.getLinkKey(linkKey));
			String username = "";
			String password = "";
                    
			if(_webCam.getUsesAuthorization())
			{
				username = _webCam.getAuthUsername();
				password = _webCam.getAuthPassword();
			}

			// Add the linkKey if needed - its only needed/used for the remote connection
			if (!connection.isLocal() && uri.toString().startsWith("rtsp")) {
				uri.append(uri.toString().contains("?") ? "&" : "?")
					.append("linkKey=").append(linkKey);
			}
			// For remote connections on Android 10 and later, the stream is fetched through a
			// local proxy, and the URL is replaced with its localhost address.
			if (!connection.isLocal() && shouldUseRemoteProxy()) {
				String proxiedUrl = startProxyAndGetLocalUrl(connection, uri.toString());
				uri = new StringBuilder(proxiedUrl);
			}
			// Native code takes the local/remote flag as an int: 0 for a local connection, 1 for a
			// remote one.
			final int local = connection.isLocal() ? 0 : 1;
			final String theUrl = uri.toString();
			final String theLink = linkKey;
			final String theUsername = (username != null ? username : "");
			final String thePassword = (password != null ? password : "");

			// Native calls are made on the UI thread; _started is checked again under the monitor
			// because stop may have run while the connection was being resolved.
			_activityRef.get().runOnUiThread(new Runnable()
			{
			    public void run()
			    {
					synchronized(_monitor)
					{
						if (_started)
						{
							nativeSetUri(theUrl,
										local,
										theLink,
										theUsername,
										thePassword
									);
							nativePlay();
						}
					}
			    }
			});
		}
	}


	/**
	 * Clearing _started under the monitor means nativeFinalize runs once per start, however often
	 * stop is called.
	 */
	@Override
	public void stop()
	{
		if(remoteAccessProxy != null)
			remoteAccessProxy.stop();
		
		synchronized( _monitor )
		{
			if( _started )
			{
				_started = false;
				nativeFinalize();
			}
		}
	}

	/**
	 * Clears the frame and RenderScript state, so the next frame rebuilds its allocations at that
	 * frame's size; the scale type is kept.
	 */
	@Override
	public void reset()
	{
		this.stop();
		_gStreamerInit = false;
		_mjpeg = false;
		_renderNative = false;
		
		_TS = 0;
		_count = 0;
		_bitmap = null;
		_aspectRatio = 0;
		_width = 0;
		_height = 0;
		_screenWidth = 0;
		_screenHeight = 0;
		_rs = null;
		_yuvToRgbIntrinsic = null;
		_in = null;
		_out = null;
	}

	@Override
	public void resume()
	{
		synchronized(_monitor)
		{
			if(_started)
			{
				nativePlay();
			}
		}
    }

	@Override
	public int getWidth()
	{
		return _width;
	}

	@Override
	public int getHeight()
	{
		return _height;
	}

	public Activity getCurrentActivity()
	{
		return _activityRef.get();
	}

	@Override
	protected void finalize() throws Throwable
	{
		stop();
		super.finalize();
	}

	// Called from native code with status and error messages.
	private void setMessage(String message)
	{
		if (message == null)
		{
			Ln.d(TAG, "Cameras: Message == null");
			return;
		}
		
		Ln.d(TAG, "Cameras: " + message);
		
		if (message.contains("Error received"))
		{
			if (message.contains("Cancelled"))
			{
				// Cancelled errors are ignored
			}
			else if (message.contains("No URI"))
			{
				Ln.e(TAG,message);
			}
			else if( message.contains( "Server does not support seeking" ))
			{
				// Starts another connection attempt on a new worker thread using the current mode.
				setupMovieMode();
			}
			else if( message.contains( "Could not open resource for reading and writing" ))
			{
				Ln.d(TAG, "Cameras: Attempting to close down and reopen the camera");				
				
				// Tears down and rebuilds the native player on the UI thread; clearing
				// _gStreamerInit lets the next init callback start the stream again.
				_activityRef.get().runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						synchronized(_monitor){
							if(_started){
								_gStreamerInit = false;
								try {
									nativeFinalize();
									nativeInit(_surfaceRef.get().getSurface(), _renderNative);
								} catch (Exception e) {
									Ln.e(TAG,e);
								}
							}
						}
					}
				});
			}
			else if( !message.contains( "Could not establish connection to server" ) &&
					 !message.contains( "No valid frames decoded before end of stream" ) &&
					 !message.contains( "Not Found" ))
			{
				if (message.contains("Internal data flow error"))
				{
					Ln.e(TAG,message);
				}
				else
				{
					Ln.d(TAG, "Cameras: Attempting video to image failover");
					_activityRef.get().runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							synchronized(_monitor){
								// This holds only while _mjpeg still equals _preferMjpeg, so the
								// mode flips at most once per setup. For example, a preferred
								// MJPEG stream falls back to movie mode once and does not switch
								// back.
								if( _started && ((_preferMjpeg && _mjpeg) || (!_preferMjpeg && !_mjpeg)) )
								{
									_mjpeg = !_mjpeg;
									_gStreamerInit = false;
									try {
										nativeFinalize();
										nativeInit(_surfaceRef.get().getSurface(), _renderNative);
									} catch (Exception e) {
										Ln.e(TAG,e);
									}
								}
							}
						}
					});
				}
			}
		}
		else if(message.equalsIgnoreCase("state changed to playing"))
		{
			// Each listener callback is skipped when no listener was set or it has been collected.
			if(_videoStateListenerRef != null && _videoStateListenerRef.get() != null)
			{
				this._videoStateListenerRef.get().onVideoStreamPlaying();
			}
		}
		else if(message.equalsIgnoreCase("state changed to ready"))
		{
			if(_videoStateListenerRef != null && _videoStateListenerRef.get() != null)
			{
				this._videoStateListenerRef.get().onVideoStreamReady();
			}
		}
		
	}

	// Called from native code once GStreamer is initialized.
	private void onGStreamerInitialized ()
	{
		if( !_gStreamerInit )
		{
			_gStreamerInit = true;
			Ln.d(TAG, "Gstreamer init");
			setupMovieMode();
		}
	}

	// Called from native code when the size of the media changes; not used.
	private void onMediaSizeChanged (int width, int height)
	{
	}

	// Called from native code; not used.
	private void setCurrentPosition(int position, int duration)
	{
	}

	@Override
	public float getAspectRatio()
	{
		return _aspectRatio;
	}

	public void setRenderNative(boolean renderNative)
	{
		Ln.v(TAG, "setRenderNative: " + renderNative);
		_renderNative = renderNative;
	}

	public void setScaleType(ImageView.ScaleType scaleType)
	{
		Ln.v(TAG, "setScaleType: " + scaleType);
		_scaleType = scaleType;
	}

	public void setScreenHeight(int screenHeight)
	{
		_screenHeight = screenHeight;
	}

	public void setScreenWidth(int screenWidth)
	{
		_screenWidth = screenWidth;
	}


    /*
    Called from native code. This is the main method for accessing the received frames.  
     */
    private void onImageData (byte[] imgData, int type, int width, int height)
    {
    	// Frames are counted over about ten seconds, and count/10 is logged as an integer rate.
    	// For example, 250 frames gives 25. On the first frame _TS is 0, so a line with rate 0 is
    	// logged at once.
    	++_count;
    	
    	long now = System.currentTimeMillis();
    	long diff = now - _TS;
    	if (diff > 10000)
    	{
    	     Ln.v(TAG, "Frame rate: " + (_count/10) + " " + width + " " + height);
    	     _TS = now;
    	     _count = 0;
    	}
        this.updateImage(imgData, type, width, height);
    }

    
    /*
    This is where the received frames are serialized and merged with a surface
     */
    @TargetApi(17)
	public void updateImage(byte[] imgData, int type, int width, int height)
    {
    	if (_rs == null)
    	{
            _rs = RenderScript.create (_activityRef.get());
            _yuvToRgbIntrinsic = ScriptIntrinsicYuvToRGB.create (_rs, Element.U8_4 (_rs));
            Type.Builder tb = new Type.Builder (_rs, Element.U8 (_rs)).setX (type);
            _in = Allocation.createTyped (_rs, tb.create (), Allocation.USAGE_SCRIPT);

            Type.Builder tb2 = new Type.Builder (_rs, Element.RGBA_8888 (_rs)).setX (width).setY (height);
            _out = Allocation.createTyped (_rs, tb2.create (), Allocation.USAGE_SCRIPT);

            this._bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // For example, 1920x1080 gives 1920/1080 ≈ 1.778.
            _aspectRatio = (float)_bitmap.getWidth()/_bitmap.getHeight();
            _width = _bitmap.getWidth();
            _height = _bitmap.getHeight();
            Ln.v(TAG, "Camera metrics - height: " + _height + ", width: " + _width + ", aspect ratio: " + _aspectRatio);
            if(_videoStateListenerRef != null && _videoStateListenerRef.get() != null)
            {
            	this._videoStateListenerRef.get().onVideoStreamMetricsInit();
            }
    	}

    	try
        {
            // Copy the YUV bytes in, convert them to RGBA into _out, then copy the result into the
            // bitmap.
            _in.copyFrom (imgData);
            _yuvToRgbIntrinsic.setInput (_in);
            _yuvToRgbIntrinsic.forEach (_out);
            _out.copyTo(_bitmap);

    		SurfaceHolder holder = _surfaceRef.get();
            // Without a surface the frame is converted but not drawn.
            if (holder == null)
            {
                return;
            }

            final Canvas canvas = holder.lockCanvas();
            if (canvas == null)
            {
                return;
            }
            final boolean nudgeImage = UiUtils.isTablet() && height == 1080 && width == 1920; // 1080p on tablet
            final int compress = (nudgeImage ? VERTICAL_ADJUSTMENT_1080P : 0);

    		float sx = 1.0f;
            float sy = 1.0f;
            boolean cropping = false;
            
            // CENTER_CROP takes the larger ratio so the frame covers the canvas. For a 1280x800
            // canvas, a 1920x1080 frame and compress 20: max(0.667, 820/1080 = 0.759) = 0.759.
            if (_scaleType == ImageView.ScaleType.CENTER_CROP)
            {
                sx = Math.max(((float)canvas.getWidth())/_bitmap.getWidth(), ((float)(canvas.getHeight()+compress))/_bitmap.getHeight());
                sy = sx;
            }
            else if (_scaleType == ImageView.ScaleType.FIT_CENTER)
            {
                // FIT_CENTER takes the smaller ratio so the whole frame fits. For the same sizes:
                // min(0.667, 0.741) = 0.667.
                sx = Math.min(((float)canvas.getWidth())/_bitmap.getWidth(), ((float)canvas.getHeight())/_bitmap.getHeight());
    			cropping = nudgeImage;
                sy = sx;
            }
    		else if(_screenHeight > 0 && _screenWidth > 0 && (_screenHeight < _height || _screenWidth < _width)){
    			sx = Math.max(((float)canvas.getWidth())/_bitmap.getWidth(), ((float)(canvas.getHeight()+compress))/_bitmap.getHeight());
                sy = sx;
    		}
    		
    		// Centres the scaled frame in the leftover space. For the FIT_CENTER example: tx =
    		// (1280 − 1280)/2 = 0 and ty = (800 − 20 − 720)/2 = 30.
    		float tx = (canvas.getWidth()-sx*_bitmap.getWidth())/2.0f;
    		float ty = (canvas.getHeight()-compress-sy*_bitmap.getHeight())/2.0f;
    		
    		Matrix m = new Matrix();
    		// The pre-applied scale acts before the translation, so frame pixels are scaled first
    		// and then shifted by (tx, ty).
    		m.postTranslate(tx, ty);	// Translate missing space to center of canvas
    		m.preScale(sx, sy);	// Scale bitmap to fill canvas
    		Paint p = new Paint();
    		p.setFilterBitmap(true);	// Bilinear filtering on bitmap scaling
    		
    		// Clip the top rows of the image when the 1080p vertical adjustment is applied
    		if (cropping)
    			canvas.clipRect(0, ty+compress, canvas.getWidth(), canvas.getHeight());

    		canvas.drawBitmap(_bitmap, m, p);
            
            holder.unlockCanvasAndPost(canvas);
        }
        catch (Exception e)
        {
        	Ln.v(TAG, "Gstreamer render failed: " + e);
        }
    }
	
	
	/**
	 * A null URL is reported through setMessage instead of starting a thread.
	 */
	private void setupMovieMode()
	{
		final String movieUrl = _webCam.getMovieURL(_imageSize,_mjpeg, _isRemote);
		Ln.i(TAG, "Cameras: Displaying movie mode for camera"
						+ _webCam.getName()
						+ " with source "
						+ movieUrl
						);

		if (movieUrl == null)
		{
			setMessage("Error received: No URL");
			return;
		}
		new Thread(new Runnable()
		{
		    public void run()
		    {
		    	// Each worker thread makes at most three attempts, one right after another, and
		    	// stops early once _started is cleared.
		    	int retry = 0;
		    	while (_started)
		    	{
		    		try
		    		{
		    			RunStream(movieUrl);
		    			break;
		    		}
		    		catch (Exception e)
		    		{
		    			if (++retry > 2)
		    				break;
		    		}
		    	}
		    }
		}).start();
    }

	private static native boolean nativeClassInit ();	
	// Native methods
	private native void nativeInit(Object surface, boolean renderNative);
	private native void nativeSurfaceInit(Object surface);
	private native void nativePlay();
	private native void nativePause();
	private native void nativeSurfaceFinalize();
	private native void nativeFinalize();
	private native void nativeSetUri(String s, int local, String linkKey, String username, String password);
	
	/**
	 * Holds a value that only native code reads or writes.
	 */
	private long native_custom_data; // Native code will use this to keep private data
	
	private boolean shouldUseRemoteProxy() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
	}

	private String startProxyAndGetLocalUrl(Connection connection, String urlString) throws IOException
	{
		SSLSocketFactory socketFactory = ConnectionBroker.getSslSocketFactory(_activityRef.get());

		if (remoteAccessProxy != null) {
			remoteAccessProxy.stop();
		}
		remoteAccessProxy = new LocalRemoteAccessProxy(socketFactory, connection);

		int port = remoteAccessProxy.start();
		try {
			URI uri = new URI(urlString);
			String scheme = uri.getScheme().equals("https") ? "http" : "rtsp";
			URI newUri = new URI(scheme, null, "localhost", port, uri.getPath(), uri.getQuery(), uri.getFragment());
			return newUri.toString();
		} catch(URISyntaxException e) {
			throw new IOException("Failed to parse url", e);
		}
	}

	/**
	 * These callbacks come from setMessage and updateImage, so they can run on whatever thread
	 * native code calls back on.
	 */
	public interface VideoStreamStateChangedListener
	{
		/** 
		 * Called when the stream state changes to playing
		 */
		public void onVideoStreamPlaying();

		/**
		 * Called when the stream state changes to ready
		 */
		public void onVideoStreamReady();

		/**
		 * Called when the width and height are first detected
		 */
		public void onVideoStreamMetricsInit();
	}

}
