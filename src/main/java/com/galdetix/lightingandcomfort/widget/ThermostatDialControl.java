/*
 * Draws a thermostat dial in a summary or an edit layout and turns touches, drags and D-pad keys
 * into setpoint changes sent to the Thermostat returned by getThermostat(). Each frame,
 * onScaledDraw computes text and button positions, eases between the SUMMARY and EDIT states over
 * 300 ms, and draws the arc markers, the up/down buttons and the current-temperature arrow for
 * single-setpoint or heat/cool units. Dragging a SetpointMarker updates the local mHeatValue,
 * mCoolValue or mSingleSetpointValue and sends a rounded value on release, keeping heat and cool
 * at least the deadband apart. Holding a SetpointButton steps the setpoint by its resolution and
 * repeats on a Timer until release. The public notify methods copy setpoints, limits and mode from
 * the thermostat into the markers and redraw.
 */
package com.galdetix.lightingandcomfort.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.galdetix.commonui.util.UiUtils;
import com.galdetix.director.device.Thermostat;
import com.galdetix.lightingandcomfort.R;
import com.galdetix.lightingandcomfort.util.AnalyticalUtil;
import com.galdetix.lightingandcomfort.util.ThermostatUtil;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Relies on the inherited dial geometry (mCenterPointX/Y, mInnerWidth/Height, START_RADIAN,
 * RADIAN_SPAN, draw offsets) so that the markers, the arrow and the drag math all share one arc.
 */
public class ThermostatDialControl extends DialControl {
	/**
	 * After a user interaction in edit state, a Timer task fires once this much time has passed
	 * with no newer interaction and may return the dial to summary.
	 */
	private static final int INACTIVITY_TIMEOUT_MS = 3000; // 3 seconds
	/**
	 * Length of the eased summary/edit animation; both the redraw loop in mTransitionRunnable and
	 * the progress calculation in onScaledDraw measure against it.
	 */
	private static final int STATE_TRANSITION_INTERVAL_MS = 300;
	private static final String TAG = "ThermostatDialControl";
	/**
	 * Gap between repeated steps while a button stays pressed; holding for one second gives the
	 * first step at once and about four more.
	 */
	private static final int BUTTON_PRESS_REPEAT_DELAY_MS = 250;
	/**
	 * Largest distance at which a touch grabs a marker, in the same offset, scaled coordinates
	 * that SetpointMarker stores as its drawn position.
	 */
	private static final int MARKER_TOUCH_RADIUS = 70;
	private SetpointMarker mCoolSetpointMarker;

	private SetpointMarker mHeatSetpointMarker;

	private Bitmap mDialOffStateImage;
	private Bitmap mDialCoolStateImage;

	/**
	 * Local cool setpoint shown as text and given to the cool marker; a drag changes it before the
	 * thermostat is told, and notifySetpointChanged reloads it from the thermostat.
	 */
	private double mCoolValue;
	private Bitmap mDialHeatStateImage;

	/**
	 * Heat counterpart of mCoolValue; a cool drag or step can push it down to keep the deadband.
	 */
	private double mHeatValue;

	private BitmapDrawable mDialHeatMarkerImage;

	private BitmapDrawable mDialCoolMarkerImage;

	private BitmapDrawable mDialSingleMarkerImage;
	private BitmapDrawable mUpButtonImage;
	private BitmapDrawable mDownButtonImage;
	private BitmapDrawable mUpButtonPressedImage;
	private BitmapDrawable mDownButtonPressedImage;
	private BitmapDrawable mSetpointSeparatorImage;
	private SetpointButton mHeatUpButton;
	private SetpointButton mHeatDownButton;
	private SetpointButton mCoolUpButton;
	private SetpointButton mCoolDownButton;
	private SetpointButton mSinglePointUpButton;
	private SetpointButton mSinglePointDownButton;

	private float mSummaryTemperatureTextX;
	private float mSummaryTemperatureTextY;
	private float mSummaryTemperatureTextSize;
	private float mSummaryCurrentTextX;
	private float mSummaryCurrentTextY;
	private float mSummaryCurrentTextSize;
	private float mSummarySetTextX;
	private float mSummarySetTextY;
	private float mSummarySetTextSize;
	private float mSummarySetpointSeparatorMargin;
	private float mSummarySetpointTopMargin;
	private float mSummaryHeatTextX;
	private float mSummaryHeatTextY;
	private float mSummaryCoolTextX;
	private float mSummaryCoolTextY;
	private float mSummaryTemperatureBottomMargin;
	private float mSummaryTemperatureTopMargin;

	private float mSeparatorX;
	private float mSeparatorY;

	private float mSummaryTemperatureTextHeight;
	private float mSummarySetTextHeight;
	private float mEditSetpointTextHeight;
	private float mEditTemperatureTextSize;
	private float mEditTemperatureTextX;
	private float mEditTemperatureTextY;
	private float mTopSetpointButtonY;
	private float mBottomSetpointButtonY;
	private float mLeftSetpointButtonX;
	private float mRightSetpointButtonX;
	private float mEditHeatTextX;
	private float mEditHeatTextY;
	private float mEditCoolTextX;
	private float mEditCoolTextY;
	private float mCenterSetpointButtonX;
	private float mEditSingleSetpointTextX;
	private float mEditSingleSetpointTextY;
	private float mSummarySingleSetpointTextY;
	private float mSummarySingleSetpointTextX;

	private int mCurrentValueMarkerWidth;
	private int mCurrentValueMarkerHeight;
	private Bitmap mCurrentValueMarker;
	private String mSummaryCurrentText;
	private String mSummarySetText;
	private int mDimTextColor;
	private int mDefaultTextColor;
	private int mHeatSetpointColor;
	private int mCoolSetpointColor;

	private float mSummarySetpointTextSize;
	private SetpointMarker mSingleSetpointMarker;
	/**
	 * Center button pressed by the current touch gesture; cleared on every ACTION_DOWN and when
	 * the finger slides off the button.
	 */
	private SetpointButton mPressedButton = null;
	/**
	 * Local single setpoint shown as text; updated during a drag and reloaded by
	 * notifySetpointChanged.
	 */
	private double mSingleSetpointValue;

	/**
	 * Button drawn with the focus triangle and clicked by D-pad center or enter; null when no
	 * button inside the dial has keyboard focus.
	 */
	private SetpointButton currentFocus = null;
	/**
	 * Marker grabbed on ACTION_DOWN; while it is non-null, moves drag it, and ACTION_UP or
	 * ACTION_CANCEL end the drag and clear it.
	 */
	private SetpointMarker mDragSetpointMarker = null;
	/**
	 * When true, activateEditState does nothing, focus is refused, and notifyHvacModeChanged
	 * leaves every marker hidden.
	 */
	boolean isInVacationMode;
	/**
	 * Pending timeout back to summary; replaced on each user interaction so only one countdown
	 * runs.
	 */
	private Timer mInactivityTimer;
	/**
	 * Decided once in the constructor; when true the dial draws only text, swallows touches and
	 * never enters edit state.
	 */
	private boolean isSimpleUI = false;
	private float mEditSetpointHorizontalMargin;
	private float mEditSetpointButtonVerticalMargin;
	private float mEditSetpointTextSize;
	/**
	 * Timer holding the next repeat step; every step replaces it and every button release cancels
	 * it.
	 */
	public Timer mButtonRepeatTimer;
	/**
	 * Serializes a repeat task's pressed check and next step against onRelease cancelling the
	 * timer, so a release cannot land between the check and the step.
	 */
	private final Object mButtonRepeatLock = new Object();

	private HandlingTouchEventListener mHandlingTouchEventListener;

	/**
	 * With -1 the elapsed time on the first frame is far above the interval, so drawing starts at
	 * full progress with no animation.
	 */
	private long mTransitionStartTime = -1;

	/**
	 * Eased transition progress from 0 to 1, recomputed every frame in onScaledDraw and read by
	 * the draw helpers.
	 */
	private float mTransitionMultiplier = 1;

	private Handler mTransitionHandler = new Handler();
	private ViewState mCurrentState = ViewState.SUMMARY;

	/**
	 * Redraw loop for a state change: it reposts itself every 17 ms while within the interval of
	 * mTransitionStartTime and invalidates each time, so one last frame after the interval is
	 * drawn at full progress.
	 */
	private final Runnable mTransitionRunnable = new Runnable() {
		@Override
		public void run() {
			synchronized (mTransitionHandler) {
			    if((System.currentTimeMillis() - mTransitionStartTime) <= STATE_TRANSITION_INTERVAL_MS) {
			        mTransitionHandler.postDelayed(mTransitionRunnable, 17);
			    }
				invalidate();
			}
		}
	};

	public ThermostatDialControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		Thermostat thermostat = getThermostat();
		// isSimpleUI must be known before construction, since setFocusableDial at the end of
		// constructRunMode reads it.
		isSimpleUI = thermostat != null && ThermostatUtil.needToShowSimpleUI(thermostat);
		// Layout-editor previews get an empty construction; live runs load resources, buttons and
		// markers.
		if (isInEditMode()) {
			constructEditMode(attrs);
		} else {
			constructRunMode(attrs);
		}
	}

	private void constructEditMode(AttributeSet attrs) {
	}

	/**
	 * Order matters: the six buttons are built before the load methods attach listeners to them,
	 * and the markers those methods create must exist before updateSetpointMarkerLimits gives them
	 * ranges.
	 */
	private void constructRunMode(AttributeSet attrs) {
		// Construction during live runtime
		Resources resources = getResources();
		int summaryCurrentStringId;
		Thermostat thermostat = getThermostat();
		// Chooses the header label: a unit with no temperature reading shows the setpoint label if
		// single-setpoint and the set label otherwise; a unit with a reading, or no thermostat,
		// shows the current label.
		if (thermostat != null) {
			// If we do not have temperature and have a single set point, show the Set Point as the current temperature.
			if (!thermostat.hasTemperature() && thermostat.hasSingleSetpoint()) {
				summaryCurrentStringId = R.string.lac_thermostat_setpoint_uppercase;
			} 
			
			else if (!thermostat.hasTemperature()) {
				summaryCurrentStringId = R.string.lac_thermostat_set_uppercase;
			} 
			
			else {
				summaryCurrentStringId = R.string.lac_thermostat_current_uppercase;
			}
		} else {
			summaryCurrentStringId = R.string.lac_thermostat_current_uppercase;
		}

		// The arrow bitmap's width and height give the rotation pivot used in
		// drawCurrentValueMarker.
		mCurrentValueMarker = ((BitmapDrawable) getResources().getDrawable(R.drawable.cft_tst_dial_temp_arrow))
				.getBitmap();
		mCurrentValueMarkerWidth = mCurrentValueMarker.getWidth();
		mCurrentValueMarkerHeight = mCurrentValueMarker.getHeight();

		mSummaryCurrentText = resources.getString(summaryCurrentStringId);
		mSummarySetText = resources.getString(R.string.lac_thermostat_set_uppercase);
		mSummaryTemperatureTextSize = resources.getDimension(R.dimen.lac_dial_summary_temperature_text_size);
		mSummarySetpointTextSize = resources.getDimension(R.dimen.lac_dial_summary_setpoint_text_size);
		mSummaryCurrentTextSize = resources.getDimension(R.dimen.lac_dial_summary_current_text_size);
		mSummarySetTextSize = resources.getDimension(R.dimen.lac_dial_summary_set_text_size);
		mSummaryTemperatureTopMargin = resources.getDimension(R.dimen.lac_dial_summary_temperature_top_margin);
		mSummaryTemperatureBottomMargin = resources.getDimension(R.dimen.lac_dial_summary_temperature_bottom_margin);
		mSummarySetpointSeparatorMargin = resources.getDimension(R.dimen.lac_dial_summary_setpoint_separator_margin);
		mSummarySetpointTopMargin = resources.getDimension(R.dimen.lac_dial_summary_setpoint_top_margin);
		mEditSetpointTextSize = resources.getDimension(R.dimen.lac_dial_edit_setpoint_text_size);
		mEditTemperatureTextSize = resources.getDimension(R.dimen.lac_dial_edit_temperature_text_size);
		mEditSetpointHorizontalMargin = resources.getDimension(R.dimen.lac_dial_edit_setpoint_padding);
		mEditSetpointButtonVerticalMargin = resources.getDimension(R.dimen.lac_dial_edit_setpoint_button_margin);
		mDimTextColor = resources.getColor(R.color.lac_dim_text_color);
		mDefaultTextColor = resources.getColor(R.color.common_generic_text_color_default);
		mHeatSetpointColor = resources.getColor(R.color.tstat_setpoint_heat_color);
		mCoolSetpointColor = resources.getColor(R.color.tstat_setpoint_cool_color);

		mDialSingleMarkerImage = (BitmapDrawable) resources.getDrawable(R.drawable.cft_tst_dial_auto);
		mDialHeatMarkerImage = (BitmapDrawable) resources.getDrawable(R.drawable.cft_tst_dial_heat);
		mDialCoolMarkerImage = (BitmapDrawable) resources.getDrawable(R.drawable.cft_tst_dial_cool);
		mSetpointSeparatorImage = (BitmapDrawable) resources.getDrawable(R.drawable.cft_tst_ico_bullet);
		mUpButtonImage = (BitmapDrawable) resources.getDrawable(R.drawable.cft_tst_btn_arrow_up);
		mUpButtonPressedImage = (BitmapDrawable) resources.getDrawable(R.drawable.cft_tst_btn_arrow_up_ds);
		mDownButtonImage = (BitmapDrawable) resources.getDrawable(R.drawable.cft_tst_btn_arrow_dn);
		mDownButtonPressedImage = (BitmapDrawable) resources.getDrawable(R.drawable.cft_tst_btn_arrow_dn_ds);

		// Up and down images are shared among buttons, while each button keeps its own press state
		// and hit rectangle.
		mSinglePointUpButton = new SetpointButton(mUpButtonImage.getBitmap(), mUpButtonPressedImage.getBitmap());
		mSinglePointDownButton = new SetpointButton(mDownButtonImage.getBitmap(), mDownButtonPressedImage.getBitmap());
		mHeatUpButton = new SetpointButton(mUpButtonImage.getBitmap(), mUpButtonPressedImage.getBitmap());
		mHeatDownButton = new SetpointButton(mDownButtonImage.getBitmap(), mDownButtonPressedImage.getBitmap());
		mCoolUpButton = new SetpointButton(mUpButtonImage.getBitmap(), mUpButtonPressedImage.getBitmap());
		mCoolDownButton = new SetpointButton(mDownButtonImage.getBitmap(), mDownButtonPressedImage.getBitmap());

		loadSingleSetpointControl(thermostat);
		loadDualSetpointControl(thermostat);

		updateSetpointMarkerLimits();
		setFocusableDial();
	}
	
	/**
	 * Tests whether a touch hits a virtual button centered half the radius out from the dial
	 * center at the given angle, with a hit zone of a quarter radius. Angle 180 lies above the
	 * center, 0 below, -135 upper left and 135 upper right; with radius 200 at angle 180 the
	 * button is 100 px above center and a touch counts within 50 px of it.
	 */
	private boolean IsPointWithinRadius(PointF centerOfCircle, float radiusOfCircle, Point targetPoint, float angleOfPoint)
	{
		PointF buttonPosition = new PointF(
				   (float)(centerOfCircle.x + 0.5 * radiusOfCircle * Math.sin(Math.toRadians(angleOfPoint))),
				   (float)(centerOfCircle.y + 0.5 * radiusOfCircle * Math.cos(Math.toRadians(angleOfPoint))));

		// Calculate the Distance from the Point to the Center
		int distance = (int)Math.sqrt(Math.pow(buttonPosition.x-targetPoint.x, 2) + Math.pow(buttonPosition.y-targetPoint.y,2));
        if (distance < radiusOfCircle * 0.25)
        	return true;
		
		return false;
	}

	/**
	 * Entry point for user gestures: besides switching state it restarts the inactivity timeout
	 * and logs the center-tap event.
	 */
	private void activateEditState() {
		activateEditState(true);
	}

	/**
	 * With isInteractionFromUser false (focus gain, touch down) the state changes without a
	 * timeout, so edit stays until focus is lost or a later user interaction schedules one.
	 */
	private void activateEditState(boolean isInteractionFromUser) {	
		// Don't set to Edit State if in Vacation Mode, but stay in ViewState.Summary.
		if (!isInVacationMode && !isSimpleUI)
		{
			try{
			    // Cancelling first means each interaction restarts the full countdown instead of
			    // adding another.
			    if (mInactivityTimer != null) {
			      mInactivityTimer.cancel();
			    }
			    if (isInteractionFromUser) {
						mInactivityTimer = new Timer();
						mInactivityTimer.schedule(new TimerTask() {
							public void run() {
							  // Runs on the Timer's thread; it returns to summary only when
							  // UiUtils.isOnScreen() is false, and uses postInvalidate because it
							  // is off the UI thread.
							  if (!UiUtils.isOnScreen())
							  {
			                      activateSummaryState();
							      postInvalidate();
			                  }
							}
						}, INACTIVITY_TIMEOUT_MS);
						AnalyticalUtil.logThermostatDialCenterTapEvent(getContext());
			    }
				// The animation restarts only on an actual change of state; repeated calls while
				// already editing just renew the timeout.
				if (mCurrentState != ViewState.EDIT) {
					mTransitionStartTime = System.currentTimeMillis();
					mTransitionHandler.postDelayed(mTransitionRunnable, 17);
				}
				mCurrentState = ViewState.EDIT;
			}
			catch(Exception ex)
			{
				// catch exceptions from cancelling timer
				// if we get an error with the timer, just default to the summary screen
				activateSummaryState();
			}
		}
	}

	/**
	 * Mirror of the edit switch without any timer; calling it while already in summary changes
	 * nothing visible.
	 */
	private void activateSummaryState() {
		if (mCurrentState != ViewState.SUMMARY) {
			mTransitionStartTime = System.currentTimeMillis();
			mTransitionHandler.postDelayed(mTransitionRunnable, 17);
		}
		mCurrentState = ViewState.SUMMARY;
	}

	/**
	 * True only in auto, heat or cool mode; it gates enabling, focus, and whether onScaledDraw
	 * allows the edit state at all.
	 */
	private boolean controlsVisible() {
		Thermostat thermostat = getThermostat();
		return thermostat.isInAutoMode() || thermostat.isInHeatMode() || thermostat.isInCoolMode();
	}

	/**
	 * Places the current-temperature arrow on the arc by the reading's linear share of the
	 * setpoint range: with min 50, max 90 and reading 70 the share is 0.5, so the angle is
	 * START_RADIAN plus half of RADIAN_SPAN.
	 */
	private void drawCurrentValueMarker(Canvas canvas) {
		Thermostat thermostat = getThermostat();
		double minSetpoint;

		if (thermostat.hasSingleSetpoint()) {
			// For single setpoint Thermostats, use the Single Setpoint min.
			minSetpoint = thermostat.getSingleSetPointMin();
		} 
		else {
			// Dual-setpoint units span from the lower of the two minimums to the higher of the two
			// maximums, the same dial range updateSetpointMarkerLimits gives the markers.
			minSetpoint = Math.min(thermostat.getMinCoolSetpointTemp(), thermostat.getMinHeatSetpointTemp());
		}

		double maxSetpoint;
		if (thermostat.hasSingleSetpoint()) {
			// For single setpoint Thermostats, use the Single Setpoint max.
			maxSetpoint = thermostat.getSingleSetPointMax();
		} 
		else {

			maxSetpoint = Math.max(thermostat.getMaxCoolSetpointTemp(), thermostat.getMaxHeatSetpointTemp());
		}

		// The arrow rides an ellipse whose radii are half the inner width and height.
		float innerWidth = (float)mInnerWidth * 0.5f;
		float innerHeight = (float) mInnerHeight * 0.5f;

		double angleProportion = (ThermostatUtil.getCurrentTemperature(thermostat) - minSetpoint)
				/ (maxSetpoint - minSetpoint);
		double markerAngle = START_RADIAN + angleProportion * RADIAN_SPAN;
		// Negated sine for x and cosine for y is the same angle convention SetpointMarker.onDraw
		// uses, so arrow and markers agree on where a value sits.
		float markerX = -(float) Math.sin(markerAngle) * innerWidth + mCenterPointX;
		float markerY = (float) Math.cos(markerAngle) * innerHeight + mCenterPointY;

		Matrix markerTransform = new Matrix();
		// The bitmap is rotated by the angle minus 90 degrees about this pivot, then translated so
		// the pivot lands on the arc point.
		float pivotX = mCurrentValueMarkerWidth * 0.35f;
		float pivotY = mCurrentValueMarkerHeight * 0.5f;
		markerTransform.setRotate((float) Math.toDegrees(markerAngle) - 90, pivotX, pivotY);
		markerTransform.postTranslate(markerX - pivotX, markerY - pivotY);
		Paint paint = new Paint();
		canvas.drawBitmap(mCurrentValueMarker, markerTransform, paint);
	}

	/**
	 * Draws setpoint values moving from summary position and size toward the edit ones as
	 * transition goes from 0 to 1; callers pass 1 when the unit has no temperature, so the values
	 * stay fixed at the edit layout.
	 */
	private void drawEditSetpointText(Canvas canvas, Thermostat thermostat, float transition) {
		Resources res = getResources();
		Paint textPaint = getTextPaint();
		// Auto mode has its own edit size; the field is rewritten here on every draw, and
		// onScaledDraw measures mEditSetpointTextHeight from it before this runs, so button
		// spacing follows on the next frame.
		mEditSetpointTextSize = thermostat.isInAutoMode() ? res.getDimension(R.dimen.lac_dial_edit_auto_setpoint_text_size) : res
				.getDimension(R.dimen.lac_dial_edit_setpoint_text_size);
		textPaint.setTextSize(mEditSetpointTextSize);
		textPaint.setTextAlign(Paint.Align.CENTER);
		if (thermostat.hasSingleSetpoint()) {
			// Is single Setpoint, draw the single setpoint control
			String formattedValue = ThermostatUtil.getResFormattedValue(mSingleSetpointValue, thermostat.getSingleSetpointRes());
			textPaint.setColor(mDefaultTextColor);
			drawTransitionText(canvas, textPaint, formattedValue, transition, mSummarySingleSetpointTextX,
					mEditSingleSetpointTextX, mSummarySingleSetpointTextY, mEditSingleSetpointTextY, mSummarySetpointTextSize, mEditSetpointTextSize);
		}

		else
		{
			// Is dual setpoint, or thermostat is in Auto mode
			if (heatControlsVisible()) {
				// Each value is formatted with its own resolution and drawn in its heat or cool
				// color; in auto both appear, pushed left and right by the X positions set in
				// onScaledDraw.
				String valueRes = ThermostatUtil.getResFormattedValue(mHeatValue, thermostat.getHeatSetpointRes());
				textPaint.setColor(mHeatSetpointColor);
				drawTransitionText(canvas, textPaint, valueRes, transition, mSummaryHeatTextX, mEditHeatTextX, mSummaryHeatTextY, mEditHeatTextY, mSummarySetpointTextSize, mEditSetpointTextSize);
			}

			if (coolControlsVisible()) {
				String valueRes = ThermostatUtil.getResFormattedValue(mCoolValue, thermostat.getCoolSetpointRes());
				textPaint.setColor(mCoolSetpointColor);
				drawTransitionText(canvas, textPaint, valueRes, transition, mSummaryCoolTextX, mEditCoolTextX, mSummaryCoolTextY, mEditCoolTextY, mSummarySetpointTextSize, mEditSetpointTextSize);
			}
		}
	}

	/**
	 * Interpolates position and size inline rather than through drawTransitionText, giving the
	 * same summary-to-edit motion for the large temperature.
	 */
	private void drawEditTemperatureText(Canvas canvas, float transition) {
		Paint textPaint = getTextPaint();
		textPaint.setColor(mDefaultTextColor);
		textPaint.setTextAlign(Paint.Align.CENTER);
		float x = mSummaryTemperatureTextX + (mEditTemperatureTextX - mSummaryTemperatureTextX) * transition;
		float y = mSummaryTemperatureTextY + (mEditTemperatureTextY - mSummaryTemperatureTextY) * transition;
		float textSize = mSummaryTemperatureTextSize + (mEditTemperatureTextSize - mSummaryTemperatureTextSize)
				* transition;
		textPaint.setTextSize(textSize);
		canvas.drawText(getCurrentTemperatureText(), x, y, textPaint);
	}

	/**
	 * The set label appears only on tablets with controls visible; it stays in place and grows
	 * from size 0 when entering or shrinks to 0 when leaving, paced by mTransitionMultiplier.
	 */
	private void drawFooterText(Canvas canvas, boolean entering) {
		if (controlsVisible() && UiUtils.isTablet(getContext())) {
			Paint textPaint = getTextPaint();
			textPaint.setColor(mDimTextColor);
			textPaint.setTextAlign(Paint.Align.CENTER);
			drawTransitionText(canvas, textPaint, mSummarySetText, mTransitionMultiplier, mSummarySetTextX, mSummarySetTextX,
					mSummarySetTextY, mSummarySetTextY, (entering ? 0 : mSummarySetTextSize),
					(entering ? mSummarySetTextSize : 0));
		}
	}

	/**
	 * Same grow or shrink scheme for the header label chosen at construction, without the tablet
	 * check.
	 */
	private void drawHeaderText(Canvas canvas, boolean entering) {
		Paint textPaint = getTextPaint();
		textPaint.setColor(mDimTextColor);
		textPaint.setTextAlign(Paint.Align.CENTER);
		drawTransitionText(canvas, textPaint, mSummaryCurrentText, mTransitionMultiplier, mSummaryCurrentTextX, mSummaryCurrentTextX,
				mSummaryCurrentTextY, mSummaryCurrentTextY, (entering ? 0 : mSummaryCurrentTextSize),
				(entering ? mSummaryCurrentTextSize : 0));
	}

	/**
	 * Fades buttons through the shared bitmap paint: entering uses base alpha times the
	 * multiplier, leaving base alpha times one minus it; base 255 at multiplier 0.25 gives 64
	 * entering and 191 leaving. The base alpha is put back at the end because other drawing uses
	 * the same paint.
	 */
	private void drawSetpointButtons(Canvas canvas, float xRatio, float yRatio, boolean entering) {
		Thermostat thermostat = getThermostat();

		Paint bitmapPaint = getBitmapPaint();
		int baseAlpha = bitmapPaint.getAlpha();
		bitmapPaint.setAlpha(Math.round(baseAlpha * (entering ? mTransitionMultiplier : 1 - mTransitionMultiplier)));
		// Single-setpoint units use one centered pair; dual units draw heat buttons at the left X
		// and cool at the right, which equal the center unless in auto.
		if (thermostat.hasSingleSetpoint()) {
			mSinglePointUpButton.onScaledDraw(canvas, xRatio, yRatio, mCenterSetpointButtonX, mTopSetpointButtonY,
					bitmapPaint);
			mSinglePointDownButton.onScaledDraw(canvas, xRatio, yRatio, mCenterSetpointButtonX, mBottomSetpointButtonY,
					bitmapPaint);
		} else {
			if (heatControlsVisible()) {
				mHeatUpButton.onScaledDraw(canvas, xRatio, yRatio, mLeftSetpointButtonX, mTopSetpointButtonY, bitmapPaint);
				mHeatDownButton
						.onScaledDraw(canvas, xRatio, yRatio, mLeftSetpointButtonX, mBottomSetpointButtonY, bitmapPaint);
			}

			if (coolControlsVisible()) {
				mCoolUpButton.onScaledDraw(canvas, xRatio, yRatio, mRightSetpointButtonX, mTopSetpointButtonY, bitmapPaint);
				mCoolDownButton.onScaledDraw(canvas, xRatio, yRatio, mRightSetpointButtonX, mBottomSetpointButtonY,
						bitmapPaint);
			}
		}
		bitmapPaint.setAlpha(baseAlpha);
	}

	/**
	 * The bullet between heat and cool values exists only in auto on dual-setpoint units, and
	 * fades like the buttons.
	 */
	private void drawSummarySetpointSeparator(Canvas canvas, boolean entering) {
		Thermostat thermostat = getThermostat();

		if (thermostat.isInAutoMode() && !thermostat.hasSingleSetpoint()) {
			Paint bitmapPaint = getBitmapPaint();
			int baseAlpha = bitmapPaint.getAlpha();
			bitmapPaint.setAlpha(Math.round(baseAlpha * (entering ? mTransitionMultiplier : 1 - mTransitionMultiplier)));
			canvas.drawBitmap(mSetpointSeparatorImage.getBitmap(), mSeparatorX, mSeparatorY, bitmapPaint);
			bitmapPaint.setAlpha(baseAlpha);
		}
	}

	/**
	 * Runs in the edit-to-summary direction: edit positions and size are passed in the summary
	 * slots, so as mTransitionMultiplier rises to 1 the values slide back to the summary layout.
	 */
	private void drawSummarySetpointText(Canvas canvas) {
		Thermostat thermostat = getThermostat();
		Resources res = getResources();
		mEditSetpointTextSize = thermostat.isInAutoMode() ? res.getDimension(R.dimen.lac_dial_edit_auto_setpoint_text_size) : res
				.getDimension(R.dimen.lac_dial_edit_setpoint_text_size);
		Paint textPaint = getTextPaint();
		textPaint.setTextAlign(Paint.Align.CENTER);
		if (thermostat.hasSingleSetpoint()) {
			// Is single Setpoint, draw the single setpoint control
			String formattedValue = ThermostatUtil.getResFormattedValue(mSingleSetpointValue, thermostat.getSingleSetpointRes());
			textPaint.setColor(mDefaultTextColor);
			drawTransitionText(canvas, textPaint, formattedValue, mTransitionMultiplier, mEditSingleSetpointTextX, 
					mSummarySingleSetpointTextX, mEditSingleSetpointTextY, mSummarySingleSetpointTextY, mEditSetpointTextSize, mSummarySetpointTextSize);
		} else
		{
			// Is dual setpoint, or thermostat is in Auto mode
			if (heatControlsVisible()) {
				String valueRes = ThermostatUtil.getResFormattedValue(mHeatValue, thermostat.getHeatSetpointRes());
				textPaint.setColor(mHeatSetpointColor);
				drawTransitionText(canvas, textPaint, valueRes, mTransitionMultiplier, mEditHeatTextX, mSummaryHeatTextX,
						mEditHeatTextY, mSummaryHeatTextY, mEditSetpointTextSize, mSummarySetpointTextSize);
			}

			if (coolControlsVisible()) {
				String valueRes = ThermostatUtil.getResFormattedValue(mCoolValue, thermostat.getCoolSetpointRes());
				textPaint.setColor(mCoolSetpointColor);
				drawTransitionText(canvas, textPaint, valueRes, mTransitionMultiplier, mEditCoolTextX, mSummaryCoolTextX,
						mEditCoolTextY, mSummaryCoolTextY, mEditSetpointTextSize, mSummarySetpointTextSize);
			}
		}
	}

	/**
	 * Arguments are in the same reversed order, so the large temperature returns from edit to
	 * summary size and place.
	 */
	private void drawSummaryTemperatureText(Canvas canvas) {
		Paint textPaint = getTextPaint();
		textPaint.setColor(mDefaultTextColor);
		textPaint.setTextAlign(Paint.Align.CENTER);
		drawTransitionText(canvas, textPaint, getCurrentTemperatureText(), mTransitionMultiplier, mEditTemperatureTextX,
				mSummaryTemperatureTextX, mEditTemperatureTextY, mSummaryTemperatureTextY, mEditTemperatureTextSize,
				mSummaryTemperatureTextSize);
	}

	/**
	 * Drawn every frame in EDIT: setpoint values, faded-in buttons and the large temperature;
	 * while progress is below 1 the summary-only pieces are drawn with entering false so they
	 * shrink or fade away.
	 */
	private void drawThermostatDialControlForEditState(Canvas canvas, Thermostat thermostat, float xRatio, float yRatio,
			float animationProgress) {
		// Without a temperature the setpoint text already sits at the edit layout in summary, so
		// full transition keeps it still.
		drawEditSetpointText(canvas, thermostat, thermostat.hasTemperature() ? mTransitionMultiplier : 1);
		drawSetpointButtons(canvas, xRatio, yRatio, true);
		if (thermostat.hasTemperature()) {
			drawEditTemperatureText(canvas, mTransitionMultiplier);
		}
		if (animationProgress < 1) {
			if (thermostat.hasTemperature()) {
				drawSummarySetpointSeparator(canvas, false);
				drawHeaderText(canvas, false);
			}
			drawFooterText(canvas, false);
		}
	}
	
	/**
	 * Four layouts: simple UI with and without a temperature, full UI with a temperature, and full
	 * UI without one, where values stay at the edit layout and only the buttons fade out. In
	 * vacation mode the footer is drawn in its shrinking form, which reaches size 0 once the
	 * transition ends.
	 */
	private void drawThermostatDialControlForReadOnlyState(Canvas canvas, Thermostat thermostat, float xRatio, float yRatio, float animationProgress) {
		if (isSimpleUI && thermostat.hasTemperature())
		{
			drawHeaderText(canvas, true);
			drawSummaryTemperatureText(canvas);
			drawFooterText(canvas, !isInVacationMode);
			drawSummarySetpointText(canvas);
		} else if (isSimpleUI && !thermostat.hasTemperature())
		{
			drawSummaryTemperatureText(canvas);
		} else if (thermostat.hasTemperature()) {
			drawHeaderText(canvas, true);
			drawSummaryTemperatureText(canvas);
			drawFooterText(canvas, !isInVacationMode);
			drawSummarySetpointSeparator(canvas, true);
			drawSummarySetpointText(canvas);
			if (animationProgress < 1) {
				drawSetpointButtons(canvas, xRatio, yRatio, false);
			}
		} else {
			drawFooterText(canvas, !isInVacationMode);
			drawEditSetpointText(canvas, thermostat, 1);
			if (animationProgress < 1) {
				drawSetpointButtons(canvas, xRatio, yRatio, false);
			}
		}
	}

	/**
	 * Linear interpolation of size and position, value = summary + (edit - summary) * progress;
	 * summary x 100 and edit x 200 at progress 0.25 give 125. Callers reverse the direction by
	 * swapping which pair they pass as summary and edit.
	 */
	private void drawTransitionText(Canvas canvas, Paint textPaint, String text, float listProgress,
			float summaryValueX, float editValueX, float summaryValueY, float editValueY, float summaryTextSize,
			float editTextSize) {
		float textSize = summaryTextSize + (editTextSize - summaryTextSize) * listProgress;
		textPaint.setTextSize(textSize);
		float valueX = summaryValueX + (editValueX - summaryValueX) * listProgress;
		float valueY = summaryValueY + (editValueY - summaryValueY) * listProgress;
		canvas.drawText(text, valueX, valueY, textPaint);
	}



	/**
	 * Fires the marker's release callback, which rounds and sends the setpoint; callers clear
	 * mDragSetpointMarker afterwards.
	 */
	private void endDragSetpointMarker() {
		if (mDragSetpointMarker != null) {
			mDragSetpointMarker.onReleased();
		}
	}

	/**
	 * Phone mapping of a touch to a button by angle alone: touchAngle is the degrees of
	 * atan2(center.y - y, center.x - x), positive above center. In auto, above right (over 90) is
	 * cool up, above left heat up, below left heat down, below right cool down; a touch straight
	 * above gives exactly 90, not over 90, so heat up.
	 */
	private SetpointButton getButtonTouchedForDevice(Point screenPoint) {
		Thermostat thermostat = getThermostat();
		PointF centerPoint = getCenterPoint();
		double touchAngle = 0;
		touchAngle += Math.toDegrees(Math.atan2(centerPoint.y - screenPoint.y, centerPoint.x - screenPoint.x));

		// Single-setpoint units split the dial into an upper half for up and a lower half,
		// including exactly 0, for down.
		if (getThermostat().hasSingleSetpoint()) {
			if(touchAngle > 0)
				return mSinglePointUpButton;
			else
				return mSinglePointDownButton;
		}
		else {
			if (thermostat.isInAutoMode()) {
				if(touchAngle > 90)
					return mCoolUpButton;
				else if(touchAngle > 0)
					return mHeatUpButton;
				else if(touchAngle > -90)
					return mHeatDownButton;
				else if(touchAngle > -180)
					return mCoolDownButton;
			}
			else
			{
				if (thermostat.isInHeatMode())
				{
					if(touchAngle > 0)
						return mHeatUpButton;
					else
						return mHeatDownButton;
				}
				else if (thermostat.isInCoolMode())
				{
					if(touchAngle > 0)
						return mCoolUpButton;
					else
						return mCoolDownButton;
				}
			}
		}
		
		// Reached for a dual-setpoint unit in none of auto, heat or cool, so the caller presses
		// nothing.
		return null;
	}

	private String getCurrentTemperatureText() {
		Context context = getContext();
		Thermostat thermostat = getThermostat();
		return ThermostatUtil.getResFormattedValue(thermostat, context);
	}

	/**
	 * Picks the marker to drag: hidden markers report Double.MAX_VALUE and never qualify; for dual
	 * units the nearer one within MARKER_TOUCH_RADIUS wins, and equal distances pick neither. Heat
	 * at 40 and cool at 65 picks heat; both at 50 picks none.
	 */
	private SetpointMarker getDragSetpointMarker(PointF touchPoint) {
		boolean hasSingleSetpoint = getThermostat().hasSingleSetpoint();
		SetpointMarker marker = null;
		if (hasSingleSetpoint) {
			double distance = mSingleSetpointMarker.getDistance(touchPoint);
			if (distance <= MARKER_TOUCH_RADIUS) {
				marker = mSingleSetpointMarker;
			}
			
		}
		else {
			double heatDistance = mHeatSetpointMarker.getDistance(touchPoint);
			double coolDistance = mCoolSetpointMarker.getDistance(touchPoint);
			if (heatDistance <= MARKER_TOUCH_RADIUS && heatDistance < coolDistance) {
				marker = mHeatSetpointMarker;
			}
			else if (coolDistance <= MARKER_TOUCH_RADIUS && coolDistance < heatDistance) {
				marker = mCoolSetpointMarker;
			}
		}
		return marker;
	}

	/**
	 * Clamps to the thermostat's cool range; with range 60 to 90, 92 becomes 90 and 55 becomes 60.
	 */
	private double getEnforcedCoolSetpoint(double coolSetpoint) {
		Thermostat thermostat = getThermostat();
		double minCoolSetpoint = thermostat.getMinCoolSetpointTemp();
		double maxCoolSetpoint = thermostat.getMaxCoolSetpointTemp();

		if (coolSetpoint < minCoolSetpoint) {
			coolSetpoint = minCoolSetpoint;
		} else if (coolSetpoint > maxCoolSetpoint) {
			coolSetpoint = maxCoolSetpoint;
		}

		return coolSetpoint;
	}

	/**
	 * Same clamp against the heat range.
	 */
	private double getEnforcedHeatSetpoint(double heatSetpoint) {
		Thermostat thermostat = getThermostat();
		double minHeatSetpoint = thermostat.getMinHeatSetpointTemp();
		double maxHeatSetpoint = thermostat.getMaxHeatSetpointTemp();

		if (heatSetpoint < minHeatSetpoint) {
			heatSetpoint = minHeatSetpoint;
		} else if (heatSetpoint > maxHeatSetpoint) {
			heatSetpoint = maxHeatSetpoint;
		}

		return heatSetpoint;
	}

	/**
	 * Same clamp against the single-setpoint range.
	 */
	private double getEnforcedSingleSetpoint(double setpoint) {
		Thermostat thermostat = getThermostat();
		double minSetpoint = thermostat.getSingleSetPointMin();
		double maxSetpoint = thermostat.getSingleSetPointMax();

		if (setpoint < minSetpoint) {
			setpoint = minSetpoint;
		} else if (setpoint > maxSetpoint) {
			setpoint = maxSetpoint;
		}

		return setpoint;
	}
	/**
	 * Returns whether heat controls should be visible based on the state of the thermostat.
	 */
	private boolean heatControlsVisible() {
		return isVisibleForControlType(ThermostatHvacModeType.Heat);
	}
	
	private boolean coolControlsVisible() {
		return isVisibleForControlType(ThermostatHvacModeType.Cool);
	}

	/**
	 * With a temperature, heat shows when the unit supports heat or auto and is in heat or auto
	 * mode, and cool likewise; a single-setpoint unit not in off mode then shows through heat
	 * only. Without a temperature, single units show heat unless off, and dual units follow heat,
	 * cool or auto mode alone.
	 */
	private boolean isVisibleForControlType(ThermostatHvacModeType controlType) {
		Thermostat thermostat = getThermostat();
		boolean heatVisible = false;
		boolean coolVisible = false;


		if (thermostat.hasTemperature()) {
			heatVisible = (thermostat.hasHeatMode() || thermostat.hasAutoMode()) 
					   && (thermostat.isInHeatMode() || thermostat.isInAutoMode());
			coolVisible = (thermostat.hasCoolMode() || thermostat.hasAutoMode()) 
					   && (thermostat.isInCoolMode() || thermostat.isInAutoMode());

			// A single setpoint that is not off is reported through the heat controls only
			if (thermostat.hasSingleSetpoint())
			{
				if (!thermostat.isInOffMode())
				{
					heatVisible = true;
					coolVisible = false;
				}
			}
		} else if (thermostat.hasSingleSetpoint()) {
			heatVisible = !thermostat.isInOffMode();
		}
		else
		{
			heatVisible = thermostat.isInHeatMode() || thermostat.isInAutoMode();
			coolVisible = thermostat.isInCoolMode() || thermostat.isInAutoMode();
		}

		// Types other than Heat and Cool fall through with true.
		boolean result = true;
		switch(controlType) {
			case Heat:
			result = heatVisible;
			break;
			case Cool:
			result = coolVisible;
			break;
		}


		return result;
	}

	/**
	 * Every button's release cancels the shared repeat timer under mButtonRepeatLock, so a held
	 * step stops at once.
	 */
	private void loadDualSetpointControl(Thermostat thermostat) {
		mHeatSetpointMarker = new SetpointMarker(mDialHeatMarkerImage.getBitmap());
		mCoolSetpointMarker = new SetpointMarker(mDialCoolMarkerImage.getBitmap());


		mHeatUpButton.setPressListener(new SetpointButtonPressListener() {
			@Override
			public void onPress() {
				incrementHeatSetpointRepeated();
			}

			@Override
			public void onRelease() {
				synchronized (mButtonRepeatLock) {
					if (mButtonRepeatTimer != null) {
						mButtonRepeatTimer.cancel();
					}
				}
			}
		});

		mHeatDownButton.setPressListener(new SetpointButtonPressListener() {
			@Override
			public void onPress() {
				decrementHeatSetpointRepeated();
			}

			@Override
			public void onRelease() {
				synchronized (mButtonRepeatLock) {
					if (mButtonRepeatTimer != null) {
						mButtonRepeatTimer.cancel();
					}
				}
			}
		});

		mCoolUpButton.setPressListener(new SetpointButtonPressListener() {
			@Override
			public void onPress() {
				incrementCoolSetpointRepeated();
			}

			@Override
			public void onRelease() {
				synchronized (mButtonRepeatLock) {
					if (mButtonRepeatTimer != null) {
						mButtonRepeatTimer.cancel();
					}
				}
			}
		});

		mCoolDownButton.setPressListener(new SetpointButtonPressListener() {
			@Override
			public void onPress() {
				decrementCoolSetpointRepeated();
			}

			@Override
			public void onRelease() {
				synchronized (mButtonRepeatLock) {
					if (mButtonRepeatTimer != null) {
						mButtonRepeatTimer.cancel();
					}
				}
			}
		});

		// Without a thermostat the markers get no listener, so dragging them has no effect;
		// enabling requires a connection and a mode with controls.
		if(thermostat != null) {
			setEnabled(thermostat.getIsConnected() && controlsVisible());
			loadDualSetpointMarkerListeners(thermostat);
		}
	}

	private void loadDualSetpointMarkerListeners(final Thermostat thermostat) {
		mCoolSetpointMarker.setSetpointMarkerMovedListener(new SetpointMarkerMovedListener() {
			public void onMarkerMoved(double newValue) {
				mCoolValue = newValue;
				// Pushes heat down so it stays at least the deadband below the dragged cool value
				// but never above the thermostat's current heat: cool dragged to 70 with deadband
				// 3 and heat 68 gives min(68, 67) = 67, and the heat marker moves.
				double heatDeadband = thermostat.getSetpointDeadband();
				double actualHeatSetpoint = thermostat.getHeatSetPoint();
				activateEditState();

				// setValueEnforceLimits clamps to the heat range and keeps the old value if the
				// jump exceeds its tolerance, in which case the comparison below finds no change.
				double heatValue = mHeatSetpointMarker.setValueEnforceLimits(Math.min(actualHeatSetpoint, newValue
						- heatDeadband));
				if (heatValue != mHeatValue) {
					mHeatValue = heatValue;
					mHeatSetpointMarker.setValue(mHeatValue);
				}
			}

			public void onMarkerTouched() {
				
			}

			public void onMarkerReleased(double newValue) {

				// On release the pushed heat value is rounded and sent first, only when heat is
				// visible and it differs from the thermostat's; then the cool marker's own value,
				// delivered by onReleased, is rounded to cool resolution and sent.
				double actualHeatSetpoint = thermostat.getHeatSetPoint();
				double roundedHeatSetpoint = mHeatSetpointMarker.getValue();

				if (heatControlsVisible()) {
					if (actualHeatSetpoint != roundedHeatSetpoint) {
						roundedHeatSetpoint = ThermostatUtil.getResRoundedValue(roundedHeatSetpoint, thermostat.getHeatSetpointRes());
						mHeatSetpointMarker.setValue(roundedHeatSetpoint);
						thermostat.changeHeatSetPoint(roundedHeatSetpoint);
					}
				}

				newValue = ThermostatUtil.getResRoundedValue(newValue, thermostat.getCoolSetpointRes());
				mCoolSetpointMarker.setValue(newValue);
				thermostat.changeCoolSetPoint(newValue);
			}
		});

		mHeatSetpointMarker.setSetpointMarkerMovedListener(new SetpointMarkerMovedListener() {
			// Mirror of the cool listener: cool is pushed up to at least heat plus deadband, never
			// below the current cool; heat dragged to 72 with deadband 2 and cool 73 gives max(73,
			// 74) = 74.
			public void onMarkerMoved(double newValue) {
				mHeatValue = newValue;
				double coolDeadband = thermostat.getSetpointDeadband();
				double actualCoolSetpoint = thermostat.getCoolSetPoint();
				activateEditState();

				double coolValue = mCoolSetpointMarker.setValueEnforceLimits(Math.max(actualCoolSetpoint, newValue
						+ coolDeadband));
				if (coolValue != mCoolValue) {
					mCoolValue = coolValue;
					mCoolSetpointMarker.setValue(mCoolValue);
				}
			}

			public void onMarkerTouched() {
			}

			// Sends the pushed cool value first when cool is visible and changed, then the rounded
			// heat value.
			public void onMarkerReleased(double newValue) {
				double actualCoolSetpoint = thermostat.getCoolSetPoint();
				double roundedCoolSetpoint = mCoolSetpointMarker.getValue();

				if (coolControlsVisible()) {
					if (actualCoolSetpoint != roundedCoolSetpoint) {
						roundedCoolSetpoint = ThermostatUtil.getResRoundedValue(roundedCoolSetpoint, thermostat.getCoolSetpointRes());
						mCoolSetpointMarker.setValue(roundedCoolSetpoint);
						thermostat.changeCoolSetPoint(roundedCoolSetpoint);
					}
				}

				newValue = ThermostatUtil.getResRoundedValue(newValue, thermostat.getHeatSetpointRes());
				mHeatSetpointMarker.setValue(newValue);
				thermostat.changeHeatSetPoint(newValue);

			}
		});
	}

	/**
	 * Builds the single marker and wires its buttons the same way as the dual ones.
	 */
	private void loadSingleSetpointControl(Thermostat thermostat) {
		mSingleSetpointMarker = new SetpointMarker(mDialSingleMarkerImage.getBitmap());
		mSinglePointUpButton.setPressListener(new SetpointButtonPressListener() {
			@Override
			public void onPress() {
				incrementSingleSetpointRepeated();
			}

			@Override
			public void onRelease() {
				synchronized (mButtonRepeatLock) {
					if (mButtonRepeatTimer != null) {
						mButtonRepeatTimer.cancel();
					}
				}
			}
		});

		mSinglePointDownButton.setPressListener(new SetpointButtonPressListener() {
			@Override
			public void onPress() {
				decrementSingleSetpointRepeated();
			}

			@Override
			public void onRelease() {
				synchronized (mButtonRepeatLock) {
					if (mButtonRepeatTimer != null) {
						mButtonRepeatTimer.cancel();
					}
				}
			}
		});

		if(thermostat != null) {
			// loadDualSetpointControl runs after this in constructRunMode and sets the enabled
			// state again, so that later result is the one that stays.
			setEnabled(thermostat.getIsConnected() && coolControlsVisible());
			loadSingleSetpointMarkerListeners(thermostat);
		}
	}

	/**
	 * A single marker has no partner to push: moves update the shown value, and release rounds to
	 * the single resolution and sends it.
	 */
	private void loadSingleSetpointMarkerListeners(final Thermostat thermostat) {
		mSingleSetpointMarker.setSetpointMarkerMovedListener(new SetpointMarkerMovedListener() {
			public void onMarkerMoved(double newValue) {
				activateEditState();
				mSingleSetpointValue = mSingleSetpointMarker.setValueEnforceLimits(newValue);
				mSingleSetpointMarker.setValue(mSingleSetpointValue);
			}

			public void onMarkerTouched() {
			}

			// newValue is the marker's current value, passed by SetpointMarker.onReleased.
			public void onMarkerReleased(double newValue) {
				newValue = ThermostatUtil.getResRoundedValue(newValue, thermostat.getSingleSetpointRes());
				mSingleSetpointMarker.setValue(newValue);
				thermostat.changeSingleSetpoint(newValue);
			}
		});
	}

	/**
	 * Reports whether the dial consumed a touch; with no listener set the result is simply
	 * dropped.
	 */
	private void onHandlingTouchEvent(boolean state) {
		if (mHandlingTouchEventListener != null) {
			mHandlingTouchEventListener.onHandlingTouchEvent(state);
		}
	}

	/**
	 * Focus, including in touch mode, is offered only when controls are visible and neither
	 * vacation nor simple UI applies; it is re-evaluated on mode changes and vacation toggles.
	 */
	private void setFocusableDial() {
		boolean focusable = controlsVisible() && !isInVacationMode && !isSimpleUI;
		setFocusable(focusable);
		setFocusableInTouchMode(focusable);
	}

	/**
	 * Turns the drag point into a 0 to 1 position along the arc. atan2 of center minus point plus
	 * π/2, wrapped into 0 to 2π, is 0 straight below center, π/2 to the left and π above;
	 * START_RADIAN is removed and the result clamped to the span. A point straight below gives
	 * atan2(-d, 0) = -π/2, plus π/2 = 0.
	 */
	private void updateDragSetpointMarker() {
		if (mDragSetpointMarker != null) {
			// The center is taken from the view bounds minus the same draw offset subtracted from
			// the touch coordinates, so both are in one frame.
			float centerX = (float) Math.abs(getRight() - getLeft()) * 0.5f - mDrawOffsetX;
			float centerY = (float) Math.abs(getTop() - getBottom()) * 0.5f - mDrawOffsetY;
			double angle = Math.atan2(centerY - mDragPoint.y, centerX - mDragPoint.x);
			angle += Math.PI / 2;
			if (angle < 0) {
				angle += Math.PI * 2;
			}
			angle -= START_RADIAN;
			angle = Math.max(0, angle);
			double ratio = Math.min(angle / RADIAN_SPAN, 1);
			mDragSetpointMarker.onMoved(ratio);
		}
	}

	/**
	 * Both dual markers share the union of the heat and cool ranges as their dial range, so they
	 * map values to angles on one scale, while each clamps to its own range. Setting limits also
	 * recomputes each marker's change tolerance and angle.
	 */
	private void updateSetpointMarkerLimits() {
		Thermostat thermostat = getThermostat();
		double singleMin = thermostat.getSingleSetPointMin();
		double singleMax = thermostat.getSingleSetPointMax();
		mSingleSetpointMarker.setSetpointLimits(singleMin, singleMax, singleMin, singleMax);
		
		double minSetpoint = Math.min(thermostat.getMinCoolSetpointTemp(), thermostat.getMinHeatSetpointTemp());
		double maxSetpoint = Math.max(thermostat.getMaxCoolSetpointTemp(), thermostat.getMaxHeatSetpointTemp());
		
		double minHeatSetpoint = thermostat.getMinHeatSetpointTemp();
		double maxHeatSetpoint = thermostat.getMaxHeatSetpointTemp();
		double minCoolSetpoint = thermostat.getMinCoolSetpointTemp();
		double maxCoolSetpoint = thermostat.getMaxCoolSetpointTemp();

		mCoolSetpointMarker.setSetpointLimits(minSetpoint, maxSetpoint, minCoolSetpoint, maxCoolSetpoint);
		mHeatSetpointMarker.setSetpointLimits(minSetpoint, maxSetpoint, minHeatSetpoint, maxHeatSetpoint);
	}

	/**
	 * One step down by the cool resolution, clamped; when the unit has heat mode the heat setpoint
	 * is pushed down to keep the deadband and sent before the cool value. Each step starts from
	 * the thermostat's reported cool setpoint, then schedules itself again while mCoolDownButton
	 * stays pressed.
	 */
	public void decrementCoolSetpointRepeated() {
		Thermostat thermostat = getThermostat();
		double cool = thermostat.getCoolSetPoint();
		cool -= thermostat.getCoolSetpointRes();
		cool = getEnforcedCoolSetpoint(cool);
		if (thermostat.hasHeatMode()) {
			double coolSetpoint = thermostat.getSetpointDeadband();
			// Cool 74 stepped to 73.5 with deadband 3 and heat 71 gives min(71, 70.5) = 70.5 for
			// heat.
			coolSetpoint = mHeatSetpointMarker.setValueEnforceLimits(Math.min(mHeatValue, cool - coolSetpoint));
			if (mHeatValue != coolSetpoint) {
				mHeatValue = coolSetpoint;
				mHeatSetpointMarker.setValue(mHeatValue);
				thermostat.changeHeatSetPoint(mHeatValue);
			}
		}
		thermostat.changeCoolSetPoint(cool);

		// Cancelling the previous timer before replacing it keeps at most one repeat pending.
		if (mButtonRepeatTimer != null) {
			mButtonRepeatTimer.cancel();
		}
		mButtonRepeatTimer = new Timer();
		// The task runs on the Timer's thread and reads the press state under the lock that
		// release also takes.
		mButtonRepeatTimer.schedule(new TimerTask() {
			public void run() {
				synchronized (mButtonRepeatLock) {
					if (mCoolDownButton.mPressState == PressState.PRESSED)
						decrementCoolSetpointRepeated();
				}
			}
		}, BUTTON_PRESS_REPEAT_DELAY_MS);
	}

	/**
	 * Lowering heat only widens the gap to cool, so no partner push is needed here.
	 */
	public void decrementHeatSetpointRepeated() {
		Thermostat thermostat = getThermostat();
		double heat = thermostat.getHeatSetPoint();
		heat -= thermostat.getHeatSetpointRes();
		heat = getEnforcedHeatSetpoint(heat);
		thermostat.changeHeatSetPoint(heat);

		if (mButtonRepeatTimer != null) {
			mButtonRepeatTimer.cancel();
		}
		mButtonRepeatTimer = new Timer();
		mButtonRepeatTimer.schedule(new TimerTask() {
			public void run() {
				synchronized (mButtonRepeatLock) {
					if (mHeatDownButton.mPressState == PressState.PRESSED)
						decrementHeatSetpointRepeated();
				}
			}
		}, BUTTON_PRESS_REPEAT_DELAY_MS);
	}

	/**
	 * Single-setpoint step down with the same repeat scheme and no partner.
	 */
	public void decrementSingleSetpointRepeated() {
		Thermostat thermostat = getThermostat();
		double single = thermostat.getSingleSetpoint();
		single -= thermostat.getSingleSetpointRes();
		single = getEnforcedSingleSetpoint(single);
		thermostat.changeSingleSetpoint(single);

		if (mButtonRepeatTimer != null) {
			mButtonRepeatTimer.cancel();
		}
		mButtonRepeatTimer = new Timer();
		mButtonRepeatTimer.schedule(new TimerTask() {
			public void run() {
				synchronized (mButtonRepeatLock) {
					if (mSinglePointDownButton.mPressState == PressState.PRESSED)
						decrementSingleSetpointRepeated();
				}
			}
		}, BUTTON_PRESS_REPEAT_DELAY_MS);
	}

	/**
	 * Raising cool only widens the gap to heat, so no partner push is needed here.
	 */
	public void incrementCoolSetpointRepeated() {
		Thermostat thermostat = getThermostat();
		double cool = thermostat.getCoolSetPoint();
		cool += thermostat.getCoolSetpointRes();
		cool = getEnforcedCoolSetpoint(cool);
		thermostat.changeCoolSetPoint(cool);

		if (mButtonRepeatTimer != null) {
			mButtonRepeatTimer.cancel();
		}

		mButtonRepeatTimer = new Timer();
		mButtonRepeatTimer.schedule(new TimerTask() {
			public void run() {
				synchronized (mButtonRepeatLock) {
					if (mCoolUpButton.mPressState == PressState.PRESSED)
						incrementCoolSetpointRepeated();
				}
			}
		}, BUTTON_PRESS_REPEAT_DELAY_MS);
	}

	/**
	 * Raising heat may close the gap: when the unit has cool mode, cool is pushed up to at least
	 * heat plus deadband and sent first; heat 70 stepped to 70.5 with deadband 3 and cool 73 gives
	 * max(73, 73.5) = 73.5.
	 */
	public void incrementHeatSetpointRepeated() {
		Thermostat thermostat = getThermostat();
		double heat = thermostat.getHeatSetPoint();
		heat += thermostat.getHeatSetpointRes();
		heat = getEnforcedHeatSetpoint(heat);
		if (thermostat.hasCoolMode()) {
			double heatSetpoint = thermostat.getSetpointDeadband();
			heatSetpoint = mCoolSetpointMarker.setValueEnforceLimits(Math.max(mCoolValue, heat + heatSetpoint));
			if (mCoolValue != heatSetpoint) {
				mCoolValue = heatSetpoint;
				mCoolSetpointMarker.setValue(mCoolValue);
				thermostat.changeCoolSetPoint(mCoolValue);
			}
		}
		thermostat.changeHeatSetPoint(heat);

		if (mButtonRepeatTimer != null) {
			mButtonRepeatTimer.cancel();
		}
		mButtonRepeatTimer = new Timer();
		mButtonRepeatTimer.schedule(new TimerTask() {
			public void run() {
				synchronized (mButtonRepeatLock) {
					if (mHeatUpButton.mPressState == PressState.PRESSED)
						incrementHeatSetpointRepeated();
				}
			}
		}, BUTTON_PRESS_REPEAT_DELAY_MS);
	}

	/**
	 * Single-setpoint step up with the same repeat scheme and no partner.
	 */
	public void incrementSingleSetpointRepeated() {
		Thermostat thermostat = getThermostat();
		double single = thermostat.getSingleSetpoint();
		single += thermostat.getSingleSetpointRes();
		single = getEnforcedSingleSetpoint(single);
		thermostat.changeSingleSetpoint(single);

		if (mButtonRepeatTimer != null) {
			mButtonRepeatTimer.cancel();
		}

		mButtonRepeatTimer = new Timer();
		mButtonRepeatTimer.schedule(new TimerTask() {
			public void run() {
				synchronized (mButtonRepeatLock) {
					if (mSinglePointUpButton.mPressState == PressState.PRESSED)
						incrementSingleSetpointRepeated();
				}
			}
		}, BUTTON_PRESS_REPEAT_DELAY_MS);
	}

	/**
	 * Connection changes reuse the mode handling because enabling and marker visibility depend on
	 * both.
	 */
	public void notifyConnectionChanged() {
		notifyHvacModeChanged();
	}

	/**
	 * Enabled only when connected with controls visible; all markers are hidden first and then
	 * shown only when not in vacation, connected and not off, following which controls apply.
	 */
	public void notifyHvacModeChanged() {
		Thermostat thermostat = getThermostat();
		boolean isConnected = thermostat.getIsConnected();
		setEnabled(controlsVisible() && isConnected);
		mCoolSetpointMarker.hide();
		mHeatSetpointMarker.hide();
		mSingleSetpointMarker.hide();

		if (!isInVacationMode && isConnected && !thermostat.isInOffMode()) {
			if (thermostat.hasSingleSetpoint()) {
				// A single-setpoint unit shows its one marker whenever either control type is
				// visible.
				if (coolControlsVisible() || heatControlsVisible())
					mSingleSetpointMarker.show();
			} 
			else{
				if (coolControlsVisible()) {
					mCoolSetpointMarker.show();
				}
	
				if (heatControlsVisible()) {
					mHeatSetpointMarker.show();
				}
			}
		}
		setFocusableDial();
		invalidate();
	}

	/**
	 * Picks the dial background for the current HVAC state; a missing cool or heat image falls
	 * back to the off image.
	 */
	public void notifyHvacStateChanged() {
		Thermostat device = getThermostat();
		Bitmap stateImage;

		// HVAC state 1 is cooling, 2 is heating
		switch (device.getHvacState()) {
		case Thermostat.hvacState_COOL:
			stateImage = mDialCoolStateImage == null ? mDialOffStateImage : mDialCoolStateImage;
			break;

		case Thermostat.hvacState_HEAT:
			stateImage = mDialHeatStateImage == null ? mDialOffStateImage : mDialHeatStateImage;
			break;

		default:
			stateImage = mDialOffStateImage;
		}

		setCurrentStateImage(stateImage);
	}

	/**
	 * Limits are set first so setpoint values map onto the new dial range; notifySetpointChanged
	 * applies them once more after loading values.
	 */
	public void notifyScaleChanged() {
		updateSetpointMarkerLimits();
		notifySetpointChanged();
	}

	/**
	 * Copies all three setpoints from the thermostat into the local values and markers, then
	 * reapplies limits, which recomputes each marker's angle.
	 */
	public void notifySetpointChanged() {
		Thermostat thermostat = getThermostat();
		mCoolValue = thermostat.getCoolSetPoint();
		mHeatValue = thermostat.getHeatSetPoint();
		mSingleSetpointValue = thermostat.getSingleSetpoint();
		mSingleSetpointMarker.setValue(mSingleSetpointValue);
		mCoolSetpointMarker.setValue(mCoolValue);
		mHeatSetpointMarker.setValue(mHeatValue);

		updateSetpointMarkerLimits();

		invalidate();
	}

	public void notifySetpointLimitsChanged() {
		updateSetpointMarkerLimits();
		invalidate();
	}

	/**
	 * Gaining focus enters edit without a timeout and picks the first focused button from the
	 * arrival direction; losing focus returns to summary.
	 */
	public void onFocusChange(boolean gainFocus, int direction, View previouslyFocusedRect) {

		// we should not get focus for simpleUI
		if(UiUtils.isOnScreen() && !isSimpleUI)
		{
			if (gainFocus) {
				activateEditState(false);
				if (getThermostat().hasSingleSetpoint() && heatControlsVisible()) {
					// Arriving with D-pad down focuses the upper button; any other direction
					// focuses the lower one.
					if (direction == KeyEvent.KEYCODE_DPAD_DOWN)
						currentFocus = mSinglePointUpButton;
					else
						currentFocus = mSinglePointDownButton;
				}
				else if (coolControlsVisible() && !heatControlsVisible()) {
					if (direction == KeyEvent.KEYCODE_DPAD_DOWN)
						currentFocus = mCoolUpButton;
					else
						currentFocus = mCoolDownButton;
				}
				
				else if (heatControlsVisible() && coolControlsVisible()) {
					// In auto, arriving downward focuses heat up, from the left key cool down, and
					// from the right key or anything else heat down.
					switch (direction) {
					case KeyEvent.KEYCODE_DPAD_DOWN:
						currentFocus = mHeatUpButton;
						break;
					case KeyEvent.KEYCODE_DPAD_LEFT:
						currentFocus = mCoolDownButton;
						break;
					case KeyEvent.KEYCODE_DPAD_RIGHT:
						currentFocus = mHeatDownButton;
						break;
					default:
						currentFocus = mHeatDownButton;
						break;
					}
				} 

				else if(heatControlsVisible() && !coolControlsVisible()){
					if (direction == KeyEvent.KEYCODE_DPAD_DOWN)
						currentFocus = mHeatUpButton;
					else
						currentFocus = mHeatDownButton;
				}
			} else {
				// Leaving upward hands focus to the given view.
				if (direction == KeyEvent.KEYCODE_DPAD_UP)
					previouslyFocusedRect.requestFocus();
				postInvalidate();
				activateSummaryState();
			}
		}
	}

	/**
	 * Moves keyboard focus among visible buttons: up and down swap within a column, left and right
	 * move between the heat and cool columns when the target column is visible. A key that cannot
	 * move inside the dial clears currentFocus and falls through to the superclass, so focus can
	 * leave the view.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		final AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_ENTER:
		case KeyEvent.KEYCODE_NUMPAD_ENTER:
			// Clicking presses then releases, and the release cancels the repeat timer, so each
			// key press gives exactly one step.
			audioManager.playSoundEffect(AudioManager.FX_KEY_CLICK, .5f);
			if (currentFocus != null) {
				currentFocus.click();
				return true;
			}
			break;
		case KeyEvent.KEYCODE_DPAD_UP:
			audioManager.playSoundEffect(AudioManager.FX_FOCUS_NAVIGATION_UP, .5f);
			if (currentFocus == mSinglePointDownButton) {
				currentFocus = mSinglePointUpButton;
				invalidate();
				return true;
			} else if (currentFocus == mHeatDownButton) {
				currentFocus = mHeatUpButton;
				invalidate();
				return true;
			} else if (currentFocus == mCoolDownButton) {
				currentFocus = mCoolUpButton;
				invalidate();
				return true;
			} else {
				currentFocus = null;
			}
			break;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			audioManager.playSoundEffect(AudioManager.FX_FOCUS_NAVIGATION_DOWN, .5f);
			if (currentFocus == mSinglePointUpButton) {
				currentFocus = mSinglePointDownButton;
				refreshDrawableState();
				invalidate();
				return true;
			} else if (currentFocus == mHeatUpButton) {
				currentFocus = mHeatDownButton;
				refreshDrawableState();
				invalidate();
				return true;
			} else if (currentFocus == mCoolUpButton) {
				currentFocus = mCoolDownButton;
				refreshDrawableState();
				invalidate();
				return true;
			} else {
				currentFocus = null;
			}
			break;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			audioManager.playSoundEffect(AudioManager.FX_FOCUS_NAVIGATION_LEFT, .5f);
			if (currentFocus == mCoolUpButton && heatControlsVisible()) {
				currentFocus = mHeatUpButton;
				refreshDrawableState();
				invalidate();
				return true;
			} else if (currentFocus == mCoolDownButton && heatControlsVisible()) {
				currentFocus = mHeatDownButton;
				refreshDrawableState();
				invalidate();
				return true;
			} else {
				currentFocus = null;
			}
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			audioManager.playSoundEffect(AudioManager.FX_FOCUS_NAVIGATION_RIGHT, .5f);
			if (currentFocus == mHeatUpButton && coolControlsVisible()) {
				currentFocus = mCoolUpButton;
				refreshDrawableState();
				invalidate();
				return true;
			} else if (currentFocus == mHeatDownButton && coolControlsVisible()) {
				currentFocus = mCoolDownButton;
				refreshDrawableState();
				invalidate();
				return true;
			} else {
				currentFocus = null;
			}
			break;
		default:
			currentFocus = null;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Per frame: markers first (full UI only), then every summary and edit position from the
	 * scaled size, then transition progress, the current state's drawing, and last the temperature
	 * arrow on top.
	 */
	@Override
	protected void onScaledDraw(Canvas canvas, float widthRatio, float heightRatio, float xRatio, float yRatio) {
		Thermostat thermostat = getThermostat();

		if(!isSimpleUI)
		{
			mSingleSetpointMarker.onDraw(canvas, xRatio, yRatio);
			mHeatSetpointMarker.onDraw(canvas, xRatio, yRatio);
			mCoolSetpointMarker.onDraw(canvas, xRatio, yRatio);
		}

		float centerX = widthRatio / 2;
		mSummaryTemperatureTextHeight = getGenericTextHeight(mSummaryTemperatureTextSize);
		mSummaryTemperatureTextX = centerX;
		// Centers the temperature baseline vertically: height 400 and text height 80 give baseline
		// 240, and the header goes at (400 - 80) / 2 minus the top margin, 160 minus the margin.
		mSummaryTemperatureTextY = (heightRatio + mSummaryTemperatureTextHeight) / 2;
		mSummaryCurrentTextX = centerX;
		mSummaryCurrentTextY = (heightRatio - mSummaryTemperatureTextHeight) / 2 - mSummaryTemperatureTopMargin;

		mSummarySetTextHeight = getGenericTextHeight(mSummarySetTextSize);
		mSummarySetTextX = centerX;
		// With a temperature the set label sits below it; without one it takes the header's
		// position.
		mSummarySetTextY = thermostat.hasTemperature() ? ((mSummaryTemperatureTextHeight + heightRatio) / 2)
				+ mSummarySetTextHeight + mSummaryTemperatureBottomMargin : mSummaryCurrentTextY;

		mSeparatorX = (widthRatio - mSetpointSeparatorImage.getBitmap().getWidth()) / 2; // center separator
		mSeparatorY = mSummarySetTextY + mSummarySetpointTopMargin;

		float summarySetpointTextHeight = getGenericTextHeight(mSummarySetpointTextSize);
		// Auto spreads heat left and cool right of center by the separator margin; other modes
		// center both.
		mSummaryHeatTextX = thermostat.isInAutoMode() ? centerX - mSummarySetpointSeparatorMargin : centerX;
		mSummaryHeatTextY = mSummarySetTextY + summarySetpointTextHeight + mSummarySetpointTopMargin;
		mSummaryCoolTextX = thermostat.isInAutoMode() ? centerX + mSummarySetpointSeparatorMargin : centerX;
		mSummaryCoolTextY = mSummarySetTextY + summarySetpointTextHeight + mSummarySetpointTopMargin;
		mSummarySingleSetpointTextX = centerX;
		mSummarySingleSetpointTextY = mSummarySetTextY + summarySetpointTextHeight + mSummarySetpointTopMargin;

		mEditSetpointTextHeight = getGenericTextHeight(mEditSetpointTextSize);

		mEditTemperatureTextX = centerX;
		mEditTemperatureTextY = (heightRatio - mTopSetpointButtonY)
				/ 2f
				- getGenericTextHeight(mEditTemperatureTextSize) * 1.5f;

		int buttonWidth = mUpButtonImage.getBitmap().getWidth();
		int buttonHeight = mUpButtonImage.getBitmap().getHeight();

		// Buttons frame the edit setpoint text above and below: height 400, text height 40, button
		// height 48 and margin 10 give top 180 - 48 - 10 = 122 and bottom 220 + 10 = 230.
		mTopSetpointButtonY = (heightRatio - mEditSetpointTextHeight) / 2 - buttonHeight - mEditSetpointButtonVerticalMargin;
		mBottomSetpointButtonY = (heightRatio + mEditSetpointTextHeight) / 2 + mEditSetpointButtonVerticalMargin;

		float center = (widthRatio - buttonWidth) / 2;
		mLeftSetpointButtonX = thermostat.isInAutoMode() ? center - mEditSetpointHorizontalMargin : center;
		mRightSetpointButtonX = thermostat.isInAutoMode() ? center + mEditSetpointHorizontalMargin : center;
		mCenterSetpointButtonX = center;

		mEditSingleSetpointTextX = centerX;
		mEditSingleSetpointTextY = (heightRatio + mEditSetpointTextHeight) / 2;
		mEditHeatTextX = thermostat.isInAutoMode() ? centerX - mEditSetpointHorizontalMargin : centerX;
		mEditHeatTextY = (heightRatio + mEditSetpointTextHeight) / 2;
		mEditCoolTextX = thermostat.isInAutoMode() ? centerX + mEditSetpointHorizontalMargin : centerX;
		mEditCoolTextY = (heightRatio + mEditSetpointTextHeight) / 2;
		
		if (!controlsVisible()) {
			// If the controls aren't visible, never transition to the edit state.
			mCurrentState = ViewState.SUMMARY;
			// Back-dating the start by one interval gives progress exactly 1 in this frame.
			mTransitionStartTime = System.currentTimeMillis() - STATE_TRANSITION_INTERVAL_MS;
		}

		float elapsedTime = System.currentTimeMillis() - mTransitionStartTime;
		float progress = 1;
		if (elapsedTime < STATE_TRANSITION_INTERVAL_MS) {
			progress = elapsedTime / STATE_TRANSITION_INTERVAL_MS;
		}
		// Cosine easing, slow at both ends: progress 0.5 gives 0.5, progress 0.25 gives (1 -
		// cos(π/4)) / 2 ≈ 0.146.
		mTransitionMultiplier = (float) (1 - Math.cos(progress * Math.PI)) / 2;

		switch (mCurrentState) {
		case SUMMARY:
			drawThermostatDialControlForReadOnlyState(canvas, thermostat, xRatio, yRatio, progress);
			break;
		case EDIT:
			drawThermostatDialControlForEditState(canvas, thermostat, xRatio, yRatio, progress);
			break;
		}

		if (thermostat.hasTemperature() && !isSimpleUI) {
			drawCurrentValueMarker(canvas);
		}
	}

	/**
	 * Two phases: first marker dragging in offset coordinates, then, if that did not consume the
	 * event, the center area inside the inner radius for buttons and state changes. Simple UI
	 * swallows every touch without notifying the listener.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent motionEvent) {
		if (isSimpleUI)
			return true;
    	Thermostat thermostat = getThermostat();
		boolean handledMotion = false;
		if (isEnabled()) {
			// Draw offsets are removed so the point matches the marker positions stored while
			// drawing.
			float x = motionEvent.getX() - mDrawOffsetX;
			float y = motionEvent.getY() - mDrawOffsetY;
			mDragPoint.set(x, y);
			switch (motionEvent.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mDragStartPoint.set(x, y);
				mDragSetpointMarker = getDragSetpointMarker(mDragStartPoint);
				// A touch down is consumed only when it grabs a marker.
				handledMotion = mDragSetpointMarker != null;
				if (handledMotion) {
					mDragSetpointMarker.onTouch();
					postInvalidate();
					AnalyticalUtil.logThermostatSetpointSliderEvent(getContext());
				}
				break;
			case MotionEvent.ACTION_MOVE:
				handledMotion = mDragSetpointMarker != null;
				if (handledMotion) {
					updateDragSetpointMarker();
					postInvalidate();
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				if (mDragSetpointMarker != null) {
					endDragSetpointMarker();
				}
				mDragSetpointMarker = null;
				postInvalidate();
				break;
			case MotionEvent.ACTION_UP:
				if (mDragSetpointMarker != null) {
					endDragSetpointMarker();
					postInvalidate();
					handledMotion = true;
				}
				mDragSetpointMarker = null;
				break;
			}
		}

		// The center-area test uses raw event coordinates against getCenterPoint().
		PointF centerPoint = getCenterPoint();

		float eventX = motionEvent.getX();
		float eventY = motionEvent.getY();
		Point touchPoint = new Point((int) eventX, (int) eventY);

		float innerRadius = getInnerRadius();
		// Calculate distance
		int distance = (int)Math.sqrt(Math.pow(centerPoint.x-touchPoint.x, 2) + Math.pow(centerPoint.y-touchPoint.y,2));
		// Runs only when enabled and the marker drag did not consume the event.
		if ((distance < innerRadius && isEnabled()) && !handledMotion) {
			switch (motionEvent.getAction()) {
			case MotionEvent.ACTION_DOWN:
				handledMotion = true;
				// Releasing all buttons first cancels any running repeat timer before a new press.
				mSinglePointUpButton.release();
				mSinglePointDownButton.release();
				mHeatUpButton.release();
				mHeatDownButton.release();
				mCoolUpButton.release();
				mCoolDownButton.release();
				mPressedButton = null;
				
				// Buttons can be pressed only in EDIT, so the first tap from summary just enters
				// edit.
				if (mCurrentState == ViewState.EDIT) {
					// Tablets use the four or two fixed zones from IsPointWithinRadius; phones
					// split the dial by angle in getButtonTouchedForDevice.
					if (UiUtils.isTablet(getContext()))
					{
						if (thermostat.hasSingleSetpoint()) {
							if (IsPointWithinRadius (centerPoint, innerRadius, touchPoint, 180))
								mPressedButton = mSinglePointUpButton;
							else if (IsPointWithinRadius (centerPoint, innerRadius, touchPoint, 0))
								mPressedButton = mSinglePointDownButton;
						} 
						else
						{
							if (thermostat.isInAutoMode()) {
								if (IsPointWithinRadius (centerPoint, innerRadius, touchPoint, -135))
									mPressedButton = mHeatUpButton;
								else if (IsPointWithinRadius (centerPoint, innerRadius, touchPoint, -45))
									mPressedButton = mHeatDownButton;
								else if (IsPointWithinRadius (centerPoint, innerRadius, touchPoint, 135))
									mPressedButton = mCoolUpButton;
								else if (IsPointWithinRadius (centerPoint, innerRadius, touchPoint, 45))
									mPressedButton = mCoolDownButton;
							}
							else if (heatControlsVisible()) {
								if (IsPointWithinRadius (centerPoint, innerRadius, touchPoint, 180))
									mPressedButton = mHeatUpButton;
								else if (IsPointWithinRadius (centerPoint, innerRadius, touchPoint, 0))
									mPressedButton = mHeatDownButton;
							} 
							else if (coolControlsVisible()) {
								if (IsPointWithinRadius (centerPoint, innerRadius, touchPoint, 180))
									mPressedButton = mCoolUpButton;
								else if (IsPointWithinRadius (centerPoint, innerRadius, touchPoint, 0))
									mPressedButton = mCoolDownButton;
							}							
						}
					}
					else
					{
						mPressedButton = getButtonTouchedForDevice(touchPoint);
					}
					
					if (mPressedButton != null) {
						mPressedButton.press();
						AnalyticalUtil.logThermostatSetpointButtonEvent(getContext());
					}
				}
				// Switches to edit without starting a timeout; the timeout starts on ACTION_UP or
				// a move.
				activateEditState(false);
				postInvalidate();
				break;

			case MotionEvent.ACTION_MOVE:
				if (mCurrentState == ViewState.EDIT) {
					handledMotion = true;
					// Sliding off the pressed button releases it and stops its repeat.
					if (mPressedButton != null && !mPressedButton.intersects(eventX, eventY)) {
						mPressedButton.release();
						mPressedButton = null;
					}
					activateEditState();
					postInvalidate();
				}
				break;

			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				if (mPressedButton != null) {
					mPressedButton.release();
					postInvalidate();
					handledMotion = true;
				}
				// Lifting the finger renews the edit timeout whether or not a button was pressed.
				activateEditState();
				break;
			}
		}

		onHandlingTouchEvent(handledMotion);

		return handledMotion;
	}

	/**
	 * Applies the new image at once only when the thermostat is currently cooling, falling back to
	 * the off image when null.
	 */
	public void setDialCoolStateImage(Bitmap dialCoolStateImage) {
		mDialCoolStateImage = dialCoolStateImage;
		if (getThermostat().getHvacState() == Thermostat.hvacState_COOL) {
			setCurrentStateImage(mDialCoolStateImage == null ? mDialOffStateImage : mDialCoolStateImage);
		}
	}

	/**
	 * Applies the new image at once only when the thermostat is currently heating, falling back to
	 * the off image when null.
	 */
	public void setDialHeatStateImage(Bitmap dialHeatStateImage) {
		mDialHeatStateImage = dialHeatStateImage;
		if (getThermostat().getHvacState() == Thermostat.hvacState_HEAT) {
			setCurrentStateImage(mDialHeatStateImage == null ? mDialOffStateImage : mDialHeatStateImage);
		}
	}

	/**
	 * Applies the off image at once when the HVAC state is neither 1 nor 2.
	 */
	public void setDialOffStateImage(Bitmap dialOffStateImage) {
		boolean shouldChangeState = false;

		mDialOffStateImage = dialOffStateImage;

		int state = getThermostat().getHvacState();
		if(state != 1 && state != 2) {
			shouldChangeState = true;
		}

		if(shouldChangeState) {
			setCurrentStateImage(mDialOffStateImage);
		}
	}

	public void setHandlingTouchEventListener(HandlingTouchEventListener handlingTouchEventListener) {
		mHandlingTouchEventListener = handlingTouchEventListener;
	}

	/**
	 * Only focusability is refreshed here; marker visibility follows on the next
	 * notifyHvacModeChanged.
	 */
	public void setVacationMode(boolean isInVacationMode)
	{
		this.isInVacationMode = isInVacationMode;
		setFocusableDial();
	}


	/**
	 * isVisibleForControlType distinguishes only Heat and Cool; any other value yields true.
	 */
	enum ThermostatHvacModeType {
		Off, Cool, Heat, IsOn, Unknown,
	}

	/**
	 * Draggable arc marker holding a value and its angle. The dial range maps values to angles
	 * linearly, the setpoint range clamps values, and mPosition is the last drawn position in
	 * scaled coordinates, used for hit testing.
	 */
	private class SetpointMarker {
		private double mAngle;
		private double mChangeTolerance;
		private double mMaxDialValue;
		private double mMaxSetpoint;
		private double mMinDialValue;
		private double mMinSetpoint;
		private PointF mPosition = new PointF();
		private Bitmap mSetpointControlImage;
		private SetpointMarkerMovedListener mListener = null;
		private double mImageWidth;
		private double mImageHeight;
		private boolean mVisible = true;
		private double mValue;

		public SetpointMarker(Bitmap setpointControlImage) {
			mSetpointControlImage = setpointControlImage;
			mImageWidth = mSetpointControlImage.getWidth();
			mImageHeight = mSetpointControlImage.getHeight();
		}

		/**
		 * Dial range 50 to 90 and value 60 give a quarter of RADIAN_SPAN past START_RADIAN.
		 */
		private void setAngleFor(double value) {
			mAngle = START_RADIAN + (value - mMinDialValue) / (mMaxDialValue - mMinDialValue) * RADIAN_SPAN;
		}

		/**
		 * Hidden markers report Double.MAX_VALUE so getDragSetpointMarker never picks them.
		 */
		public double getDistance(PointF touchPoint) {
			return mVisible ? new PointF(mPosition.x - touchPoint.x, mPosition.y - touchPoint.y).length()
					: Double.MAX_VALUE;
		}

		public double getValue() {
			return mValue;
		}

		public void hide() {
			mVisible = false;
		}

		public boolean isVisible() {
			return mVisible;
		}

		/**
		 * The marker rides an ellipse whose radii are 27% of the state image plus inner sizes; it
		 * is drawn in unscaled coordinates, while mPosition is stored scaled to match touch
		 * coordinates.
		 */
		public synchronized void onDraw(Canvas canvas, float xRatio, float yRatio) {
			if (mVisible) {
				float markerInnerWidth = (mStateImageWidth + mInnerWidth) * 0.27f;
				float markerInnerHeight = (mStateImageHeight + mInnerHeight) * 0.27f;
				float markerX = -(float) Math.sin(mAngle) * markerInnerWidth + mCenterPointX;
				float markerY = (float) Math.cos(mAngle) * markerInnerHeight + mCenterPointY;
				mPosition.set(markerX * xRatio, markerY * yRatio);
				float pivotX = (float) mImageWidth * 0.44f;
				float pivotY = (float) mImageHeight * 0.5f;
				Matrix markerTransform = new Matrix();
				markerTransform.setRotate((float) Math.toDegrees(mAngle) - 90, pivotX, pivotY);
				markerTransform.postTranslate(markerX - pivotX, markerY - pivotY);
				canvas.drawBitmap(mSetpointControlImage, markerTransform, getBitmapPaint());
			}
		}

		/**
		 * Maps a 0 to 1 arc position to a value, e.g. dial 50 to 90 at 0.75 gives 80, then applies
		 * limits; the listener receives the accepted value, which may be the unchanged old one.
		 */
		public void onMoved(double ratio) {
			double value = (mMaxDialValue - mMinDialValue) * ratio + mMinDialValue;
			value = setValueEnforceLimits(value);
			if (mListener != null) {
				mListener.onMarkerMoved(value);
			}
		}

		public void onReleased() {
			if (mListener != null) {
				mListener.onMarkerReleased(getValue());
			}
		}

		public void onTouch() {
			if (mListener != null) {
				mListener.onMarkerTouched();
			}
		}

		/**
		 * The change tolerance is half the dial span, e.g. 50 to 90 gives 20; the angle is
		 * refreshed for the current value.
		 */
		public void setSetpointLimits(double minDialValue, double maxDialValue, double minSetpoint, double maxSetpoint) {
			mMinSetpoint = minSetpoint;
			mMaxSetpoint = maxSetpoint;
			mMinDialValue = minDialValue;
			mMaxDialValue = maxDialValue;
			mChangeTolerance = (mMaxDialValue - mMinDialValue) / 2;
			setAngleFor(mValue);
		}

		public void setSetpointMarkerMovedListener(SetpointMarkerMovedListener listener) {
			mListener = listener;
		}

		public void setValue(double value) {
			mValue = value;
			setAngleFor(mValue);
		}

		/**
		 * Accepts a new value only within mChangeTolerance of the current one, so a jump from one
		 * end of the arc to the other is ignored: with tolerance 20 and current 60, 75 is clamped
		 * and stored while 85 is dropped and 60 returned.
		 */
		public double setValueEnforceLimits(double newValue) {
			if (Math.abs(newValue - mValue) <= mChangeTolerance) {
				if (newValue < mMinSetpoint) {
					newValue = mMinSetpoint;
				} else if (newValue > mMaxSetpoint) {
					newValue = mMaxSetpoint;
				}
				mValue = newValue;
				setAngleFor(mValue);
			}
			return mValue;
		}

		public void show() {
			mVisible = true;
		}
	}

	/**
	 * Up or down arrow button: keeps its press state and the hit rectangle from its last draw, and
	 * forwards press and release to its listener.
	 */
	private class SetpointButton {
		private static final float TRIANGLE_STROKE_SIZE = 4;
		private static final int OFFSET_TRIANGLE = 3;
		private float mBottom;
		private Bitmap mButtonImage;
		private Bitmap mButtonPressedImage;
		private float mLeft;
		private SetpointButtonPressListener mPressListener;
		private PressState mPressState;
		private float mRight;
		private float mTop;

		public SetpointButton(Bitmap buttonImage, Bitmap buttonPressedImage) {
			mButtonImage = buttonImage;
			mButtonPressedImage = buttonPressedImage;
			mPressState = PressState.RELEASED;
		}

		/**
		 * One step with no repeat, since the release right after the press cancels the repeat
		 * timer.
		 */
		public void click() {
			press();
			release();
		}

		public boolean intersects(float x, float y) {
			return x >= mLeft && x <= mRight && y >= mTop && y <= mBottom;
		}

		/**
		 * The hit rectangle is stored scaled by the ratios while the bitmap is drawn at unscaled x
		 * and y, so intersects works in touch coordinates.
		 */
		public void onScaledDraw(Canvas canvas, float xRatio, float yRatio, float x, float y, Paint paint) {
			Bitmap bitmap = mPressState == PressState.PRESSED ? mButtonPressedImage : mButtonImage;

			mLeft = x * xRatio;
			mRight = mLeft + mButtonImage.getWidth() * xRatio;
			mTop = y * yRatio;
			mBottom = mTop + mButtonImage.getHeight() * yRatio;
			
			Point left, right, top;
			
			canvas.drawBitmap(bitmap, x, y, paint);
			
			// Down buttons get a triangle with an edge along the top and the point at the bottom,
			// up buttons the reverse, inset 6 px from the top and 3 px from the bottom.
			if (UiUtils.isOnScreen()) {
				if (this == mCoolDownButton || this == mHeatDownButton || this == mSinglePointDownButton)
				{
					top = new Point((int) x, (int) y + OFFSET_TRIANGLE*2);
					left = new Point((int) (x + mButtonImage.getWidth()), (int) y + OFFSET_TRIANGLE*2);
					right = new Point((int) (x + mButtonImage.getWidth()/2), (int) (y + mButtonImage.getHeight() - OFFSET_TRIANGLE));
				}
				else
				{
					top = new Point((int) (x + mButtonImage.getWidth()/2), (int) y + OFFSET_TRIANGLE*2);
					left = new Point((int) x, (int) (y + mButtonImage.getHeight() - OFFSET_TRIANGLE));
					right = new Point((int) (x + mButtonImage.getWidth()), (int) (y + mButtonImage.getHeight() - OFFSET_TRIANGLE));			
				}
			
				Paint trianglePaint = new Paint();
				trianglePaint.setStrokeWidth(TRIANGLE_STROKE_SIZE);
				trianglePaint.setStyle(Paint.Style.STROKE);
	
				// Only the focused button's outline is visible; others are drawn in transparent
				// color.
				if (ThermostatDialControl.this.currentFocus == this) {
					ColorDrawable dr = new ColorDrawable(getResources().getColor(R.color.OSD_color));
					// The outline takes the paint's alpha so it fades with the button.
					dr.setAlpha(paint.getAlpha());
					trianglePaint.setColor(dr.getColor());
				} else {
					trianglePaint.setColor(Color.TRANSPARENT);
				}
	
				canvas.drawLine(top.x, top.y, left.x, left.y, trianglePaint);
				canvas.drawLine(top.x, top.y, right.x, right.y, trianglePaint);
				canvas.drawLine(right.x, right.y, left.x, left.y, trianglePaint);
			}
		}

		/**
		 * The state is set before the listener runs, so the repeat task scheduled by onPress sees
		 * PRESSED.
		 */
		public void press() {
			mPressState = PressState.PRESSED;
			if (mPressListener != null) {
				mPressListener.onPress();
			}
		}

		/**
		 * The state is cleared before onRelease cancels the timer, so a repeat task already
		 * running stops at its pressed check.
		 */
		public void release() {
			mPressState = PressState.RELEASED;
			if (mPressListener != null) {
				mPressListener.onRelease();
			}
		}

		public void setPressListener(SetpointButtonPressListener pressListener) {
			mPressListener = pressListener;
		}
	}

	private static interface SetpointButtonPressListener {
		void onPress();
		void onRelease();
	}

	private static interface SetpointMarkerMovedListener {
		void onMarkerMoved(double value);
		void onMarkerReleased(double value);
		void onMarkerTouched();
	}

	/**
	 * Receives the result of each touch the dial handles outside simple UI.
	 */
	public interface HandlingTouchEventListener {
		void onHandlingTouchEvent(boolean state);
	}
	
	private enum PressState {
		PRESSED, RELEASED
	}

	enum ViewState {
		SUMMARY, EDIT
	}
}
