package com.galdetix.listenandwatch.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/**
 * ImageView that always displays itself as a square image, having a 1:1 aspect ratio.
 * Uses the measured height for both the width and the height.
 */
public class SquareImageView extends ImageView {
    public SquareImageView(Context context) {
        super(context);
    }

    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        
        // Uses the measured height, not the height spec's size. For example, a 120px measured
        // height gives 120x120.
        int scaledHeight = getMeasuredHeight();
        setMeasuredDimension(scaledHeight, scaledHeight);
    }

}
