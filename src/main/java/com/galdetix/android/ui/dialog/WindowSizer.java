package com.galdetix.android.ui.dialog;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Class for sizing views and windows based on a percentage of the total screen.
 *
 * Call resizeWindow only after the window content has been laid out; before that
 * the width and height of the window are still 0.
 */
public class WindowSizer {
    /**
     * The screen size is read only once, on the first getInstance call. A later rotation or
     * display change is not reflected.
     */
    private int screenHeight;
    private int screenWidth;
    private static WindowSizer instance = null;
    /**
     *  Holds the 4 ratio values required for resizing views and windows.
     */
    public static class Params {
        /**
         * With these default zero ratios both bounds are 0, so any positive size is clamped to 0.
         * Set the max ratios before use.
         */
        public float widthMinRatio = 0;
        public float widthMaxRatio = 0;
        public float heightMinRatio = 0;
        public float heightMaxRatio = 0;
        public Params() {

        }
        /**
         * The argument order is width min, height min, width max, height max, which differs from
         * the field order.
         */
        public Params( float widthMin, float heightMin, float widthMax, float heightMax ) {
            widthMinRatio = widthMin;
            widthMaxRatio = widthMax;
            heightMinRatio = heightMin;
            heightMaxRatio = heightMax;
        }
    }
    private WindowSizer() {

    }
    /**
     * Returns the shared WindowSizer instance, reading the screen size on the first call.
     * Each call gets a reference to the same instance.
     */
    public static WindowSizer getInstance( Context c ) {
        if( instance == null ) {
            instance = new WindowSizer();
            // Only this first caller's context is used to read the screen size. Contexts passed
            // later are ignored.
            instance.initialize( c );
        }
        return instance;
    }



    /**
     * Method for using the currentSize and the screen size to determine the width and height of the view as a percentage from the screen size.
     * This also factors in the min and max size of that dimension.
     * @param currentSize :	The current size of that dimension of the view.
     * @param screenSize	 :	The size of that dimension of the screen.
     * @param minSizeRatio:	The minimum size of that dimension of the view as a percentage of the entire screen size of that dimension.
     * @param maxSizeRatio:	The maximum size of that dimension of the view as a percentage of the entire screen size of that dimension.
     * @return					:	The new dimension of the view based on the above calculations.
     */
    private int calculateMinMax( int currentSize, int screenSize, float minSizeRatio, float maxSizeRatio ) {
        // Ratios are clamped to the range 0..1. The minimum is checked first, so if it exceeds the
        // maximum the minimum wins. For example, on a 1080 px screen, min 0.2 and max 0.8 give
        // 216..864, so 100 becomes 216, 1000 becomes 864, and 500 is kept.
        minSizeRatio = verifyPercent(minSizeRatio);
        maxSizeRatio = verifyPercent(maxSizeRatio);

        // The int cast truncates: 0.33 × 1000 gives 330, and 0.3333 × 1000 gives 333, not a
        // rounded value.
        int minSize = (int)(minSizeRatio * (float)screenSize);
        int maxSize = (int)(maxSizeRatio * (float)screenSize);

        if( currentSize < minSize ) return minSize;
        if( currentSize > maxSize ) return maxSize;

        return currentSize;
    }

    private void initialize( Context c ) {
        WindowManager wm = (WindowManager)c.getSystemService( Context.WINDOW_SERVICE );
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        screenHeight = metrics.heightPixels;
        screenWidth = metrics.widthPixels;
    }

    /**
     * Method to call in order to resize the given view to the given params such that the view is not larger or smaller than the
     * scaled settings passed.  Each ratioScale is expecting a value between 0 and 1
     * @param view		        :	The View object to size.
     * @param widthMinRatio	:	The minimum width of the view as a percentage of the entire screen width.
     * @param heightMinRatio:	The minimum height of the view as a percentage of the entire screen height.
     * @param widthMaxRatio	:	The maximum width of the view as a percentage of the entire screen width.
     * @param heightMaxRatio:	The maximum height of the view as a percentage of the entire screen height.
     */
    public void resizeView( View view, float widthMinRatio, float heightMinRatio, float widthMaxRatio, float heightMaxRatio ) {
        resizeView( view, new Params( widthMinRatio, heightMinRatio, widthMaxRatio, heightMaxRatio) );
    }

    public void resizeWindow( Window dialogWindow, float widthMinRatio, float heightMinRatio, float widthMaxRatio, float heightMaxRatio ) {
        resizeWindow( dialogWindow, new Params( widthMinRatio, heightMinRatio, widthMaxRatio, heightMaxRatio) );
    }

    /**
     * Method to call in order to resize the given view to the given params such that the view is not larger or smaller than the
     * scaled params passed.  Each ratio value is expecting a value between 0 and 1.
     * @param view		:	The View object to size.
     * @param params    :	The ratios to resize by.
     */
    public void resizeView( View view, Params params ) {
        // The view must already be measured and have layout params, or these sizes are 0 or the
        // next line throws.
        int width = view.getMeasuredWidth();
        int height = view.getMeasuredHeight();

        view.getLayoutParams().width = calculateMinMax( width, screenWidth, params.widthMinRatio, params.widthMaxRatio );
        view.getLayoutParams().height = calculateMinMax( height, screenHeight, params.heightMinRatio, params.heightMaxRatio );
        // Changing the layout params fields alone does nothing until a layout pass runs.
        view.requestLayout();
    }

    /**
     * Method to call in order to resize the given dialog to the given params such that the dialog is not larger or smaller than the
     * scaled params passed.  Each ratio value is expecting a value between 0 and 1.
     * @param dialogWindow	:	The dialog to resize
     * @param params        :	The Params contain parameters for how to resize
     */
    public void resizeWindow( Window dialogWindow, Params params ) {
        // The decor view is still 0 × 0 before layout. The method only logs this and continues, so
        // the window then gets the minimum sizes.
        int width = dialogWindow.getDecorView().getWidth();
        int height = dialogWindow.getDecorView().getHeight();
        if( width == 0 && height == 0 ) {
            Log.d( "SLC", WindowSizer.class.getSimpleName() + ": width and height of the window are currently '0'. Did you let it layout first?" );
        }

        // The clamped sizes are passed to setLayout in pixels.
        dialogWindow.setLayout( calculateMinMax( width, screenWidth, params.widthMinRatio, params.widthMaxRatio ),
                calculateMinMax( height, screenHeight, params.heightMinRatio, params.heightMaxRatio ) );

    }
    /**
     * Make sure the percent is between 0 and 1.
     */
    private float verifyPercent( float percent ) {
        if( percent < 0 ) percent = 0.f;
        else
        if( percent > 1 ) percent = 1.f;

        return percent;
    }


}
