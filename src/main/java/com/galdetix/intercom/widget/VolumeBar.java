package com.galdetix.intercom.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * SeekBar drawn and measured on its side so it runs vertically, with 0 at the bottom and max at
 * the top.
 */
public class VolumeBar extends SeekBar {
	/** The status of the mute feature. */
	private boolean _isMuted = false;
	/** Stores the progress when the seek bar is put into a muted state. */
	private int mPreMuteProgress;
	/** A listener to inform the owner of any changes and events. */
	private OnSeekBarChangeListener mOnSeekBarChangeListener;

	public VolumeBar(Context context) {
		super(context);
	}

	public VolumeBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VolumeBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Gets the mute status of this volume bar.
	 * 
	 * @return True if the bar is muted, otherwise false.
	 */
	public boolean isMuted() {
		return _isMuted;
	}

	public void mute() {
		if (!isMuted()) {
			// Only the first mute saves the level, so a repeated mute cannot overwrite it with 0.
			mPreMuteProgress = getProgress();
			setProgress(0);

			_isMuted = true;
		}
	}

	@Override
	protected synchronized void onDraw(Canvas c) {
		// Together with the translate, this turns the horizontal bar so it fills upward from the
		// bottom edge.
		c.rotate(-90);
		c.translate(-getHeight(), 0);

		super.onDraw(c);
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec,
			int heightMeasureSpec) {
		// Measure specs and results are swapped to match the rotated drawing.
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);

		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(h, w, oldh, oldw);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}

		int progress;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Touch y is inverted: max 100, height 200, y 50 gives 100 - 25 = 75. ProgressBar
			// clamps touches beyond the edges to 0..max.
			progress = getMax() - (int) (getMax() * event.getY() / getHeight());
			setProgress(progress);

			if (mOnSeekBarChangeListener != null) {
				mOnSeekBarChangeListener.onStartTrackingTouch(this);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			progress = getMax() - (int) (getMax() * event.getY() / getHeight());
			setProgress(progress);
			break;
		case MotionEvent.ACTION_UP:
			progress = getMax() - (int) (getMax() * event.getY() / getHeight());
			setProgress(progress);

			if (mOnSeekBarChangeListener != null) {
				mOnSeekBarChangeListener.onStopTrackingTouch(this);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			if (mOnSeekBarChangeListener != null) {
				mOnSeekBarChangeListener.onStopTrackingTouch(this);
			}
			break;
		}
		// Every event is taken while enabled, even ones this switch ignores.
		return true;
	}

	/**
	 * Sets the seek bar change listener that will be informed of any changes
	 * that occur to this SeekBar.
	 */
	@Override
	public final void setOnSeekBarChangeListener(
			OnSeekBarChangeListener onSeekBarChangeListener) {
		// Kept here because the touch handling above raises start/stop tracking itself.
		mOnSeekBarChangeListener = onSeekBarChangeListener;
		super.setOnSeekBarChangeListener(onSeekBarChangeListener);
	}

	@Override
	public final void setProgress(int progress) {
		super.setProgress(progress);
		// Re-runs the swapped size handling after every progress change.
		onSizeChanged(getWidth(), getHeight(), 0, 0);
	}

	public void unmute() {
		if (isMuted()) {
			setProgress(mPreMuteProgress);
			_isMuted = false;
		}
	}
}
