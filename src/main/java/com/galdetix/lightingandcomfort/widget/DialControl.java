/*
 * Abstract ImageView that draws a thermostat dial from a main background, a state image and an
 * inner background, scaled to fit the view's shorter side and centered, then hands the scaled
 * canvas to a subclass through onScaledDraw. Once both backgrounds are set, a Handler reposts a
 * runnable about every 17 ms for 250 ms, each time invalidating so onDraw can recompute a
 * cosine-eased alpha from the elapsed time. Until that fade starts the bitmap alpha is 0, so the
 * bitmaps stay invisible. Subclasses read the thermostat through getThermostat, which outside edit
 * mode expects the context to be a ThermostatActivity.
 */
package com.galdetix.lightingandcomfort.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.galdetix.director.device.Thermostat;
import com.galdetix.lightingandcomfort.activity.ThermostatActivity;

/**
 * Base class for thermostat icon dial control
 */
public abstract class DialControl extends ImageView
{
    private static final String TAG = "DialControl";
    protected static final int GRAPHIC_FADE_INTERVAL_MS = 250;
    protected static final double START_RADIAN = Math.toRadians( 30 );
    protected static final double RADIAN_SPAN = Math.toRadians( 300 );
    /**
     * Recomputed on every onDraw: view-pixel offsets that center the scaled background.
     */
    protected int mDrawOffsetX;
    protected int mDrawOffsetY;
    protected int mDialBackgroundWidth;
    protected int mDialBackgroundHeight;
    private Bitmap mDialBackground;
    private Paint mBitmapPaint;
    private Paint mTextPaint;
    private Bitmap mDialCurrentStateImage;
    private Bitmap mDialInnerBackground;
    protected int mInnerWidth;
    protected int mInnerHeight;
    protected int mStateImageWidth;
    protected int mStateImageHeight;
    protected float mCenterPointX;
    protected float mCenterPointY;
    protected PointF mDragStartPoint = new PointF();
    protected PointF mDragPoint = new PointF();
    /**
     * -1 means the fade has not started. The setters start it only while this is negative and
     * nothing resets it, so the fade runs at most once per view.
     */
    protected long mBackgroundFadeStartTime = -1;
    protected final Handler mBackgroundFadeHandler = new Handler();
    protected final Runnable mTransitionRunnable = new Runnable()
    {
        public void run()
        {
            synchronized( mBackgroundFadeHandler )
            {
                // Reposting stops once 250 ms have passed, but the invalidate below still runs, so
                // the last frame is drawn at full alpha.
                if( System.currentTimeMillis() - mBackgroundFadeStartTime <= GRAPHIC_FADE_INTERVAL_MS )
                {
                    mBackgroundFadeHandler.postDelayed( mTransitionRunnable, 17 ); // 17 milliseconds is a timeout that equals about 60 frames per second
                }
                invalidate(); // we must always redraw to keep getting our animation calls
            }
        }
    };

    public DialControl( Context context, AttributeSet attrs )
    {
        super( context, attrs );

        // In edit mode the paints are never created; onDraw returns before it would use them.
        if( isInEditMode() )
        {
            constructEditMode();
        }
        else
        {
            constructRunMode();
        }
    }

    private void constructEditMode()
    {
        // nothing to set up in edit mode
    }

    private void constructRunMode()
    {
        mTextPaint = new Paint( Paint.ANTI_ALIAS_FLAG );
        mBitmapPaint = new Paint( Paint.FILTER_BITMAP_FLAG );
    }

    /**
     * Text bounds sit relative to the baseline with a negative top, so bottom minus top is the
     * full height.
     */
    protected static float getTextBoundsHeight( Rect bounds )
    {
        return( float )( bounds.bottom - bounds.top );
    }

    protected static float getTextBoundsWidth( Rect bounds )
    {
        return( float )( bounds.right - bounds.left );
    }

    protected void drawBackground( Canvas canvas )
    {
        if( mDialBackground != null )
        {
            canvas.drawBitmap( mDialBackground, 0 , 0 , mBitmapPaint );
        }
    }

    protected void drawInnerBackground( Canvas canvas )
    {
        if( mDialInnerBackground != null )
        {
            // Offsets are in background pixels because the canvas is already scaled; a 400-wide
            // background with a 200-wide inner bitmap gives an offset of 100.
            int drawOffsetWidth = Math.round( 0.5f * ( mDialBackgroundWidth - mInnerWidth ) );
            int drawOffsetHeight = Math.round( 0.5f * ( mDialBackgroundHeight - mInnerHeight ) );
            canvas.drawBitmap( mDialInnerBackground, drawOffsetWidth, drawOffsetHeight, mBitmapPaint );
        }
    }

    protected void drawStateImage( Canvas canvas )
    {
        if( mDialCurrentStateImage != null )
        {
            int drawOffsetWidth = Math.round( 0.5f * ( mDialBackgroundWidth - mStateImageWidth ) );
            int drawOffsetHeight = Math.round( 0.5f * ( mDialBackgroundHeight - mStateImageHeight ) );
            canvas.drawBitmap( mDialCurrentStateImage, drawOffsetWidth, drawOffsetHeight, mBitmapPaint );
        }
    }

    protected abstract void onScaledDraw( Canvas canvas, float baseWidth, float baseHeight, float scaleWidth, float scaleHeight );

    protected Paint getBitmapPaint()
    {
        return mBitmapPaint;
    }

    protected PointF getCenterPoint()
    {
        // In view pixels, unlike mCenterPointX and mCenterPointY, which are in background
        // coordinates.
        int iconWidth = Math.abs( getRight() - getLeft() );
        int iconHeight = Math.abs( getTop() - getBottom() );
        return new PointF( 0.5f * iconWidth, 0.5f * iconHeight );
    }

    protected float getGenericTextHeight( float textSize )
    {
        return( getTextBoundsHeight( getTextBounds( textSize, "0" ) ) );
    }

    /**
     * Returned in view pixels. Example: view 300x200 and background 400x400 give minSide 200 and
     * scale 0.5; with a 300-wide state image and a 200-wide inner bitmap the width term is
     * 0.2*0.5*500 = 50.
     */
    protected float getInnerRadius()
    {
        int iconWidth = Math.abs( getRight() - getLeft() );
        int iconHeight = Math.abs( getTop() - getBottom() );
        float minSide = Math.min( iconWidth, iconHeight );
        float scaleX = minSide / mDialBackgroundWidth;
        float scaleY = minSide / mDialBackgroundHeight;
        float absoluteWidth = 0.2f * scaleX * ( mStateImageWidth + mInnerWidth );
        float absoluteHeight = 0.2f * scaleY * ( mStateImageHeight + mInnerHeight );
        return Math.min( absoluteWidth, absoluteHeight );
    }

    protected Rect getTextBounds( float textSize, String stringToMeasure )
    {
        Rect bounds = new Rect();

        // A new Paint is used, so the measurement ignores any settings on mTextPaint.
        Paint paint = new Paint();
        paint.setTextSize( textSize );
        paint.getTextBounds( stringToMeasure, 0, stringToMeasure.length(), bounds );

        return( bounds );
    }

    protected Paint getTextPaint()
    {
        return mTextPaint;
    }

    @Override
    protected void onDraw( Canvas canvas )
    {
        synchronized( this )
        {
            super.onDraw( canvas );
            if( isInEditMode() )
            {
                return;
            }
            int iconWidth = Math.abs( getRight() - getLeft() );
            int iconHeight = Math.abs( getTop() - getBottom() );

            // Each scale maps one background side onto minSide, so the background always fills a
            // minSide-by-minSide square. Example: view 300x200 and background 400x400 give scale
            // 0.5, mDrawOffsetX 50 and mDrawOffsetY 0.
            float minSide = Math.min( iconWidth, iconHeight );
            float scaleX = minSide / mDialBackgroundWidth;
            float scaleY = minSide / mDialBackgroundHeight;

            mDrawOffsetX = ( Math.round( ( iconWidth - scaleX * mDialBackgroundWidth ) * 0.5f ) );
            mDrawOffsetY = ( Math.round( ( iconHeight - scaleY * mDialBackgroundHeight ) * 0.5f ) );
            canvas.save();
            canvas.translate( mDrawOffsetX, mDrawOffsetY );
            canvas.scale( scaleX, scaleY );
            float fadeInResult = 0;
            // Example: 125 ms after the start the ratio is 0.5, the eased value 0.5*(1 -
            // cos(pi/2)) = 0.5, and the alpha round(127.5) = 128.
            if( mBackgroundFadeStartTime >= 0 )
            {
                long currentTime = System.currentTimeMillis();
                fadeInResult = currentTime - mBackgroundFadeStartTime;
                final float fadeRatio = ( fadeInResult < GRAPHIC_FADE_INTERVAL_MS ) ? ( fadeInResult / GRAPHIC_FADE_INTERVAL_MS ) : 1.f;
                fadeInResult = 0.5f *( float )( 1.0 - Math.cos( Math.PI * fadeRatio ) );
            }
            // This paint is also returned by getBitmapPaint, so subclass bitmaps drawn with it
            // fade in together with the dial.
            mBitmapPaint.setAlpha( Math.round( 255 * fadeInResult ) );
            // The inner background is drawn after the state image and so covers it where they
            // overlap.
            this.drawBackground( canvas );
            this.drawStateImage( canvas );
            this.drawInnerBackground( canvas );
            // The subclass receives background dimensions and draws in background coordinates,
            // since translate and scale already apply.
            onScaledDraw( canvas, mDialBackgroundWidth, mDialBackgroundHeight, scaleX, scaleY );
            canvas.restore();
        }
    }

    protected void setCurrentStateImage( Bitmap stateImage )
    {
        mDialCurrentStateImage = stateImage;
        if( mDialCurrentStateImage != null )
        {
            // A null image keeps the previous dimensions, which getInnerRadius goes on using.
            mStateImageWidth = mDialCurrentStateImage.getWidth();
            mStateImageHeight = mDialCurrentStateImage.getHeight();
        }
        invalidate();
    }

    public void setInnerBackground( Bitmap innerBackgroundBitmap )
    {
        mDialInnerBackground = innerBackgroundBitmap;
        if( mDialInnerBackground != null )
        {
            mInnerWidth = mDialInnerBackground.getWidth();
            mInnerHeight = mDialInnerBackground.getHeight();

            // The fade starts in whichever background setter completes the pair second.
            if( mDialBackground != null && mBackgroundFadeStartTime < 0 )
            {
                mBackgroundFadeStartTime = System.currentTimeMillis();
                mBackgroundFadeHandler.postDelayed( mTransitionRunnable, 17 ); // 17 milliseconds is a timeout that equals about 60 frames per second
            }
        }
        invalidate();
    }

    public void setMainBackground( Bitmap backgroundBitmap )
    {
        mDialBackground = backgroundBitmap;
        if( mDialBackground != null )
        {
            mDialBackgroundWidth = mDialBackground.getWidth();
            mDialBackgroundHeight = mDialBackground.getHeight();
            // Center in unscaled background coordinates, matching what onScaledDraw draws in.
            mCenterPointX = 0.5f * mDialBackgroundWidth;
            mCenterPointY = 0.5f * mDialBackgroundHeight;
            if( mDialInnerBackground != null && mBackgroundFadeStartTime < 0 )
            {
                mBackgroundFadeStartTime = System.currentTimeMillis();
                mBackgroundFadeHandler.postDelayed( mTransitionRunnable, 17 ); // 17 milliseconds is a timeout that equals about 60 frames per second
            }
        }
        invalidate();
    }

    protected Thermostat getThermostat()
    {
        // Edit mode gets a fresh Thermostat; otherwise a context that is not a ThermostatActivity
        // throws ClassCastException.
        return( isInEditMode() ? new Thermostat() : ( ( ThermostatActivity )getContext() ).getThermostat() );
    }
}
