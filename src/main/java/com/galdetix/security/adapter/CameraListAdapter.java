/*
 * Backs a camera grid whose items are read straight from the room rather than from the
 * ArrayAdapter's own list. createImageManagers builds one CameraListManager per camera position in
 * the shared map. startImageManagers then runs each manager's image loader on a pool of
 * MAX_THREADS threads, and timerUpdate resubmits those same loaders. getView binds a recycled view
 * holder and asks that position's manager to repaint it, while cleanUp shuts the pool and drops
 * the loader list until startImageManagers rebuilds them. Holding the first cell for LONG_CLICK ms
 * toggles a profiling mode that shows extra text.
 */
package com.galdetix.security.adapter;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdetix.commonui.cam.CameraManager;
import com.galdetix.commonui.cam.GifView;
import com.galdetix.commonui.util.UiUtils;
import com.galdetix.connection.ConnectionBroker;
import com.galdetix.director.data.Room;
import com.galdetix.director.device.Device;
import com.galdetix.director.device.WebCam;
import com.galdetix.security.R;
import com.galdetix.security.activity.CameraListActivity;
import com.galdetix.security.data.CameraListManager;
import com.galdetix.util.Ln;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CameraListAdapter extends ArrayAdapter<WebCam>
{
    // Static variables
    public static final boolean SUPPORT_ANIMATED_GIF = true;
    private static final String TAG = "Cameras";
    private static final int MAX_THREADS = 10;
    // Adapter variables
    private Room _room;
    private final LayoutInflater _layoutInflater;
    // References
    private CameraListActivity _activity;
    /**
     * Null until startImageManagers first runs, and null again after cleanUp.
     */
    private ExecutorService _executorService = null;
    /**
     * Filled by startImageManagers; timerUpdate resubmits exactly these loaders.
     */
    private List<Runnable> _imageLoaders = new ArrayList<Runnable>();
    /**
     * Keyed by list position and shared with the caller; getView and startImageManagers read
     * managers back by position and cast them to CameraListManager.
     */
    private final Map<Integer, CameraManager> _managerMap;
    private final ConnectionBroker mBroker;
    

    private boolean _profileMode = false;
    /**
     * Set by the long-press thread when it flips profile mode, so the ACTION_UP that ends the
     * press does not also open the camera.
     */
    private boolean _profileModeToggled = false;
    public static final int LONG_CLICK = 5000;
    /**
     * The pending long-press timer, interrupted on release or cancel.
     */
    private Thread _longClick = null;
    
    public CameraListAdapter(CameraListActivity context, Room room, Map<Integer, CameraManager> managerMap, ConnectionBroker broker) {
        super(context, R.layout.camera_grid_item);
        _activity = context;
        _room = room;
        _managerMap = managerMap;
        mBroker = broker;
        _layoutInflater = LayoutInflater.from(context);
    }
    
    /**
     * Keyed by position, so calling this again for a position replaces that position's earlier
     * manager.
     */
    private void createImageManager(int position, WebCam item, ConnectionBroker broker, int refreshRate, boolean pub) {
        CameraManager cm = new CameraListManager(position, item, _activity, broker, refreshRate, pub);
        _managerMap.put(position, cm);
    }
    
    public void cleanUp() {
        if (_executorService != null) {
            _executorService.shutdownNow();
            _executorService = null;
        }
        if (_imageLoaders != null) {
            _imageLoaders.clear();
            _imageLoaders = null;
        }
    }

    public void createImageManagers() {
        int count = getCount();
        for (int i=0; i<count; i++) {
            WebCam item = getItem(i);
            createImageManager(i, item, mBroker, item.getSnapshotRefreshRate(), item.isPubliclyAccessible());
        }
    }
    
    /**
     * Count and items are read from the room on every call, so setRoom changes the contents at
     * once, but views only redraw after a data-set notification.
     */
    public int getCount() {
        return _room.numCameras();
    }

    public WebCam getItem(int position) {
        return _room.cameraAt(position);
    }

    public long getItemId(int position) {
        return position;
    }
    
    public View getView(int position, View convertView, ViewGroup parent) {
    	final Device wc = getItem(position);
    	final CameraListManager manager = (CameraListManager) _managerMap.get(position);
        
        CameraViewsHolder cvh;
        // The holder, and the touch listener with it, is made once per inflated view; the listener
        // is attached only when UiUtils.isOnScreen() is false.
        if (null == convertView) {
        	convertView = _layoutInflater.inflate(R.layout.camera_grid_item, parent, false);
        	cvh = new CameraViewsHolder();
            cvh.thumbnail = (ImageView) convertView.findViewById(R.id.thumbnail);
            cvh.gifMovie = (GifView) convertView.findViewById(R.id.gifMovie);
            cvh.deviceName = (TextView) convertView.findViewById(R.id.item_text);
            cvh.progress = convertView.findViewById(R.id.progress);
            cvh.timeToLoadInfo = (TextView) convertView.findViewById(R.id.timeToLoadInfo);
            cvh.sizeOfFrameInfo = (TextView) convertView.findViewById(R.id.sizeOfFrameInfo);
            cvh.timeStampInfo = (TextView) convertView.findViewById(R.id.timeStampInfo);
        	cvh.viewTouchListener = new ViewTouchListener();
        	if (!UiUtils.isOnScreen()) {
                convertView.setOnTouchListener(cvh.viewTouchListener);
            }
            convertView.setTag(cvh);
        } else {
        	cvh = (CameraViewsHolder) convertView.getTag();
        }
        // Visibility is set on every bind because a recycled view may still show the previous
        // mode.
        if (!_profileMode) {
            cvh.timeToLoadInfo.setVisibility(View.GONE);
            cvh.sizeOfFrameInfo.setVisibility(View.GONE);
            cvh.timeStampInfo.setVisibility(View.GONE);
        } else {
            cvh.timeToLoadInfo.setVisibility(View.VISIBLE);
            cvh.sizeOfFrameInfo.setVisibility(View.VISIBLE);
            cvh.timeStampInfo.setVisibility(View.VISIBLE);
        }
        // The listener kept with a recycled view is retargeted, so a tap opens the camera now
        // shown rather than the one the view first held.
        cvh.viewTouchListener.setPosition(position);
        
        if (null != wc) {
            cvh.deviceName.setText(wc.getName());
        }

        // Before createImageManagers has filled the map, a cell shows only its name and no image
        // is painted.
        if (manager != null) {
            manager.repaint(cvh);
        }

        return convertView;
    }
    
    public boolean isProfileMode() {
        return _profileMode;
    }
    
    public void setProfileMode(boolean mode) {
        _profileMode = mode;
    }
    
    public void setRoom(Room room) {
        _room = room;
    }
    
    public void startImageManagers() {
        // A new pool is built only when none exists or the last one was shut down, so calling
        // again while running submits nothing. Only positions that have a manager contribute a
        // loader.
        if (_executorService == null || _executorService.isShutdown()) {
            _executorService = Executors.newFixedThreadPool(MAX_THREADS);
            if (_imageLoaders == null) {
                _imageLoaders = new ArrayList<Runnable>();
            }
            int count = getCount();
            for (int i=0; i<count; i++) {
                getItem(i);
                CameraListManager manager = (CameraListManager)_managerMap.get(i);
                if (manager != null) {
                    Runnable r = manager.getImageLoader();
                    _imageLoaders.add(r);
                    _executorService.execute(r);
                }
            }
        }
    }
    
    /**
     * Resubmits every stored loader to the current pool, so the managers load their images again.
     */
    public void timerUpdate() {
	    Ln.v(TAG, "Start update of visible thumbnails");
        for (Runnable r : _imageLoaders) {
            _executorService.execute(r);
        }
    }

    /**
     * Consumes every touch event by returning true. ACTION_DOWN on position 0 starts a thread that
     * sleeps LONG_CLICK (5000) ms and, if not interrupted, flips profile mode and refreshes the
     * grid on the UI thread. An ACTION_UP before that interrupts the timer and opens the camera,
     * while an ACTION_UP after the toggle only clears the flag. On other positions, ACTION_UP
     * always opens the camera.
     */
    class ViewTouchListener implements View.OnTouchListener {
    	int _position;
    	
    	@Override
    	public boolean onTouch(View v, MotionEvent event) {
    		int action = event.getActionMasked();
    	    switch (action) {
    	    case (MotionEvent.ACTION_DOWN) : {
    	    	// only get long click for the first camera
    	    	if (_position == 0) {
    	    		_longClick = new Thread(new Runnable(){
    					@Override
    					public void run() {
    						try {
								Thread.sleep(LONG_CLICK);
								// So we don't click out of profile mode, set this
								_profileMode = !_profileMode;
								_profileModeToggled = true;
								_activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										CameraListAdapter.this.notifyDataSetChanged();
									}
								});
							} catch (InterruptedException e) {
								// long click cancelled
							}
    					}
    	    		});
    	    		_longClick.start();
    	    	}
    	        break;
    	    }
    	    // Cancel interrupts the timer and clears the toggle flag without opening a camera.
    	    case (MotionEvent.ACTION_CANCEL) : {
    	    	if (null != _longClick) {
    	    		_longClick.interrupt();
    	    		_longClick = null;
    	    	}
    	    	if (_profileModeToggled) {
    	    		_profileModeToggled = false;
    	    	}
    	        break;
    	    }
    	    case (MotionEvent.ACTION_UP) : {
    	    	if (null != _longClick) {
    	    		_longClick.interrupt();
    	    		_longClick = null;
    	    	}
    	    	if (_profileModeToggled) {
    	    		// this was a long click
    	    		_profileModeToggled = false;
    	    	} else {
        	        _activity.viewCamera(_position);
    	    	}
    	        break;
    	    }
    	    case (MotionEvent.ACTION_MOVE) :  {
    	        break;
    	    }
    	    default :
    	        break;
    	    }      
    	    return true;
    	}

    	public void setPosition(int position) {
    		_position = position;
    	}
    };

	/**
	 * Cached in each cell's tag and handed to CameraListManager.repaint, which receives every view
	 * the cell shows.
	 */
	public static class CameraViewsHolder {
        public ImageView thumbnail;
        public GifView gifMovie;
        public TextView deviceName;
        public TextView timeToLoadInfo;
        public TextView sizeOfFrameInfo;
        public TextView timeStampInfo;
        public View progress;
        public ViewTouchListener viewTouchListener;
    };
}
