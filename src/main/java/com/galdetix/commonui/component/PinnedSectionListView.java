/*
 * Draws a copy of the current section's header row over the top of a ListView. On each draw it
 * walks up from the first visible position to the nearest pinned row. It binds and lays out that
 * row's view only when the section changes. It then shifts the view up if the next pinned row is
 * closer than its height.
 */
package com.galdetix.commonui.component;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * ListView that keeps the header row of the topmost section drawn at the top while its rows
 * scroll under it; the next header pushes it up. Header rows are the rows whose view type the
 * adapter reports as pinned.
 */
public class PinnedSectionListView extends ListView
{
    public interface PinnedSectionListAdapter extends ListAdapter
    {
        boolean isItemViewTypePinned(int viewType);
    }

    private View mPinnedView;
    /**
     * Position whose view mPinnedView currently shows; -1 means none, which forces a fresh bind.
     */
    private int mPinnedPosition = -1;

    public PinnedSectionListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public PinnedSectionListView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    protected void layoutChildren()
    {
        super.layoutChildren();
        // The data may have changed, so the pinned row is bound again on the next draw.
        mPinnedPosition = -1;
    }

    private boolean isPinned(PinnedSectionListAdapter adapter, int position)
    {
        return adapter.isItemViewTypePinned(adapter.getItemViewType(position));
    }

    @Override
    protected void dispatchDraw(Canvas canvas)
    {
        super.dispatchDraw(canvas);
        if (!(getAdapter() instanceof PinnedSectionListAdapter) || getChildCount() == 0)
        {
            return;
        }
        PinnedSectionListAdapter adapter = (PinnedSectionListAdapter) getAdapter();
        int first = getFirstVisiblePosition();
        int section = first;
        // Walks back from the first visible row until a pinned row is found, or below zero if none
        // exists.
        while (section >= 0 && !isPinned(adapter, section))
        {
            section--;
        }
        // No section above, or its header is itself fully in view.
        if (section < 0 || (section == first && getChildAt(0).getTop() >= getPaddingTop()))
        {
            return;
        }

        if (section != mPinnedPosition)
        {
            // mPinnedView is passed as the convert view so the adapter can reuse it across
            // sections.
            mPinnedView = adapter.getView(section, mPinnedView, this);
            int width = getWidth() - getPaddingLeft() - getPaddingRight();
            mPinnedView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            mPinnedView.layout(0, 0, width, mPinnedView.getMeasuredHeight());
            mPinnedPosition = section;
        }

        int top = getPaddingTop();
        // Starts at child 1, the row after the first visible one, and stops at the first pinned
        // row found.
        for (int i = 1; i < getChildCount(); i++)
        {
            if (isPinned(adapter, first + i))
            {
                int nextTop = getChildAt(i).getTop();
                if (nextTop < top + mPinnedView.getHeight())
                {
                    // Example: with top padding 0, a 40-pixel pinned view and the next header at
                    // 30, top becomes -10.
                    top = nextTop - mPinnedView.getHeight();
                }
                break;
            }
        }

        canvas.save();
        canvas.translate(getPaddingLeft(), top);
        mPinnedView.draw(canvas);
        canvas.restore();
    }
}
