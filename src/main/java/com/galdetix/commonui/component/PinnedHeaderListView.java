/*
 * Draws one floating header view over a ListView for the section at the top. The owner calls
 * configureHeaderView with the first visible position. That call asks the adapter for the header's
 * state, lets the adapter fill the view, measures it and sets mHeaderTop. dispatchDraw then paints
 * the header over the rows.
 */
package com.galdetix.commonui.component;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * ListView that draws a header over the top of the list for the section at the given position;
 * the adapter decides whether it shows and fills it.
 */
public class PinnedHeaderListView extends ListView
{
    public interface PinnedHeaderAdapter
    {
        /**
         * States returned by getPinnedHeaderState: any state other than GONE shows the header, and
         * only PUSHED_UP moves it.
         */
        int PINNED_HEADER_GONE = 0;
        int PINNED_HEADER_VISIBLE = 1;
        int PINNED_HEADER_PUSHED_UP = 2;

        int getPinnedHeaderState(int position);

        void configurePinnedHeader(View header, int position, int alpha);
    }

    private PinnedHeaderAdapter mAdapter;
    private TextView mHeaderView;
    private boolean mHeaderVisible;
    private int mHeaderTop;

    public PinnedHeaderListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public void setAdapter(ListAdapter adapter)
    {
        super.setAdapter(adapter);
        // An adapter that is not a PinnedHeaderAdapter leaves mAdapter null, so the header never
        // shows.
        mAdapter = adapter instanceof PinnedHeaderAdapter ? (PinnedHeaderAdapter) adapter : null;
        mHeaderVisible = false;
    }

    /**
     * Shows, hides or pushes up the header for the section of the item at position (the first
     * visible one).
     */
    public void configureHeaderView(int position)
    {
        int state = mAdapter == null ? PinnedHeaderAdapter.PINNED_HEADER_GONE : mAdapter.getPinnedHeaderState(position);
        // dispatchDraw reads this flag; mAdapter is non-null whenever the flag is true.
        mHeaderVisible = state != PinnedHeaderAdapter.PINNED_HEADER_GONE;
        if (mHeaderVisible)
        {
            if (mHeaderView == null)
            {
                mHeaderView = new TextView(getContext());
            }
            // Alpha is always passed as 255, which is fully opaque.
            mAdapter.configurePinnedHeader(mHeaderView, position, 255);
            int width = getWidth() - getPaddingLeft() - getPaddingRight();
            mHeaderView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            // The header is laid out at the origin; dispatchDraw moves it into place with a canvas
            // translation.
            mHeaderView.layout(0, 0, width, mHeaderView.getMeasuredHeight());

            // Pushed up: the next section's first row moves the header out at the top.
            mHeaderTop = 0;
            View first = getChildAt(0);
            if (state == PinnedHeaderAdapter.PINNED_HEADER_PUSHED_UP && first != null
                    && first.getBottom() < mHeaderView.getHeight())
            {
                // Example: a 40-pixel header over a first row whose bottom is at 25 gets
                // mHeaderTop -15, leaving its lower 25 pixels in view.
                mHeaderTop = first.getBottom() - mHeaderView.getHeight();
            }
        }
        // The list redraws in every case, so a header that turned GONE disappears.
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas)
    {
        super.dispatchDraw(canvas);
        if (mHeaderVisible)
        {
            canvas.save();
            canvas.translate(getPaddingLeft(), mHeaderTop);
            mHeaderView.draw(canvas);
            canvas.restore();
        }
    }
}
