/*
 * Shows a single camera view by hosting a CameraFragment and routing input and connection events
 * to it. onCreate attaches the fragment with fixed arguments. Once the room's device lists are
 * ready, setUp resolves the room on the UI thread and either returns home or marks the fragment's
 * room as ready. D-pad keys and room key commands become pan, tilt, zoom, camera-switch and preset
 * calls on the fragment; director-connected and timeout callbacks are forwarded to it too.
 */
package com.galdetix.security.activity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;

import com.galdetix.commonui.activity.DeviceActivity;
import com.galdetix.commonui.fragment.CameraFragment;
import com.galdetix.commonui.util.UiUtils;
import com.galdetix.connection.ConnectionBroker;
import com.galdetix.director.data.Project;
import com.galdetix.director.data.Room;
import com.galdetix.security.R;
import com.galdetix.util.RoomKeyCommand;
import com.google.inject.Inject;

public class CameraActivity extends DeviceActivity {

    /**
     * Intent extra key for the camera's position in the list; CameraListActivity.viewCamera sets
     * it when launching this activity.
     */
    public static final String CAMERA_INDEX = "com.galdetix.ui.CAMERA_INDEX";

    /**
     * One fragment instance is created with the activity, and every callback below talks to this
     * same object.
     */
    private final CameraFragment cameraFragment = new CameraFragment();

    @Inject private ConnectionBroker mBroker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are set before the replace transaction below, because a fragment's arguments
        // cannot be changed once it is attached.
        Bundle b = new Bundle();

        // Controls stay visible and the view is not forced full screen in this activity.
        b.putBoolean("com.galdetix.ui.HIDE_CONTROLS", false);
        b.putBoolean("com.galdetix.ui.VIEW_FULLSCREEN", false);

        cameraFragment.setArguments(b);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Using replace rather than add leaves exactly one fragment in the container, even if one
        // is already there when the activity is recreated.
        ft.replace(R.id.flIpCameraContainer, cameraFragment);
        ft.commit();
    }

    @Override
    protected void onRoomDeviceListsReady(Room room) {
        // Posting to the UI thread lets setUp touch the fragment safely, whichever thread delivers
        // this callback.
        runOnUiThread(new Runnable(){

            @Override
            public void run() {
                setUp();
            }

        });
    }

    private void setUp() {
        // If _roomId matches a room in the current project, that room becomes current; otherwise
        // the navigator keeps whatever room it already had.
        if (_roomId != null) {
            Project currentProject = _navigator.getCurrentProject();
            if (currentProject != null) {
                Room currentRoom = currentProject.roomWithID(_roomId);

                if (currentRoom != null) {
                    setCurrentRoom(currentRoom);
                }
            }
        }

        // The navigator is checked instead of the local lookup, so a room that was already current
        // still counts when _roomId is null or unmatched.
        if (_navigator.getCurrentRoom() == null) {
            onGoHome();
        } else {
            cameraFragment.setRoomReady(true);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected boolean shouldLockInPortrait() {
        // Returning false lets this screen rotate, and onConfigurationChanged then reapplies the
        // full-screen setting.
        return false;
    }
    
    @Override
    protected View getInnerContentView() {
        return _layoutInflater.inflate(R.layout.camera_activity, null);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        UiUtils.setFullScreenIfLandscapeOnPHone(this);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDirectorConnected() {
        super.onDirectorConnected();
        cameraFragment.directorConnected();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean intercept = false;
        // In navigation mode the four D-pad keys return true, so the superclass never sees them;
        // any other key, or any key outside navigation mode, goes to super.onKeyDown.
        if(cameraFragment.onNavigationMode()) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_DPAD_DOWN:
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    intercept = true;
                    break;
                default:
                    break;
            }
        }

        if(intercept){
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onRoomKeyCommand(final RoomKeyCommand.Command command) {

        if(cameraFragment == null) {
            return false;
        }

        // Navigation mode is read once, so every branch below sees the same value.
        boolean isNavMode = cameraFragment.onNavigationMode();
        // case labels are RoomKeyCommand.Command ordinals
        switch(command.ordinal()) {
            case 34:
                if(isNavMode){
                    cameraFragment.onPanLeft();
                    return true;
                }
                return false;
            case 31:
                if(isNavMode) {
                    cameraFragment.onPanRight();
                    return true;
                }
                return false;
            case 25:
                if(isNavMode) {
                    cameraFragment.onTiltUp();
                    return true;
                }
                return false;
            case 28:
                if(isNavMode) {
                    cameraFragment.onTiltDown();
                    return true;
                }
                return false;
            case 17:
                cameraFragment.onZoomInClicked();
                return true;
            case 20:
                cameraFragment.onZoomOutClicked();
                return true;
            case 11:
                cameraFragment.onCameraNextClicked();
                return true;
            case 14:
                cameraFragment.onCameraPreviousClicked();
                return true;
            // Nine consecutive ordinals all go to the preset path.
            case 56:
            case 57:
            case 58:
            case 59:
            case 60:
            case 61:
            case 62:
            case 63:
            case 64: {
                // the preset number follows the first underscore of the command name
                String[] parts = command.toString().split("_");
                // For a command name such as X_4, split gives ["X", "4"] and the preset is 4; a
                // name without a numeric second token throws NumberFormatException or
                // ArrayIndexOutOfBoundsException.
                int presetNum = Integer.parseInt(parts[1]);
                return cameraFragment.onSetPreset(presetNum);
            }
            default:
                return false;
        }
    }

	@Override
	public void onTimeoutConnect() {
        // A connect timeout pauses the fragment, and the matching disconnect timeout resumes it.
        cameraFragment.pause();
	}

	@Override
	public void onTimeoutDisconnect() {
        cameraFragment.resume();
	}
}
