package com.galdetix.commonui.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.LevelListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GestureDetectorCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.galdetix.commonui.R;
import com.galdetix.commonui.cam.CameraDisplayObject;
import com.galdetix.commonui.cam.CameraImageManager;
import com.galdetix.commonui.cam.CameraManager;
import com.galdetix.commonui.cam.CameraStreamingManager;
import com.galdetix.commonui.cam.GifView;
import com.galdetix.commonui.navigator.Navigator;
import com.galdetix.commonui.util.GenericTimer;
import com.galdetix.commonui.util.UiUtils;
import com.galdetix.connection.ConnectionBroker;
import com.galdetix.director.Director;
import com.galdetix.director.data.DirectorProject;
import com.galdetix.director.device.Device;
import com.galdetix.director.device.DirectorDevice;
import com.galdetix.director.device.DirectorSecurityCamera;
import com.galdetix.director.device.WebCam;
import com.galdetix.service.PreferenceService;
import com.galdetix.util.Ln;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectExtra;

/**
 * Acts as the SurfaceHolder callback for its own video surface, as the device-update listener so
 * any update on an id-selected camera restarts the display, and as the listener for both stream
 * managers so their playing, ready and metrics events drive the progress bar, status text and
 * header.
 */
public class CameraFragment extends RoboFragment implements SurfaceHolder.Callback, Device.OnDeviceUpdateListener, CameraStreamingManager.VideoStreamStateChangedListener, CameraImageManager.ImageStreamStateChangedListener {
    private static final String TAG = CameraFragment.class.getSimpleName();

    /**
     * Keys of the launch extras; onCreateView reads the same keys back from the saved-state
     * bundle, where present, over the injected values.
     */
    public static final String ALLOW_IMAGE_NAVIGATION = "com.galdetix.ui.ALLOW_IMAGE_NAVIGATION";
    public static final String CAMERA_INDEX = "com.galdetix.ui.CAMERA_INDEX";
    public static final String DISPLAY_HEADER_ONLY = "com.galdetix.ui.DISPLAY_HEADER_ONLY";
    public static final String HIDE_CONTROLS = "com.galdetix.ui.HIDE_CONTROLS";
    public static final String PAGE_FLIP = "com.galdetix.ui.PAGE_FLIP";
    public static final String TIME_OUT = "com.galdetix.ui.TIME_OUT";
    public static final String VIEW_FULLSCREEN = "com.galdetix.ui.VIEW_FULLSCREEN";

    /**
     * Sentinel for _cameraIndex meaning the camera was chosen by device id rather than by its
     * position in the room; with this value the previous and next arrows are hidden by
     * setOldCameraControls and are not re-enabled by onVideoStreamReady or clearImageDisplay.
     */
    public static final int SHOW_NO_CAMERA_FOCUS = -1;

    /**
     * Values stored in _focusType and returned by getFocusType; the scale button sets the old
     * value and the movie/image button sets the new one before the view is rebuilt.
     */
    public static final int SHOW_OLD_CAMERA_FOCUS = 0;
    public static final int SHOW_NEW_CAMERA_FOCUS = 1;

    /**
     * Text form of the aspect ratio as the camera reports it, compared with equalsIgnoreCase; the
     * float beside it is the numeric form, about 1.3333.
     */
    public static final String ASPECT_RATIO_4x3 = "4x3";
    public static final float ASPECT_RATIO_4_3 = 4.0f/3.0f;

    public static final String ASPECT_RATIO_16x9 = "16x9";
    public static final float ASPECT_RATIO_16_9 = 16.0f/9.0f;

    /**
     * Tolerance used by isAspectRatio. 4/3 is about 1.3333 and 16/9 about 1.7778, so a difference
     * below 0.05 matches exactly one of the two known ratios.
     */
    public static final float ASPECT_RATIO_TOLERANCE = 0.05f;

    /**
     * Milliseconds setCamera waits on non-mobile devices after asking the listener for the new
     * camera's stored preferences.
     */
    public static final long PAUSE_WHILE_FETCHING_DATA = 250L;

    private static final String CAMERA_INDEX_STATE = "cameraIndexState";

    /**
     * Hold-to-pan timing: the first panTilt is sent 50 ms after the press and then once per second
     * for as long as the button is held.
     */
    private static final long PAN_TIMER_START_DELAY = 50L;
    private static final long PAN_TIMER_PERIOD = 1000L;

    /**
     * Each button fade starts 100 ms after it is requested.
     */
    private static final long FADE_BUTTON_START_OFFSET = 100L;
    private static final long FADE_BUTTON_PERIOD = 1000L;
    /**
     * The display timer hides the controls 3000 ms after it was last restarted.
     */
    private static final long DISMISS_BUTTONS_TIMER = 3000L;

    /**
     * Largest number of preset buttons a tablet shows at once; further presets are reached by
     * shifting a window of this width with the arrow buttons.
     */
    private static final int MAX_PRESETS_DISPLAYED = 8;

    /**
     * A long press on a preset arrow shifts the preset window by this many positions, one full
     * page, by passing it to flingHorizontalScrollView as the offset.
     */
    private static final float LONG_PRESS_DISPLAY = 8.0f;

    /**
     * Tag under which the retained state fragment is added to and looked up in the activity's
     * support fragment manager.
     */
    private static final String RETAIN_TAG = "retain";

    private static final float FLING_VELOCITY_DIVISOR = 100f;

    @Inject
    private ConnectionBroker _broker;

    /**
     * The running source: a CameraImageManager for snapshots or GIFs, or the
     * CameraStreamingManager instance for video; null while nothing runs. startCamera treats null
     * as "nothing to keep suspended".
     */
    private CameraManager _imageManager;
    private ImageView _imageView;
    private GifView _gifView;
    private SurfaceView _surfaceView;

    /**
     * Device id of the camera; used to pick the camera when no room index is given and as the key
     * for the listener's per-camera preferences.
     */
    @InjectExtra("com.galdetix.ui.DeviceId")
    private int _cameraId;

    private Button _modeButton;
    private ImageButton _prevButton;
    private ImageButton _nextButton;

    private ImageButton _moreButton;

    private ImageButton _leftPresetButton;
    private ImageButton _rightPresetButton;

    private ImageButton _zoomInButton;
    private ImageButton _zoomOutButton;
    private ImageButton _closeButton;

    private ImageButton _homeButton;

    private ImageButton _scaleButton;
    private ImageButton _movieImageButton;

    private ProgressBar _progressBar;
    private TextView _statusText;
    private TextView _statusTitle;
    private TextView _cameraName;

    private LinearLayout _statusLayout;

    private View _zoomIn, _zoomOut;
    private View _focusFar, _focusNear, _autoFocus;

    private View _panDown, _panUp, _panRight, _panLeft;

    private ImageView _imageControl;

    private RelativeLayout _videoLayout;
    private RelativeLayout _videoControlLayout;
    private LinearLayout _presetLayout;
    private LinearLayout _presetButtons;
    private ScrollView _zoomScrollView;
    private FrameLayout _presetScrollView;

    /**
     * Bounds of the video layout, kept current by the global layout listener in setup; passed with
     * the tapped point to moveTo. It starts as a 1 by 1 rect until the first layout pass.
     */
    private Rect _cameraRect;
    private Point _clickPoint;

    private WebCam _webCam;

    /**
     * Position of the camera in the current room, or SHOW_NO_CAMERA_FOCUS when it was selected by
     * device id.
     */
    @InjectExtra(optional = true, value = CAMERA_INDEX)
    private int _cameraIndex = SHOW_NO_CAMERA_FOCUS;

    /**
     * Snapshot or stream size to request; replaced in setup by getImageSize from the device class
     * and the camera's aspect ratio.
     */
    private WebCam.ImageSize _imageSize = WebCam.ImageSize.SIZE_320_240;

    private View _view;

    private Handler _buttonHandler;

    /**
     * Set by refresh after a rotation so the surfaceChanged that follows does not start a second
     * stream; cleared by setupVideoView and at the end of surfaceChanged.
     */
    private boolean _configurationChanged = false;
    private boolean _useMjpeg = false;
    private boolean _tabletMode;
    private int _presetColor = 0;
    private boolean _isSetupComplete = false;
    /**
     * True between onStart and onStop; setRoomReady only runs the full setup while the fragment is
     * running.
     */
    private boolean _isRunning = false;
    /**
     * While a fade runs the more button ignores clicks, so a second toggle cannot start on top of
     * the first.
     */
    private boolean _animationInProgress = false;
    private boolean _navigationMode = false;
    /**
     * Whether the controls count as shown; the fade end handler flips it, and toggleButtonStates
     * may force it first on tablets.
     */
    private boolean _buttonsDisplayed = false;
    /**
     * Tablet edit mode: when on, the full control set (presets, zoom, home, scale, movie) stays up
     * and the controls are not closed automatically.
     */
    private boolean _editMode = false;
    private boolean _scaleMode = false;

    /**
     * Set when a second pointer goes down on the image control. While set, a one-finger down does
     * not move the camera, and the next fling switches cameras and clears it.
     */
    private boolean mMultipleEvents = false;
    /**
     * Gate for the display timer: resetDisplayTimer only starts it when this is true and the
     * controls are shown.
     */
    private boolean _closeButtonsAutomatically = false;

    /**
     * Scale type for the image view and the stream; one of the three types the scale button can
     * produce, stored by ordinal through the listener.
     */
    ImageView.ScaleType _scaleType = ImageView.ScaleType.CENTER_CROP;

    /**
     * Required extra; when true the controls start hidden and the next/previous arrows and camera
     * name are gone.
     */
    @InjectExtra(HIDE_CONTROLS)
    private boolean _hideControls = true;

    @InjectExtra(VIEW_FULLSCREEN)
    private boolean _viewFullScreen = false;

    @InjectExtra(optional = true, value = ALLOW_IMAGE_NAVIGATION)
    private boolean _allowImageNavigation = false;

    @InjectExtra(optional = true, value = PAGE_FLIP)
    private boolean _pageFlip = false;

    @InjectExtra(optional = true, value = TIME_OUT)
    private int _pageFlipTimeout = 0;

    /**
     * Header-only mode: only part of the controls is shown until a picture arrives, when
     * requestToCloseDisplayHeader turns it off.
     */
    @InjectExtra(optional = true, value = DISPLAY_HEADER_ONLY)
    private boolean _displayHeaderOnly = true;

    private GenericTimer _pageFlipTimer = null;
    private GenericTimer _displayTimer = null;

    /**
     * Starts at the old-focus value; set by the scale and movie buttons and through setFocusType.
     */
    private int _focusType = SHOW_OLD_CAMERA_FOCUS;

    /**
     * Preset window state: _currentLeftPresetViewed and _currentRightPresetViewed are the
     * zero-based first and last presets shown, and _maxPresetsDisplayed is the window width. With
     * 20 presets the window starts at 0 to 7.
     */
    private int _numPresets = 0;
    private int _currentLeftPresetViewed = 0;
    private int _currentRightPresetViewed = MAX_PRESETS_DISPLAYED - 1;
    private int _maxPresetsDisplayed = MAX_PRESETS_DISPLAYED;

    /**
     * Display size in pixels, filled by getScreenResolution and passed to the streaming manager.
     */
    private int _screenWidth = 0;
    private int _screenHeight = 0;
    /**
     * Numeric aspect ratio of the current camera, set in setup from getAspectRatioValueFromProxy;
     * isAspectRatio compares against it.
     */
    private float _aspectRatio = 0.0f;

    /**
     * Whether the status layout may be shown; setStatusVisibility forces it gone while this is
     * false.
     */
    private boolean _showStatusMessage = false;
    /**
     * While true, stopCamera leaves the running manager alone and startCamera skips setup and the
     * view rebuild; onResume sets it in page-flip mode.
     */
    private boolean _suspendVideoUpdate = false;
    /**
     * Set when processImageMetrics finds the stream larger than the device allows; read through
     * checkForErrors and cleared by setupVideoView.
     */
    private boolean _resolutionTooLarge = false;
    /**
     * Set by onImageStreamMetricsInit so that only the first playing event after it reveals the
     * picture and closes the header.
     */
    private boolean _initImageManager = false;

    /**
     * Gesture detector fed from the image control's touch listener; it turns raw touches into
     * flings, double taps and long presses.
     */
    public GestureDetectorCompat mDetector;

    /**
     * Squared distance between the first two pointers at the last two-pointer event.
     */
    private float mPrimaryDist;

    private Toast mToast;

    @Inject
    private Navigator _navigator;

    @Inject
    private Director _director;

    @Inject
    PreferenceService _preferences;

    private boolean _movieMode;

    /**
     * Hold-to-pan for the four arrow views: a press starts a repeating panTilt in the arrow's
     * direction, move events keep it going, and up, cancel or any other action stops it. With no
     * current room it returns false without acting.
     */
    private final OnTouchListener _panButtonListener = new OnTouchListener()
    {
        private Timer _panTimer;
        private TimerTask _panTimerTask;

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent)
        {
            try {
                Ln.v(TAG, "Camera ontouch");
                if (_navigator.getCurrentRoom() == null)
                    return false;

                // Stays null when the touched view is not one of the four arrows.
                WebCam.Direction dir = null;

                if (view == _panUp)
                    dir = WebCam.Direction.UP;
                else if (view == _panDown)
                    dir = WebCam.Direction.DOWN;
                else if (view == _panLeft)
                    dir = WebCam.Direction.LEFT;
                else if (view == _panRight)
                    dir = WebCam.Direction.RIGHT;

                int action = motionEvent.getAction();
                Ln.v(TAG, "Camera Pan action " + action + " received.");

                switch (action)
                {
                    case MotionEvent.ACTION_DOWN:
                        startPanning(dir);
                        break;

                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        stopPanning();
                        break;

                    case MotionEvent.ACTION_HOVER_MOVE:
                    case MotionEvent.ACTION_MOVE:
                        break;

                    default:
                        stopPanning();
                }

                // Returning true consumes the event, so the view's own touch handling does not run
                // for it.
                return true;
            }
            catch (Exception ex) {
                // On any exception the event is reported as not handled, so the view's own
                // handling runs.
                Ln.e(TAG, ex);
                return false;
            }
        }

        private void startPanning(final WebCam.Direction direction)
        {
            // Cancels the task from the previous press so only one direction repeats on the shared
            // timer.
            if (_panTimerTask != null)
                _panTimerTask.cancel();

            // stopPanning cancels the whole Timer, and a cancelled java.util.Timer cannot schedule
            // again, so a fresh one is made here.
            if (_panTimer == null)
                _panTimer = new Timer();

            _panTimerTask = new TimerTask()
            {
                @Override
                public void run()
                {
                    Ln.v(TAG, "Pan " + direction);
                    // Runs on the Timer's own thread, not on the UI thread.
                    _webCam.panTilt(direction);
                }
            };

            // At a fixed rate, so runs delayed by a busy thread are caught up rather than skipped.
            _panTimer.scheduleAtFixedRate(_panTimerTask, PAN_TIMER_START_DELAY, PAN_TIMER_PERIOD);
        }

        private void stopPanning()
        {
            if (_panTimer != null)
            {
                // Cancelling the Timer ends its thread; it is dropped so the next press builds a
                // new one.
                _panTimer.cancel();
                _panTimer = null;
            }

            if (_panTimerTask != null)
                _panTimerTask.cancel();
        }
    };

    /**
     * Tap-to-pan on the video layout, set in setupButtons for mobile devices with a pan-capable
     * camera. It only acts on a press while the pan arrows are visible; adding 0.5 before the cast
     * rounds to the nearest pixel, so 12.6 becomes 13.
     */
    private final OnTouchListener _touchListener = new OnTouchListener()
    {
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            if (_panLeft.getVisibility() == View.VISIBLE && event.getActionMasked() == MotionEvent.ACTION_DOWN)
            {
                onPanTo((int) (event.getX() + 0.5f), (int) (event.getY() + 0.5f));
                return true;
            }

            return false;
        }
    };

    /**
     * Next and previous arrows; the view id selects the direction, and the timers are reset first
     * as for other input.
     */
    private final OnClickListener _cameraClickListener = new OnClickListener()
    {
        public void onClick(View v)
        {
            updateTimers();

            int id = v.getId();

            if (id == R.id.camera_next)
                onCameraNextClicked();
            else if (id == R.id.camera_previous)
                onCameraPreviousClicked();
        }
    };

    /**
     * Mobile mode button; flips between stream and snapshots and rebuilds the view.
     */
    private final OnClickListener mModeClickListener = new OnClickListener() {
        @Override
        public void onClick(final View view) {
            updateTimers();

            onMovieModeClicked();
        }
    };

    /**
     * Mobile zoom and focus buttons, bound in setupControlListeners; the view id picks the camera
     * command.
     */
    private final OnClickListener mZoomClickListener = new OnClickListener() {
        @Override
        public void onClick(final View view) {
            updateTimers();

            final int id = view.getId();

            if (id == R.id.zoom_in) {
                onZoomInClicked();
            } else if (id == R.id.zoom_out) {
                onZoomOutClicked();
            }
        }
    };

    private final OnClickListener mFocusClickListener = new OnClickListener() {
        @Override
        public void onClick(final View view) {
            updateTimers();

            final int id = view.getId();

            if (id == R.id.focus_far) {
                onFocusFarClicked();
            } else if (id == R.id.focus_near) {
                onFocusNearClicked();
            } else if (id == R.id.auto_focus) {
                onAutoFocusClicked();
            }
        }
    };

    private  final OnFocusChangeListener mFocusCameraViewListener = new OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            if (!hasFocus) {
                onSetFrameColor(Color.WHITE);
                _navigationMode = false;
            }
        }
    };

    private final OnClickListener mClickCameraViewListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if (areButtonsDisplayed()) {
                onSetFrameColor(Color.WHITE);
                _navigationMode = false;
            } else {
                _navigationMode = !_navigationMode;
                onSetFrameColor(_navigationMode ? SHOW_NEW_CAMERA_FOCUS : SHOW_OLD_CAMERA_FOCUS);
            }
        }
    };

    /**
     * Image-control touch handling on tablets. Every event goes to the gesture detector first so
     * flings and double taps are seen; a one-finger press then moves the camera to the tapped
     * point, a second pointer starts multi-touch, and moves during multi-touch update it. It
     * returns true only after a moveTo was sent.
     */
    private final OnTouchListener mTouchCameraViewListener = new OnTouchListener() {
        @Override
        public boolean onTouch(final View view, final MotionEvent motionEvent) {
            Ln.v(TAG, "touchCameraListener");
            updateTimers();

            if (mDetector != null) {
                mDetector.onTouchEvent(motionEvent);
            }

            switch (motionEvent.getActionMasked()) {
                case MotionEvent.ACTION_DOWN: {
                    if (!mMultipleEvents) {
                        final float x = motionEvent.getX(0);
                        final float y = motionEvent.getY(0);
                        Ln.v(TAG, "Camera focus to point: " + x + ", " + y);

                        if (_webCam != null) {
                            // The tapped point is truncated to whole pixels in the reused
                            // _clickPoint and sent with the current view bounds.
                            _clickPoint.set((int) x, (int) y);
                            _webCam.moveTo(_clickPoint, _cameraRect);
                            return true;
                        }
                    }
                    break;
                }

                case MotionEvent.ACTION_POINTER_DOWN: {
                    onMultiplePointsEvent(motionEvent);
                    break;
                }

                case MotionEvent.ACTION_MOVE: {
                    Ln.d(TAG, "Action move: " + motionEvent.toString());

                    if (mMultipleEvents) {
                        onMultiplePointsEvent(motionEvent);
                    }

                    break;
                }
            }

            return false;
        }
    };

    /**
     * Fade handler: at the end it hides the controls if they were shown and shows them if not,
     * flips the flag, then restarts the display timer where the mode calls for it.
     * resetDisplayTimer only acts when the controls are now shown and auto-close is on.
     */
    private Animation.AnimationListener mFadingButtonsAnimation = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(final Animation animation) {
            setAnimationInProgress(true);
        }

        @Override
        public void onAnimationEnd(final Animation animation) {
            setViewsVisibility(areButtonsDisplayed() ? View.INVISIBLE : View.VISIBLE);

            // With the precedence spelled out this is !_pageFlip || (_pageFlip &&
            // displayHeaderOnly()): the flag flips except in page-flip mode with the full
            // controls, where it keeps its value.
            if (!_pageFlip || _pageFlip && displayHeaderOnly()) {
                setButtonsDisplayed(!areButtonsDisplayed());
            }

            // In page-flip mode the timer restarts when the controls are now hidden and the full
            // set is up; otherwise it restarts once the controls are shown, unless the host is in
            // guide mode.
            if (_pageFlip) {
                if (!areButtonsDisplayed() && !displayHeaderOnly()) {
                    resetDisplayTimer();
                }
            } else if (areButtonsDisplayed() && mDisplayItemsListener != null &&!mDisplayItemsListener.isDisplayInGuideMode()) {
                resetDisplayTimer();
            }

            if (mDisplayItemsListener != null) {
                mDisplayItemsListener.onStopAnimation(animation);
            }

            // Cleared here once the fade has finished; onAnimationStart set it through
            // setAnimationInProgress.
            _animationInProgress = false;
        }

        @Override
        public void onAnimationRepeat(final Animation animation) {

        }
    };

    /**
     * Page-flip timeout: the timer reference is dropped, then the activity finishes unless the
     * host says it is not done; with no host listener it finishes.
     */
    private GenericTimer.GenericTimerListeners mPageFlipTimeOutListener = new GenericTimer.GenericTimerListeners() {
        @Override
        public void onDone() {
            Ln.v(TAG, "Cameras: Page flip timer done: " + areButtonsDisplayed());
            removePageFlipTimer();

            final boolean dismiss = (mDisplayItemsListener != null) ? mDisplayItemsListener.isDone() : true;

            if (dismiss) {
                final FragmentActivity activity = getActivity();

                if (activity != null) {
                    activity.finish();
                }
            }
        }
    };

    /**
     * Display timeout: fades the controls out if they are still shown.
     */
    private GenericTimer.GenericTimerListeners mDisplayTimeOutListener = new GenericTimer.GenericTimerListeners() {
        @Override
        public void onDone() {
            Ln.v(TAG, "Cameras: Display timer done: " + areButtonsDisplayed());

            if (areButtonsDisplayed()) {
                toggleControlMode();
            }
        }
    };

    /**
     * More button: ignored while a fade runs. In page-flip mode with the full controls it stops
     * the display timer and marks the controls hidden, so the toggle below fades them in. On
     * tablets it leaves page-flip mode and, outside header-only mode, flips edit mode and saves
     * it.
     */
    private final OnClickListener _moreClickListener = new OnClickListener() {
        @Override
        public void onClick(final View view) {
            if (!_animationInProgress) {
                if (_pageFlip && !displayHeaderOnly()) {
                    removeDisplayTimer();
                    setButtonsDisplayed(false);
                }

                updateTimers();

                if (UiUtils.isTablet()) {
                    if (mDisplayItemsListener != null && _pageFlip) {
                        mDisplayItemsListener.onTurnOffPageFlipMode();
                    }

                    if (displayHeaderOnly() == false) {
                        _editMode = !_editMode;
                        _preferences.setCameraEditMode(_editMode);
                    }
                }

                // Off mobile in header-only mode the header is closed first, which may itself
                // start a toggle.
                if (!UiUtils.isMobile() && displayHeaderOnly()) {
                    requestToCloseDisplayHeader();
                }

                toggleControlMode();
            }
        }
    };

    /**
     * Called on most user input: cancels the page-flip timeout, tells the host to leave page-flip
     * mode and restarts the display timer unless the host is in guide mode. With no host listener
     * only the page-flip timer is removed.
     */
    public void updateTimers() {
        removePageFlipTimer();

        if (mDisplayItemsListener != null) {
            mDisplayItemsListener.onTurnOffPageFlipMode();
        }

        if (mDisplayItemsListener != null && mDisplayItemsListener.isDisplayInGuideMode() == false) {
            resetDisplayTimer();
        }
    }

    /**
     * Left preset arrow: shifts the window one place toward the start. With 12 presets and a
     * window of 4 to 11, one click gives 3 to 10. The right edge only moves while it is at 8 or
     * above.
     */
    private final OnClickListener _leftPresetClickListener = new OnClickListener() {
        @Override
        public void onClick(final View view) {
            if (_currentLeftPresetViewed > 0) {
                _currentLeftPresetViewed--;
            }

            if (_currentRightPresetViewed >= MAX_PRESETS_DISPLAYED) {
                _currentRightPresetViewed--;
            }

            // Refreshes the arrows' enabled state, then relabels the buttons for the new window.
            setupPresetButtons();
            updateHorizontalScrollView();
        }
    };

    /**
     * A long press jumps a full page toward the start; flingHorizontalScrollView clamps at preset
     * 0.
     */
    private final OnLongClickListener _leftPresetLongClickListener = new OnLongClickListener() {
        @Override
        public boolean onLongClick(final View view) {
            flingHorizontalScrollView(LONG_PRESS_DISPLAY);
            return true;
        }
    };

    /**
     * Right preset arrow: shifts the window one place toward the end. With 12 presets, 0 to 7
     * becomes 1 to 8; the left edge stops at 12 − 8 = 4.
     */
    private final OnClickListener _rightPresetClickListener = new OnClickListener() {
        @Override
        public void onClick(final View view) {
            if (_currentLeftPresetViewed < _numPresets - MAX_PRESETS_DISPLAYED) {
                _currentLeftPresetViewed++;
            }

            if (_currentRightPresetViewed < _numPresets) {
                _currentRightPresetViewed++;
            }

            setupPresetButtons();
            updateHorizontalScrollView();
        }
    };

    /**
     * A long press jumps a full page toward the end, clamped at the last page.
     */
    private final OnLongClickListener _rightPresetLongClickListener = new OnLongClickListener() {
        @Override
        public boolean onLongClick(final View view) {
            flingHorizontalScrollView(-LONG_PRESS_DISPLAY);
            return true;
        }
    };

    /**
     * Scale button: advances the drawable level 0, 1, 2, 0 and maps it to a scale type. For a 4:3
     * camera level 1 is CENTER_CROP and level 2 CENTER_INSIDE, for other ratios the two swap, and
     * level 0 is FIT_CENTER. The choice is saved through the host and the view rebuilt so
     * clearImageDisplay applies it.
     */
    private OnClickListener mScaleClickListener = new OnClickListener() {
        @Override
        public void onClick(final View view) {
            int level = getScaleLevel(_scaleButton);
            _scaleButton.setImageLevel(level);

            if (level == 1) {
                _scaleType = isAspectRatio(ASPECT_RATIO_4_3) ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.CENTER_INSIDE;
            } else if (level == 2) {
                _scaleType = isAspectRatio(ASPECT_RATIO_4_3) ? ImageView.ScaleType.CENTER_INSIDE : ImageView.ScaleType.CENTER_CROP;
            } else {
                _scaleType = ImageView.ScaleType.FIT_CENTER;
            }

            _focusType = SHOW_OLD_CAMERA_FOCUS;

            setCameraPreferences();
            setupVideoView();
        }
    };

    /**
     * Movie/image button: enters movie mode only when the camera can stream and it is not already
     * in movie mode; every other case ends in image mode. The choice is saved, the button level
     * set (1 movie, 0 image) and the view rebuilt.
     */
    private OnClickListener mMovieImageClickListener = new OnClickListener() {
        @Override
        public void onClick(final View view) {
            updateTimers();

            if (_webCam == null) {
                return;
            }

            if (_webCam.isStreamingSupported() && !_movieMode) {
                _movieMode = true;
            } else {
                _movieMode = false;
            }

            _focusType = SHOW_NEW_CAMERA_FOCUS;
            setCameraPreferences();

            _movieImageButton.setImageLevel(_movieMode ? 1 : 0);
            setupVideoView();
        }
    };

    /**
     * Tablet zoom and home buttons send the command straight to the camera; unlike the mobile zoom
     * buttons they leave the timers alone.
     */
    private OnClickListener _zoomInClickListener = new OnClickListener() {
        @Override
        public void onClick(final View view) {
            _webCam.zoom(true);
        }
    };

    private OnClickListener _zoomOutClickListener = new OnClickListener() {
        @Override
        public void onClick(final View view) {
            _webCam.zoom(false);
        }
    };

    private OnClickListener _homeClickListener = new OnClickListener() {
        @Override
        public void onClick(final View view) {
            _webCam.home();
        }
    };
    /**
     * Close button behaves like the system back key for the hosting activity.
     */
    private final OnClickListener _closeClickListener = new OnClickListener() {
        @Override
        public void onClick(final View view) {
            getActivity().onBackPressed();
        }
    };

    /**
     * Gestures seen through the image control's detector; every callback resets the timers first.
     */
    class mGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(final MotionEvent event1, final MotionEvent event2, final float vX, final float vY) {
            updateTimers();

            // With the controls shown and one finger down, a fling can scroll the preset window;
            // the raw velocity is used as the shift, so any real fling lands on the first or last
            // page.
            if (areButtonsDisplayed() && !mMultipleEvents) {
                final int[] location = new int[2];
                _presetScrollView.getLocationOnScreen(location);

                // Only flings at or below the preset scroll view scroll the presets
                if (event1.getY() >= location[1]) {
                    return flingHorizontalScrollView(vX);
                }
            }

            // A fling during a two-finger gesture ends the multi-touch state and may switch
            // cameras.
            if (mMultipleEvents) {
                mMultipleEvents = false;
                return flingCameraChange(vX, vY);
            }

            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent event) {
            Ln.v(TAG, "Start and Stop camera scan (if available): " + event.toString());
            updateTimers();

            return true;
        }

        @Override
        public void onLongPress(MotionEvent event) {
            Ln.v(TAG, "onLongPress: " + event.toString());
            updateTimers();
        }
    }

    /**
     * Switches camera on a fast, mostly horizontal fling: |vX| must be at least 2000 and not below
     * |vY|. A rightward fling (vX ≥ 0) selects the previous camera and a leftward one the next; vX
     * = −2500 with vY = 800 gives next. It reports handled even when no host listener is set.
     */
    private boolean flingCameraChange(final float vX, final float vY) {
        Ln.v(TAG, "velocityX: " + vX + ", velocityY: " + vY);

        boolean handled = false;

        if (Math.abs(vX) < 2000) {
            return handled;
        }

        final float xVelocity = Math.abs(vX);
        final float yVelocity = Math.abs(vY);

        if (xVelocity >= yVelocity) {
            if (vX >= 0) {
                if (mDisplayItemsListener != null) {
                    mDisplayItemsListener.onPreviousSelected();
                }
            } else {
                if (mDisplayItemsListener != null) {
                    mDisplayItemsListener.onNextSelected();
                }
            }

            handled = true;
        }

        return handled;
    }

    /**
     * Shifts the preset window by the integer part of vX, a positive value toward the start. Only
     * the side the shift moves toward is clamped. With 20 presets and a window of 0 to 7, −8 gives
     * 8 to 15 and another −8 gives 16 to 23, clamped to 12 to 19. It always returns true.
     */
    private boolean flingHorizontalScrollView(final float vX) {
        final int offset = (int) vX;
        _currentLeftPresetViewed -= offset;
        _currentRightPresetViewed -= offset;

        if (vX < 0.0) {
            if (_currentLeftPresetViewed > (_numPresets - _maxPresetsDisplayed)) {
                _currentLeftPresetViewed = (_numPresets - _maxPresetsDisplayed);
            }

            if (_currentRightPresetViewed > (_numPresets - 1)) {
                _currentRightPresetViewed = _numPresets - 1;
            }
        } else if (vX > 0.0) {
            if (_currentLeftPresetViewed < 0) {
                _currentLeftPresetViewed = 0;
            }

            // Moving back, the right edge is restored to a full window. From 12 to 19, +8 gives 4
            // to 11 and another +8 gives −4 to 3, corrected to 0 to 7.
            if (_currentRightPresetViewed < _maxPresetsDisplayed) {
                _currentRightPresetViewed = _maxPresetsDisplayed - 1;
            }
        }

        updateHorizontalScrollView();
        setupPresetButtons();
        return true;
    }

    public CameraFragment() {
    }

    public void setNavigator(Navigator navigator) {
        _navigator = navigator;
    }

    public void setPageFlip(boolean set) {
        _pageFlip = set;
    }

    public void setPageFlipTimeout(int seconds) {
        _pageFlipTimeout = seconds;
    }

    /**
     * Replaces any running page-flip timer; zero or a negative count only cancels it.
     */
    public void setPageFlipTimer(int seconds) {
        removePageFlipTimer();

        if (seconds > 0) {
            _pageFlipTimer = GenericTimer.start(Long.valueOf(seconds), TimeUnit.SECONDS, mPageFlipTimeOutListener);
            Ln.v(TAG, "Cameras: Starting page flip timer: " + _pageFlipTimer);
        }
    }

    public void removePageFlipTimer() {
        Ln.v(TAG, "Cameras: Removing page flip timer: " + _pageFlipTimer);

        if (_pageFlipTimer != null) {
            _pageFlipTimer.dismiss();
            _pageFlipTimer = null;
        }
    }


    public void removeDisplayTimer() {
        Ln.v(TAG, "Cameras: Removing display timer: " + _displayTimer);

        if (_displayTimer != null) {
            _displayTimer.dismiss();
            _displayTimer = null;
        }
    }

    public boolean pageFlip() {
        return _pageFlip;
    }

    /**
     * No-op on mobile. Otherwise it restarts the three-second hide timer only when the controls
     * are shown and auto-close is on; in every other case a running timer is left as it is.
     */
    private void resetDisplayTimer() {
        Ln.v(TAG, "Cameras: Reset display timer: " + _displayTimer);

        if (UiUtils.isMobile()) {
            return;
        }

        if (areButtonsDisplayed() && _closeButtonsAutomatically == true) {
            removeDisplayTimer();

            _displayTimer = GenericTimer.start(Long.valueOf(DISMISS_BUTTONS_TIMER), TimeUnit.MILLISECONDS, mDisplayTimeOutListener);
            Ln.v(TAG, "Cameras: Restarted display timer: " + _displayTimer);
        }
    }

    public boolean hideControls() {
        return _hideControls;
    }

    private boolean isScaleEnabled() {
        return _scaleMode;
    }

    /**
     * Reverses the ordinal saved by setCameraPreferences; any ordinal other than CENTER_CROP or
     * CENTER_INSIDE becomes FIT_CENTER, the third type the scale button produces.
     */
    private ImageView.ScaleType convertIntToScaleType(final int value) {
        if (value == ImageView.ScaleType.CENTER_CROP.ordinal()) {
            return ImageView.ScaleType.CENTER_CROP;
        } else if (value == ImageView.ScaleType.CENTER_INSIDE.ordinal()) {
            return ImageView.ScaleType.CENTER_INSIDE;
        } else {
            return ImageView.ScaleType.FIT_CENTER;
        }
    }

    /**
     * Full first-time setup. Views come first because every later step touches them. It returns
     * early with _isSetupComplete still false when there is no room or camera, and any exception
     * also leaves it false, so startCamera and setRoomReady run it again later.
     */
    private void setup() {
        try {
            _clickPoint = new Point(0, 0);
            _cameraRect = new Rect(0, 0, 1, 1);
            // Large and extra-large screens both pass, since the size constants are ordered and
            // the mask keeps only the size bits.
            _tabletMode = (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
            _scaleMode = !UiUtils.isMobile();
            _buttonHandler = new Handler();

            setupGetViews();

            // A retained fragment found here is dropped when image navigation is allowed, so such
            // a fragment starts from the extras instead of the saved state.
            RetainFragment dataFragment = (RetainFragment) getActivity().getSupportFragmentManager().findFragmentByTag(RETAIN_TAG);

            if (dataFragment != null && _allowImageNavigation) {
                final FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.remove(dataFragment);
                transaction.commit();

                dataFragment.mImageManager = null;
                dataFragment = null;
            }

            if (_navigator.getCurrentRoom() == null) {
                return;
            }

            // By room index the camera is used as the room has it. By device id the camera is
            // looked up in the project, registered for events, given capabilities from the project
            // database, and this fragment listens for its updates and asks for fresh info.
            if (_cameraIndex > SHOW_NO_CAMERA_FOCUS) {
                _webCam = _navigator.getCurrentRoom().cameraAt(_cameraIndex);

                if (_webCam == null) {
                    return;
                }
            } else if (_cameraId > 0) {
                _webCam = ((DirectorProject) _navigator.getCurrentProject()).getCameraById(_cameraId);

                if (_webCam == null) {
                    return;
                }

                _webCam.registerForEvents();

                DirectorProject directorProject = (DirectorProject) _navigator.getCurrentProject();
                directorProject.loadCapabilities((DirectorDevice) _webCam, _director.getProjectDatabase());

                _webCam.setOnUpdateListener(this);
                _webCam.getUpdatedInfo();
            }

            // The numeric ratio must be set before anything calls isAspectRatio, and the image
            // size also refreshes the stored screen size.
            _aspectRatio = getAspectRatioValueFromProxy();
            _imageSize = getImageSize(getActivity(), _webCam.getAspectRatio());

            _numPresets = _webCam.getNumPresets();
            // The window is min(presets, 8) wide: 5 presets give 0 to 4, and 0 presets give a
            // right edge of −1.
            _maxPresetsDisplayed = _numPresets < MAX_PRESETS_DISPLAYED ? _numPresets : MAX_PRESETS_DISPLAYED;
            _currentLeftPresetViewed = 0;
            _currentRightPresetViewed = _maxPresetsDisplayed - 1;

            // Restores mode, index, scale, page-flip state and edit mode from the retained
            // fragment; the manager and views it holds are not taken back here.
            if (dataFragment != null) {
                _movieMode = dataFragment.mMovieMode;
                _cameraIndex = dataFragment.mCameraIndex;
                _scaleType = dataFragment.mScaleType;
                _suspendVideoUpdate = dataFragment.mSuspendVideoUpdate;
                _pageFlipTimeout = dataFragment.mPageFlipTimeout;
                _pageFlipTimer = dataFragment.mPageFlipTimer;
                _pageFlip = dataFragment.mPageFlip;

                _modeButton.setText(_movieMode ? R.string.sec_movie_mode : R.string.sec_image_mode);
                _editMode = dataFragment.mEditMode;
            } else {
                // First start: adds the retained fragment for later restarts and defaults to movie
                // mode when the camera can stream.
                dataFragment = new RetainFragment();
                final FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.add(dataFragment, RETAIN_TAG);
                transaction.commit();

                _movieMode = _webCam.isStreamingSupported();
            }

            final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

            // The host's stored scale and mode for this camera can override the values above, and
            // page-flip mode forces edit mode off with the controls marked hidden.
            getCameraPreferences();

            if (_pageFlip) {
                _editMode = false;
                _buttonsDisplayed = false;
            } else {
                getCameraEditPreferences();
            }

            setupGifView(params);
            setupImageView(params);
            setupMovieView(params);

            // Each view is inserted at index 0, so the surface ends lowest, the GIF view above it
            // and the image view above that, all behind the controls from the layout.
            _videoLayout.addView(_imageView, 0);
            _videoLayout.addView(_gifView, 0);
            _videoLayout.addView(_surfaceView, 0);

            if (UiUtils.isMobile() == false) {
                bringProgressBarToFront();
            }

            // Full screen: the video fills its parent, the control block is centred instead of
            // pinned to the top, and the zoom column sits at the right, centred vertically. A verb
            // of 0 removes a rule and −1 is RelativeLayout.TRUE.
            if (_viewFullScreen) {
                Ln.v(TAG, "Viewing fullscreen");

                _videoLayout.getLayoutParams().height = RelativeLayout.LayoutParams.MATCH_PARENT;
                _videoLayout.getLayoutParams().width = RelativeLayout.LayoutParams.MATCH_PARENT;

                final RelativeLayout.LayoutParams controlParams = (RelativeLayout.LayoutParams) _videoControlLayout.getLayoutParams();

                controlParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
                controlParams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);

                _videoControlLayout.setLayoutParams(controlParams);

                // align zoom
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                final RelativeLayout.LayoutParams zoomParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

                zoomParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
                zoomParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
                zoomParams.addRule(RelativeLayout.CENTER_VERTICAL, -1);

                _zoomScrollView.setLayoutParams(zoomParams);
            }

            setupButtons();

            // Keeps the tap bounds equal to the video layout's measured size after every layout
            // pass, including after a rotation.
            _view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                public void onGlobalLayout() {
                    _cameraRect.set(0, 0, _videoLayout.getMeasuredWidth(), _videoLayout.getMeasuredHeight());
                }
            });

            // Marked complete before updateDisplay, which does nothing until this is set.
            _isSetupComplete = true;
            updateDisplay();
        } catch (Exception ex) {
            Ln.e(TAG, ex);
        }
    }

    /**
     * Rebinds views and buttons after a rotation, then maps the scroll position between the
     * horizontal and vertical preset strips 10 ms later. Going to landscape, a horizontal scroll
     * of 300 on a 1000-wide strip with a 500-high vertical strip gives 300 × 0.5 × 1.2 = 180;
     * going back divides by 1.2 instead.
     */
    private void refresh(final FrameLayout hSV, final FrameLayout vSV, final int currPosition, final Configuration configuration, final int totalNumPresets) {
        // Makes the surfaceChanged caused by the relayout skip starting another stream.
        _configurationChanged = true;
        _isSetupComplete = false;

        setupGetViews();
        setupButtons();

        _isSetupComplete = true;
        updateDisplay();

        _buttonHandler.postDelayed(new Runnable() {
            public void run() {

                if ((hSV != null) && (vSV != null)) {
                    if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        final float ratio = (float) vSV.getHeight() / (float) hSV.getWidth();
                        vSV.scrollTo(0, (int) (hSV.getScrollX() * ratio * 1.2f));

                        // When the last preset had focus the vertical strip is scrolled well past
                        // its height, which lands on the end.
                        if (currPosition == (totalNumPresets - 1)) {
                            vSV.scrollTo(0, vSV.getHeight() * 2);
                        }
                    } else {
                        final float ratio = (float) hSV.getWidth() / (float) vSV.getHeight();
                        hSV.scrollTo((int) (vSV.getScrollY() * ratio / 1.2f), 0);
                    }
                }
            }
        }, 10);
    }

    /**
     * Order matters: the progress bar and status views are reset first, then all views are looked
     * up, listeners attached to them, and finally the full-screen rules hide what they must.
     */
    private void setupGetViews() {
        setupProgressBar();
        setupStatusText();
        getViews();
        setupListeners();
        setupFullScreenButtons();
    }

    /**
     * The scale button always starts gone here; setupScaleButton only sets its level, and
     * setViewsVisibility later decides whether it shows.
     */
    private void setupFullScreenButtons() {
        if (_scaleButton != null) {
            _scaleButton.setVisibility(View.GONE);
        }

        // Full-screen or hidden-controls mode hides the arrows and name, makes every control
        // invisible and marks the controls hidden.
        if (_viewFullScreen || _hideControls) {
            setOldCameraControls(View.GONE);
            setViewsVisibility(View.INVISIBLE);

            _buttonsDisplayed = false;
        }

        setupScaleButton();
    }

    public void setCloseButtonsAutomatically(final boolean present) {
        _closeButtonsAutomatically = present;
    }

    /**
     * On tablets and on-screen devices, showing the full controls outside page-flip mode turns
     * auto-close on only outside edit mode, so edit mode keeps the controls up.
     */
    private void setCloseButtonsAutomaticallyFromRules(final int visibility) {
        if (UiUtils.isTablet() || UiUtils.isOnScreen()) {
            if (visibility == View.VISIBLE) {
                if (!_pageFlip && !displayHeaderOnly()) {
                    setCloseButtonsAutomatically(!_editMode);
                }
            }
        }
    }

    /**
     * On success off mobile, the picture is revealed by fading its black background to transparent
     * and the header closes; on mobile only the progress bar is hidden.
     */
    private RelativeLayout.LayoutParams setupGifView(final RelativeLayout.LayoutParams params) {
        _gifView = new GifView(getActivity());
        _gifView.setLayoutParams(params);
        _gifView.setVisibility(View.INVISIBLE);
        _gifView.setBackgroundColor(Color.BLACK);
        _gifView.setLoadHandler(new GifView.LoadHandler() {
            @Override
            public void onException(final Exception exception) {
                Ln.e(TAG, exception);
            }

            @Override
            public void onFailure() {
                Ln.e(TAG, "Failed to load GIF");
            }

            @Override
            public void onSuccess() {
                if (!UiUtils.isMobile()) {
                    bringProgressBarToFront();
                    startAnimatedBackgroundView(getAnimatedBackgroundView());
                    if (displayHeaderOnly()) {
                        requestToCloseDisplayHeader();
                    }
                } else {
                    if (_progressBar.getVisibility() == View.VISIBLE) {
                        _progressBar.setVisibility(View.GONE);
                    }
                }
            }
        });
        return params;
    }

    private void setupImageView(final RelativeLayout.LayoutParams params) {
        _imageView = new ImageView(getActivity());
        _imageView.setLayoutParams(params);
        _imageView.setScaleType(_scaleType);
        _imageView.setVisibility(View.INVISIBLE);
        _imageView.setBackgroundColor(Color.BLACK);
    }

    /**
     * The surface starts visible off mobile. A SurfaceView only gets its surface while visible,
     * and surfaceChanged is where streaming starts.
     */
    private void setupMovieView(final RelativeLayout.LayoutParams params) {
        _surfaceView = new SurfaceView(getActivity());
        _surfaceView.setLayoutParams(params);
        _surfaceView.setVisibility(UiUtils.isMobile() ? View.INVISIBLE : View.VISIBLE);
        _surfaceView.setBackgroundColor(Color.BLACK);
        _surfaceView.getHolder().addCallback(this);
    }

    /**
     * Tablet-only buttons are looked up only on tablets and stay null elsewhere, which is why most
     * later code checks them for null.
     */
    private void getViews() {
        _progressBar = (ProgressBar) _view.findViewById(R.id.progress_bar);
        _prevButton = (ImageButton) _view.findViewById(R.id.camera_previous);
        _nextButton = (ImageButton) _view.findViewById(R.id.camera_next);
        _modeButton = (Button) _view.findViewById(R.id.movie_mode);
        if (UiUtils.isTablet()) {
            _moreButton = (ImageButton) _view.findViewById(R.id.more_button);
            _leftPresetButton = (ImageButton) _view.findViewById(R.id.left_preset_button);
            _rightPresetButton = (ImageButton) _view.findViewById(R.id.right_preset_button);
            _zoomInButton = (ImageButton) _view.findViewById(R.id.zoom_in_button);
            _zoomOutButton = (ImageButton) _view.findViewById(R.id.zoom_out_button);
            _homeButton = (ImageButton) _view.findViewById(R.id.home_button);
            _scaleButton = (ImageButton) _view.findViewById(R.id.scale_button);
            _movieImageButton = (ImageButton) _view.findViewById(R.id.movie_image_button);
            _closeButton = (ImageButton) _view.findViewById(R.id.close_btn);
        }
        _cameraName = (TextView) _view.findViewById(R.id.camera_name);
        _zoomIn = _view.findViewById(R.id.zoom_in);
        _zoomOut = _view.findViewById(R.id.zoom_out);
        _focusFar = _view.findViewById(R.id.focus_far);
        _focusNear = _view.findViewById(R.id.focus_near);
        _autoFocus = _view.findViewById(R.id.auto_focus);
        _panDown = _view.findViewById(R.id.pan_down);
        _panUp = _view.findViewById(R.id.pan_up);
        _panRight = _view.findViewById(R.id.pan_right);
        _panLeft = _view.findViewById(R.id.pan_left);
        _imageControl = (ImageView) _view.findViewById(R.id.image_control);
        _videoLayout = (RelativeLayout) _view.findViewById(R.id.video_layout);
        _videoControlLayout = (RelativeLayout) _view.findViewById(R.id.video_control_layout);
        _presetLayout = (LinearLayout) _view.findViewById(R.id.preset_layout);
        _presetButtons = (LinearLayout) _view.findViewById(R.id.presetButtons);
        _zoomScrollView = (ScrollView) _view.findViewById(R.id.zoom_scrollview);
        _presetScrollView = (FrameLayout) _view.findViewById(R.id.verticalScrollView);

        // The preset layout's original background colour is kept so
        // setPresetLayoutBackgroundFromRules can restore it; the layout background must be a
        // ColorDrawable.
        if (_presetLayout != null && UiUtils.isTablet()) {
            _presetColor = ((ColorDrawable) _presetLayout.getBackground()).getColor();
        }
    }

    private void setupStatusText() {
        _statusLayout = (LinearLayout) _view.findViewById(R.id.status_layout);
        _statusTitle = (TextView) _view.findViewById(R.id.status_title);
        _statusText = (TextView) _view.findViewById(R.id.status_text);
        setStatusVisibility(View.GONE);
    }

    /**
     * The progress bar starts hidden, determinate, at 0 of 100.
     */
    private void setupProgressBar() {
        _progressBar = (ProgressBar) _view.findViewById(R.id.progress_bar);
        _progressBar.setIndeterminate(false);
        _progressBar.setMax(100);
        _progressBar.setProgress(0);
        _progressBar.setVisibility(View.GONE);
    }

    /**
     * Attaches gesture handling to the image control only on tablets with controls shown and
     * navigation allowed; the detector is built once and reused.
     */
    public void setAllowImageNavigation(final boolean allowNavigation) {
        if (UiUtils.isTablet() && !_hideControls && _imageControl != null && allowNavigation) {
            _imageControl.setOnTouchListener(mTouchCameraViewListener);

            if (mDetector == null) {
                mDetector = new GestureDetectorCompat(getActivity(), new mGestureListener());
            }
        }
    }

    /**
     * Each view is checked for null because layouts for different device classes leave some of
     * them out.
     */
    public void setupListeners() {
        if (_prevButton != null) {
            _prevButton.setOnClickListener(_cameraClickListener);
        }

        if (_nextButton != null) {
            _nextButton.setOnClickListener(_cameraClickListener);
        }

        if (_panDown != null) {
            _panDown.setOnTouchListener(_panButtonListener);
        }

        if (_panUp != null) {
            _panUp.setOnTouchListener(_panButtonListener);
        }

        if (_panLeft != null) {
            _panLeft.setOnTouchListener(_panButtonListener);
        }

        if (_panRight != null) {
            _panRight.setOnTouchListener(_panButtonListener);
        }

        if (_modeButton != null) {
            _modeButton.setOnClickListener(mModeClickListener);
        }

        if (_scaleButton != null) {
            _scaleButton.setOnClickListener(mScaleClickListener);
        }

        if (_movieImageButton != null) {
            _movieImageButton.setOnClickListener(mMovieImageClickListener);
        }

        if (_moreButton != null) {
            _moreButton.setOnClickListener(_moreClickListener);
        }

        if (_leftPresetButton != null) {
            _leftPresetButton.setOnClickListener(_leftPresetClickListener);
            _leftPresetButton.setOnLongClickListener(_leftPresetLongClickListener);
        }

        if (_rightPresetButton != null) {
            _rightPresetButton.setOnClickListener(_rightPresetClickListener);
            _rightPresetButton.setOnLongClickListener(_rightPresetLongClickListener);
        }

        if (_zoomInButton != null) {
            _zoomInButton.setOnClickListener(_zoomInClickListener);
        }

        if (_zoomOutButton != null) {
            _zoomOutButton.setOnClickListener(_zoomOutClickListener);
        }

        if (_homeButton != null) {
            _homeButton.setOnClickListener(_homeClickListener);
        }

        if (_closeButton != null) {
            _closeButton.setOnClickListener(_closeClickListener);
        }
    }

    /**
     * Unlike setupListeners these five views are not checked, so the layout must contain all of
     * them.
     */
    private void setupControlListeners() {
        _zoomIn.setOnClickListener(mZoomClickListener);
        _zoomOut.setOnClickListener(mZoomClickListener);
        _focusFar.setOnClickListener(mFocusClickListener);
        _focusNear.setOnClickListener(mFocusClickListener);
        _autoFocus.setOnClickListener(mFocusClickListener);
    }

    public void setupMovieImageButton() {
        if (UiUtils.isTablet() || UiUtils.isOnScreen()) {
            if (_movieImageButton != null) {
                _movieImageButton.setImageLevel(_movieMode ? 1 : 0);
            }
        }
    }

    private void setupZoomInButton() {
        if (UiUtils.isTablet() && (_zoomInButton != null)) {
            _zoomInButton.setImageLevel(0);
        }
    }

    private void setupZoomOutButton() {
        if (UiUtils.isTablet() && (_zoomOutButton != null)) {
            _zoomOutButton.setImageLevel(0);
        }
    }

    private void setupHomeButton() {
        if (UiUtils.isTablet() && (_homeButton != null)) {
            _homeButton.setImageLevel(0);
        }
    }

    /**
     * On tablets only window-size buttons are built, labelled 1 and up, and each click adds the
     * window offset read at click time: with a window of 3 to 10 the third button sends preset 6.
     * Elsewhere there is one button per preset with a formatted label and the raw number is sent.
     */
    private void setupPresets() {
        int numPresets = _numPresets;

        if (UiUtils.isTablet()) {
            numPresets = _maxPresetsDisplayed;
        }

        _presetButtons = (LinearLayout) _view.findViewById(R.id.presetButtons);
        _presetButtons.removeAllViews();

        for (int i = 0; i < numPresets; i++) {
            final int preset = i + 1;
            final FrameLayout buttonLayout = (FrameLayout) LayoutInflater.from(getActivity()).inflate(R.layout.camera_preset_button, _presetButtons, false);
            final Button button = (Button) buttonLayout.findViewById(R.id.sec_ip_camera_button);
            button.setText(UiUtils.isTablet() ? String.valueOf(preset) : String.format(getString(R.string.sec_preset), Integer.valueOf(preset)));
            button.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    resetDisplayTimer();

                    if (UiUtils.isTablet()) {
                        _webCam.preset(preset + _currentLeftPresetViewed);
                    } else {
                        _webCam.preset(preset);
                    }
                }
            });

            _presetButtons.addView(buttonLayout);
        }

        _presetButtons.requestLayout();
    }

    /**
     * On tablets the arrows are invisible when all presets fit. Otherwise the left arrow is
     * enabled unless the window starts at 0 and the right arrow unless it ends at the last preset;
     * drawable level 1 is the disabled look.
     */
    private void setupPresetButtons() {
        if (UiUtils.isTablet() && _leftPresetButton != null) {
            if (_numPresets <= MAX_PRESETS_DISPLAYED) {
                _leftPresetButton.setVisibility(View.INVISIBLE);
            } else {
                if (_currentLeftPresetViewed > 0) {
                    _leftPresetButton.setImageLevel(0);
                    _leftPresetButton.setEnabled(true);
                } else {
                    _leftPresetButton.setImageLevel(1);
                    _leftPresetButton.setEnabled(false);
                }
            }
        }

        if (UiUtils.isTablet() && _rightPresetButton != null) {
            if (_numPresets <= MAX_PRESETS_DISPLAYED) {
                _rightPresetButton.setVisibility(View.INVISIBLE);
            } else {
                if (_currentRightPresetViewed < _numPresets - 1) {
                    _rightPresetButton.setImageLevel(0);
                    _rightPresetButton.setEnabled(true);
                } else {
                    _rightPresetButton.setImageLevel(1);
                    _rightPresetButton.setEnabled(false);
                }
            }
        }
    }

    /**
     * Relabels the buttons after a shift: child i shows left + i + 1, so with the window at 3 the
     * first button reads 4. Each child must be a FrameLayout whose first child is the button.
     */
    private void updateHorizontalScrollView() {
        if (_presetButtons == null) {
            return;
        }

        final int childCount = _presetButtons.getChildCount();

        for (int i = 0; i < childCount; i++) {
            final FrameLayout frameLayout = (FrameLayout) _presetButtons.getChildAt(i);

            if (frameLayout != null) {
                final Button button = (Button) frameLayout.getChildAt(0);

                if (button != null) {
                    button.setText(String.valueOf((_currentLeftPresetViewed + i + 1)));
                }
            }
        }
    }

    public void setupScaleButton() {
        if ((UiUtils.isTablet() || UiUtils.isOnScreen()) && _scaleButton != null) {
            final int level = getScaleLevelFromType();
            _scaleButton.setImageLevel(level);
        }
    }

    /**
     * Runs only once setup is complete. Off mobile, with controls allowed and outside page-flip
     * mode, it starts a fade toggle; on mobile it shows the controls directly.
     */
    private void updateDisplay() {
        if (_isSetupComplete == true) {
            if (_hideControls == false && _pageFlip == false && !UiUtils.isMobile()) {
                toggleControlMode();
            }

            if (UiUtils.isMobile()) {
                setViewsVisibility(View.VISIBLE);
            }
        }
    }

    public void setScaleType(final ImageView.ScaleType type) {
        _scaleType = type;
    }

    public void setMovieImageButton(final ImageButton button) {
        _movieImageButton = button;
    }

    public void setScaleButton(final ImageButton button) {
        _scaleButton = button;
    }

    public void setMovieMode(final boolean movieMode) {
        _movieMode = movieMode;
    }

    public boolean getMovieMode() {
        return _movieMode;
    }

    public void setFocusType(final int type) {
        _focusType = type;
    }

    public int getFocusType() {
        return _focusType;
    }

    /**
     * Callbacks to the hosting screen: focus requests, visibility changes, fade start and stop,
     * leaving page-flip mode, loading and saving per-camera preferences, fling-driven camera
     * changes, and the guide-mode and done queries.
     */
    public interface DisplayItemsListener {
        void onSetFocus();

        void onDisplayItems(final int value);

        void onStartAnimation(final Animation animation);

        void onStopAnimation(final Animation animation);

        void onTurnOffPageFlipMode();

        void onSetCameraPreferences(final CameraDisplayObject cameraObject);

        void onNextSelected();

        void onPreviousSelected();

        boolean isDisplayInGuideMode();

        boolean isDone();

        CameraDisplayObject onGetCameraPreferences(final int cameraId);
    }

    public void setDisplayItemCallback(final DisplayItemsListener listener) {
        mDisplayItemsListener = listener;
    }

    private DisplayItemsListener mDisplayItemsListener = null;

    /**
     * Runs on the UI thread; with no activity nothing starts. On tablets every tablet control
     * takes the same animation, and the preset arrows only when there are more than 8 presets.
     * Exceptions are caught so a failed animation does not stop the caller.
     */
    private void startAnimation(final Animation animation) {
        Ln.v(TAG, "startAnimation");

        final Activity activity = getActivity();

        if (activity == null) {
            Ln.v(TAG, "Activity = null");
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mDisplayItemsListener != null) {
                        mDisplayItemsListener.onStartAnimation(animation);
                    }

                    if (UiUtils.isTablet()) {
                        _presetLayout.startAnimation(animation);
                        _presetButtons.startAnimation(animation);
                        _presetScrollView.startAnimation(animation);
                        _scaleButton.startAnimation(animation);
                        _movieImageButton.startAnimation(animation);
                        _zoomInButton.startAnimation(animation);
                        _zoomOutButton.startAnimation(animation);
                        _homeButton.startAnimation(animation);

                        if (_numPresets > MAX_PRESETS_DISPLAYED) {
                            _leftPresetButton.startAnimation(animation);
                            _rightPresetButton.startAnimation(animation);
                        }
                    }
                } catch (final Exception ex) {
                    Ln.e(TAG, ex);
                }
            }
        });
    }

    /**
     * Cancels the display timer, rebuilds the preset buttons and shows the mode button only on
     * mobile with a streaming camera and controls allowed. On mobile it also sets the name and
     * enables tap-to-pan only for pan-capable cameras; on tablets it sets each button's level and
     * arrow state.
     */
    private void setupButtons() {
        removeDisplayTimer();
        setupPresets();
        _modeButton.setEnabled(true);
        _modeButton.setVisibility(UiUtils.isMobile() && _webCam.isStreamingSupported() && !_hideControls ? View.VISIBLE : View.GONE);
        setupControlListeners();

        if (UiUtils.isMobile()) {
            _cameraName.setText(_webCam.getName());

            if (_webCam.isPanEnabled()) {
                _videoLayout.setOnTouchListener(_touchListener);
            } else {
                _videoLayout.setOnTouchListener(null);
            }

            _modeButton.setText(_movieMode ? R.string.sec_movie_mode : R.string.sec_image_mode);
        }

        if (UiUtils.isTablet()) {
            setupMovieImageButton();
            setupZoomInButton();
            setupZoomOutButton();
            setupHomeButton();
            setupPresetButtons();
            setupScaleButton();
        }
    }

    /**
     * On tablets with the full controls outside page-flip mode this forces the flag so the fade
     * goes one way: in edit mode a shown state becomes hidden and the fade brings them in; outside
     * it a hidden state becomes shown and the fade takes them out.
     */
    private void toggleButtonStates() {
        if (!displayHeaderOnly() && UiUtils.isTablet() && _pageFlip == false) {
            if (_editMode == true && _buttonsDisplayed == true) {
                _buttonsDisplayed = false;
            } else if (_editMode == false && _buttonsDisplayed == false) {
                _buttonsDisplayed = true;
            }
        }
    }

    /**
     * Fades out (alpha 1 to 0) when the controls count as shown and in otherwise, 100 ms after the
     * call; the listener does the real visibility change at the end.
     */
    private void toggleButtonAnimation(final long duration) {
        toggleButtonStates();
        Ln.v(TAG, "toggleButtonAnimation: " + areButtonsDisplayed());
        final AlphaAnimation animation = areButtonsDisplayed() ? new AlphaAnimation(1.0f, 0.0f) : new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(duration);
        animation.setStartOffset(FADE_BUTTON_START_OFFSET);
        animation.setAnimationListener(mFadingButtonsAnimation);
        startAnimation(animation);
        _animationInProgress = true;
    }

    public void setButtonsDisplayed(final boolean displayed) {
        _buttonsDisplayed = displayed;
    }

    public boolean areButtonsDisplayed() {
        return _buttonsDisplayed;
    }

    public void setEditMode(final boolean edit) {
        _editMode = edit;
    }

    public boolean getEditMode() {
        return _editMode;
    }

    /**
     * Maps the scale type to a button level: CENTER_INSIDE is 2; CENTER_CROP is 1 for a 4:3 camera
     * and 0 otherwise; any other type is 0 for 4:3 and 1 otherwise. A 16:9 camera with FIT_CENTER
     * gives 1.
     */
    public int getScaleLevelFromType() {
        int scaleLevel = 0;

        final ImageView.ScaleType type = _scaleType;

        if (type == ImageView.ScaleType.CENTER_INSIDE) {
            scaleLevel = 2;
        } else if (type == ImageView.ScaleType.CENTER_CROP) {
            if (isAspectRatio(ASPECT_RATIO_4_3) == true) {
                scaleLevel = 1;
            }
        } else {
            if (isAspectRatio(ASPECT_RATIO_4_3) == false) {
                scaleLevel = 1;
            }
        }

        return scaleLevel;
    }

    /**
     * Next level after the drawable's current one, wrapping: 2 gives 0. The drawable must be a
     * LevelListDrawable; with no button the level is 0.
     */
    public int getScaleLevel(final ImageView scaleButton) {
        if (scaleButton != null) {
            return (((LevelListDrawable) scaleButton.getDrawable()).getLevel() + 1) % 3;
        } else {
            return 0;
        }
    }

    /**
     * Copies every rule verb, by its index in the rules array, from the new view's RelativeLayout
     * params onto the old view's params.
     */
    private void setLayoutParams(final View oldView, final View newView) {
        if (newView.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
            final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) newView.getLayoutParams();
            final int[] rules = params.getRules();

            for (int i = 0; i < rules.length; i++) {
                ((RelativeLayout.LayoutParams) oldView.getLayoutParams()).addRule(i, rules[i]);
            }
        }
    }

    public void setAnimationInProgress(final boolean animation) {
        _animationInProgress = animation;
    }

    public boolean getAnimationInProgress() {
        return _animationInProgress;
    }

    /**
     * On tablets and on-screen devices the host's stored scale ordinal and mode for this camera id
     * replace the current ones; with no host or no stored object nothing changes.
     */
    public void getCameraPreferences() {
        if (UiUtils.isTablet() || UiUtils.isOnScreen()) {
            if (mDisplayItemsListener != null) {
                final CameraDisplayObject cameraDisplay = mDisplayItemsListener.onGetCameraPreferences(_cameraId);

                if (cameraDisplay != null) {
                    _scaleType = convertIntToScaleType(cameraDisplay.getScale());
                    _movieMode = cameraDisplay.getMode();
                }
            }
        }
    }

    /**
     * Tablet edit mode comes from the saved preference unless controls are hidden, which forces it
     * off; with no preference service it is off.
     */
    public void getCameraEditPreferences() {
        if (UiUtils.isTablet()) {
            if (_hideControls) {
                _editMode = false;
            } else {
                _editMode = (_preferences != null) ? _preferences.getCameraEditMode(getActivity()) : false;
            }
        }
    }

    /**
     * Saves the scale ordinal and mode for this camera through the host, on tablets and on-screen
     * devices only.
     */
    public void setCameraPreferences() {
        if (UiUtils.isTablet() || UiUtils.isOnScreen()) {
            if (mDisplayItemsListener != null) {
                mDisplayItemsListener.onSetCameraPreferences(new CameraDisplayObject(_cameraId, _scaleType.ordinal(), _movieMode));
            }
        }
    }

    public void setDisplayHeaderOnly(final boolean only) {
        _displayHeaderOnly = only;
    }

    public boolean displayHeaderOnly() {
        return _displayHeaderOnly;
    }

    /**
     * The status layout takes the given visibility only when status messages are allowed and the
     * host is not in guide mode; in every other case it is gone.
     */
    public void setStatusVisibility(final int visibility) {
        if (_statusLayout != null) {
            if (_showStatusMessage) {
                boolean displayMessage = true;

                if (mDisplayItemsListener != null) {
                    displayMessage = !mDisplayItemsListener.isDisplayInGuideMode();
                }

                _statusLayout.setVisibility(displayMessage ? visibility : View.GONE);
            } else {
                _statusLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Moves the progress bar above its siblings; the parent is asked for a new layout so the new
     * drawing order takes effect.
     */
    private void bringProgressBarToFront() {
        if (_progressBar != null) {
            _progressBar.bringToFront();

            final ViewParent viewParent = _progressBar.getParent();

            if (viewParent != null) {
                viewParent.requestLayout();
            }
        }
    }

    /**
     * Rebuilds the display for the current camera and mode. The old manager is stopped first so
     * two sources never run at once, then every view is cleared. In movie mode the arrows are
     * disabled until onVideoStreamReady and only the surface is shown; otherwise a snapshot
     * manager starts on the image or GIF view.
     */
    public void setupVideoView() {
        _configurationChanged = false;
        _resolutionTooLarge = false;

        if (_imageManager != null) {
            _imageManager.stop();
            _imageManager = null;
        }

        if (!UiUtils.isMobile()) {
            _showStatusMessage = false;

            if (_statusText != null) {
                _statusText.setVisibility(View.GONE);
            }

            setStatusVisibility(View.GONE);
        }

        clearImageDisplay();
        setCloseButtonsAutomatically(false);

        _progressBar.setVisibility(View.VISIBLE);
        _modeButton.setText(_movieMode ? R.string.sec_movie_mode : R.string.sec_image_mode);

        if (_webCam.isStreamingSupported() && _movieMode) {
            if (_nextButton != null) {
                _nextButton.setEnabled(false);
            }

            if (_prevButton != null) {
                _prevButton.setEnabled(false);
            }

            _surfaceView.setVisibility(View.VISIBLE);
        } else {
            setupScaleButton();
            // With no URL nothing is started and the views stay cleared.
            final String src = _webCam.getImageURL(_imageSize);

            if (src != null) {
                if (!_webCam.isGifImage()) {
                    _imageView.setVisibility(View.VISIBLE);

                    // The image and GIF paths build the manager the same way except for the
                    // boolean after the refresh rate, which is true on the GIF path.
                    CameraImageManager imageManager = new CameraImageManager(_cameraIndex, getActivity(), _imageView, _gifView, _progressBar, _webCam.getSnapshotRefreshRate(), false, _broker, _webCam.isPubliclyAccessible(), _webCam.getUsesAuthorization());

                    _imageManager = imageManager;

                    Ln.i(TAG, "Displaying image view for camera" + _webCam.getName() + " with source " + src);

                    // The state listener is attached only off mobile, so the reveal in
                    // onImageStreamPlaying only happens there.
                    if (!UiUtils.isMobile()) {
                        imageManager.setImageStreamStateChangedListener(this);
                    }

                    imageManager.start(src, _webCam.getAuthUsername(), _webCam.getAuthPassword());
                } else {
                    _gifView.setVisibility(View.VISIBLE);
                    Ln.i(TAG, "Displaying gif view for camera" + _webCam.getName() + " with url " + src);

                    final CameraImageManager imageManager = new CameraImageManager(_cameraIndex, getActivity(), _imageView, _gifView, _progressBar, _webCam.getSnapshotRefreshRate(), true, _broker, _webCam.isPubliclyAccessible(), _webCam.getUsesAuthorization());

                    _imageManager = imageManager;

                    if (!UiUtils.isMobile()) {
                        imageManager.setImageStreamStateChangedListener(this);
                    }

                    imageManager.start(src, _webCam.getAuthUsername(), _webCam.getAuthPassword());
                }
            } else {
                Ln.i(TAG, "Displaying view for camera" + _webCam.getName() + " with source " + src);
            }

            if (mDisplayItemsListener != null) {
                mDisplayItemsListener.onSetFocus();
            }
        }

        // The preset strip shows and takes focus only for cameras that can pan.
        if (_presetScrollView != null) {
            if (_webCam.isPanEnabled()) {
                _presetScrollView.setVisibility(View.VISIBLE);
                _presetScrollView.setFocusable(true);
            } else {
                _presetScrollView.setVisibility(View.GONE);
                _presetScrollView.setFocusable(false);
            }
        }

        // Tap and focus handling on the image control is removed when controls are hidden without
        // navigation, off on-screen devices, or for cameras that cannot pan.
        if ((_hideControls && !_allowImageNavigation) || _imageControl == null || !UiUtils.isOnScreen() || !_webCam.isPanEnabled()) {
            if (_imageControl != null) {
                _imageControl.setFocusable(false);
                _imageControl.setOnFocusChangeListener(null);
                _imageControl.setOnClickListener(null);
                _imageControl.setClickable(false);
            }
        }

        // On tablets with controls shown the touch handler is attached and a new gesture detector
        // built on every rebuild.
        if (UiUtils.isTablet() && _hideControls == false && _imageControl != null) {
            _imageControl.setOnTouchListener(mTouchCameraViewListener);
            mDetector = new GestureDetectorCompat(getActivity(), new mGestureListener());
        }
    }

    /**
     * Shows or hides the arrows and the camera name; the arrows stay gone when the camera was
     * chosen by id.
     */
    private void setOldCameraControls(final int visibility) {
        int cameraArrowsVisibility = visibility;

        if (_cameraIndex <= SHOW_NO_CAMERA_FOCUS) {
            cameraArrowsVisibility = View.GONE;
        }

        if (_nextButton != null) {
            _nextButton.setVisibility(cameraArrowsVisibility);
        }

        if (_prevButton != null) {
            _prevButton.setVisibility(cameraArrowsVisibility);
        }

        if (_cameraName != null) {
            _cameraName.setVisibility(visibility);
        }
    }

    //-----------------------------------------
    // Cameras
    //-----------------------------------------

    private void setCamera(int index) {
        // Switches to the room camera at index, ignoring out-of-range indexes. The preset window
        // is reset to the start, the id updated and movie mode set to whether the camera can
        // stream. Off mobile the host's preferences are loaded before the wait below.
        // _isSetupComplete is false during the switch and stays false if anything throws.
        if (index > -1 && index < _navigator.getCurrentRoom().numCameras()) {
            final WebCam camera = _navigator.getCurrentRoom().cameraAt(index);

            if (camera != null) {
                _cameraIndex = index;
                _webCam = camera;
                _isSetupComplete = false;
                _numPresets = _webCam.getNumPresets();
                _currentLeftPresetViewed = 0;
                _maxPresetsDisplayed = _numPresets >= MAX_PRESETS_DISPLAYED ? MAX_PRESETS_DISPLAYED : _numPresets;
                _currentRightPresetViewed = _maxPresetsDisplayed - 1;
                _cameraId = _webCam.getId();

                _movieMode = _webCam.isStreamingSupported();

                if (!UiUtils.isMobile()) {
                    getCameraPreferences();

                    try {
                        // Blocks up to 250 ms. Object.wait needs this fragment's monitor, which
                        // the synchronized block takes for every caller.
                        synchronized (this) {
                            wait(PAUSE_WHILE_FETCHING_DATA);
                        }
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                }

                setupVideoView();
                setupButtons();
                _isSetupComplete = true;
            }
        }
    }

    /**
     * Wraps from the first camera to the last: with 4 cameras, 0 goes to 3. From the id sentinel
     * −1 the index −2 also wraps to the last camera.
     */
    public synchronized void onCameraPreviousClicked() {
        int currIndex = _cameraIndex + -1;

        if (currIndex < 0) {
            currIndex = _navigator.getCurrentRoom().numCameras() - 1;
        }

        try {
            Ln.v(TAG, "Previous camera: " + currIndex);
            setCamera(currIndex);
        } catch (Exception ex) {
            Ln.e(TAG, ex);
        }
    }

    /**
     * Wraps from the last camera to the first; from the id sentinel −1 it goes to 0.
     */
    public synchronized void onCameraNextClicked() {
        int currIndex = _cameraIndex + 1;

        if (currIndex >= _navigator.getCurrentRoom().numCameras()) {
            currIndex = 0;
        }

        try {
            Ln.v(TAG, "Next camera: " + currIndex);
            setCamera(currIndex);
        } catch (Exception ex) {
            Ln.e(TAG, ex);
        }
    }

    /**
     * Sends the preset only when the index is below the preset count and the preset layout and its
     * child at that index are visible; the index is sent as given, without the tablet window
     * offset. Returns whether it was sent.
     */
    public boolean onSetPreset(final int index) {
        boolean success = false;

        if (_numPresets >= 0 && index < _numPresets) {
            if (_presetLayout != null && _presetLayout.getVisibility() == View.VISIBLE) {
                final View view = _presetLayout.getChildAt(index);

                if (view != null && view.getVisibility() == View.VISIBLE) {
                    _webCam.preset(index);
                    success = true;
                }
            }
        }

        return success;
    }

    /**
     * Moves the camera toward a point in video-layout coordinates, measured against the current
     * bounds.
     */
    public void onPanTo(final int x, final int y) {
        Ln.v(TAG, "Pan to (" + x + ", " + y + ")");
        _clickPoint.set(x, y);
        _webCam.moveTo(_clickPoint, _cameraRect);
    }

    public void onPanLeft() {
        Ln.v(TAG, "Pan to left");

        if (_webCam.isPanEnabled()) {
            _webCam.panTilt(WebCam.Direction.LEFT);
        }
    }

    public void onPanRight() {
        Ln.v(TAG, "Pan to right");

        if (_webCam.isPanEnabled()) {
            _webCam.panTilt(WebCam.Direction.RIGHT);
        }
    }

    public void onTiltUp() {
        Ln.v(TAG, "Tilt to up");

        if (_webCam.isPanEnabled()) {
            _webCam.panTilt(WebCam.Direction.UP);
        }
    }

    public void onTiltDown() {
        Ln.v(TAG, "Tilt to down");

        if (_webCam.isPanEnabled()) {
            _webCam.panTilt(WebCam.Direction.DOWN);
        }
    }

    public void onZoomInClicked() {
        Ln.v(TAG, "Zoom in");
        _webCam.zoom(true);
    }

    public void onZoomOutClicked() {
        Ln.v(TAG, "Zoom out");
        _webCam.zoom(false);
    }

    public void onFocusNearClicked() {
        Ln.v(TAG, "Focus near");
        _webCam.focus(false);
    }

    public void onFocusFarClicked() {
        Ln.v(TAG, "Focus far");
        _webCam.focus(true);
    }

    public void onAutoFocusClicked() {
        Ln.v(TAG, "Auto focus ");
        _webCam.autoFocus();
    }

    /**
     * Flips the mode without checking stream support; setupVideoView takes the snapshot path when
     * the camera cannot stream.
     */
    public void onMovieModeClicked() {
        _movieMode = !_movieMode;
        Ln.v(TAG, "Movie mode: " + (_movieMode ? "Movie" : "Image"));
        setupVideoView();
    }

    /**
     * Handles a configuration change in place: a fresh layout is inflated for the new
     * configuration and every child of its camera layout except the video layout moves into the
     * live one, replacing the old children. The live video layout, with its running surface and
     * image views, stays and takes the new layout params, then refresh rebinds views and maps the
     * preset scroll position.
     */
    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        final Activity activity = getActivity();
        final LayoutInflater inflater = LayoutInflater.from(activity);
        final View tempView = inflater.inflate(R.layout.camera_fragment, null);
        final View oldView = activity.findViewById(R.id.video_layout);
        final ViewGroup oldRegion = (ViewGroup) activity.findViewById(R.id.camera_layout);
        // The horizontal preset strip comes from the live activity, or from the fresh layout when
        // the current one has none.
        FrameLayout hSV = (FrameLayout) activity.findViewById(R.id.horizontalScrollView);

        if (hSV == null) {
            hSV = (FrameLayout) tempView.findViewById(R.id.horizontalScrollView);
        }

        final LinearLayout pView = (hSV != null) ? (LinearLayout) hSV.getChildAt(0) : null;
        final int numberOfPresets = (pView != null) ? pView.getChildCount() : 0;
        int currentPosition = -1;

        // The last preset button focusable in touch mode is taken as the current position; −1 when
        // none is.
        for (int i = 0; i < numberOfPresets; i++) {
            if (pView.getChildAt(i).isFocusableInTouchMode()) {
                currentPosition = i;
            }
        }

        final FrameLayout vSV = _presetScrollView;
        final View newView = tempView.findViewById(R.id.video_layout);
        final ViewGroup newRegion = (ViewGroup) tempView.findViewById(R.id.camera_layout);
        final List<View> oldViews = new ArrayList<View>();

        // Children are collected first and removed afterwards so removal does not shift indexes
        // during the loop.
        for (int i = 0; i < oldRegion.getChildCount(); i++) {
            final View region = oldRegion.getChildAt(i);

            if (!oldView.equals(region)) {
                oldViews.add(region);
            }
        }

        for (final View region : oldViews) {
            oldRegion.removeView(region);
        }

        oldViews.clear();

        for (int i = 0; i < newRegion.getChildCount(); i++) {
            final View region = newRegion.getChildAt(i);

            if (!newView.equals(region)) {
                oldViews.add(region);
            }
        }

        // Each view is removed from the fresh layout before it is added, because a view can have
        // only one parent and addView throws otherwise.
        for (final View region : oldViews) {
            newRegion.removeView(region);
            oldRegion.addView(region);
        }

        setLayoutParams(oldView, newView);
        oldView.setLayoutParams(newView.getLayoutParams());
        refresh(hSV, vSV, currentPosition, newConfig, numberOfPresets);
    }

    public void showStatusMessage(final boolean flag) {
        _showStatusMessage = flag;
    }

    /**
     * Inflates the layout and, when restoring, reads the saved values over the extras. Controls
     * start shown unless hidden. Setup is left to startCamera or setRoomReady.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup parent, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.camera_fragment, parent, false);

        _view = view;

        // Saved state overrides the extras. A missing key keeps the value from the extras.
        if (savedInstanceState != null) {
            _cameraIndex = savedInstanceState.getInt(CAMERA_INDEX, _cameraIndex);
            _cameraId = savedInstanceState.getInt("com.galdetix.ui.DeviceId", _cameraId);
            _hideControls = savedInstanceState.getBoolean(HIDE_CONTROLS, _hideControls);
            _viewFullScreen = savedInstanceState.getBoolean(VIEW_FULLSCREEN, _viewFullScreen);
            _pageFlip = savedInstanceState.getBoolean(PAGE_FLIP, _pageFlip);
            _allowImageNavigation = savedInstanceState.getBoolean(ALLOW_IMAGE_NAVIGATION, _allowImageNavigation);
            _displayHeaderOnly = savedInstanceState.getBoolean(DISPLAY_HEADER_ONLY, _displayHeaderOnly);
        }

        _buttonsDisplayed = !_hideControls;
        return _view;
    }

    /**
     * Takes the dynamically added views out of the video layout, since the retained fragment may
     * still refer to them.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (_videoLayout != null) {
            _videoLayout.removeView(_gifView);
            _videoLayout.removeView(_imageView);
            _videoLayout.removeView(_surfaceView);
        }
    }

    /**
     * When running but not yet set up, this runs setup and, if it completed, starts the display.
     * Otherwise it reselects the camera by index while keeping the mode the user had. setCamera
     * resets movie mode to stream support, so a streaming camera shown as snapshots would switch
     * to video; the mode is put back and the view rebuilt.
     */
    public void setRoomReady(final boolean ready) {
        if (_isRunning && !_isSetupComplete) {
            setup();

            if (_isSetupComplete) {
                setupVideoView();
            }
        } else {
            if (_cameraIndex > SHOW_NO_CAMERA_FOCUS) {
                final boolean toggledMovieMode = _movieMode;
                setCamera(_cameraIndex);

                if (toggledMovieMode != _movieMode) {
                    _movieMode = toggledMovieMode;
                    setupVideoView();
                }
            }
        }
    }

    /**
     * Rebuilds the display once a connection is up, but only after setup completed.
     */
    public void directorConnected() {
        if (_isSetupComplete) {
            setupVideoView();
        }
    }

    public void onDeviceUpdated(Device device) {
        setupVideoView();
    }

    /**
     * Fades the background from transparent back to black over one second; ArgbEvaluator blends
     * each colour channel rather than interpolating the packed integer.
     */
    private void stopAnimatedBackgroundView(final View view) {
        if (view != null) {
            final ObjectAnimator colorAnimator = ObjectAnimator.ofInt(view, "backgroundColor", new int[] {Color.TRANSPARENT, Color.BLACK}).setDuration(1000);
            colorAnimator.setEvaluator(new ArgbEvaluator());
            colorAnimator.start();
        }
    }

    /**
     * Reveals the picture by fading its black background to transparent over 500 ms, keeping the
     * progress bar on top every frame, then hides the bar.
     */
    private void startAnimatedBackgroundView(final View view) {
        if (view != null) {
            final ObjectAnimator colorAnimator = ObjectAnimator.ofInt(view, "backgroundColor", new int[] {Color.BLACK, Color.TRANSPARENT}).setDuration(500);
            colorAnimator.setEvaluator(new ArgbEvaluator());
            colorAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(final ValueAnimator animator) {
                    bringProgressBarToFront();
                }
            });
            colorAnimator.start();
            closeProgressBar(1000L);
        }
    }

    /**
     * The bar is hidden in the end callback of a view-property animation that sets no property, so
     * it disappears after the given duration.
     */
    private void closeProgressBar(final long duration) {
        _progressBar.animate().setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(final Animator animator) {
                _progressBar.setVisibility(View.INVISIBLE);
            }
        }).setDuration(duration).start();
    }

    /**
     * Stops the source unless suspended, then copies state into the retained fragment. Since
     * stopCamera nulls the manager when it stops it, the saved manager is non-null only while
     * suspended.
     */
    public void onPause() {
        super.onPause();

        stopCamera();

        RetainFragment dataFragment = (RetainFragment) getActivity().getSupportFragmentManager().findFragmentByTag(RETAIN_TAG);

        if (dataFragment != null) {
            dataFragment.mCameraIndex = _cameraIndex;
            dataFragment.mCameraId = _cameraId;
            dataFragment.mMovieMode = _movieMode;
            dataFragment.mImageManager = _imageManager;
            dataFragment.mImageView = _imageView;
            dataFragment.mSurfaceView = _surfaceView;
            dataFragment.mGifView = _gifView;
            dataFragment.mScaleType = _scaleType;
            dataFragment.mSuspendVideoUpdate = _suspendVideoUpdate;
            dataFragment.mPageFlipTimeout = _pageFlipTimeout;
            dataFragment.mPageFlipTimer = _pageFlipTimer;
            dataFragment.mPageFlip = _pageFlip;
            dataFragment.mDetector = mDetector;
            dataFragment.mEditMode = _editMode;
        }
    }

    /**
     * Starts the camera, then in page-flip mode suspends updates and arms the timeout, so a later
     * pause keeps the source running.
     */
    public void onResume() {
        super.onResume();

        startCamera();

        if (_pageFlip == true) {
            setSuspendVideoUpdate(true);
            setPageFlipTimer(_pageFlipTimeout);
        }
    }

    /**
     * A missing manager clears suspension so the display can come back. Setup runs if it has not
     * completed, then the display is rebuilt and the preset arrows refreshed.
     */
    public void startCamera() {
        if (_imageManager == null) {
            _suspendVideoUpdate = false;
        }

        if (_isSetupComplete == false && !_suspendVideoUpdate) {
            setup();
        }

        if (_isSetupComplete == true && !_suspendVideoUpdate) {
            setupVideoView();
            setupPresetButtons();
        }
    }

    /**
     * Stops and drops the manager unless updates are suspended.
     */
    public void stopCamera() {
        if (_imageManager != null && !_suspendVideoUpdate) {
            _imageManager.stop();
            _imageManager = null;
        }
    }

    public void setSuspendVideoUpdate(final boolean suspend) {
        _suspendVideoUpdate = suspend;
    }

    public void pause() {
        if (_imageManager != null) {
            _imageManager.pause();
        }
    }

    public void resume() {
        if (_imageManager != null) {
            _imageManager.resume();
        }
    }

    public void onStart() {
        super.onStart();
        _isRunning = true;
    }

    public void onStop() {
        super.onStop();
        _isRunning = false;
    }

    public void setUseMjpeg(boolean useMjpeg) {
        _useMjpeg = useMjpeg;
    }

    /**
     * Touches views, so it is posted to the UI thread; with no activity nothing happens. On mobile
     * the surface background turns transparent so the video shows.
     */
    @Override
    public void onVideoStreamPlaying() {
        final Activity activity = getActivity();

        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    if (UiUtils.isMobile()) {
                        _progressBar.setVisibility(View.INVISIBLE);
                    } else {
                        bringProgressBarToFront();
                    }

                    setStatusVisibility(View.GONE);

                    if (UiUtils.isMobile()) {
                        _surfaceView.setBackgroundColor(Color.TRANSPARENT);
                    }
                }
            });
        }
    }

    /**
     * Checks the stream's size once its metrics are known.
     */
    @Override
    public void onVideoStreamMetricsInit() {
        processImageMetrics();
    }

    /**
     * Only the first playing event after a metrics event reveals the picture and closes the
     * header, and only off mobile.
     */
    @Override
    public void onImageStreamPlaying() {
        if (_initImageManager) {
            if (!UiUtils.isMobile()) {
                startAnimatedBackgroundView(getAnimatedBackgroundView());
                requestToCloseDisplayHeader();
            }

            _initImageManager = false;
        }
    }

    @Override
    public void onImageStreamMetricsInit() {
        _initImageManager = true;
    }

    @Override
    public void onImageStreamStop() {
    }

    /**
     * Re-enables the arrows that setupVideoView disabled for movie mode, when the camera was
     * chosen by index.
     */
    @Override
    public void onVideoStreamReady() {
        final Activity activity = getActivity();

        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    if (_nextButton != null && _cameraIndex > SHOW_NO_CAMERA_FOCUS) {
                        _nextButton.setEnabled(true);
                    }

                    if (_prevButton != null && _cameraIndex > SHOW_NO_CAMERA_FOCUS) {
                        _prevButton.setEnabled(true);
                    }
                }
            });
        }
    }

    /**
     * Creates and starts the streaming manager when in movie mode with no source running, except
     * right after a rotation. The manager is set up on each start with this surface and camera,
     * then given scale, rendering type and screen size. Exceptions are caught. The rotation flag
     * is cleared at the end in every case.
     */
    @Override
    public void surfaceChanged(SurfaceHolder sh, int i, int x, int y) {
        if (!_configurationChanged) {
            try {
                Ln.d(TAG, "Movie mode: " + _movieMode);

                if (_movieMode && _imageManager == null) {
                    // Relay mode is on only when the director reports an isRASConnection
                    // connection and the camera is not publicly accessible; with no director it is
                    // off.
                    final boolean relayMode = _director != null ? (_director.isRASConnection() && !_webCam.isPubliclyAccessible()) : false;
                    final CameraStreamingManager streamManager = CameraStreamingManager.getInstance();
                    streamManager.setup(getActivity(), this, sh, _webCam, _cameraIndex, _imageSize, relayMode, _broker, _useMjpeg);
                    streamManager.setScaleType(_scaleType);
                    streamManager.setRenderNative(getRenderingType());
                    streamManager.setScreenHeight(_screenHeight);
                    streamManager.setScreenWidth(_screenWidth);
                    streamManager.start();

                    _imageManager = streamManager;
                    setupScaleButton();
                    setupMovieImageButton();

                    if (mDisplayItemsListener != null) {
                        mDisplayItemsListener.onSetFocus();
                    }

                    // Off mobile in header-only mode the header is opened as the stream starts.
                    if (!UiUtils.isMobile() && displayHeaderOnly()) {
                        requestToOpenDisplayHeader();
                    }
                }
            } catch (Exception ex) {
                Ln.d(TAG, ex);
            }
        }

        _configurationChanged = false;
    }

    public void surfaceCreated(SurfaceHolder sh) {
    }

    /**
     * Off mobile the active view's background fades back to black when the surface goes away.
     */
    public void surfaceDestroyed(SurfaceHolder sh) {
        if (!UiUtils.isMobile()) {
            stopAnimatedBackgroundView(getAnimatedBackgroundView());
        }
    }

    /**
     * Squared distance between the first two pointers, without a square root: pointers at (0, 0)
     * and (3, 4) give 25.
     */
    private float calcEventDist(final MotionEvent event) {
        final float x = event.getX(0);
        final float y = event.getY(0);
        final float x1 = event.getX(1);
        final float y1 = event.getY(1);
        final float dX = x - x1;
        final float dY = y - y1;

        return ((dX * dX) + (dY * dY));
    }

    /**
     * Also refreshes the stored screen size. Tablets get 640×480 for a 4x3 camera and 1920×1080
     * otherwise; on-screen devices 640×480 or 1280×720; others 320×240. Calling equalsIgnoreCase
     * on the constant means a null ratio counts as not 4x3.
     */
    private WebCam.ImageSize getImageSize(Context context, String aspectRatio) {
        getScreenResolution(context);

        WebCam.ImageSize imageSize = WebCam.ImageSize.SIZE_320_240;

        if (UiUtils.isTablet()) {
            if (ASPECT_RATIO_4x3.equalsIgnoreCase(aspectRatio)) {
                imageSize = WebCam.ImageSize.SIZE_640_480;
            } else {
                imageSize = WebCam.ImageSize.SIZE_1920_1080;
            }
        } else if (UiUtils.isOnScreen()) {
            if (ASPECT_RATIO_4x3.equalsIgnoreCase(aspectRatio)) {
                imageSize = WebCam.ImageSize.SIZE_640_480;
            } else {
                imageSize = WebCam.ImageSize.SIZE_1280_720;
            }
        }

        return imageSize;
    }

    private void getScreenResolution(Context context) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displayMetrics);
        _screenWidth = displayMetrics.widthPixels;
        _screenHeight = displayMetrics.heightPixels;
    }

    /**
     * Fades the controls in or out over one second.
     */
    public void toggleControlMode() {
        final long duration = 1000;
        toggleButtonAnimation(duration);
    }

    public boolean checkForErrors() {
        return _resolutionTooLarge;
    }

    /**
     * Exactly two pointers turn multi-touch on and record their squared distance; any other count
     * leaves the state unchanged.
     */
    private boolean onMultiplePointsEvent(final MotionEvent event) {
        Ln.v(TAG, "onMultiplePointsEvent: " + event.toString());
        Ln.v(TAG, "The action is " + event.getActionMasked());
        updateTimers();

        if (event.getPointerCount() == 2) {
            Ln.v(TAG, "The event is: multiple: " + event.getPointerCount());
            mMultipleEvents = true;
            mPrimaryDist = calcEventDist(event);
        }

        return true;
    }

    public boolean onNavigationMode() {
        return _navigationMode;
    }

    public void onSetFrameColor(final int color) {

    }

    /**
     * Runs on the UI thread once the manager reports metrics. In movie mode a stream larger than
     * the device allows is stopped, the views cleared and an error shown with the stream size and
     * the requested size. Otherwise the picture is revealed and the header closed, off mobile.
     */
    private void processImageMetrics() {
        final Activity activity = getActivity();

        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    if (_imageManager != null) {
                        boolean displayCamera = true;

                        if (_movieMode) {
                            final int videoHeight = _imageManager.getHeight();
                            final int videoWidth = _imageManager.getWidth();

                            Ln.v(TAG, "Resolution video - height: " + videoHeight + ", width: " + videoWidth);

                            if (isResolutionTooLarge(videoHeight, videoWidth)) {
                                if (UiUtils.isTablet() && _moreButton != null) {
                                    _moreButton.setVisibility(View.INVISIBLE);
                                }

                                _imageManager.stop();
                                clearImageDisplay();
                                _progressBar.setVisibility(View.INVISIBLE);
                                _resolutionTooLarge = true;

                                if (_statusText != null && _statusTitle != null) {
                                    final String statusText = getString(R.string.sec_unsupported_resolution);
                                    final int currHeight = WebCam.ImageSize.getImageHeight(_imageSize);
                                    final int currWidth = WebCam.ImageSize.getImageWidth(_imageSize);
                                    // The format receives stream width and height first, then the
                                    // requested width and height.
                                    final String formattedStatusText = String.format(statusText, videoWidth, videoHeight, currWidth, currHeight);
                                    final String title = getString(R.string.sec_unsupported_resolution_title);
                                    _showStatusMessage = true;
                                    _statusText.setText(formattedStatusText);
                                    _statusText.setVisibility(View.VISIBLE);
                                    _statusTitle.setText(title);
                                    setStatusVisibility(View.VISIBLE);

                                    displayCamera = false;
                                }
                            }
                        }

                        setupScaleButton();

                        if (displayCamera && !UiUtils.isMobile()) {
                            startAnimatedBackgroundView(getAnimatedBackgroundView());
                            requestToCloseDisplayHeader();
                        }
                    }
                }
            });
        }
    }

    /**
     * Hides and blanks all three picture views, applies the current scale type and clears the
     * bitmap and GIF. The arrows are re-enabled when the camera was chosen by index, and the more
     * and close buttons on large screens.
     */
    private void clearImageDisplay() {
        // Keeps the controls as they are: visible when they count as shown, invisible otherwise.
        setViewsVisibility(areButtonsDisplayed() ? View.VISIBLE : View.INVISIBLE);
        _gifView.setVisibility(View.INVISIBLE);
        _imageView.setVisibility(View.INVISIBLE);
        _surfaceView.setVisibility(View.INVISIBLE);
        _imageView.setScaleType(_scaleType);
        _surfaceView.invalidate();
        _gifView.invalidate();
        _imageView.invalidate();
        _gifView.clear();
        _imageView.setBackgroundColor(Color.BLACK);
        _imageView.setImageBitmap(null);

        _surfaceView.setBackgroundColor(Color.BLACK);
        _gifView.setBackgroundColor(Color.BLACK);

        if (_nextButton != null && _cameraIndex > SHOW_NO_CAMERA_FOCUS) {
            _nextButton.setEnabled(true);
        }

        if (_prevButton != null && _cameraIndex > SHOW_NO_CAMERA_FOCUS) {
            _prevButton.setEnabled(true);
        }

        if (_moreButton != null && _tabletMode == true) {
            _moreButton.setEnabled(true);
        }

        if (_closeButton != null && _tabletMode == true) {
            _closeButton.setEnabled(true);
        }
    }

    /**
     * Off mobile, shows the view for the current mode again on a black background.
     */
    public void resetBackgroundDisplay() {
        if (!UiUtils.isMobile() && _webCam != null) {
            if (_webCam.isStreamingSupported() && _movieMode) {
                if (_surfaceView != null) {
                    _surfaceView.setBackgroundColor(Color.BLACK);
                    _surfaceView.setVisibility(View.VISIBLE);
                }
            } else {
                if (!_webCam.isGifImage() && _imageView != null) {
                    _imageView.setBackgroundColor(Color.BLACK);
                    _imageView.setVisibility(View.VISIBLE);
                } else if (_webCam.isGifImage() && _gifView != null) {
                    _gifView.setBackgroundColor(Color.BLACK);
                    _gifView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Picks the same view setupVideoView shows: the surface for streaming in movie mode, else the
     * image view or, for GIF cameras, the GIF view; null with no camera.
     */
    private View getAnimatedBackgroundView() {
        View view = null;

        if (_webCam != null) {
            if (_webCam.isStreamingSupported() && _movieMode) {
                view = _surfaceView;
            } else if (!_webCam.isGifImage()) {
                view = _imageView;
            } else {
                view = _gifView;
            }
        }

        return view;
    }

    /**
     * Too large when either dimension exceeds the limit for the device class: the 1920×1080 size
     * on tablets, 1280×720 on on-screen devices and 640×480 elsewhere. A stream equal to the limit
     * in both dimensions passes.
     */
    private boolean isResolutionTooLarge(final int height, final int width) {
        int minHeight = 0;
        int minWidth = 0;

        if (UiUtils.isTablet()) {
            minHeight = WebCam.ImageSize.getImageHeight(WebCam.ImageSize.SIZE_1920_1080);
            minWidth = WebCam.ImageSize.getImageWidth(WebCam.ImageSize.SIZE_1920_1080);
        } else if (UiUtils.isOnScreen()) {
            minHeight = WebCam.ImageSize.getImageHeight(WebCam.ImageSize.SIZE_1280_720);
            minWidth = WebCam.ImageSize.getImageWidth(WebCam.ImageSize.SIZE_1280_720);
        } else {
            minHeight = WebCam.ImageSize.getImageHeight(WebCam.ImageSize.SIZE_640_480);
            minWidth = WebCam.ImageSize.getImageWidth(WebCam.ImageSize.SIZE_640_480);
        }

        return (height > minHeight || width > minWidth);
    }

    /**
     * Strictly below epsilon, so a difference exactly equal to it counts as unequal; the boxed
     * arguments are unboxed, so a null throws.
     */
    public static boolean isFloatEqual(final Float value1, final Float value2, final Float epsilon) {
        return Math.abs(value1 - value2) < epsilon.floatValue();
    }

    public boolean isAspectRatio(final float ratio) {
        return isFloatEqual(ratio, _aspectRatio, ASPECT_RATIO_TOLERANCE);
    }

    /**
     * Maps the camera's ratio text to a number: "4x3" and "16x9" in any case give their values,
     * and empty or unknown text gives 16:9 for a DirectorSecurityCamera and 4:3 for others. No
     * camera gives 4:3.
     */
    private float getAspectRatioValueFromProxy() {
        if (_webCam == null) {
            return ASPECT_RATIO_4_3;
        }

        float ratio = ASPECT_RATIO_4_3;
        final String aspectRatio = _webCam.getAspectRatio();

        if (TextUtils.isEmpty(aspectRatio)) {
            if (_webCam instanceof DirectorSecurityCamera) {
                ratio = ASPECT_RATIO_16_9;
            } else {
                ratio = ASPECT_RATIO_4_3;
            }
        } else {
            if (aspectRatio.equalsIgnoreCase(ASPECT_RATIO_4x3)) {
                ratio = ASPECT_RATIO_4_3;
            } else if (aspectRatio.equalsIgnoreCase(ASPECT_RATIO_16x9)) {
                ratio = ASPECT_RATIO_16_9;
            } else {
                if (_webCam instanceof DirectorSecurityCamera) {
                    ratio = ASPECT_RATIO_16_9;
                } else {
                    ratio = ASPECT_RATIO_4_3;
                }
            }
        }

        return ratio;
    }

    /**
     * Native rendering is on only for devices that are neither tablets nor on-screen.
     */
    private boolean getRenderingType() {
        boolean renderNative = false;

        if (UiUtils.isTablet()) {
            renderNative = false;
        } else {
            renderNative = UiUtils.isOnScreen() ? false : true;
        }

        return renderNative;
    }

    /**
     * Home shows, with the requested visibility, only on tablets in edit mode with full controls
     * outside page-flip mode, for a camera with home support; otherwise it is gone.
     */
    private int getHomeButtonVisibilityFromRules(final int visibility) {
        int homeVisibility = View.GONE;

        if ((_webCam != null) && _webCam.isHomeEnabled() && UiUtils.isTablet() && !_pageFlip && _editMode && !_displayHeaderOnly) {
            homeVisibility = visibility;
        }

        return homeVisibility;
    }

    /**
     * On tablets the scale button follows the request only in edit mode with full controls outside
     * page-flip mode. On-screen devices follow it outside page-flip mode and keep its space as
     * invisible inside it.
     */
    private int getScaleButtonVisibilityFromRules(final int visibility) {
        int scaleVisibility = View.GONE;

        if (UiUtils.isTablet()) {
            if (_webCam != null && _editMode && !_pageFlip && !_displayHeaderOnly) {
                scaleVisibility = visibility;
            }
        } else if (UiUtils.isOnScreen()) {
            if (_webCam != null && !_pageFlip) {
                scaleVisibility = visibility;
            } else {
                scaleVisibility = View.INVISIBLE;
            }
        }

        return scaleVisibility;
    }

    /**
     * The more and close buttons ignore the requested visibility: visible on tablets with controls
     * allowed, whichever way the fade goes, and gone otherwise.
     */
    private int getMoreButtonVisibilityFromRules(final int visibility) {
        int moreVisibility = View.GONE;

        if (UiUtils.isTablet() && !_hideControls) {
            moreVisibility = View.VISIBLE;
        }

        return moreVisibility;
    }

    private int getCloseButtonVisibilityFromRules(final int visibility) {
        int closeVisibility = View.GONE;

        if (UiUtils.isTablet() && !_hideControls) {
            closeVisibility = View.VISIBLE;
        }

        return closeVisibility;
    }

    /**
     * The movie/image button needs a streaming camera; tablets also need edit mode with full
     * controls, and both tablets and on-screen devices need to be outside page-flip mode.
     */
    private int getMovieImageButtonVisibilityFromRules(final int visibility) {
        int movieVisibility = View.GONE;

        if (UiUtils.isTablet()) {
            if (_webCam != null && _webCam.isStreamingSupported() && !_pageFlip && _editMode && !_displayHeaderOnly) {
                movieVisibility = visibility;
            }
        } else if (UiUtils.isOnScreen()) {
            if (_webCam != null && _webCam.isStreamingSupported() && !_pageFlip) {
                movieVisibility = visibility;
            }
        }

        return movieVisibility;
    }

    /**
     * In tablet edit mode with full controls the arrows keep their space as invisible when every
     * preset fits, and follow the request otherwise.
     */
    private int getDirectionalPresetButtonsVisibiltyFromRules(final int visibility) {
        int directionalVisibility = View.GONE;

        if ((_editMode && !_pageFlip && !_displayHeaderOnly) && UiUtils.isTablet()) {
            if (_numPresets >= 0 && _numPresets <= MAX_PRESETS_DISPLAYED) {
                directionalVisibility = View.INVISIBLE;
            } else {
                directionalVisibility = visibility;
            }
        }

        return directionalVisibility;
    }

    private int getModeButtonVisibilityFromRules(final int visibility) {
        int modeVisibility = View.GONE;

        if (UiUtils.isMobile()) {
            if (_webCam != null && _webCam.isStreamingSupported()) {
                modeVisibility = visibility;
            }
        }

        return modeVisibility;
    }

    /**
     * Presets need a pan-capable camera: tablets also need edit mode with full controls outside
     * page-flip mode, non-tablet on-screen devices get gone, and other devices follow the request.
     */
    private int getPresetButtonsVisibilityFromRules(final int visibility) {
        int presetVisibility = View.GONE;

        if (UiUtils.isTablet()) {
            if (_webCam != null && _webCam.isPanEnabled() && _editMode && !_pageFlip && !_displayHeaderOnly) {
                presetVisibility = visibility;
            }
        } else if (!UiUtils.isOnScreen()) {
            if (_webCam != null && _webCam.isPanEnabled()) {
                presetVisibility = visibility;
            }
        }

        return presetVisibility;
    }

    /**
     * The older zoom, focus and pan views show only on mobile and only when the camera has the
     * feature; the pan arrows also need movie mode.
     */
    private int getOldFocusButtonsVisibilityFromRules(final int visibility) {
        int focusButtonsVisibility = View.GONE;

        if (_webCam != null && _webCam.isFocusEnabled() && UiUtils.isMobile()) {
            focusButtonsVisibility = visibility;
        }

        return focusButtonsVisibility;
    }

    private int getOldZoomButtonsVisibilityFromRules(final int visibility) {
        int zoomButtonsVisibility = View.GONE;

        if (_webCam != null && _webCam.isZoomEnabled() && UiUtils.isMobile()) {
            zoomButtonsVisibility = visibility;
        }

        return zoomButtonsVisibility;
    }

    private int getOldPanButtonsVisibilityFromRules(final int visibility) {
        int panButtonsVisibility = View.GONE;

        if (_webCam != null && _webCam.isPanEnabled() && UiUtils.isMobile() && _movieMode) {
            panButtonsVisibility = visibility;
        }

        return panButtonsVisibility;
    }

    private int getZoomButtonsVisibilityFromRules(final int visibility) {
        int zoomButtonsVisibility = View.GONE;

        if (_webCam != null && _webCam.isZoomEnabled() && UiUtils.isTablet() && !_pageFlip && _editMode && !_displayHeaderOnly) {
            zoomButtonsVisibility = visibility;
        }

        return zoomButtonsVisibility;
    }

    /**
     * On tablets in edit mode outside page-flip mode the preset layout takes its saved colour
     * while shown and transparent while hidden; in every other tablet case it is transparent.
     */
    private void setPresetLayoutBackgroundFromRules(final int visibility) {
        if ((_presetLayout != null) && UiUtils.isTablet()) {
            int backgroundColor = 0;
            if (!_pageFlip && _editMode) {
                if (visibility == View.VISIBLE) {
                    backgroundColor = _presetColor;
                }

                _presetLayout.setBackgroundColor(backgroundColor);
            } else {
                _presetLayout.setBackgroundColor(0);
            }
        }
    }

    /**
     * Leaves header-only mode once a picture arrives. In edit mode outside page-flip mode the full
     * controls come up by a toggle, except on on-screen devices. Otherwise auto-close is turned on
     * and the hide timer may restart.
     */
    private void requestToCloseDisplayHeader() {
        _showStatusMessage = false;

        if (_editMode && !_pageFlip) {
            setDisplayHeaderOnly(false);

            if (!UiUtils.isOnScreen()) {
                toggleControlMode();
            }
        } else {
            setCloseButtonsAutomatically(true);

            // By precedence this reads (!_pageFlip && host not in guide mode) || (_pageFlip &&
            // displayHeaderOnly()); with no host the first part is false.
            if (!_pageFlip && (mDisplayItemsListener != null && mDisplayItemsListener.isDisplayInGuideMode() == false) || (_pageFlip && displayHeaderOnly())) {
                resetDisplayTimer();
            }

            setDisplayHeaderOnly(false);
        }
    }

    /**
     * Called as a stream starts in header-only mode: auto-close off, header-only kept unless in
     * edit mode outside page-flip mode, status messages allowed. Outside page-flip mode the
     * controls fade; in it they are shown at once.
     */
    private void requestToOpenDisplayHeader() {
        setCloseButtonsAutomatically(false);

        if (UiUtils.isTablet() || UiUtils.isOnScreen()) {
            if (!_editMode || _pageFlip) {
                setDisplayHeaderOnly(true);
            }
        }

        _showStatusMessage = true;

        if (!_pageFlip) {
            toggleControlMode();
        } else {
            _buttonsDisplayed = true;
            setViewsVisibility(View.VISIBLE);
        }
    }

    /**
     * Applies one requested visibility to every control through the per-control rule methods, so
     * each control may end up gone or invisible instead. The host hears the request, and the
     * auto-close rule is updated last.
     */
    private void setViewsVisibility(final int visibility) {
        if (_zoomScrollView != null) {
            _zoomScrollView.setVisibility(visibility);
        }

        setPresetLayoutBackgroundFromRules(visibility);

        if (_presetLayout != null) {
            _presetLayout.setVisibility(visibility);
        }

        int presetVisibility = getPresetButtonsVisibilityFromRules(visibility);

        if (_presetButtons != null) {
            _presetButtons.setVisibility(presetVisibility);
        }

        if (_presetScrollView != null) {
            _presetScrollView.setVisibility(presetVisibility);
        }

        if (_modeButton != null) {
            _modeButton.setVisibility(getModeButtonVisibilityFromRules(visibility));
        }

        if (_moreButton != null) {
            _moreButton.setVisibility(getMoreButtonVisibilityFromRules(visibility));
        }

        if (_closeButton != null) {
            _closeButton.setVisibility(getCloseButtonVisibilityFromRules(visibility));
        }

        if (_scaleButton != null) {
            _scaleButton.setVisibility(getScaleButtonVisibilityFromRules(visibility));
        }

        if (_movieImageButton != null) {
            _movieImageButton.setVisibility(getMovieImageButtonVisibilityFromRules(visibility));
        }

        int directionalPresetVisibility = getDirectionalPresetButtonsVisibiltyFromRules(visibility);

        if (_leftPresetButton != null) {
            _leftPresetButton.setVisibility(directionalPresetVisibility);
        }

        if (_rightPresetButton != null) {
            _rightPresetButton.setVisibility(directionalPresetVisibility);
        }

        int zoomButtonVisibility = getZoomButtonsVisibilityFromRules(visibility);

        if (_zoomInButton != null) {
            _zoomInButton.setVisibility(zoomButtonVisibility);
        }

        if (_zoomOutButton != null) {
            _zoomOutButton.setVisibility(zoomButtonVisibility);
        }

        if (_homeButton != null) {
            _homeButton.setVisibility(getHomeButtonVisibilityFromRules(visibility));
        }

        int oldViewPanVisibility = getOldPanButtonsVisibilityFromRules(visibility);

        if (_panUp != null) {
            _panUp.setVisibility(oldViewPanVisibility);
        }

        if (_panDown != null) {
            _panDown.setVisibility(oldViewPanVisibility);
        }

        if (_panRight != null) {
            _panRight.setVisibility(oldViewPanVisibility);
        }

        if (_panLeft != null) {
            _panLeft.setVisibility(oldViewPanVisibility);
        }

        int oldViewZoomVisibility = getOldZoomButtonsVisibilityFromRules(visibility);

        if (_zoomIn != null) {
            _zoomIn.setVisibility(oldViewZoomVisibility);
        }

        if (_zoomOut != null) {
            _zoomOut.setVisibility(oldViewZoomVisibility);
        }

        int oldViewFocusVisibility = getOldFocusButtonsVisibilityFromRules(visibility);

        if (_autoFocus != null) {
            _autoFocus.setVisibility(oldViewFocusVisibility);
        }

        if (_focusFar != null) {
            _focusFar.setVisibility(oldViewFocusVisibility);
        }

        if (_focusNear != null) {
            _focusNear.setVisibility(oldViewFocusVisibility);
        }

        if (mDisplayItemsListener != null) {
            mDisplayItemsListener.onDisplayItems(visibility);
        }

        setCloseButtonsAutomaticallyFromRules(visibility);
    }

    /**
     * Fragment without a view, retained across activity recreation, that carries the camera
     * fragment's state from onPause to the next setup, including references to the manager and
     * views.
     */
    public static final class RetainFragment extends Fragment {
        private FragmentActivity mLastActivity;

        int mCameraIndex;
        int mCameraId;
        ImageView.ScaleType mScaleType;
        boolean mMovieMode;
        boolean mSuspendVideoUpdate;
        boolean mEditMode;
        boolean mPageFlip;

        int mPageFlipTimeout;

        GenericTimer mPageFlipTimer;

        CameraManager mImageManager;
        ImageView mImageView;
        GifView mGifView;
        SurfaceView mSurfaceView;

        GestureDetectorCompat mDetector;

        public RetainFragment() {
            super();
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            // With a retained instance onAttach runs again for each new activity, so this tracks
            // the latest one.
            mLastActivity = getActivity();
        }

        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Keeps this instance, and so its fields, across a configuration-change recreation of
            // the activity.
            setRetainInstance(true);
        }

        /**
         * Stops the saved manager when this fragment is finally destroyed. The streaming manager
         * comes from getInstance and may be shared, so it is stopped only when it still belongs to
         * the activity this fragment was last attached to; a snapshot manager is always stopped.
         */
        @Override
        public void onDestroy() {
            super.onDestroy();

            if (mImageManager != null) {
                if (mImageManager instanceof CameraStreamingManager) {
                    if (((CameraStreamingManager) mImageManager).getCurrentActivity() == mLastActivity) {
                        mImageManager.stop();
                    }
                } else {
                    mImageManager.stop();
                }
            }
        }
    }
}
