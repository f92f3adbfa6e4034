/*
 * Shows one room camera full screen inside a CameraFragment and layers three modes over it: plain
 * view, a settings bar with scale and video/image buttons, and a guide panel with instructions.
 * onCreate resolves the camera from the intent, wires the views and adds the fragment. After that,
 * key-up room commands, fragment callbacks (display items, animations, focus, prev/next) and new
 * intents drive it. The fields _mode, _postMode, _updateLayoutAfterAnimation and
 * _animationInProgress link mode changes to the fragment's control animation: a toggle starts the
 * animation, and onStopAnimation applies the pending mode. Every camera switch commits a new
 * fragment instance, and the listeners added in onResume are removed in onPause.
 */
package com.galdetix.security.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.otto.Subscribe;

import com.galdetix.bus.BusProvider;
import com.galdetix.commonui.cam.CameraDisplayObject;
import com.galdetix.commonui.cam.CameraPreferencesManager;
import com.galdetix.commonui.fragment.CameraFragment;
import com.galdetix.commonui.navigator.Navigator;
import com.galdetix.commonui.util.GenericTimer;
import com.galdetix.commonui.util.KeyboardMap;
import com.galdetix.commonui.util.ReturnHomeUtil;
import com.galdetix.commonui.util.UiUtils;
import com.galdetix.corelib.os.ScreensaverUtils;
import com.galdetix.director.Control4Director;
import com.galdetix.director.Director;
import com.galdetix.director.data.DirectorProject;
import com.galdetix.director.data.DirectorRoom;
import com.galdetix.director.data.Room;
import com.galdetix.director.device.Device;
import com.galdetix.director.device.WebCam;
import com.galdetix.factory.BroadcastFactory;
import com.galdetix.net.data.C4Error;
import com.galdetix.security.R;
import com.galdetix.service.PreferenceService;
import com.galdetix.util.Ln;
import com.galdetix.util.RoomKeyCommand;
import com.google.inject.Inject;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import roboguice.activity.RoboFragmentActivity;
import roboguice.inject.InjectExtra;

/**
 * Activity that displays just one camera on the screen
 */

public class CameraFullScreenActivity extends RoboFragmentActivity implements CameraFragment.DisplayItemsListener, Director.DirectorListener, GenericTimer.GenericTimerListeners, ReturnHomeUtil.ReturnHomeListener
{

    /**
     * Hides the on-screen buttons and then opens the guide screen once the fragment reports them
     * gone. onPreExecute cancels the fragment's display timer and toggles the controls off.
     * doInBackground polls the fragment every FADE_CHECK milliseconds on a pool thread.
     * onPostExecute, back on the UI thread, calls toggleGuideScreen and clears _displayAsync.
     * While the instance is stored in _displayAsync, both the guide key and the continue button do
     * nothing.
     */
    public class DisplayAsync extends AsyncTask<Void,Integer,Void> {

        @Override
        protected void onCancelled() {
            // onPostExecute does not run after a cancel, so clearing the reference here is what
            // lets the guide key and the continue button work again.
            _displayAsync = null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            cameraFragment.removeDisplayTimer();
            cameraFragment.toggleControlMode();

        }

        @Override
        protected Void doInBackground(Void... params) {
            // The loop ends either when the buttons are no longer displayed or when cancel() is
            // requested; an interrupt during the sleep is swallowed and the loop simply checks
            // again.
            while(cameraFragment.areButtonsDisplayed() && !isCancelled()) {
                try {
                    Thread.sleep(CameraFullScreenActivity.FADE_CHECK);
                } catch (InterruptedException e) {}
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The loop only ends normally once the buttons are gone, so toggleGuideScreen skips
            // its own hide-buttons step and goes straight to guide mode.
            toggleGuideScreen();
            _displayAsync = null;
        }
    };

	private static final String TAG = "CamerasFullScreen";
	/**
	 * Image levels for the show-guide checkbox button; FOCUS_CHECKED_CHECKED is used only while
	 * that button has focus and the guide flag is off.
	 */
	private static final int EMPTY_CHECKBOX = 1;
	private static final int CHECKED_CHECKBOX = 0;
	private static final int FOCUS_CHECKED_CHECKED = 2;
	/**
	 * Selectors for setViewMessage; MOVIE_IMAGE_TYPE is also passed to the fragment as its initial
	 * focus type in setCamera.
	 */
	private static final int MOVIE_IMAGE_TYPE = 0;
	private static final int SCALE_TYPE = 1;
	/**
	 * Poll interval in milliseconds for DisplayAsync.
	 */
	private static final long FADE_CHECK = 100;
    // fragment that manages the video part.
    private CameraFragment cameraFragment;
    // camera index to show
    @InjectExtra(optional=true, value=CAMERA_INDEX) private int _cameraIndex = -1;
    // camera web device
    private WebCam _webCam;
    /**
     * Serves both as an intent extra and as a saved-state key. When true, the prev/next buttons
     * get no click listeners even if the room has several cameras.
     */
    public static final String HIDE_HEADER = "com.galdetix.ui.HIDE_HEADER";
    //hide controls once multiple camera displays
    @InjectExtra(optional=true, value=HIDE_HEADER) private boolean _hideHeader = false;
    private ImageButton _closeButton;
    private ImageButton _prevButton;
    private ImageButton _nextButton;
    private ImageButton _scaleButton;
    private ImageView _guideView;
    private ImageButton _movieImageButton;
    private LinearLayout _layout_guide;
    private LinearLayout _layout_bottom;
    private LinearLayout _layout;
    /**
     * The header layout's background as inflated. Each mode moves this single Drawable to the
     * panel it shows and clears the other panels with resource 0.
     */
    private Drawable _originalBackground;
    private TextView    _titleView;
    private TextView    _messageView;
    private TextView    _cameraNameText;
    private TextView    _previousNextText;
    private TextView    _panTiltHomeText;
    private TextView    _zoomText;
    private TextView    _settingsText;
    private TextView    _presetsText;
    private TextView    _guideText;
    private TextView    _showGuideText;
    private TextView    _instructionsView;
    private ImageButton _continueButton;
    private ImageButton _showGuideButton;

	/**
	 * setCamera writes the current room index back into the activity's own intent under this key,
	 * together with the page-flip, timeout and device extras.
	 */
	public static final String   CAMERA_INDEX = "com.galdetix.ui.CAMERA_INDEX";

    // used to track which camera is being dispplayed when the activity is restarted in the onNew
    private int _originalCameraIndex = -1;
    
    /**
     * When null, the guide flag is forced off in onCreate, and the show-guide checkbox click does
     * nothing.
     */
    @Inject PreferenceService mPreferences;
    // true to flip through cameras after a specified amount of time
    public static final String PAGE_FLIP = "com.galdetix.ui.PAGE_FLIP";
	/**
	 * Overwritten from every intent by processIntentData, defaulting to false, and cleared by
	 * turnOffPageFlip.
	 */
	@InjectExtra(optional=true, value=PAGE_FLIP) private boolean _pageFlip = false;
    // timeout before flipping to the next video camera.
    public static final String  TIME_OUT = "com.galdetix.ui.TIME_OUT";
	/**
	 * Handed unchanged to the fragment's page-flip timer; 0 when the extra is absent.
	 */
	@InjectExtra(optional=true, value=TIME_OUT) private int _pageFlipTimeout = 0;
	
	/**
	 * Built in onCreate, added to the navigator in onResume and removed in onPause.
	 */
	private Navigator.NavigatorListener mNavigatorListener;
	
	// room id passed.
    @Nullable@InjectExtra(optional=true, value="com.galdetix.ui.RoomId") protected Integer _roomId;
    // device category passed.
    @Nullable@InjectExtra(optional=true, value="com.galdetix.ui.DeviceCategory") protected Integer _deviceCategory;
    // device id passed. Used if camera_index not passed.
    @InjectExtra("com.galdetix.ui.DeviceId") protected int _deviceId;

    @Inject protected Navigator _navigator;
    @Inject protected Control4Director _director;
    /**
     * Read once in onCreate. Index arithmetic elsewhere asks the navigator again, but
     * onDisplayItems uses this cached room for its camera count.
     */
    private Room         _currentRoom;
    
    /**
     * Non-null only while preset digits are being typed; cancelPreset dismisses it and sets it
     * back to null.
     */
    private GenericTimer _presetTimer = null;
    /**
     * Digits typed so far, parsed by onDone. For example, typing 1 and then 2 builds "12", which
     * selects preset 12.
     */
    private String       _presetString = "";
    /**
     * Milliseconds of quiet after the last digit before the typed preset is applied.
     */
    private long         _dismissPresetTime = 2000;
    
    /**
     * VIEW_MODE shows the header; SETTINGS_MODE shows the bottom bar and puts the fragment in edit
     * mode; GUIDE_MODE shows the guide panel.
     */
    private static final int VIEW_MODE = 0;
    private static final int SETTINGS_MODE = 1;
    private static final int GUIDE_MODE = 2;

    /**
     * Set through changeBackgroundResource, which also moves the background, and set directly by
     * the continue button.
     */
    private int          _mode = VIEW_MODE;
    /**
     * Mode that onStopAnimation applies when _updateLayoutAfterAnimation is true; both toggles set
     * it to VIEW_MODE when leaving their screen.
     */
    private int          _postMode = VIEW_MODE;
    /**
     * Lets onResume open the guide automatically until toggleGuideScreen has entered guide mode
     * once.
     */
    private boolean      _showOneTime = true;
    /**
     * Loaded from the preference and forced false in page-flip mode. When true, onResume may open
     * the guide and the checkbox shows EMPTY_CHECKBOX.
     */
    private boolean      _showGuideView = true;
    /**
     * Consumed and reset by onStopAnimation.
     */
    private boolean      _updateLayoutAfterAnimation = false;
    /**
     * Set by onStartAnimation and cleared at the end of onStopAnimation; both toggles return false
     * while it is set.
     */
    private boolean      _animationInProgress = false;

    /**
     * Records whether the previous intent was a page-flip one; processIntentData combines it with
     * _originalCameraIndex to choose how to switch cameras.
     */
    private boolean      _oldPageFlip = false;
    /**
     * Non-null from the moment the guide key starts a DisplayAsync until that task finishes or is
     * cancelled.
     */
    private volatile DisplayAsync _displayAsync;
	/**
	 * Created only on non-mobile devices; every use checks for null.
	 */
	private ReturnHomeUtil _returnHomeTimer = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// processIntentData calls setters on this instance and finishes the activity when it is
		// null, so the fragment must exist before the intent is read.
		cameraFragment = new CameraFragment();
		
        // A saved value replaces the injected HIDE_HEADER extra.
        if(savedInstanceState != null){
        	_hideHeader = savedInstanceState.getBoolean(HIDE_HEADER, false);
        }
        
		createNavigatorListener();

        Intent intent = getIntent();
        if (intent != null)
        {
        	// A false result means the activity is already finishing, either because the fragment
        	// is missing or because a page-flip device is not in the room, so setup stops here.
        	if (!processIntentData(intent))
        		return;
        }

    	_currentRoom = _navigator.getCurrentRoom();
        if (_navigator == null) {
            return;
        }

    	// processIntentData has already replaced _cameraIndex with the room position of the
    	// DeviceId extra. For example, a device that is third in the room gives index 2 and
    	// cameraAt(2). A device not in the room gives -1, and the project-wide lookup by _deviceId
    	// runs instead.
    	if (_cameraIndex > -1) {
    	    if ( _currentRoom != null) {
    	        _webCam = _navigator.getCurrentRoom().cameraAt(_cameraIndex);
    	    }
    	}
    	else if (_deviceId > 0)
    	{
            DirectorProject project = (DirectorProject)_navigator.getCurrentProject();
            if (project != null)
            {
                _webCam = project.getCameraById(_deviceId);
            }
    	}
        // When neither route yields a camera, the activity closes before any layout is inflated.
        if (_webCam == null) {
            finish();
            return;
        }
    	

        // The fragment starts in video mode only when the camera supports streaming.
        cameraFragment.setMovieMode(_webCam.isStreamingSupported());

		cameraFragment.setScaleType(ImageView.ScaleType.CENTER_CROP);

		cameraFragment.getCameraPreferences();

		setContentView(R.layout.camera_fullscreen_activity);
		
        _prevButton = (ImageButton) findViewById(R.id.camera_previous);
        _nextButton = (ImageButton) findViewById(R.id.camera_next);
        _closeButton = (ImageButton) findViewById(R.id.close_btn);
        if (_closeButton != null) {
            _closeButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view) {
                    onBackPressed();
                }
            });
        }
    	_scaleButton = (ImageButton) findViewById(R.id.scale_button);
    	_guideView = (ImageView) findViewById(R.id.guide_view);
    	_movieImageButton = (ImageButton) findViewById(R.id.movie_image_button);
    	_instructionsView = (TextView) findViewById(R.id.instructions_text);
        cameraFragment.setScaleButton(_scaleButton);
        cameraFragment.setMovieImageButton(_movieImageButton);
    	_titleView = (TextView) findViewById(R.id.camera_name);
    	if (_titleView != null && _webCam != null) {
    		_titleView.setText(_webCam.getName());
    	}
    	_messageView = (TextView) findViewById(R.id.message_text);
    	if (_messageView != null) {
    	    _messageView.setText("");
    	}
    	if (_instructionsView != null) {
    	    _instructionsView.setText(R.string.sec_instructions);
    	}
        _cameraNameText = (TextView) findViewById(R.id.camera_name_text);
        _previousNextText = (TextView) findViewById(R.id.previous_next_text);
        _panTiltHomeText = (TextView) findViewById(R.id.pan_tilt_home_text);
        _zoomText = (TextView) findViewById(R.id.zoom_text);
        _settingsText = (TextView) findViewById(R.id.settings_text);
        _presetsText = (TextView) findViewById(R.id.presets_text);
        _guideText = (TextView) findViewById(R.id.guide_text);
        _showGuideText = (TextView) findViewById(R.id.show_guide_text);
        _continueButton = (ImageButton) findViewById(R.id.continue_button);
        _showGuideButton = (ImageButton) findViewById(R.id.show_guide_button);
        if (_previousNextText != null) {
            _previousNextText.setText(R.string.sec_camera_previous_next);
        }
        if (_panTiltHomeText != null) {
            _panTiltHomeText.setText(R.string.sec_camera_pan_tilt_home);
        }
        if (_zoomText != null) {
            _zoomText.setText(R.string.sec_camera_zoom);
        }
        if (_settingsText != null) {
            _settingsText.setText(R.string.sec_camera_settings);
        }
        if (_presetsText != null) {
            _presetsText.setText(R.string.sec_camera_presets);
        }
        if (_guideText != null) {
            _guideText.setText(R.string.sec_camera_guide);
        }
        if (_showGuideText != null) {
            _showGuideText.setText(R.string.sec_camera_show_guide);
        }
        if (_continueButton != null) {
            _continueButton.setOnClickListener(mOnClickListener);
        }
        if (_showGuideButton != null) {
            _showGuideButton.setOnClickListener(mOnClickListener);
            _showGuideButton.setOnFocusChangeListener(mOnFocusChangeListener);
        }
    	_layout = (LinearLayout) findViewById(R.id.fullscreen_layout);
    	_layout_bottom = (LinearLayout) findViewById(R.id.bottom_layout);
    	_layout_guide = (LinearLayout) findViewById(R.id.fullscreen_guide_layout);
    	// Captured once; changeBackgroundResource and restoreHeader reuse this same Drawable on
    	// whichever layout is active.
    	_originalBackground = _layout.getBackground();
    	
    	// Prev/next only get click listeners when a room index is known, the room has more than
    	// one camera and the header is not hidden; tablets then show them enabled. Otherwise,
    	// tablets with a visible header show them disabled and all other devices make them
    	// invisible.
    	if (_cameraIndex >= 0 && _currentRoom != null && _currentRoom.numCameras() > 1 && !_hideHeader) {
            _prevButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onCameraPreviousClicked();
                }
            });
            _nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onCameraNextClicked();
                }
            });
            if (UiUtils.isTablet()) {
                setupNextPrevButtons(true);
            }
    	}
    	else {
    	    if (UiUtils.isTablet() && !_hideHeader) {
    	        setupNextPrevButtons(false);
    	    }
    	    else {
    	        _prevButton.setVisibility(View.INVISIBLE);
    	        _nextButton.setVisibility(View.INVISIBLE);
    	    }
    	}
		// The guide panel starts hidden; onResume may switch into guide mode.
		_layout_guide.setVisibility(View.GONE);	
		
		if (_scaleButton != null) {
		    _scaleButton.setOnFocusChangeListener(mScaleFocusChangeListener);
		}
		if (_movieImageButton != null) {
	        _movieImageButton.setOnFocusChangeListener(mMovieImageFocusChangeListener);
		}
		
        // In page-flip mode the screen is kept awake. Otherwise the starting camera is remembered
        // so that isDone can relaunch it.
        if (_pageFlip) {
            turnScreenSaverOff();
        }
        else
        {
            _originalCameraIndex = _cameraIndex;
        }
        
        // Up, left and down focus moves stay on the scale button, and up, right and down stay on
        // the movie button, so D-pad focus can only move sideways between these two.
        _scaleButton.setNextFocusUpId(_scaleButton.getId());
        _scaleButton.setNextFocusLeftId(_scaleButton.getId());
        _scaleButton.setNextFocusDownId(_scaleButton.getId());
        _movieImageButton.setNextFocusUpId(_movieImageButton.getId());
        _movieImageButton.setNextFocusRightId(_movieImageButton.getId());
        _movieImageButton.setNextFocusDownId(_movieImageButton.getId());

        cameraFragment.setDisplayItemCallback(this);
		cameraFragment.setupScaleButton();
		cameraFragment.setupMovieImageButton();
        if (mPreferences != null) {
            _showGuideView = mPreferences.getHideCameraOSDInstructions(this);
        }
        else {
        	_showGuideView = false;
        }
        // Page-flip cycling never opens the guide, whatever the preference says.
        if (_pageFlip) {
            _showGuideView = false;
        }
        
        _showGuideButton.setImageLevel(_showGuideView ? EMPTY_CHECKBOX : CHECKED_CHECKBOX);
        if(!UiUtils.isMobile()) {
            // The return-home timer reports back to this activity through ReturnHomeListener.
            _returnHomeTimer = new ReturnHomeUtil(this, _director, this);
        }

		// The fragment is committed only after its callbacks and buttons are set, at the very end
		// of setup.
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.flIpCameraContainer, cameraFragment);
		ft.commit();
	}
	
    /**
     * Only a successful reconnect does anything: it rebuilds the current camera through setCamera,
     * and only when a room index is known. All other navigator callbacks are ignored.
     */
    private void createNavigatorListener()
    {
    	mNavigatorListener = new Navigator.NavigatorListener() {
			
			@Override
			public void onReconnectStarted() {
				
			}
			
			@Override
			public void onReconnectFinished(boolean connected) {
				if(connected)
				{
					Ln.d("CamerasFullScreen", "Cameras: Reconnecting with new connection");
		    		if (_cameraIndex > -1)
		    		{
		        		setCamera (_cameraIndex);
		    		}
				}
			}
			
			@Override
			public void onReconnectCanceled() {
				
			}
			
			@Override
			public void onDisableAppExecution(int actionId, String message) {
				
			}
			
			@Override
			public void onCurrentRoomChanged(Room previousRoom, Room currentRoom) {
				
			}
			
			@Override
			public void onDirectorUpdateStarted(String message) {
				
			}
		};
    }
	
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        // The full-screen adjustment is applied before the superclass handles the new
        // configuration.
        UiUtils.setFullScreenIfLandscapeOnPHone(this);
        super.onConfigurationChanged(newConfig);
    }
    
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The view hierarchy handles the touch first. When the fragment has a gesture detector,
        // the detector's result replaces the hierarchy's result as the return value.
        boolean result = super.dispatchTouchEvent(ev);
        if (cameraFragment != null) {
            if (cameraFragment.mDetector != null)
                result = cameraFragment.mDetector.onTouchEvent(ev);
        }

        return result;
    }
    
    // logic to set modes
    private boolean toggleSettingsScreen() {
        // wait for animation to complete
        if (_animationInProgress)
            return false;
        // if already in settings mode, toggle back to viewing mode
        if (_mode == SETTINGS_MODE) {
            // Leaving settings does not change _mode here: toggleControlMode starts the fragment
            // animation, and onStopAnimation then switches to _postMode.
            _updateLayoutAfterAnimation = true;
            _postMode = VIEW_MODE;
            cameraFragment.toggleControlMode();
            return true;
        }
        // if display buttons are displayed, remove
        if (cameraFragment.areButtonsDisplayed()) {
            // Display buttons that are showing are hidden first and their auto-hide timer removed,
            // so that the next toggle brings up the settings controls instead.
            cameraFragment.toggleControlMode();
            cameraFragment.removeDisplayTimer();
            cameraFragment.setEditMode(true);
        }
        // change to settings mode and start the animation
        changeBackgroundResource(SETTINGS_MODE);
        // Runs after the mode switch. onStopAnimation then sets up the scale and movie buttons and
        // moves focus for settings mode.
        cameraFragment.toggleControlMode();
        return true;
    }

    /**
     * Works like toggleSettingsScreen but for the guide panel. Entering the guide clears
     * _showOneTime, so onResume stops opening it automatically. Returns false only while an
     * animation is running.
     */
    private boolean toggleGuideScreen() {
        // wait for animation to complete
        if (_animationInProgress)
            return false;
        
        // if already in guide mode, toggle back to viewing mode
        if (_mode == GUIDE_MODE) {
            // The return to view mode is deferred to onStopAnimation, as in the settings toggle.
            _updateLayoutAfterAnimation = true;
            _postMode = VIEW_MODE;
            cameraFragment.toggleControlMode();
            return true;
        }
        // if display buttons are displayed, remove
        if (cameraFragment.areButtonsDisplayed()) {
            cameraFragment.toggleControlMode();
        }
        // change to guide mode and start the animatio
        changeBackgroundResource(GUIDE_MODE);
        cameraFragment.toggleControlMode();
        _showOneTime = false;
        return true;
    }
    
    /**
     * Sets the mode and turns fragment edit mode on only for settings. It clears the header text
     * and background and gives the saved background to the new mode's panel: the bottom bar for
     * settings, the guide panel (plus the camera name) for the guide, and neither for view. The
     * header background itself is restored only by restoreHeader.
     */
    private void changeBackgroundResource(int newMode) {
    	_mode = newMode;
        if (cameraFragment != null) {
            cameraFragment.setEditMode(_mode == SETTINGS_MODE);
        }
        clearHeader();
        _messageView.setText("");
        if (_mode == SETTINGS_MODE) {
        	_layout_guide.setBackgroundResource(0);
        	_layout_bottom.setBackground(_originalBackground);
        }
        else if (_mode == GUIDE_MODE) {
        	_layout_bottom.setBackgroundResource(0);
        	_layout_guide.setBackground(_originalBackground);
        	_cameraNameText.setText(_webCam.getName());
        }
        else {
        	_layout_bottom.setBackgroundResource(0);
        	_layout_guide.setBackgroundResource(0);
            _titleView.setText(_webCam.getName());
        }
    }

    // true while the guide screen is shown
    @Override
    public boolean isDisplayInGuideMode() {
        return (_mode == GUIDE_MODE);
    }
    
    /**
     * Empties the title and instructions text and removes the header background; the callers
     * decide what to show next.
     */
    private void clearHeader() {
        _titleView.setText("");
        _instructionsView.setText("");
        _layout.setBackgroundResource(0);
    }
    
    /**
     * Restores the header only on on-screen devices. Unlike the view branch of
     * changeBackgroundResource, it also puts back the header background and the instructions text.
     */
    private void restoreHeader() {
        if (UiUtils.isOnScreen()) {
            changeBackgroundResource(VIEW_MODE);
            _layout.setBackground(_originalBackground);
            _titleView.setText(_webCam.getName());
            _instructionsView.setText(R.string.sec_instructions);
        }
    }
    
    /**
     * For SCALE_TYPE, the fragment's scale level selects the text: 1 gives fit-width, 0 gives
     * fit-height, and any other value gives actual size. Any other type reports video or image
     * according to the fragment's movie mode.
     */
    private void setViewMessage(int type) {
        String message = null;
        if (type == SCALE_TYPE) {
            int scaleType = cameraFragment.getScaleLevelFromType();
            if (scaleType == 1) {
                message = getString(R.string.sec_fit_width);
            }
            else if (scaleType == 0) {
                message = getString(R.string.sec_fit_height);
            }
            else {
                message = getString(R.string.sec_actual_size);
            }
        }
        else {
            message = getString(cameraFragment.getMovieMode() ? R.string.sec_mode_video : R.string.sec_mode_image);
        }
        _messageView.setText(message);
    }

    /**
     * Changes only the direct children; the group's own visibility stays as it is, and a null
     * group is ignored.
     */
    private void setVisibityViewGroup(ViewGroup group, int visibility) {
        if (group == null) {
            return;
        }
        int childCount = group.getChildCount();
        for (int i = 0; i < childCount; i++) {
            group.getChildAt(i).setVisibility(visibility);
        }
    }
    
    /**
     * The message is refreshed on focus loss as well as focus gain.
     */
    private View.OnFocusChangeListener mScaleFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            setViewMessage(SCALE_TYPE);
        }
    };
    private View.OnFocusChangeListener mMovieImageFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            setViewMessage(MOVIE_IMAGE_TYPE);
        }
    };

    /**
     * The checkbox has three states: EMPTY_CHECKBOX whenever _showGuideView is true; otherwise
     * FOCUS_CHECKED_CHECKED while focused and CHECKED_CHECKBOX when not.
     */
    private View.OnFocusChangeListener mOnFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                _showGuideButton.setImageLevel(_showGuideView ? EMPTY_CHECKBOX : FOCUS_CHECKED_CHECKED);
            }
            else {
                _showGuideButton.setImageLevel(_showGuideView ? EMPTY_CHECKBOX : CHECKED_CHECKBOX);
            }
        }
    };

    /**
     * Any click that is not the continue button is treated as the show-guide checkbox.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == _continueButton) {
                // Continue is ignored while a DisplayAsync is pending. Otherwise it drops typed
                // digits, toggles the guide and sets VIEW_MODE at once, whether or not the toggle
                // ran.
                if (_displayAsync == null) {
                    cancelPreset();
                    toggleGuideScreen();
                    _mode = VIEW_MODE;
                }
            }
            else {
                // The checkbox only acts on on-screen devices with a preference service. It flips
                // the flag, shows the focused image level and stores the new value.
                if (mPreferences != null && UiUtils.isOnScreen()) {
                    _showGuideView = !_showGuideView;
                    _showGuideButton.setImageLevel(_showGuideView ? EMPTY_CHECKBOX : FOCUS_CHECKED_CHECKED);
                    mPreferences.setHideCameraOSDInstructions(_showGuideView);
                }
            }
        }
    };

    /**
     * Image level 0 is the enabled look and level 1 the disabled look.
     */
    private void setupNextPrevButtons(boolean bEnable) {
        _prevButton.setImageLevel(bEnable ? 0 : 1);
        _prevButton.setEnabled(bEnable);
        _nextButton.setImageLevel(bEnable ? 0 : 1);
        _nextButton.setEnabled(bEnable);
    }
    
    // create a timer the size of the preset length and then fire the preset.
    private boolean startPreset(String value) {
        // append the new digit
        // no 0 at beginning
        if (value.equals("0") && TextUtils.isEmpty(_presetString))
            return false;

        // A leading zero has been rejected above, so "0" followed by "7" builds "7", while "1"
        // then "0" builds "10".
        _presetString = _presetString + value;
        // bump up the timer.
        if (_presetTimer == null) {
            // The first digit starts the timer with this activity as listener; each later digit
            // restarts it, so the wait counts from the last digit.
            _presetTimer = GenericTimer.start(_dismissPresetTime, TimeUnit.MILLISECONDS, this);
        }
        else {
            _presetTimer.restart();
        }
        return true;
    }

    // clear the typed preset and dismiss its timer
    private void cancelPreset() {
        // set the string back to nothing
        _presetString = "";

        // get rid of the timer
        if (_presetTimer != null) {
            // Reset to null so that the next digit starts a new timer.
            _presetTimer.dismiss();
            _presetTimer = null;
        }
    }

	@Override
	public void onResume() {
		// Registers the dream receiver, the navigator listener, the director listener and the bus;
		// onPause undoes each of these and pauses the return-home timer.
		super.onResume();
		
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_DREAMING_STARTED);
        filter.addAction(Intent.ACTION_DREAMING_STOPPED);
        registerReceiver(mDreamStateReceiver, filter);
        
	    _navigator.addNavigatorListener(mNavigatorListener);

        if (cameraFragment != null) {
        	// On on-screen devices the buttons are handed to the fragment again, and the guide
        	// opens when it has not been shown yet and the flag allows it.
        	if(UiUtils.isOnScreen()) {
        		cameraFragment.setMovieImageButton(_movieImageButton);
        		cameraFragment.setScaleButton(_scaleButton);
        		if (_showOneTime && _showGuideView) {
        		    // Switches the mode and backgrounds directly, without starting the control
        		    // animation.
        		    changeBackgroundResource(GUIDE_MODE);
        		}
        	}
        }
	    _director.addDirectorListener(this);
        if(_returnHomeTimer != null) {
            _returnHomeTimer.resume();
        }

        BusProvider.getBus().register(this);
	}
	
	/**
	 * Bus event: the activity closes when the room's on-screen display becomes hidden, but only on
	 * on-screen devices.
	 */
	@Subscribe public void onOsdVisibilityChanged(DirectorRoom.OsdVisibilityChangedEvent event)
	{
		if(UiUtils.isOnScreen() && !event.isVisible()) 
		{
			// finish is posted through runOnUiThread, so it runs on the UI thread whichever thread
			// delivers the event.
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					finish();
				}
			});
		}
	}
	
	@Override
	public void onPause() {
	    if(_returnHomeTimer != null) {
	        _returnHomeTimer.pause();
	    }

	    super.onPause();
        unregisterReceiver(mDreamStateReceiver);
        if (cameraFragment != null) {
        	cameraFragment.setSuspendVideoUpdate(false);
        }
	    _navigator.removeNavigatorListener(mNavigatorListener);
        // Dropping typed digits also dismisses the preset timer, so onDone cannot fire while the
        // activity is paused.
        cancelPreset();
	    _director.removeDirectorListener(this);
		BusProvider.getBus().unregister(this);
	}

	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // escape ends page flip mode and closes the activity
        if (keyCode == KeyEvent.KEYCODE_ESCAPE) {
            if (cameraFragment != null) {
                if (cameraFragment.pageFlip()) {
                    cameraFragment.removePageFlipTimer();
                    finish();
                    return true;
                }
            }
        }

        // Every other key press, and escape outside page-flip mode, ends page-flip mode before
        // normal key handling, so any key stops the cycling.
        turnOffPageFlip();
        return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Actions run on key release: KeyboardMap turns the key code into a room command, and a
		// handled command consumes the key.
		RoomKeyCommand.Command command = KeyboardMap.translateKeyToRoomCommand(keyCode);
		Ln.d("CamerasFullScreen", "Key released: " + keyCode + " : " + event.getCharacters() + "    Command: " + command);
		boolean ret = false;
		if (command != null) {
			ret = onRoomKeyCommand(command);
		}
		return ret ? true : super.onKeyUp(keyCode, event);
	}
	
	// commands are matched by their position in RoomKeyCommand.Command
	public boolean onRoomKeyCommand(RoomKeyCommand.Command command)
    {
        // if camera isn't set, don't process until it is
        if (cameraFragment == null || cameraFragment.hideControls()) {
            // While the fragment hides its controls, no command is handled and every key goes to
            // the superclass.
            return false;
        }

        // Cases match the enum constants' ordinal positions, so reordering RoomKeyCommand.Command
        // changes which action each key triggers.
        switch (command.ordinal())
        {
            case 25: {
                // tilt up
                cancelPreset();
                // Movement commands act only in view mode and only while the fragment reports no
                // errors; otherwise the command falls through to the shared cancel at the end.
                if (_mode == VIEW_MODE && !cameraFragment.checkForErrors()) {
                    cameraFragment.onTiltUp();
                    return true;
                }
                break;
            }
            case 28: {
                // tilt down
                cancelPreset();
                if (_mode == VIEW_MODE && !cameraFragment.checkForErrors()) {
                    cameraFragment.onTiltDown();
                    return true;
                }
                break;
            }
            case 34: {
                // pan left
                cancelPreset();
                if (_mode == VIEW_MODE && !cameraFragment.checkForErrors()) {
                    cameraFragment.onPanLeft();
                    return true;
                }
                break;
            }
            case 31: {
                // pan right
                cancelPreset();
                if (_mode == VIEW_MODE && !cameraFragment.checkForErrors()) {
                    cameraFragment.onPanRight();
                    return true;
                }
                break;
            }
            // Hides the displayed buttons and forces view mode at once, without waiting for the
            // animation.
            case 39: {
                cancelPreset();
                if (cameraFragment.areButtonsDisplayed()) {
                    cameraFragment.toggleControlMode();
                    // fall back to view mode when removing displays
                    changeBackgroundResource(VIEW_MODE);
                    return true;
                }
                break;
            }
            // This case does not clear typed digits when it acts; when it does not act, the cancel
            // after the switch clears them.
            case 24: {
                // camera home position
                if (_mode == VIEW_MODE && !cameraFragment.checkForErrors()) {
                    onHome();
                    return true;
                }
                break;
            }
            // Camera switching works in any mode and always consumes the key.
            case 14: {
                // change tiles.
                cancelPreset();
                onCameraNextClicked();
                return true;
            }
            case 11: {
                cancelPreset();
                onCameraPreviousClicked();
                return true;
            }
            case 17: {
                // zoom in
                cancelPreset();
                // Zoom also works in settings mode, unlike pan and tilt.
                if (!cameraFragment.checkForErrors() && (_mode == VIEW_MODE || _mode == SETTINGS_MODE)) {
                    cameraFragment.onZoomInClicked();
                    return true;
                }
                break;
            }
            case 20: {
                // zoom out
                cancelPreset();
                if (!cameraFragment.checkForErrors() && (_mode == VIEW_MODE || _mode == SETTINGS_MODE)) {
                    cameraFragment.onZoomOutClicked();
                    return true;
                }
                break;
            }
            case 1: {
                // settings screen
                cancelPreset();
                // A false result from the toggle, which happens during an animation, lets the key
                // pass on to the superclass.
                if ((_mode == VIEW_MODE || _mode == SETTINGS_MODE) && toggleSettingsScreen()) {
                    return true;
                }
                break;
            }
            case 68: {
                // go to the typed preset right away
                if (_mode == VIEW_MODE && !cameraFragment.checkForErrors()) {
                    onDone();
                    return true;
                }
                break;
            }
            case 56:
            case 57:
            case 58:
            case 59:
            case 60:
            case 61:
            case 62:
            case 63:
            case 64:
            case 65: {
                // digit keys, the digit follows the '_' in the command name
                if (!cameraFragment.checkForErrors() && (_mode == VIEW_MODE || _mode == SETTINGS_MODE)) {
                    // The piece after the first underscore in the constant's name is appended as
                    // the digit. startPreset returns false for a leading zero, and the key then
                    // goes to the superclass.
                    String sArray[] = command.toString().split("_");
                    return startPreset(sArray[1]);
                }
                break;
            }
            case 23: {
                // guide screen
                cancelPreset();
                // The guide key acts only from view or guide mode.
                if (_mode != VIEW_MODE && _mode != GUIDE_MODE)
                    break;

                // Nothing happens while a DisplayAsync is pending. In view mode with buttons
                // showing, DisplayAsync hides them and opens the guide afterwards; otherwise the
                // guide toggles directly.
                if (_displayAsync == null) {
                    if (_mode == VIEW_MODE && cameraFragment.areButtonsDisplayed()) {
                        _displayAsync = new DisplayAsync();
                        _displayAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        return true;
                    }
                    else if (toggleGuideScreen()) {
                        return true;
                    }
                }
                break;
            }
            default:
                break;
        }
        // Any command that is not handled drops the typed digits, so a preset number must be typed
        // without other keys in between. The digit case returns before reaching this line.
        cancelPreset();
        return false;
    }

    /**
     * Fragment prev/next requests take the same path as the keys and buttons.
     */
    @Override
    public void onPreviousSelected() {
        onCameraPreviousClicked();
    }
    
    @Override
    public void onNextSelected() {
        onCameraNextClicked();
    }

    @Override
    public void onSetFocus() {
        // Focus is set only on on-screen devices: in settings, focus type 0 selects the scale
        // button and 1 the movie button, each with its message; in guide mode the continue button
        // gets focus.
        if (!UiUtils.isOnScreen()) {
            return;
        }
        if (_mode == SETTINGS_MODE) {
            if (cameraFragment.getFocusType() == 0) {
    	        if (_scaleButton != null) {
    	            _scaleButton.setFocusable(true);
    	            _scaleButton.requestFocus();
    	            setViewMessage(SCALE_TYPE);
    	        }
    	    }
    	    else if (cameraFragment.getFocusType() == 1) {
    	        if (_movieImageButton != null) {
    	            _movieImageButton.setFocusable(true);
    	            _movieImageButton.requestFocus();
                    setViewMessage(MOVIE_IMAGE_TYPE);
    	        }
    	    }
        }
        else if (_mode == GUIDE_MODE) {
            if (_continueButton != null) {
                _continueButton.setFocusable(true);
                _continueButton.requestFocus();
            }
        }
    }

    @Override
    public void onDisplayItems(int id) {
        if (cameraFragment == null) {
            return;
        }

        // previous/next buttons
        int visible = UiUtils.isTablet() ? id : View.GONE;

        if (UiUtils.isTablet() && _currentRoom.numCameras() <= 1) {
            visible = View.GONE;
        }

        _nextButton.setVisibility(cameraFragment.hideControls() ? View.GONE : visible);
        _prevButton.setVisibility(cameraFragment.hideControls() ? View.GONE : visible);
        _closeButton.setVisibility(UiUtils.isTablet() && !cameraFragment.hideControls() ? View.VISIBLE : View.GONE);
        _titleView.setVisibility(_mode != SETTINGS_MODE && _mode != GUIDE_MODE
                                             && !cameraFragment.hideControls() ? id : View.GONE);
        _messageView.setVisibility(_mode != GUIDE_MODE && _mode != VIEW_MODE
                                               && !cameraFragment.hideControls() ? id : View.GONE);
        if (UiUtils.isTablet()) {
            // On tablets this amounts to: shown only when not page-flipping and the fragment is in
            // edit mode. Other devices show the scale button only in settings mode.
            _scaleButton.setVisibility(!_pageFlip && (_pageFlip || cameraFragment.getEditMode())
                    && !cameraFragment.hideControls() ? id : View.GONE);
        }
        else {
            _scaleButton.setVisibility(_mode != GUIDE_MODE && _mode != VIEW_MODE
                                                   && !cameraFragment.hideControls() ? id : View.GONE);
        }
        _layout_bottom.setVisibility(_mode != GUIDE_MODE && _mode != VIEW_MODE
                                                   && !cameraFragment.hideControls() ? id : View.GONE);
        _layout_guide.setVisibility(_mode != SETTINGS_MODE && _mode != VIEW_MODE
                                                   && !cameraFragment.hideControls() ? id : View.GONE);
        // The header layout follows id only in view mode and ignores hideControls.
        _layout.setVisibility(_mode != SETTINGS_MODE && _mode != GUIDE_MODE ? id : View.GONE);
        
        // The guide hint and instructions follow id only on non-tablets in view mode.
        int guide_visible = (UiUtils.isTablet() || _mode == SETTINGS_MODE || _mode == GUIDE_MODE)
                ? View.GONE : id;
        
        _guideView.setVisibility(cameraFragment.hideControls() ? View.GONE : guide_visible);
        _instructionsView.setVisibility(cameraFragment.hideControls() ? View.GONE : guide_visible);

        // The video/image button never shows for a non-streaming camera; on on-screen devices it
        // also shows only in settings mode.
        if (UiUtils.isOnScreen()) {
            visible = !_webCam.isStreamingSupported() ? View.GONE
                    : (_mode == GUIDE_MODE || _mode == VIEW_MODE) ? View.GONE : id;
        }
        else {
            visible = !_webCam.isStreamingSupported() ? View.GONE : id;
        }

        _movieImageButton.setVisibility(cameraFragment.hideControls() ? View.GONE : visible);
        
        // The guide panel's children are set separately from the panel, and they follow id only in
        // guide mode.
        visible = _mode == GUIDE_MODE && !cameraFragment.hideControls() ? id : View.GONE;
        setVisibityViewGroup(_layout_guide, visible);
        // During page-flipping, on-screen devices let the fragment close the buttons automatically
        // only in view mode, while tablets always do. The fragment status is hidden under the
        // guide.
        if (UiUtils.isOnScreen()) {
            if (id == View.VISIBLE && _pageFlip) {
                cameraFragment.setCloseButtonsAutomatically(_mode == VIEW_MODE);
            }
            cameraFragment.setStatusVisibility(_mode == GUIDE_MODE ? View.INVISIBLE : View.VISIBLE);
        }
        else if (UiUtils.isTablet()){
            if (_pageFlip) {
                cameraFragment.setCloseButtonsAutomatically(true);
            }
            cameraFragment.setStatusVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean isDone() {
        // When a starting camera is remembered, the method relaunches it and returns false. It
        // returns true only when no starting camera was recorded.
        if (_originalCameraIndex != -1) {
            launchCamera(_originalCameraIndex);
            return false;
        }
        return true;
    }

    /**
     * Broadcasts a full-screen show event with the camera's device id, page flip off, a zero
     * timeout and header-only display. The index must be valid for the navigator's current room,
     * because cameraAt's result is used directly.
     */
    private void launchCamera(int displayCameraIndex) {
        if (cameraFragment != null) {
            cameraFragment.setSuspendVideoUpdate(false);
        }
        Room currentRoom = _navigator.getCurrentRoom();
        Device camera = currentRoom.cameraAt(displayCameraIndex);
        Bundle extras = new Bundle();
        extras.putInt("com.galdetix.ui.DeviceId", camera.getId());
        extras.putInt("com.galdetix.ui.TIME_OUT", 0);
        extras.putBoolean("com.galdetix.ui.HIDE_CONTROLS", false);
        extras.putBoolean("com.galdetix.ui.VIEW_FULLSCREEN", true);
        extras.putBoolean("com.galdetix.ui.PAGE_FLIP", false);
        extras.putBoolean("com.galdetix.ui.DISPLAY_HEADER_ONLY", true);
        BroadcastFactory.getInstance().broadcast(this, "com.galdetix.event.CAMERA_SHOW_FULL_SCREEN", -1, extras, null);
    }

    @Override
    public void onTurnOffPageFlipMode() {
        turnOffPageFlip();
    }

    private void turnOffPageFlip() {
        // Only acts while page-flipping. The current camera becomes the remembered one for isDone,
        // the keep-screen-on flag is cleared, and the fragment stops its page-flip timer and
        // reloads its edit preferences.
        if (_pageFlip) {
            _oldPageFlip = false;
            _pageFlip = false;
            _originalCameraIndex = _cameraIndex;
            turnScreenSaverOn();
            if (cameraFragment != null) {
                cameraFragment.setPageFlip(false);
                cameraFragment.setSuspendVideoUpdate(false);
                cameraFragment.setAllowImageNavigation(true);
                cameraFragment.getCameraEditPreferences();
                cameraFragment.removePageFlipTimer();
            }
        }
    }

    private void onHome() {
        // Only cameras that report home support are sent home.
        if (_webCam != null && _webCam.isHomeEnabled()) {
            _webCam.home();
        }
    }

    public synchronized void onCameraNextClicked() {
        // Wraps at the end. For example, with 3 cameras, index 2 moves to 0, and an index of -1
        // moves to 0.
        int displayCameraIndex = _cameraIndex + 1;
        if (displayCameraIndex >= _navigator.getCurrentRoom().numCameras())
            displayCameraIndex = 0;
        try {
            Ln.v("CamerasFullScreen", "Cameras: Next camera: " + displayCameraIndex);
            
            turnOffPageFlip();
            if (cameraFragment != null) {
            	cameraFragment.setSuspendVideoUpdate(false);
            }
            setCamera(displayCameraIndex);
            // Once a starting camera is known, manual switching keeps it tracking the camera
            // shown, so isDone returns to the last one picked. Exceptions are logged and not
            // rethrown.
            if (!_pageFlip && _originalCameraIndex > -1) {
                _originalCameraIndex = _cameraIndex;
            }
        }
        catch (Exception ex) {
            Ln.e("CamerasFullScreen", ex);
        }
    }

    public synchronized void onCameraPreviousClicked() {
        // Wraps at the start. For example, with 3 cameras, index 0 moves to 2.
        int displayCameraIndex = _cameraIndex - 1;
        if (displayCameraIndex < 0)
            displayCameraIndex = _navigator.getCurrentRoom().numCameras() - 1;
        try {
            Ln.v("CamerasFullScreen", "Cameras: Previous camera: " + displayCameraIndex);
            
            turnOffPageFlip();
            if (cameraFragment != null) {
            	cameraFragment.setSuspendVideoUpdate(false);
            }
            setCamera(displayCameraIndex);
            if (!_pageFlip && _originalCameraIndex > -1) {
                _originalCameraIndex = _cameraIndex;
            }
        }
        catch (Exception ex) {
            Ln.e("CamerasFullScreen", ex);
        }
    }

	@Override
	public void onSetCameraPreferences(CameraDisplayObject cameraDisplayInfo) {
		// Stores the display settings through the shared preferences manager; nothing happens when
		// no manager is returned.
		CameraPreferencesManager manager = CameraPreferencesManager.getInstance(this, _director, true);
		if (manager != null) {
	        manager.createOrUpdateCamera(cameraDisplayInfo);
		}
	}

	@Override
	public CameraDisplayObject onGetCameraPreferences(int deviceid) {
		// Returns null when no manager is available.
		CameraPreferencesManager manager = CameraPreferencesManager.getInstance(this, _director, true);
		if (manager != null) {
			return manager.getCameraDisplayObject(deviceid);
		}
		return null;
	}

	@Override
	public boolean hasExitActivityOverride() {
		// The exit override stays active only while page-flip cycling runs.
		return _pageFlip;
	}

	protected void turnScreenSaverOn() {
		// Only clears the keep-screen-on window flag.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	protected void turnScreenSaverOff() {
		// Turn off screensaver and keep screen awake.
		ScreensaverUtils.activateScreensaver(this, false, true);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	// time ran out for the selections
	// attempt to go to the preset.
	@Override
    public void onDone() {
        // Nothing happens when no digits are typed. Because leading zeros are rejected, the index
        // is at least 1 and must not exceed the camera's preset count. For example, with 4
        // presets, "4" moves to preset 4 and "5" is ignored. The typed digits are cleared either
        // way.
        if (!TextUtils.isEmpty(_presetString)) {
            if (_webCam != null) {
                int numPresets = _webCam.getNumPresets();
                if (numPresets > 0) {
                    int presetIndex = Integer.parseInt(_presetString);
                    if (presetIndex <= numPresets) {
                        _webCam.preset(presetIndex);
                    }
                }
            }
            cancelPreset();
        }
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        
        if (intent != null)
        {
            // Unlike in onCreate, the result is ignored here; a page-flip intent for a camera
            // outside the room has already finished the activity.
            processIntentData(intent);
        }
    }
    
    // set the initial settings for the camera based on what's passed in -
    // handles flipping between cameras when that option is passed in
    private boolean processIntentData(Intent intent)
    {
	    // Page-flip state and the fragment setters below need the fragment, so without it the
	    // activity finishes.
	    if (cameraFragment == null) {
	        Ln.e("CamerasFullScreen", "Cameras: processIntentData - cameraFragment == null");
	        finish();
	        return false;
	    }
        // Both values are overwritten from every intent and fall back to off and 0 when the extras
        // are absent.
        _pageFlip = intent.getBooleanExtra(PAGE_FLIP, false);
        cameraFragment.setPageFlip(_pageFlip);

        _pageFlipTimeout = intent.getIntExtra(TIME_OUT, 0);
        cameraFragment.setPageFlipTimeout(_pageFlipTimeout);
        
        int displayCameraDeviceId = intent.getIntExtra("com.galdetix.ui.DeviceId", -1);
        // Room position of the requested device, or -1 when the extra is missing or the device is
        // not in the current room.
        int displayCameraIndex = getCameraIndex(displayCameraDeviceId);

        if (_pageFlip && displayCameraIndex < 0) {
            finish();
            return false;
        }

        cameraFragment.setSuspendVideoUpdate(false);
        // The numbered log tags name the cases. With a remembered camera: while already flipping,
        // it switches only to a different camera; on the first flip, it compares against the
        // remembered camera and forces video mode when the same camera shows still images. Without
        // one: while already flipping, it behaves like the same-camera check; on the first flip,
        // it only keeps the screen awake and lets the fragment close buttons automatically.
        if (_pageFlip) {
            if (_originalCameraIndex > -1) {
                if (_oldPageFlip) {
                    if (_cameraIndex != displayCameraIndex) {
                        Ln.v("CamerasFullScreen", "Cameras: processIntentData - 5b");
                        setCameraAfterPageFlip(displayCameraIndex);
                    } else {
                        Ln.v("CamerasFullScreen", "Cameras: processIntentData - 5a");
                        cameraFragment.setSuspendVideoUpdate(true);
                        turnScreenSaverOff();
                    }
                } else {
                    if (_originalCameraIndex != displayCameraIndex) {
                        Ln.v("CamerasFullScreen", "Cameras: processIntentData - 4b");
                        setCameraAfterPageFlip(displayCameraIndex);
                    } else {
                        if (cameraFragment.getMovieMode()) {
                            Ln.v("CamerasFullScreen", "Cameras: processIntentData - 4a");
                            cameraFragment.setSuspendVideoUpdate(true);
                            turnScreenSaverOff();
                        } else {
                            Ln.v("CamerasFullScreen", "Cameras: processIntentData - 4c");
                            cameraFragment.setMovieMode(true);
                            setCameraAfterPageFlip(displayCameraIndex);
                        }
                    }
                }
            } else {
                if (_oldPageFlip) {
                    if (_cameraIndex != displayCameraIndex) {
                        Ln.v("CamerasFullScreen", "Cameras: processIntentData - 6b");
                        setCameraAfterPageFlip(displayCameraIndex);
                    } else {
                        if (cameraFragment.getMovieMode()) {
                            Ln.v("CamerasFullScreen", "Cameras: processIntentData - 6a");
                            cameraFragment.setSuspendVideoUpdate(true);
                            turnScreenSaverOff();
                        } else {
                            Ln.v("CamerasFullScreen", "Cameras: processIntentData - 6c");
                            cameraFragment.setMovieMode(true);
                            setCameraAfterPageFlip(displayCameraIndex);
                        }
                    }
                } else {
                    Ln.v("CamerasFullScreen", "Cameras: processIntentData - 3");
                    turnScreenSaverOff();
                    cameraFragment.setCloseButtonsAutomatically(true);
                }
            }
            _oldPageFlip = true;
        } else {
            // A non-page-flip intent that ends cycling returns to the remembered camera (7b) or
            // keeps the current one (7a).
            cameraFragment.updateTimers();
            if (_oldPageFlip) {
                if (_originalCameraIndex > -1) {
                    if (_originalCameraIndex != _cameraIndex) {
                        Ln.v("CamerasFullScreen", "Cameras: processIntentData - 7b");
                        setCameraAfterPageFlip(_originalCameraIndex);
                    } else {
                        Ln.v("CamerasFullScreen", "Cameras: processIntentData - 7a");
                        cameraFragment.setSuspendVideoUpdate(true);
                        turnScreenSaverOn();
                    }
                } else {
                    Ln.v("CamerasFullScreen", "Cameras: processIntentData - 2");
                }
                _oldPageFlip = false;
            } else {
                Ln.v("CamerasFullScreen", "Cameras: processIntentData - 1");
            }
        }

        // Runs last, so it replaces any index setCamera stored above with the index of this
        // intent's device, which is -1 when the device was not found.
        _cameraIndex = displayCameraIndex;
        return true;
    }
    
	/**
	 * Arms or removes the fragment's page-flip timer and the keep-awake flag to match _pageFlip,
	 * pauses the current fragment, and then switches camera when the index is not -1.
	 */
	private void setCameraAfterPageFlip(int displayCameraIndex) {
        if (_pageFlip) {
            turnScreenSaverOff();
            if (cameraFragment != null) {
                cameraFragment.setPageFlipTimer(_pageFlipTimeout);
            }
        }
        else {
            turnScreenSaverOn();
            if (cameraFragment != null) {
            	cameraFragment.removePageFlipTimer();
            }
        }
        if (cameraFragment != null) {
        	cameraFragment.onPause();
        }
        if (displayCameraIndex > -1) {
            setCamera(displayCameraIndex);
        }
	}

	// go home if we're not in the correct state
    private void setUp() {
        // Without a current room, it starts the home activity as a new task with the back stack
        // above it cleared; otherwise it marks the fragment's room as ready.
        if (_navigator.getCurrentRoom() == null) {
            Ln.v("Going Home for Activity: " + this);
            Intent goHome = new Intent("com.galdetix.app.activity.HOME_ACTIVITY");
            goHome.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(goHome);
            return;
        }

        cameraFragment.setRoomReady(true);
    }
    
    // replace cameraFragment with a new set of fragments when the index changes
    private void setCamera(int index) {
        // Indexes outside the room are ignored; for example, with 3 cameras, index 3 does nothing.
        if (index <= -1 || index >= _navigator.getCurrentRoom().numCameras()) {
            return;
        }

        WebCam device = _navigator.getCurrentRoom().cameraAt(index);
        if (device != null) {
            if (cameraFragment != null) {
            	// The old fragment's background display is reset before it is replaced.
            	cameraFragment.resetBackgroundDisplay();
            }
            _webCam = device;
            _cameraIndex = index;
            // The extras are written into the activity's own intent, so getIntent() afterwards
            // describes the camera now shown.
            Intent displayIntent = getIntent();
            cameraFragment = new CameraFragment();
            displayIntent.putExtra("com.galdetix.ui.CAMERA_INDEX", _cameraIndex);
            displayIntent.putExtra("com.galdetix.ui.PAGE_FLIP", _pageFlip);
            displayIntent.putExtra("com.galdetix.ui.TIME_OUT", _pageFlipTimeout);
            displayIntent.putExtra("com.galdetix.ui.DeviceId", _webCam.getId());
            displayIntent.putExtra("com.galdetix.ui.HIDE_CONTROLS", false);
            displayIntent.putExtra("com.galdetix.ui.DISPLAY_HEADER_ONLY", true);

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.flIpCameraContainer, cameraFragment);
            // commit only schedules the replacement, so the setters below configure the new
            // instance before it is attached.
            ft.commit();
            // In page-flip mode the new fragment gets the timer; otherwise it loads its saved
            // preferences.
            if (_pageFlip) {
                cameraFragment.setPageFlipTimer(_pageFlipTimeout);
            } else {
                cameraFragment.getCameraPreferences();
            }
            cameraFragment.setDisplayItemCallback(this);
            cameraFragment.showStatusMessage(false);
            // On on-screen devices this also returns the activity to view mode.
            restoreHeader();
            cameraFragment.setMovieMode(_webCam.isStreamingSupported());
            cameraFragment.getCameraEditPreferences();
            cameraFragment.setFocusType(MOVIE_IMAGE_TYPE);
            cameraFragment.setMovieImageButton(_movieImageButton);
            cameraFragment.setScaleButton(_scaleButton);
            _titleView.setText(_webCam.getName());
            _messageView.setText("");
        }
    }

	private int getCameraIndex(int displayCameraDeviceId) {
		// A linear search that returns the first room position whose camera id matches, skipping
		// null cameras; -1 when there is no room or no match.
		Room currentRoom = _navigator.getCurrentRoom();
		if (currentRoom != null) {
		    int num = currentRoom.numCameras();
		    for (int i = 0; i < num; i++) {
		        Device camera = currentRoom.cameraAt(i);
		        if (camera != null) {
		            if (camera.getId() == displayCameraDeviceId) {
		                return i;
		            }
		        }
		    }
		}
	    return -1;
	}

	@Override
	public void onAuthenticateFailure(String msg) {
	}

	@Override
	public void onAuthenticateSuccess() {
	}

	@Override
	public void onConnected() {
	}

	@Override
	public void onDisconnected(boolean wasRequested, C4Error error) {
        // A disconnect closes the activity only during page-flipping.
        Ln.v("CamerasFullScreen", "onDisconnected");
        if (_pageFlip) {
            finish();
        }
	}

	@Override
	public void onDirectorEnabled() {
	}

	@Override
	public void onDirectorDisabled() {
	}

	@Override
	public void onDisconnectDirectorEvents() {
	}

	@Override
	public void onItemsRetrieved() {
	}

	@Override
	public void onStartAnimation(Animation anim) {
        // Blocks both mode toggles until onStopAnimation. The same Animation object runs on the
        // header, bars and buttons so they move together.
        _animationInProgress = true;
    	_titleView.startAnimation(anim);
        _nextButton.startAnimation(anim);
        _prevButton.startAnimation(anim);
        // The settings-only views animate only in settings mode on on-screen devices. The guide
        // hint and instructions get the animation with setAnimation, which starts when they are
        // next drawn, instead of startAnimation.
        if (UiUtils.isOnScreen()) {
            if (_mode == SETTINGS_MODE) {
                _messageView.startAnimation(anim);
                _scaleButton.startAnimation(anim);
                if (_webCam.isStreamingSupported()) {
                    _movieImageButton.startAnimation(anim);
                }
            }
            if (_mode == VIEW_MODE) {
                _guideView.setAnimation(anim);
            }
            _instructionsView.setAnimation(anim);
        }
    	_layout.startAnimation(anim);
    	_layout_bottom.startAnimation(anim);
    	_layout_guide.startAnimation(anim);
	}
	
	@Override
	public void onStopAnimation(Animation anim) {
        // Applies the mode a toggle deferred while leaving settings or guide.
        if (_updateLayoutAfterAnimation) {
            changeBackgroundResource(_postMode);
            _updateLayoutAfterAnimation = false;
        }
        // In settings mode the scale button is set up again, and the movie button only for
        // streaming cameras.
        if (UiUtils.isOnScreen() && _mode == SETTINGS_MODE) {
            cameraFragment.setupScaleButton();
            if (_webCam.isStreamingSupported()) {
                cameraFragment.setupMovieImageButton();
            }
        }
        // Settings and guide modes move focus to their controls; in other cases the fragment
        // status is shown again.
        if (UiUtils.isOnScreen() && (_mode == SETTINGS_MODE || _mode == GUIDE_MODE)) {
            onSetFocus();
        }
        else {
            cameraFragment.setStatusVisibility(View.VISIBLE);
        }
        // Cleared last, so a toggle cannot start before the layout for the new mode is in place.
        _animationInProgress = false;
	}
	
    /**
     * Registered only between onResume and onPause. It stops the camera when the device starts
     * dreaming and starts it again when dreaming stops.
     */
    private final BroadcastReceiver mDreamStateReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent.getAction() == Intent.ACTION_DREAMING_STARTED)
            {
                Ln.d("CamerasFullScreen", "Cameras: Started dream mode");
                // turn off video so screensaver isn't fighting with us for resources/power
                if (cameraFragment != null)
                {
                    cameraFragment.setSuspendVideoUpdate(false);
                    cameraFragment.stopCamera();
                }
            }
            else if (intent.getAction() == Intent.ACTION_DREAMING_STOPPED)
            {
                Ln.d("CamerasFullScreen", "Cameras: Stopped dream mode");
                // turn video back on
                if (cameraFragment != null)
                {
                    cameraFragment.startCamera();
                }
            }
        }
    };
    
  @Override
  public void onUserInteraction(){
      super.onUserInteraction();
      // Every user interaction restarts the return-home countdown on devices that have the timer.
      if(_returnHomeTimer != null) {
          _returnHomeTimer.doInteract();
      }
  }
}
