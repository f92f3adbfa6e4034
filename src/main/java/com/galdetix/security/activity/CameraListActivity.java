/*
 * Shows a grid of camera images for the current room and refreshes them. Each camera's
 * CameraManager lives in a map held by a retained, headless RetainFragment, so the managers
 * survive an orientation change and are only repointed at the new activity. The adapter gets that
 * same map and starts the managers. A java.util.Timer calls the adapter's timerUpdate every 15
 * seconds while the activity is resumed. Pause and director disconnect pause every manager;
 * resume, director connect and security-control updates resume them. Tapping a grid item opens a
 * full view for that camera.
 */
package com.galdetix.security.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.galdetix.commonui.activity.NavigationActivity;
import com.galdetix.commonui.cam.CameraManager;
import com.galdetix.commonui.cam.CameraPreferencesManager;
import com.galdetix.commonui.runnable.LoadNativeLibs;
import com.galdetix.commonui.util.UiUtils;
import com.galdetix.connection.ConnectionBroker;
import com.galdetix.director.data.Room;
import com.galdetix.director.device.WebCam;
import com.galdetix.security.R;
import com.galdetix.security.adapter.CameraListAdapter;
import com.galdetix.security.data.CameraListManager;
import com.galdetix.util.Ln;
import com.google.inject.Inject;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class CameraListActivity extends NavigationActivity {

	private static final String TAG = "Cameras";

    private static final String RETAIN_TAG = "retain";

    private static final String PROFILE_MODE = "profile_mode";

	/**
	 * 15,000 ms: the repeat period of the refresh timer, and its first delay when started from
	 * onCreate.
	 */
	private static final int REFRESH_TIME = 15 * 1000;

    /**
     * Owned by RetainFragment, which stops each manager only when the fragment is finally
     * destroyed; this field just points at the fragment's map.
     */
    private Map<Integer, CameraManager> mManagerMap;

    private CameraListAdapter mListAdapter;

	private GridView mGridView;
	
	/**
	 * Null whenever no timer is running; startTimer creates it and stopTimer cancels it and clears
	 * it.
	 */
	private Timer _timer = null;

	@Inject private ConnectionBroker mBroker;

	@Override
    protected View getInnerContentView() {
        return _layoutInflater.inflate(R.layout.camera_list_activity, null);
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		LoadNativeLibs.load(this);

		// Returning early here leaves mListAdapter, mManagerMap and mGridView null, which is why
		// later methods check for null.
		Room room = _navigator.getCurrentRoom();
		if (room == null) {
			Ln.d(TAG, "current room was null, returning to home");
			onGoHome();
			return;
		}

        boolean setProfileMode = false;
        // retain the image managers across orientation changes
        FragmentManager fm = getSupportFragmentManager();
        // The fragment commit runs asynchronously, but the map is assigned directly on the
        // fragment object, so it can be used right away.
        RetainFragment fragment = (RetainFragment) fm.findFragmentByTag(RETAIN_TAG);
        if(fragment == null) {
            fragment = new RetainFragment();
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(fragment, RETAIN_TAG);
            ft.commit();
        }

        mManagerMap = fragment.mManagerMap;
        if(mManagerMap == null) {
            mManagerMap = new HashMap<Integer, CameraManager>();
            fragment.mManagerMap = mManagerMap;
        }

		mGridView = (GridView) findViewById(R.id.grid_view);
		// The adapter receives the retained map itself, so managers kept across recreation are the
		// ones it works with.
		mListAdapter = new CameraListAdapter(this,_navigator.getCurrentRoom(), mManagerMap, mBroker);
        // A fresh start, or a restore whose retained map is empty, builds the managers; a recreation
        // reuses those already in the retained map and only repoints them at this activity.
        if (savedInstanceState == null || mManagerMap.isEmpty()) {
            mListAdapter.createImageManagers();
        } else {
            //this forces all the managers to update their activity reference
            //so that the new activity is correct after an orientation change
            updateManagers();
        }
        if (savedInstanceState != null) {
            // Profile mode defaults to false on a fresh start and is otherwise taken from the
            // saved state.
            setProfileMode = savedInstanceState.getBoolean(PROFILE_MODE,false);
        }

        mListAdapter.setProfileMode(setProfileMode);
		mGridView.setAdapter(mListAdapter);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				viewCamera(position);
			}
		});
        mListAdapter.startImageManagers();
		// The first tick comes after 15 s. The startTimer(100) in the onResume that follows does
		// nothing, because _timer is already set.
		startTimer(REFRESH_TIME);
        // Camera preferences are refreshed only on tablets, and only if a manager instance is
        // returned.
        if(UiUtils.isTablet()){
            CameraPreferencesManager cpm = CameraPreferencesManager.getInstance(this, _director, true);
            if(cpm != null) {
                cpm.updateCameraPreferences();
            }
        }
	}

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The adapter is null when onCreate went home early.
        if(mListAdapter != null) {
            mListAdapter.cleanUp();
        }
    }

    @Override
	protected void onDirectorConnected() {
    	super.onDirectorConnected();
		try {
			Ln.v(TAG, "IP Camera List onDirectorConnected");
			if (_navigator.getCurrentRoom() != null) {
				if (mListAdapter != null) {
					mListAdapter.setRoom(_navigator.getCurrentRoom());
					mListAdapter.notifyDataSetChanged();
				}
			} else {
				Ln.e(TAG, "No Room for IP Camera List Activity in onDirectorConnected.");
			}
			// Managers resume even when no room is found, since resumeUpdates depends only on the
			// map.
			resumeUpdates();

		} catch (Exception e) {
			Ln.e(TAG, e);
		}
    }

    @Override
    protected void onDirectorDisconnected() {
    	super.onDirectorDisconnected();
		// stop the camera image updates while director is disconnected
		pauseUpdates();
    }

	@Override
	protected void updateCurrentRoom() {
		super.updateCurrentRoom();
		try {
			if (_navigator.getCurrentRoom() != null) {
				if (mListAdapter != null) {
					mListAdapter.setRoom(_navigator.getCurrentRoom());
					mListAdapter.notifyDataSetChanged();
				}
			} else {
				Ln.e(TAG, "No Room for IP Camera List Activity in updateCurrentRoom.");
			}
		} catch (Exception e) {
			Ln.e(TAG, e);
		}
	}

	@Override
    public void onPause() {
		super.onPause();
		pauseUpdates();
		// Cancelling the timer here means no timerUpdate runs while the activity is paused.
		stopTimer();
	}

	@Override
	public void onResume() {
		super.onResume();
		try {
			resumeUpdates();
			if (mListAdapter != null) {
				mListAdapter.setRoom(_navigator.getCurrentRoom());
				mListAdapter.notifyDataSetChanged();
			}
		} catch (Exception e) {
			Ln.e(TAG, e);
		}
		// After a pause, _timer is null, so this schedules the first tick after 100 ms and then
		// every 15 s.
		startTimer(100);
	}

	@Override
	protected boolean shouldLockInPortrait() {
		return false;
	}

	@Override
	protected void updateCameraControls() {
		super.updateCameraControls();
		try {
			Ln.v(TAG, "IP Camera List updateCameraControls");
			updateRoomSecurityControls();
		} catch (Exception e) {
			Ln.e(TAG, e);
		}
	}

	@Override
	protected void updateRoomSecurityControls() {
		super.updateRoomSecurityControls();
		try {
			Ln.v(TAG, "IP Camera List updateRoomSecurityControls");
			// A room with zero cameras leaves this screen through home navigation instead of
			// showing an empty grid.
			if (_navigator.getCurrentRoom() == null || _navigator.getCurrentRoom().numCameras() == 0) {
				onNavHomeClicked(_navHome);
			} else {
				if (mListAdapter != null) {
					mListAdapter.setRoom(_navigator.getCurrentRoom());
					mListAdapter.notifyDataSetChanged();
				}
				resumeUpdates();
			}
		} catch (Exception e) {
			Ln.e(TAG, e);
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

        if(mListAdapter != null) {
            outState.putBoolean(PROFILE_MODE,mListAdapter.isProfileMode());
        }
	}
	
	/**
	 * Returns -1 when the grid was never created, which happens when onCreate returned early.
	 */
	public int getFirstVisiblePosition() {
		if (mGridView != null) {
			return mGridView.getFirstVisiblePosition();
		} else {
			return -1;
		}
	}
	
	public int getLastVisiblePosition() {
		if (mGridView != null) {
			return mGridView.getLastVisiblePosition();
		} else {
			return -1;
		}
	}
	
	public void notifyDataSetChanged() {
		if (mListAdapter != null)
			mListAdapter.notifyDataSetChanged();
	}

	private void pauseUpdates() {
		if (mManagerMap != null) {
			for (CameraManager manager : mManagerMap.values()) {
				manager.pause();
			}
		}
	}

	private void resumeUpdates() {
		if (mManagerMap != null) {
			for (CameraManager manager : mManagerMap.values()) {
				manager.resume();
			}
		}
	}

	/**
	 * Calling this while a timer exists does nothing, so the first delay passed in wins. The task
	 * runs on the Timer's own background thread, not the UI thread.
	 */
	private void startTimer(int delay) {
		if (_timer == null) {
			_timer = new Timer();
			_timer.schedule(new TimerTask() {
				@Override
				public void run() {
					if (mListAdapter != null)
						mListAdapter.timerUpdate();
				}
			}, delay, REFRESH_TIME);
		}
	}

	public void stopTimer() {
		if (_timer != null) {
			_timer.cancel();
			// Clearing the field is required because a cancelled java.util.Timer cannot be
			// scheduled again; the next startTimer must build a new one.
			_timer = null;
		}
	}

    @Override
    protected void onRoomDeviceListsReady(Room room) {
        runOnUiThread(new Runnable(){

            @Override
            public void run() {
                updateRoomSecurityControls();
            }

        });
    }

    //we need to update the managers after orientation change so they
    //use the current activity reference instead of the old activity reference
    private void updateManagers() {
        // The cast assumes every manager in the map is a CameraListManager; any other type throws
        // ClassCastException.
        if(mManagerMap != null) {
            for(CameraManager manager : mManagerMap.values()) {
                ((CameraListManager) manager).setActivity(this);
            }
        }
    }

    /**
     * Because the instance is retained, onDestroy runs only when the activity is finally torn
     * down, not on a configuration change. The managers are stopped only at that point.
     */
    public static final class RetainFragment extends Fragment {
        Map<Integer, CameraManager> mManagerMap;

        @Override
        public void onCreate(Bundle b) {
            super.onCreate(b);
            //keep this fragment across configuration changes
            setRetainInstance(true);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            if(mManagerMap != null) {
                for(CameraManager manager : mManagerMap.values()) {
                    manager.stop();
                }
            }
        }

    }

    /**
	 * Launches the full view activity for the clicked camera
     *	
	 * @param position - the position of the clicked camera in the list of cameras
	 */
	public void viewCamera(int position) {
		// The grid returns the adapter's item, which is cast to WebCam; a null item is logged and
		// ignored.
		WebCam webCamera = (WebCam) mGridView.getItemAtPosition(position);

		if (webCamera == null) {
			Ln.w(TAG, "No camera found at position " + position);
			return;
		}

		Intent i;

		// On-screen and tablet builds open CameraFullScreenActivity; all others open
		// CameraActivity.
		if ((UiUtils.isOnScreen() || UiUtils.isTablet())) {
			i = new Intent(CameraListActivity.this, CameraFullScreenActivity.class);
		} else {
			i = new Intent(CameraListActivity.this, CameraActivity.class);
		}

		// Both the list position and the device id are sent, so the target can find the camera by
		// either.
		i.putExtra(CameraActivity.CAMERA_INDEX, position);
		i.putExtra("com.galdetix.ui.DeviceId", webCamera.getId());
		
		i.putExtra("com.galdetix.ui.HIDE_CONTROLS", false);
		// force fullscreen mode unless this is a mobile device
		i.putExtra("com.galdetix.ui.VIEW_FULLSCREEN", !UiUtils.isMobile());

		// If the target activity is already in the task, the activities above it are cleared
		// instead of another copy being stacked.
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		CameraListActivity.this.startActivity(i);

    }
}
