/*
 * Renders a pool dial on top of DialControl: the inner background switches between an on and an
 * off bitmap with the pumping flag. While pumping, it draws a pump animation, or a static
 * placeholder when none is set, centered on the dial, and shows the temperature. A heat animation
 * is drawn while actively heating, and a level-list heat indicator follows the heat-enabled flag.
 * updateState is the one place that applies the three flags to backgrounds, animation start/stop
 * and visibility, and the setters either call it or mirror its choice. Drawables get this view as
 * their callback, are accepted in verifyDrawable and are released on detach.
 */
package com.galdetix.lightingandcomfort.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.util.AttributeSet;

import com.galdetix.lightingandcomfort.R;

public class PoolControlView extends DialControl
{
    public static final String DEGREE_SYMBOL = new String(new char[]{ (char)176 });  //Unicode for degree

    private static final String TAG = "PoolControlView";

    /**
     * These flags are written by updateState, and mIsPumping is also forced true in edit mode by
     * onScaledDraw; every drawing path reads them.
     */
    private boolean                     mIsPumping              = false;
    private boolean                     mIsHeatEnabled          = false;
    private boolean                     mIsActivelyHeating      = false;

    /**
     * Shown while pumping; the off variant below is shown otherwise.
     */
    private Bitmap                      mBackgroundInnerImage;
    private Bitmap                      mBackgroundInnerOffImage;

    // Pump animation drawable
    private AnimationDrawable           mPumpAnimation;
    // Drawn while pumping when no pump animation is set
    private Drawable                    mPumpAnimationPlaceHolder;

    // Drawable used for heat enable/sun indicator
    private LevelListDrawable           mHeatType;

    // Heat active indicator
    private AnimationDrawable           mHeatAnimation;

    // Temperature / Scale text
    private int                         mTemperatureTextColor;
    private float                       mTemperatureTextSize;
    /**
     * Held in whole degrees; any negative value is displayed as a dash placeholder instead of a
     * number.
     */
    private int                         mTemperature;
    private float                       mDegreeTextSize;
    private float                       mDegreeTextPadding;

    private String                      mTempScale;
    private float                       mScaleTextSize;
    private float                       mScaleTextPadding;

    public PoolControlView(Context context, AttributeSet attributeSet)
    {
        super(context, attributeSet);

        // Resources are loaded only outside the layout editor, so in edit mode the drawables and
        // text metrics stay null or zero and onScaledDraw supplies dummy values.
        if (isInEditMode())
        {
            constructEditMode(attributeSet);
        }
        else
        {
            constructRunMode(attributeSet);
        }
    }

    public int getTemperature()
    {
        return mTemperature;
    };

    public void setBackgroundInnerImage(Bitmap inner)
    {
        mBackgroundInnerImage = inner;
        // The bitmap is pushed to the base class only when it matches the current pumping state;
        // otherwise it is held until updateState switches to it.
        if (mIsPumping) setInnerBackground(mBackgroundInnerImage);
    };

    public void setBackgroundInnerOffImage(Bitmap innerOff)
    {
        mBackgroundInnerOffImage = innerOff;
        if (!mIsPumping) setInnerBackground(mBackgroundInnerOffImage);
    };

    public void setHeatAnimation(AnimationDrawable heatAnimation, boolean shouldStart)
    {
        mHeatAnimation = heatAnimation;
        // With shouldStart false the drawable is stored without a callback and is left as is until
        // the next updateState call starts or stops it.
        if (mHeatAnimation != null && shouldStart)
        {
            mHeatAnimation.setCallback(this);
            updateState(mIsPumping, mIsHeatEnabled, mIsActivelyHeating);
        }
    }

    public void setPumpAnimation(AnimationDrawable pumpAnimation, boolean shouldStart)
    {
        mPumpAnimation = pumpAnimation;
        if (mPumpAnimation != null && shouldStart)
        {
            mPumpAnimation.setCallback(this);

            // If the state is pumping, be sure to bring the animation function call
            // into alignment with that state.
            updateState(mIsPumping, mIsHeatEnabled, mIsActivelyHeating);
        }
    }

    public void setTemperature(int temperature)
    {
        mTemperature = temperature;
    }
    public void setTemperatureScale(String scale)
    {
        mTempScale = scale;
    }

    // Set the UI to update and setup the animations.
    public void updateState(boolean bIsPumping, boolean bIsHeatEnabled, boolean bIsActivelyHeating)
    {
        mIsPumping      = bIsPumping;
        mIsHeatEnabled  = bIsHeatEnabled;
        mIsActivelyHeating = bIsActivelyHeating;

        if (mIsPumping)
        {
            setInnerBackground(mBackgroundInnerImage);
        }
        else
        {
            setInnerBackground(mBackgroundInnerOffImage);
        }

        if(mPumpAnimation != null)
        {
            if (mIsPumping) mPumpAnimation.start();
            else mPumpAnimation.stop();

            // Passing restart as false means showing the drawable does not rewind it to its first
            // frame.
            mPumpAnimation.setVisible(mIsPumping, false);
        }

        if (mHeatAnimation != null)
        {
            if (mIsActivelyHeating) mHeatAnimation.start();
            else mHeatAnimation.stop();

            mHeatAnimation.setVisible(mIsActivelyHeating, false);
        }

        mHeatType.setVisible(mIsHeatEnabled, false);
        mHeatType.setLevel(2);
        invalidate();
    };

    private void constructEditMode(AttributeSet attributeSet)
    {
    }

    private void constructRunMode(AttributeSet attributeSet)
    {
        Resources resources = this.getContext().getResources();

        mHeatType = (LevelListDrawable) resources.getDrawable(R.drawable.pool_heat_type_drawable);
        // Registering this view as callback lets the drawable request redraws, and verifyDrawable
        // must also accept it for those requests to take effect.
        mHeatType.setCallback(this);

        mPumpAnimationPlaceHolder = resources.getDrawable(R.drawable.cft_pol_anm_01);

        mTemperatureTextSize = resources.getDimension(R.dimen.lac_pool_temp_text_size);
        mTemperatureTextColor = resources.getColor(R.color.lac_pool_temp_text_color);
        mDegreeTextSize = resources.getDimension(R.dimen.lac_pool_degree_text_size);
        mDegreeTextPadding = resources.getDimension(R.dimen.lac_pool_degree_text_padding);
        mScaleTextSize = resources.getDimension(R.dimen.lac_pool_scale_text_size);
        mScaleTextPadding = resources.getDimension(R.dimen.lac_pool_scale_text_padding);

        setFocusable(false);
    }

    // Draws the drawable at its intrinsic size, centered on the dial background.
    private void drawCentered(Drawable image, Canvas canvas)
    {
        int width = image.getIntrinsicWidth();
        int height = image.getIntrinsicHeight();

        // Example: on a 200×200 dial background, a 50×40 drawable gets left 75 and top 80, so its
        // bounds are (75, 80, 125, 120).
        int left = Math.round((mDialBackgroundWidth - width) * 0.5f);
        int top = Math.round((mDialBackgroundHeight - height) * 0.5f);

        // The drawable takes the base paint's alpha so it fades together with the rest of the
        // dial.
        image.setAlpha(getBitmapPaint().getAlpha());
        image.setBounds( left, top, left + width, top + height );
        image.draw( canvas );
    }

    @Override
    protected void drawStateImage(Canvas canvas)
    {
        // Pump artwork is drawn first, so the heat animation lands on top when both are active.
        if (mIsPumping)
        {
            if(mPumpAnimation == null) drawCentered(mPumpAnimationPlaceHolder, canvas);
            else
            {
               // Calling invalidate inside the draw pass schedules another frame, so the redraw
               // loop lasts as long as mIsPumping stays true.
               drawCentered(mPumpAnimation, canvas);
               // Keep invalidating so the animation keeps running.
               invalidate();
            }
        }

        if (mIsActivelyHeating && mHeatAnimation != null)
        {
            drawCentered(mHeatAnimation, canvas);
            invalidate();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
    	// After this, the animations no longer hold a reference back to this view and stop
    	// scheduling frames on it.
    	super.onDetachedFromWindow();
    	//  Stop all animation drawables and release their callbacks
    	if(mPumpAnimation != null)
    	{
        	mPumpAnimation.stop();
        	mPumpAnimation.setCallback(null);
    	}
    	if(mHeatAnimation != null)
    	{
        	mHeatAnimation.stop();
        	mHeatAnimation.setCallback(null);
    	}
    	mHeatType.setCallback(null);
    }

    /*
        All drawing is at the centered position.
    */
    @Override
    protected void onScaledDraw(Canvas canvas, float width, float height, float scaleWidth, float scaleHeight)
    {
        // The paint's alignment is set to CENTER below, so this x coordinate is the middle of the
        // text.
        float textLeft = width * 0.5f;  //Center of widget
        
        if(isInEditMode()) {  // Display dummy data in edit mode.
        	mIsPumping = true;
        	mTemperature = 72;
        	mTempScale = "F";
        }

        if (mIsPumping)
        {
            Rect bounds;
            float fontHeight;
            String tempText;
            
            // Example: -1 is shown as "- -", while 72 is shown as "72".
            if (mTemperature < 0)
            {
                tempText = "- -";
            }
            else
            {
                tempText = Integer.toString(mTemperature);
            }

            bounds = getTextBounds(mTemperatureTextSize, tempText);
            // The baseline sits half a font height below the vertical middle: a height of 200 and
            // a font height of 40 give y = (200 + 40) / 2 = 120.
            fontHeight = getGenericTextHeight(mTemperatureTextSize);

            getTextBoundsWidth(bounds);
            Paint tempPaint = getTextPaint();

            tempPaint.setColor(mTemperatureTextColor);
            tempPaint.setTextAlign(Paint.Align.CENTER);
            tempPaint.setTextSize(mTemperatureTextSize);

            // Center the temperature vertically.
            canvas.drawText(tempText, textLeft, (height + fontHeight) * 0.5f, tempPaint);
        }
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        // Returning true for the three owned drawables lets their invalidation and frame
        // scheduling reach this view; any other drawable is left to the base class.
        return (who == mPumpAnimation || who == mHeatAnimation || who == mHeatType || super.verifyDrawable(who));
    }

}
