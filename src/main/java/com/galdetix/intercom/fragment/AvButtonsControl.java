/*
 * Fragment with the in-call controls: a volume bar in a container that grows and shrinks, a mic
 * button, a video toggle, rows of call and custom buttons, and the outgoing capture SurfaceView.
 * User actions go to the ButtonsControlListener set through setButtonControlListener, while mute
 * state lives in the VolumeBar and the volume to restore lives in mPreviousVolume. Each
 * interaction calls focus(true), which restarts a 20-second FocusTimer; when it runs out, every
 * control fades to half opacity. Views are looked up in init from onViewCreated, which also
 * creates the timer, so the public methods need the view to exist first. SurfaceHolder callbacks
 * track whether the capture surface exists, so a preview-window request made too early can be run
 * later in surfaceCreated.
 */
package com.galdetix.intercom.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import intercom.logging.IntercomLogFormat;

import com.galdetix.intercom.R;
import com.galdetix.intercom.activity.session.IntercomSessionActivity;
import com.galdetix.intercom.objects.CallButton;
import com.galdetix.intercom.service.IntercomClient;
import com.galdetix.intercom.widget.VolumeBar;
import com.galdetix.util.Ln;

import java.util.List;

public class AvButtonsControl extends Fragment implements SurfaceHolder.Callback {
	/**
	 * Turns the tag that createCallButton stored on the view back into a CallButtonVariant and
	 * passes it on; with no listener the click is dropped.
	 */
	private class ButtonClick implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			CallButton.CallButtonVariant cbv = CallButton.CallButtonVariant.fromTag(v.getTag()
					.toString());
			if (mListener != null)
				mListener.onCallButtonClick(cbv);
		}
	}

	/**
	 * The listener's return value decides whether the touch is consumed; with no listener it
	 * returns false, so the event is not consumed.
	 */
	private class CustomButtonTouch implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (mListener != null) {
				return mListener.onCustomButtonTouch(v, event);
			}
			return false;
		}
	}

	public interface ButtonsControlListener {
		public void onCallButtonClick(CallButton.CallButtonVariant cbv);

		public boolean onCustomButtonTouch(View v, MotionEvent event);

		public void onMicMute();

		public void onShowVideoChanged(boolean isOpen);

		public void onVolumeChanged(int volume);

		public void onVolumeMute(boolean isMute);
	}

	/**
	 * Counts down TIMEOUT_TO_FOCUS with 1-second ticks that do nothing. Because focus(false) calls
	 * resetTimer, the timer starts again on each finish, but later finishes change nothing while
	 * isFocused is already false.
	 */
	private class FocusTimer extends CountDownTimer {
		public FocusTimer() {
			super(TIMEOUT_TO_FOCUS, 1000);
		}

		@Override
		public void onFinish() {
			focus(false);
		}

		@Override
		public void onTick(long millisUntilFinished) {
		}
	}

	/**
	 * Only restores focus and notifies the listener; the icon changes only through muteMic.
	 */
	private class MicButtonClick implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			focus(true);
			if (mListener != null) {
				mListener.onMicMute();
			}
		}
	}

	/**
	 * toggleCaptureContainer updates mShowingCapture before the listener call, so the listener
	 * gets the new state, e.g. hidden becomes true.
	 */
	private class VideoButtonClick implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			boolean isShow = !mShowingCapture;
			toggleCaptureContainer(isShow);
			focus(true);
			if (mListener != null)
				mListener.onShowVideoChanged(mShowingCapture);
		}
	}

	/**
	 * A tap on a collapsed container only expands it. Taps while it is open switch mute, and this
	 * listener never collapses it.
	 */
	private class VolumeIconListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			focus(true);
			if (!isVolumeOpen) {
				expandVolumeContainer();
			} else {
				if (isVolumeMuted()) {
					muteVolume(false);
				} else {
					muteVolume(true);
				}
			}
		}
	}

	/**
	 * fromUser is never checked, so a setProgress(0) from code, such as setVolume(0), also mutes.
	 */
	private class VolumeListener implements SeekBar.OnSeekBarChangeListener {
		private int preMuteProg;

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			if (progress <= 0) {
				// If the bar is not yet muted, muteVolume(true) overwrites this with the
				// activity's volume, so preMuteProg stays only when the bar was already muted.
				mPreviousVolume = preMuteProg;
				muteVolume(true);
			}

			// Dragging up from mute keeps the dragged value: at 30, mPreviousVolume becomes 30 and
			// muteVolume(false) restores 30.
			if (mVolumeBar.isMuted() && progress > 0) {
				mPreviousVolume = progress;
				muteVolume(false);
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			if (!mVolumeBar.isMuted())
				preMuteProg = seekBar.getProgress();
			// focus(true) restarts the timer, so the cancel must come after it to keep the
			// controls from dimming during a drag.
			focus(true);
			mTimer.cancel();
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// The new volume is reported once, when the drag ends, not on every change; resetTimer
			// restarts the countdown stopped at the start of the drag.
			if (mListener != null) {
				mListener.onVolumeChanged(seekBar.getProgress());
			}
			resetTimer();
		}

	}

	/**
	 * Fade-out time in ms; SHORT_DURATION is used for fading in and for resizing the volume
	 * container.
	 */
	private static final int LONG_DURATION = 1500;

	private static final int ONE_SECOND = 1000;

	private static final int SHORT_DURATION = 800;
	private static String TAG = "AVButtonsControl";

	/**
	 * Milliseconds without interaction before the controls dim.
	 */
	private static final int TIMEOUT_TO_FOCUS = 20000;

	/**
	 * Clears any animation on each control, which also cancels a resize running on the volume
	 * container, then starts one shared fade. Fill-after keeps the end alpha once it finishes. The
	 * bar fades only while the container is open.
	 */
	private void alphaAnimate(float start, float end, int duration) {
		AlphaAnimation anim = new AlphaAnimation(start, end);
		anim.setDuration(duration);
		anim.setFillEnabled(true);
		anim.setFillAfter(true);

		mVolumeContainer.clearAnimation();
		mVolumeBar.clearAnimation();
		mVolumeButton.clearAnimation();
		mMicButton.clearAnimation();
		mCustomButtonLayout.clearAnimation();
		mCallButtonLayout.clearAnimation();
		mVideoButton.clearAnimation();

		mVolumeContainer.startAnimation(anim);
		if (isVolumeOpen) {
			mVolumeBar.startAnimation(anim);
		}
		mVolumeButton.startAnimation(anim);

		mMicButton.startAnimation(anim);

		mCustomButtonLayout.startAnimation(anim);

		mCallButtonLayout.startAnimation(anim);

		mVideoButton.startAnimation(anim);
	}

	/**
	 * Inflated without attaching so showButtons can set the minimum width before addView. Returns
	 * null for a null button.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private ImageButton createCallButton(CallButton button) {
		if (button == null)
			return null;

		ImageButton cbb = (ImageButton) LayoutInflater.from(getActivity())
				.inflate(R.layout.call_button_red, mCallButtonLayout, false);
		cbb.setContentDescription(button.getTitle());
		cbb.setBackground(button.getBackground());
		cbb.setImageDrawable(button.getImage());
		cbb.setOnClickListener(new ButtonClick());
		cbb.setTag(button.getTag());
		return cbb;
	}

	/**
	 * The CallButton itself is the tag, so the touch listener can read it from the view. Touch
	 * rather than click gives the listener both press and release.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private Button createCustomButton(CallButton button) {
		if (button == null)
			return null;

		Button custom = (Button) LayoutInflater.from(getActivity()).inflate(
				R.layout.custom_button_red, mCallButtonLayout, false);
		custom.setContentDescription(button.getTitle());
		custom.setText(button.getTitle());
		custom.setBackground(button.getBackground());
		custom.setTag(button);
		custom.setOnTouchListener(new CustomButtonTouch());
		return custom;
	}

	private void expandVolumeContainer() {
		// Set before the animation so alphaAnimate treats the bar as open while it grows.
		isVolumeOpen = true;
		Animation volumeContAnim = new Anim(mVolumeContainer, mOpenHeight);
		volumeContAnim.setDuration(SHORT_DURATION);
		volumeContAnim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationEnd(Animation animation) {
				// The bar is shown at full opacity and loaded with the activity's volume only
				// after the container reaches mOpenHeight.
				mVolumeBar.setVisibility(View.VISIBLE);
				mVolumeBar.setAlpha(1);
				mVolumeBar.setProgress(mActivity.getVolume());
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
				mVolumeContainer
						.setBackgroundResource(R.drawable.int_volume);
			}
		});
		mVolumeContainer.startAnimation(volumeContAnim);
	}

	private View mView;
	private VolumeBar mVolumeBar;

	private ImageView mVolumeButton;
	private LinearLayout mCallButtonLayout;
	private LinearLayout mCustomButtonLayout;
	private RelativeLayout mCaptureLayout;
	private ImageView mVideoButton;
	private RelativeLayout mVolumeContainer;
	private boolean mShowingCapture;
	private SurfaceView mCaptureContainer;
	private SurfaceHolder mCaptureContainerHolder;

	private ImageView mMicButton;
	/**
	 * Height of the open container; mClosedHeight is read from the width dimension.
	 */
	private int mOpenHeight;
	private int mClosedHeight;
	private IntercomSessionActivity mActivity;
	private FocusTimer mTimer;
	/**
	 * Starts true, so the controls begin fully opaque and the first focus(true) only restarts the
	 * timer.
	 */
	private boolean isFocused = true;
	private boolean isVolumeOpen = true;
	private ButtonsControlListener mListener;
	/**
	 * Volume written back to the bar on unmute.
	 */
	private int mPreviousVolume;
	/**
	 * Set by setSetupCaptureWhenReady and used up once in surfaceCreated.
	 */
	private boolean bSendCaptureVideoAfterLayout = false;
	/**
	 * True only between surfaceCreated and surfaceDestroyed of the current holder.
	 */
	private boolean bCaptureContainerReady = false;

	/**
	 * Needs mView and an attached activity. The custom row starts GONE, and this fragment
	 * registers for the capture surface's events.
	 */
	private void init() {
		mVolumeBar = (VolumeBar) mView.findViewById(R.id.volume_bar);
		mVolumeContainer = (RelativeLayout) mView
				.findViewById(R.id.volume_container);

		mOpenHeight = (int) (getActivity().getResources()
				.getDimension(R.dimen.intercom_monitor_volume_control_height));

		mClosedHeight = (int) (getActivity().getResources()
				.getDimension(R.dimen.intercom_monitor_volume_control_width));

		mVolumeBar.setOnSeekBarChangeListener(new VolumeListener());

		mVolumeButton = (ImageView) mView.findViewById(R.id.volume_icon);
		mVolumeButton.setOnClickListener(new VolumeIconListener());

		mCallButtonLayout = (LinearLayout) mView
				.findViewById(R.id.button_container);
		mCustomButtonLayout = (LinearLayout) mView
				.findViewById(R.id.custombutton_container);

		mCustomButtonLayout.setVisibility(View.GONE);

		mCaptureLayout = (RelativeLayout) mView
				.findViewById(R.id.videoViewsLayout);

		mVideoButton = (ImageView) mView.findViewById(R.id.video_button);
		mVideoButton.setOnClickListener(new VideoButtonClick());

		mCaptureContainer = (SurfaceView) mView
				.findViewById(R.id.captureContainer);
		mCaptureContainerHolder = mCaptureContainer.getHolder();
		mCaptureContainerHolder.addCallback(this);

		mMicButton = (ImageView) mView.findViewById(R.id.iv_mic_mute);
		mMicButton.setOnClickListener(new MicButtonClick());

		isVolumeOpen = true;
	}

	/**
	 * A null or empty list sets the container to GONE. Otherwise the row is rebuilt from scratch,
	 * so each call replaces the previous buttons. Buttons marked not visible are skipped, so a
	 * list with none visible leaves an empty but VISIBLE row. Minimum width uses the door-station
	 * dimension when useLargeWidth is set, else the peer one.
	 */
	private void showButtons(boolean isCustom, List<CallButton> buttons,
			boolean useLargeWidth) {
		LinearLayout container = (isCustom ? mCustomButtonLayout
				: mCallButtonLayout);

		if (container == null)
			return;

		if (buttons == null || buttons.size() == 0) // No buttons were
													// specified, in this case
													// the container is hidden
		{
			container.setVisibility(View.GONE);
			return;
		} else
			container.setVisibility(View.VISIBLE);

		container.removeAllViews();
		for (CallButton button : buttons) {
			if (!button.getIsVisible()) // If the button is not set to visible,
										// skip it.
				continue;

			if (isCustom) {
				Button customButton = createCustomButton(button);
				if (customButton != null) {
					customButton
							.setMinimumWidth((int) getResources()
									.getDimension(
											useLargeWidth ? R.dimen.intercom_call_button_width_doorstation
													: R.dimen.intercom_call_button_width_peer));

					container.addView(customButton);
				}
			} else {
				ImageButton callButton = createCallButton(button);

				if (callButton != null) {
					callButton
							.setMinimumWidth((int) getResources()
									.getDimension(
											useLargeWidth ? R.dimen.intercom_call_button_width_doorstation
													: R.dimen.intercom_call_button_width_peer));
					container.addView(callButton);
				}
			}
		}
		container.invalidate();
	}

	/**
	 * Uses the same view as mCaptureLayout.
	 */
	public void changeLayoutToAudioOnly() {
		View captureLayout = mView.findViewById(R.id.videoViewsLayout);
		captureLayout.setVisibility(View.GONE);
	}

	public void changeLayoutToDefault() {
		View captureLayout = mView.findViewById(R.id.videoViewsLayout);
		captureLayout.setVisibility(View.VISIBLE);
        // Only the default layout also hides the custom button row.
        mCustomButtonLayout.setVisibility(View.GONE);
	}

	public void changeLayoutToDoorStation() {
		View captureLayout = mView.findViewById(R.id.videoViewsLayout);
		captureLayout.setVisibility(View.GONE);
	}

	/**
	 * Clearing mShowingCapture makes the next video tap ask to show capture.
	 */
	public void disableCaptureCapabilities() {
		mShowingCapture = false;
		mCaptureLayout.setVisibility(View.GONE);
	}

	/**
	 * Always restarts the dim countdown, but fades only on a real change: focus(true) while
	 * focused just restarts the 20 s.
	 */
	public void focus(boolean isFocused) {
		resetTimer();
		if (isFocused && !this.isFocused) {
			alphaAnimate(0.5f, 1f, SHORT_DURATION);
			this.isFocused = true;
		} else if (!isFocused && this.isFocused) {
			alphaAnimate(1f, 0.5f, LONG_DURATION);
			this.isFocused = false;
		}
	}

	public SurfaceView getCaptureContainer() {
		return mCaptureContainer;
	}

	public int getVolume() {
		return mVolumeBar.getProgress();
	}

	public boolean isCaptureContainerReady() {
		return bCaptureContainerReady;
	}

	public boolean isVolumeMuted() {
		return mVolumeBar.isMuted();
	}

	/**
	 * The bar is hidden at once, before the shrink. If the container is already closed, nothing
	 * else happens. The background is removed only after the container reaches mClosedHeight.
	 */
	public void minimizeVolumeContainer() {
		mVolumeBar.clearAnimation();
		mVolumeContainer.clearAnimation();
		mVolumeButton.clearAnimation();

		mVolumeBar.setVisibility(View.INVISIBLE);

		if (isVolumeOpen) {
			isVolumeOpen = false;
			Animation volumeContAnim = new Anim(mVolumeContainer, mClosedHeight);
			volumeContAnim.setDuration(SHORT_DURATION);
			volumeContAnim.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationEnd(Animation animation) {
					mVolumeBar.setVisibility(View.INVISIBLE);
					mVolumeContainer.setBackgroundResource(0);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationStart(Animation animation) {
				}

			});
			mVolumeContainer.startAnimation(volumeContAnim);
		}

	}

	/**
	 * Only swaps the icon; no listener is told.
	 */
	public void muteMic(boolean isMute) {
		if (isMute)
			mMicButton.setImageDrawable(getResources().getDrawable(
					R.drawable.int_mic_off_t));
		else
			mMicButton.setImageDrawable(getResources().getDrawable(
					R.drawable.int_mic_t));
	}

	/**
	 * Mutes or unmutes the volume bar. Muting remembers the current volume,
	 * unmuting restores it. The listener is always told the resulting mute
	 * state.
	 * 
	 * @param isMute
	 */
	public void muteVolume(boolean isMute) {
		// Acts only on a real change. The remembered volume comes from the activity, not from the
		// bar.
		if (isMute && !isVolumeMuted()) {
			mPreviousVolume = mActivity.getVolume();
			mVolumeBar.mute();
			mVolumeButton.setImageResource(R.drawable.int_muted_t);
		} else if (!isMute && isVolumeMuted()) {
			mVolumeBar.unmute();
			mVolumeButton.setImageResource(R.drawable.int_mute_t);
			// Progress is restored after unmute so the bar shows the remembered volume again.
			mVolumeBar.setProgress(mPreviousVolume);
		}
		// Sent even when no change happened, with the current mute state.
		if (mListener != null) {
			mListener.onVolumeMute(mVolumeBar.isMuted());
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// A host that is not an IntercomSessionActivity throws ClassCastException here.
		mActivity = (IntercomSessionActivity) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.av_button_fragment, container, false);
	}

	@Override
	public void onDestroyView() {
		if (mTimer != null) {
			// Stops a pending finish from calling focus(false) once the views are gone.
			mTimer.cancel();
		}
		super.onDestroyView();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mView = view;
		init();

		// Created but not started; the first focus or resetTimer starts it. Calls to either before
		// this point would hit a null timer.
		mTimer = new FocusTimer();
	}

	public void resetTimer() {
		mTimer.cancel();
		mTimer.start();
	}

	public void setButtonControlListener(ButtonsControlListener listener) {
		mListener = listener;
	}

	/**
	 * Moves the callback from the old holder to the new one. bCaptureContainerReady keeps its
	 * value until the new surface sends its events.
	 */
	public void setCaptureContainer(SurfaceView container) {
		mCaptureContainerHolder.removeCallback(this);
		mCaptureContainer = container;
		mCaptureContainerHolder = mCaptureContainer.getHolder();
		mCaptureContainerHolder.addCallback(this);
		mCaptureContainer.setVisibility(View.VISIBLE);
	}

	/**
	 * Takes effect only while no surface exists; otherwise nothing is armed and no preview window
	 * is set here.
	 */
	public void setSetupCaptureWhenReady()
	{
		if ( bCaptureContainerReady == false )
		{
			bSendCaptureVideoAfterLayout = true;
		}
	}

	public void setVolume(int volume) {
		focus(true);
		// Runs onProgressChanged, so a volume of 0 mutes and a positive value on a muted bar
		// unmutes.
		mVolumeBar.setProgress(volume);
	}

	/**
	 * INVISIBLE keeps the controls' layout space.
	 */
	public void showAllControls(boolean isShow) {
		int visiValue = View.INVISIBLE;
		if (isShow)
			visiValue = View.VISIBLE;

		View audioButtons = mView.findViewById(R.id.audioButtons);
		audioButtons.setVisibility(visiValue);

		mCaptureLayout.setVisibility(visiValue);
	}

	/**
	 * Leaves GONE rows untouched, so a row that showButtons hid for an empty list stays hidden.
	 */
	public void showCallButtons(boolean isShow) {
		if (mCallButtonLayout.getVisibility() != View.GONE) {
			int visiValue = View.INVISIBLE;
			if (isShow) {
				visiValue = View.VISIBLE;
			}
			mCallButtonLayout.setVisibility(visiValue);
		}

		if (mCustomButtonLayout.getVisibility() != View.GONE) {
			int visiValue = View.INVISIBLE;
			if (isShow) {
				visiValue = View.VISIBLE;
			}
			mCustomButtonLayout.setVisibility(visiValue);
		}
	}

	public void showCallButtons(List<CallButton> buttons, boolean useLargeWidth) {
		showButtons(false, buttons, useLargeWidth);
	}

	public void showCustomButtons(List<CallButton> buttons) {
		showButtons(true, buttons, true);
	}

	public void showVolumeControl(boolean isShow) {
		mVolumeContainer.setVisibility(isShow ? View.VISIBLE : View.INVISIBLE);
		mVolumeBar.setVisibility(isShow ? View.VISIBLE : View.INVISIBLE);
		mVolumeButton.setVisibility(isShow ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * Resizes a view's height straight from its height at construction to targetHeight. With 40
	 * and 200, half-way gives 40 + 160 × 0.5 = 120. The view must already be measured when this is
	 * built.
	 */
	class Anim extends Animation {
		private int targetHeight;
		private View view;
		private int startHeight;

		public Anim(View v, int targetHeight) {
			view = v;
			this.targetHeight = targetHeight;
			startHeight = v.getHeight();
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			ViewGroup.LayoutParams lp = view.getLayoutParams();
			lp.height = (int) (startHeight + (targetHeight - startHeight) * interpolatedTime);
			view.requestLayout();
		}

		@Override
		public void initialize(int width, int height, int parentWidth,
				int parentHeight) {
			super.initialize(width, height, parentWidth, parentHeight);
		}

		@Override
		public boolean willChangeBounds() {
			return true;
		}

	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	/**
	 * If a preview was armed, hands this surface to IntercomClient once and then clears the flag.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Ln.d(TAG, "*** Outgoing capture Surface created");
        bCaptureContainerReady = true;

		if ( bSendCaptureVideoAfterLayout )
		{
			IntercomClient ic = IntercomClient.get_instance();
			if ( ic != null && mCaptureContainer != null )
			{
				ic.set_preview_window(mCaptureContainer);
			}

			Ln.d(TAG, IntercomLogFormat.newBuilder("*** setPreviewWindow on delay: set preview window called with ")
					.append(mCaptureContainer.toString()).append(" ***").toString());

			bSendCaptureVideoAfterLayout = false;
		}

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Ln.d(TAG, "*** Outgoing Surface destroyed");
        bCaptureContainerReady = false;
	}

	/**
	 * Updates mShowingCapture and the video icon to match the new visibility.
	 */
	public void toggleCaptureContainer(boolean isShow)
	{
		if (isShow)
		{
			mShowingCapture = true;
			mCaptureContainer.setVisibility(View.VISIBLE);
			mCaptureContainer.requestLayout();
			mVideoButton.setImageDrawable(getResources().getDrawable(
					R.drawable.int_video_t));
		}
		else
		{
			mShowingCapture = false;
			mCaptureContainer.setVisibility(View.INVISIBLE);
			mCaptureContainer.requestLayout();
			mVideoButton.setImageDrawable(getResources().getDrawable(
					R.drawable.int_video_off_t));
		}
		mCaptureContainer.invalidate();
	}
}
