/*
 * Draws a thermostat icon: a fixed background bitmap with one of four mode bitmaps layered on it,
 * scaled to the largest square that fits the view. All bitmaps are loaded once in the constructor.
 * setMode picks the mode bitmap and caches its size. onDraw scales the canvas, draws the
 * background and then the mode icon, and finally restores the canvas, so all placement math works
 * in background-image pixels.
 */
package com.galdetix.lightingandcomfort.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.galdetix.lightingandcomfort.R;

public class ThermostatIcon extends View
{
    /**
     * These are the mode values setMode recognizes; any other value displays the off icon.
     */
    public static final int             MODE_OFF                    = 0;
    public static final int             MODE_AUTO                   = 1;
    public static final int             MODE_COOL                   = 2;
    public static final int             MODE_HEAT                   = 3;
    
    // Core components
    private final Paint                 mImagePaint                 = new Paint(Paint.FILTER_BITMAP_FLAG);
    
    // Thermostat background
    private final Bitmap                mBackgroundImage;
    private final int                   mBackgroundImageWidth;
    private final int                   mBackgroundImageHeight;
    
    // State images
    private final Bitmap                mOffModeImage;
    private final Bitmap                mAutoModeImage;
    private final Bitmap                mCoolModeImage;
    private final Bitmap                mHeatModeImage;
    
    // State settings
    private int                         mMode;
    private Bitmap                      mModeImage;
    private int                         mModeImageWidth;
    private int                         mModeImageHeight;
    
    public ThermostatIcon(Context context, AttributeSet attributes)
    {
        super(context, attributes);
        
        Resources res = getResources();
        
        // Background image
        mBackgroundImage = ((BitmapDrawable)res.getDrawable(R.drawable.cft_app_comfort_thermostat)).getBitmap();
        mBackgroundImageWidth = mBackgroundImage.getWidth();
        mBackgroundImageHeight = mBackgroundImage.getHeight();
        
        // State images
        mOffModeImage = ((BitmapDrawable)res.getDrawable(R.drawable.cft_app_comfort_ico_off)).getBitmap();
        mAutoModeImage = ((BitmapDrawable)res.getDrawable(R.drawable.cft_app_comfort_ico_auto)).getBitmap();
        mCoolModeImage = ((BitmapDrawable)res.getDrawable(R.drawable.cft_app_comfort_ico_cool)).getBitmap();
        mHeatModeImage = ((BitmapDrawable)res.getDrawable(R.drawable.cft_app_comfort_ico_heat)).getBitmap();
        
        // Initializes state settings
        // Defaults to Off state
        setMode(MODE_OFF);
    }
    
    private void drawBackground(Canvas canvas)
    {
        if (mBackgroundImage != null)
        {
            canvas.drawBitmap(mBackgroundImage, 0, 0, mImagePaint);
        }
    }
    
    private void drawStateImage(Canvas canvas)
    {
		/*
		 * The mode icon is centered laterally and its center falls 76%
		 * below the top edge of the background image.
		 */
        if (mModeImage != null)
        {
            final int left = Math.round((mBackgroundImageWidth - mModeImageWidth) * 0.5f);
            // Example: a 100×100 background and a 20×20 icon give left 40 and top 76 − 10 = 66,
            // which puts the icon's centre at y 76.
            final int top = Math.round(mBackgroundImageHeight * 0.76f - mModeImageHeight * 0.5f);
            canvas.drawBitmap(mModeImage, left, top, mImagePaint);
        }
    }
    
    @Override
    protected synchronized void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        
        // Attempt to resize to fit view dimensions
        final float size = Math.min(Math.abs(getRight() - getLeft()), Math.abs(getTop() - getBottom()));
        final float scaleX = size / mBackgroundImageWidth;
        final float scaleY = size / mBackgroundImageHeight;
        
        // Save canvas state before scaling
        canvas.save();
        canvas.scale(scaleX, scaleY);
        
        // Draw in layered order
        drawBackground(canvas);
        drawStateImage(canvas);
        
        // Restore canvas state before scaling
        canvas.restore();
    }
    
    public void setMode(int mode)
    {
        mMode = mode;
        switch (mMode)
        {
            case MODE_AUTO:
            {
                mModeImage = mAutoModeImage;
                break;
            }
            case MODE_COOL:
            {
                mModeImage = mCoolModeImage;
                break;
            }
            case MODE_HEAT:
            {
                mModeImage = mHeatModeImage;
                break;
            }
            // Unknown modes share the off branch, so mMode can hold a value that has no icon of
            // its own.
            case MODE_OFF:
            default:
            {
                mModeImage = mOffModeImage;
                break;
            }
        }
        mModeImageWidth = mModeImage.getWidth();
        mModeImageHeight = mModeImage.getHeight();
        invalidate();
    }
}
