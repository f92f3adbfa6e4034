/*
 * A Drawable that cross-fades between an off icon and an on icon by animating one alpha value,
 * showing an activated state and brief pulses. activate, deactivate, pulse and startTransition set
 * the from and to alpha values and a duration, then mark the transition as starting. Each draw
 * then records the start time, interpolates the alpha from elapsed uptime and calls invalidateSelf
 * until the duration has passed. reverseTransition either begins a fresh fade when idle or turns a
 * running fade around from its current alpha. setActivated and resetTransition jump to a final
 * state without animating.
 */
package com.galdetix.lightingandcomfort.widget;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

import com.galdetix.lightingandcomfort.R;
import com.galdetix.util.Ln;

public class LightingSceneIndicator extends Drawable
{
    private static final String TAG = "LightingSceneIndicator";
    // Image shown when the indicator is not active.
    private final Drawable mOffDrawable;
    // Image shown when the indicator is active.
    private final Drawable mOnDrawable;

    /**
     * STARTING means the next draw records the start time, RUNNING means draws interpolate the
     * alpha, and NONE means draws show the settled image.
     */
    private static final int TRANSITION_STARTING = 0;
    private static final int TRANSITION_RUNNING = 1;
    private static final int TRANSITION_NONE    = 2;

    /**
     * Durations in milliseconds, measured against SystemClock.uptimeMillis differences.
     */
    private static final int PULSE_IN_DURATION        = 100;
    private static final int PULSE_OUT_DURATION       = 1200;
    private static final int ACTIVATE_DURATION        = 800;

    /**
     * Fade endpoints (0 to 255) and length; mOriginalDuration keeps the full length so a fade
     * turned forward again runs only for the time that remains.
     */
    private int mFrom;
    private int mTo;
    private int mDuration;
    private int mOriginalDuration;
    /**
     * True while fading toward 0, that is, back to the off icon.
     */
    private boolean mReverse;
    private long mStartTimeMillis;

    // Where we are in the transition.
    private int mTransitionState = TRANSITION_NONE;
    /**
     * Alpha of the on icon; during a cross-fade the off icon is drawn at 255 minus this value.
     */
    private int mAlpha = 0;
    private boolean mActivated = false;
    private boolean mCrossFade = true;
    private boolean mPulse = false;

    public LightingSceneIndicator(Resources resources)
    {
        mOffDrawable = resources.getDrawable(R.drawable.ico_lststat_up);
        mOnDrawable = resources.getDrawable(R.drawable.ico_lststat_dn);
    }


    @Override
    public int getIntrinsicHeight()
    {
        // The larger of the two sizes, so either icon fits.
        return Math.max(mOffDrawable.getIntrinsicHeight(), mOnDrawable.getIntrinsicHeight());
    }


    @Override
    public int getIntrinsicWidth()
    {
        return Math.max(mOffDrawable.getIntrinsicWidth(), mOnDrawable.getIntrinsicWidth());
    }

    @Override
    public int getOpacity()
    {
        return PixelFormat.OPAQUE;
    }

    @Override
    protected void onBoundsChange(Rect bounds)
    {
        // Both icons share the same bounds so that they draw on top of each other.
        mOffDrawable.setBounds(bounds);
        mOnDrawable.setBounds(bounds);
    }


    @Override
    public void draw(Canvas canvas)
    {
        boolean done = true;

        switch (mTransitionState)
        {
            case TRANSITION_STARTING:
                // The first frame only records the start time and redraws with the current alpha,
                // so elapsed time counts from the first draw rather than from the call that
                // started the fade.
                mStartTimeMillis = SystemClock.uptimeMillis();
                done = false;
                mTransitionState = TRANSITION_RUNNING;
                break;

            case TRANSITION_RUNNING:
                if (mStartTimeMillis >= 0)
                {
                    // Linear interpolation: fading from 0 to 255 over 800 ms, a frame drawn 400 ms
                    // in gives normalized 0.5 and alpha 127.
                    float normalized = (float) (SystemClock.uptimeMillis() - mStartTimeMillis) / mDuration;
                    done = normalized >= 1.0f;
                    normalized = Math.min(normalized, 1.0f);
                    mAlpha = (int)(mFrom + (mTo - mFrom) * normalized);
                }
                break;

            default:
                break;
        }

        int alpha = mAlpha;
        final boolean crossFade = mCrossFade;

        // With cross-fading on, a settled alpha of 0 shows only the off icon and 255 shows only
        // the on icon.
        if (done)
        {
            // The transition is complete, draw the last frame.
            if (!crossFade || alpha == 0)
            {
                mOffDrawable.draw(canvas);
            }

            if (alpha == 255)
            {
                mOnDrawable.draw(canvas);
            }

            // A pulse is two fades: once the 100 ms fade in ends, reverseTransition takes its idle
            // branch and starts a 1200 ms fade back to off.
            if (mPulse)
            {
                reverseTransition(PULSE_OUT_DURATION);
                mPulse = false;
                Ln.d(TAG, "Reversing animation");
            }
            else
            {
                mTransitionState = TRANSITION_NONE;
            }
        }
        else
        {
            Drawable off = mOffDrawable;
            if (crossFade)
            {
                // The off icon's alpha is changed for this frame only and restored right after,
                // because the settled state draws the same Drawable at full alpha.
                off.setAlpha(0xFF - alpha);
            }

            off.draw(canvas);

            if (crossFade)
            {
                off.setAlpha(0xFF);
            }

            if (alpha > 0)
            {
                Drawable on = mOnDrawable;
                on.setAlpha(alpha);
                on.draw(canvas);
                on.setAlpha(0xFF);
            }

            if (!done)
            {
                // Schedules the next frame; the animation advances only through these repeated
                // draws.
                invalidateSelf();
            }
        }
    }


    @Override
    public void setAlpha(int alpha)
    {
        mOffDrawable.setAlpha(alpha);
        mOnDrawable.setAlpha(alpha);
    }


    @Override
    public void setColorFilter(ColorFilter cf)
    {
        mOffDrawable.setColorFilter(cf);
        mOnDrawable.setColorFilter(cf);
    }
    public boolean isActivated()
    {
        return mActivated;
    }

    public boolean isAnimating()
    {
        // STARTING counts as animating even before its first frame has been drawn.
        return mTransitionState != TRANSITION_NONE;
    }

    public void activate()
    {
        // Already activated
        if (mActivated)
            return;

        mActivated = true;

        // Fade in the 'On' image.
        mTo = 0;
        // mTo is set to 0 so that, when idle, reverseTransition takes the 0-to-255 branch; during
        // a fade it instead turns the current fade around.
        reverseTransition(ACTIVATE_DURATION);
    }

    public void deactivate()
    {
        // Already deactivated
        if (!mActivated)
            return;

        mActivated = false;

        // Fade back to the 'Off' image.
        mTo = 0xFF;
        // Setting 255 makes the idle branch fade from the on icon back to off.
        reverseTransition(ACTIVATE_DURATION);
    }

    public void pulse()
    {
        mPulse = true;
        startTransition(PULSE_IN_DURATION);
    }

    public void resetTransition()
    {
        // Returns to the off icon without changing mActivated.
        mAlpha = 0;
        mTransitionState = TRANSITION_NONE;
        invalidateSelf();
    }

    public void reverseTransition(int duration)
    {
        long now = SystemClock.uptimeMillis();
        // Idle when more time has passed since the last start than its duration; on a first call
        // both values are 0, so this branch is taken.
        if (now - mStartTimeMillis > mDuration)
        {
            if (mTo == 0)
            {
                mFrom = 0;
                mTo = 0xFF;
                mAlpha = 0;
                mReverse = false;
            }
            else
            {
                mFrom = 0xFF;
                mTo = 0;
                mAlpha = 0xFF;
                mReverse = true;
            }
            mDuration = mOriginalDuration = duration;
            mTransitionState = TRANSITION_STARTING;
            invalidateSelf();
            return;
        }
        // During a fade, the direction flips from the current alpha. Going back toward 0 takes as
        // long as the fade has already run, and going forward again takes what is left of the
        // original duration; an 800 ms fade in reversed after 300 ms fades out over 300 ms.
        mReverse = !mReverse;

        mFrom = mAlpha;
        mTo = mReverse ? 0 : 0xFF;
        mDuration = (int)(mReverse ? now - mStartTimeMillis :
                                    mOriginalDuration - (now - mStartTimeMillis));
        mTransitionState = TRANSITION_STARTING;
        invalidateSelf();
    }

    /**
     * Set whether the indicator should be active or not. Does not transition.
     * 
     * @param activated
     *            If the indicator should be active or not.
     */
    public void setActivated(boolean activated)
    {
        mActivated = activated;

        mAlpha = activated ? 255 : 0;
        mTransitionState = TRANSITION_NONE;

        invalidateSelf();
    }

    public void startTransition(final int duration)
    {
        mFrom = 0;
        mTo = 0xFF;
        mAlpha = 0;
        mDuration = mOriginalDuration = duration;
        mReverse = false;
        mTransitionState = TRANSITION_STARTING;
        invalidateSelf();
    }

}
