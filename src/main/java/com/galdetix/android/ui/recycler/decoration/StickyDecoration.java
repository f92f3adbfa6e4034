/*
 * Draws a pinned section header over the list after the items are drawn. RvWidget maps the first
 * visible adapter position to a header id and supplies a bound holder for that id. The drawn
 * header view is kept in a field and returned through StickyHeaderState, and it becomes null when
 * the first visible item has no header (id -1). When the second child is tagged as a header and
 * reaches the pinned header's bottom, the pinned header is moved up by the overlap, so the next
 * header seems to push it away.
 */
package com.galdetix.android.ui.recycler.decoration;

import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.galdetix.android.ui.recycler.state.StickyHeaderState;
import com.galdetix.android.ui.recycler.view.RvWidget;

public class StickyDecoration extends RecyclerView.ItemDecoration implements StickyHeaderState {

    private final RvWidget widget;
    private View currentHeaderView;

    public StickyDecoration(RvWidget widget) {
        this.widget = widget;
    }

    @Override
    public View getCurrentStickyHeader() {
        return currentHeaderView;
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDrawOver(c, parent, state);

        //initializing currentHeaderView and currentHeaderPosition with first of the data
        if (parent.getChildCount()>0 && widget.getItemCount()>0) {

            int currentHeaderPosition = widget.getLayoutManager().findFirstVisibleItemPosition();
            long currentHeaderId = widget.getHeaderIdForItem(currentHeaderPosition);

            int offset = 0;
            if (currentHeaderId!=-1) {
                //Get current header view at first position
                RecyclerView.ViewHolder currentHeaderHolder = widget.getHeader(currentHeaderId);
                currentHeaderView = currentHeaderHolder.itemView;

                if (parent.getChildCount() > 1) {
                    View second = parent.getChildAt(1);
                    if (second.getTag() != null && second.getTag().equals("header_vh")) {

                        // Push the current header up when the next header reaches it
                        if (second.getTop() <= currentHeaderView.getBottom()) {
                            // For example, a header bottom of 80 and a second-child top of 50 give
                            // an offset of -30, which draws the pinned header 30 pixels higher.
                            offset = -(currentHeaderView.getBottom() - second.getTop());
                        }

                    }
                }

            } else {
                currentHeaderView = null;
            }

            if(currentHeaderView != null) {
                // save and restore stop the translation from affecting any drawing done after this
                // decoration.
                c.save();
                // The vertical shift is only the push offset, so the header is drawn from the top
                // of the list, whatever its own top value is.
                c.translate(currentHeaderView.getLeft(), offset);
                currentHeaderView.draw(c);
                c.restore();
            }
        }

    }

}
