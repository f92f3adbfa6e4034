/*
 * Measures an ImageView as usual, then sets its height to one and a half times the width that came
 * out.
 */
package com.galdetix.listenandwatch.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Movie cover art in the movies grid: as wide as its cell and half again as tall, the 2:3 shape of
 * a cover.
 */
public class MoviesImageView extends ImageView
{
    public MoviesImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        // Integer division truncates, so a width of 200 gives 300 and a width of 101 gives 151.
        // The parent's height spec is ignored.
        setMeasuredDimension(width, width * 3 / 2);
    }
}
