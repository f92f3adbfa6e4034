/*
 * Draws a section header pinned over the top rows of the list. The header view is never added as a
 * child: onMeasure and onLayout measure and place it by hand, and dispatchDraw paints it after the
 * rows. configurePinnedHeader asks the AmazingAdapter for the section of the first visible row and
 * lets the adapter fill the header. It slides the header up and fades it while the last row of
 * that section leaves the top. setAdapter also makes an AmazingAdapter the list's scroll listener.
 */
package com.galdetix.listenandwatch.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * ListView whose AmazingAdapter fills a header pinned over the top row with the section of the
 * first visible row; the next section's first row pushes it up and fades it out.
 */
public class AmazingListView extends ListView
{
    private View _pinnedHeader;
    private boolean _pinnedHeaderVisible;

    public AmazingListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setPinnedHeaderView(View header)
    {
        _pinnedHeader = header;
        // The header stays hidden until configurePinnedHeader finds a section for the first
        // visible row.
        _pinnedHeaderVisible = false;
        if (header != null)
            setFadingEdgeLength(0);
        // requestLayout runs onMeasure and onLayout again, so a new header is measured and placed
        // before it is drawn.
        requestLayout();
    }

    @Override
    public void setAdapter(ListAdapter adapter)
    {
        super.setAdapter(adapter);
        // Any other adapter clears the scroll listener, and configurePinnedHeader then keeps the
        // header hidden.
        setOnScrollListener(adapter instanceof AmazingAdapter ? (AmazingAdapter) adapter : null);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (_pinnedHeader != null)
            measureChild(_pinnedHeader, widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        super.onLayout(changed, l, t, r, b);
        if (_pinnedHeader != null)
        {
            _pinnedHeader.layout(0, 0, _pinnedHeader.getMeasuredWidth(), _pinnedHeader.getMeasuredHeight());
            configurePinnedHeader(getFirstVisiblePosition());
        }
    }

    void configurePinnedHeader(int position)
    {
        ListAdapter adapter = getAdapter();
        if (_pinnedHeader == null || !(adapter instanceof AmazingAdapter) || position >= adapter.getCount())
        {
            _pinnedHeaderVisible = false;
            return;
        }
        AmazingAdapter amazingAdapter = (AmazingAdapter) adapter;
        int section = amazingAdapter.getSectionForPosition(position);
        // A negative section hides the header until a row with a section is first.
        _pinnedHeaderVisible = section >= 0;
        if (!_pinnedHeaderVisible)
            return;

        int height = _pinnedHeader.getMeasuredHeight();
        int top = 0;
        int alpha = 255;
        View firstRow = getChildAt(0);
        Object[] sections = amazingAdapter.getSections();
        // the last row of a section pushes the header up as it leaves the top
        if (firstRow != null && sections != null && section + 1 < sections.length
                && amazingAdapter.getPositionForSection(section + 1) == position + 1 && firstRow.getBottom() < height)
        {
            // With a 40px header and the first row's bottom at 30, top is -10 and alpha is
            // 255*30/40 = 191 after integer division. At bottom 0 the header sits fully above the
            // list with alpha 0.
            top = firstRow.getBottom() - height;
            alpha = 255 * (height + top) / height;
        }
        amazingAdapter.configurePinnedHeader(_pinnedHeader, position, alpha);
        _pinnedHeader.layout(0, top, _pinnedHeader.getMeasuredWidth(), top + height);
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas)
    {
        super.dispatchDraw(canvas);
        if (_pinnedHeaderVisible)
            drawChild(canvas, _pinnedHeader, getDrawingTime());
    }
}
