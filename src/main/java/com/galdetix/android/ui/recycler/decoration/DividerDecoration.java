/*
 * Draws divider lines between RecyclerView items with one stroke Paint built in the constructor.
 * getItemOffsets leaves a stroke-wide gap to the right of every item. onDraw walks the attached
 * children and builds one path per child from the list type: a right-edge line for horizontal
 * lists, a bottom line for vertical lists, or a closed rectangle outline for grids. The child at
 * adapter position 0 also gets a leading line in horizontal and vertical lists, so the first item
 * is bounded on both sides.
 */
package com.galdetix.android.ui.recycler.decoration;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.galdetix.android.ui.R;

public class DividerDecoration extends RecyclerView.ItemDecoration {

    private final int divider_stroke;
    private final ListType listType;

    public enum ListType {
        HORIZONTAL,
        VERTICAL,
        GRID
    }

    private final Paint paint;

    public DividerDecoration(Context context, ListType listType) {
        this(context, listType, -1);
    }

    public DividerDecoration(Context context, ListType listType, int color) {
        this.listType = listType;
        final Resources resources = context.getResources();
        // The dimension is truncated to whole pixels, so 2.7 becomes 2. The same value sets both
        // the line width and the reserved gap, which keeps the gap as thick as the line.
        divider_stroke = (int) resources.getDimension(R.dimen.c4_focus_stroke_width);
        paint = new Paint();
        paint.setStrokeWidth(divider_stroke);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.SQUARE);
        // -1 is what the two-argument constructor passes to mean no color was given, and it
        // selects the fixed default color.
        if (color != -1) {
            paint.setColor(color);
        } else {
            paint.setColor(Color.parseColor("#2d2d2d"));
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                               RecyclerView.State state) {
        // Only a right inset is reserved, for every list type, including vertical and grid lists.
        outRect.right = divider_stroke;
        outRect.left = 0;
        outRect.top = 0;
        outRect.bottom = 0;
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            final View child = parent.getChildAt(i);
            Path path = new Path();
            if (listType == ListType.HORIZONTAL) {
                // Adapter position 0 is the first data item. It is only matched while that item is
                // attached, and then it also gets a line on its left edge.
                if (parent.getChildViewHolder(child).getAdapterPosition() == 0) {
                    int x = child.getLeft();
                    int y = child.getTop();
                    path.moveTo(x, y);
                    x = child.getLeft();
                    y = child.getBottom();
                    path.lineTo(x, y);
                }
                // Every item gets a line on its right edge, drawn from bottom to top.
                int x = child.getRight();
                int y = child.getBottom();
                path.moveTo(x, y);
                x = child.getRight();
                y = child.getTop();
                path.lineTo(x, y);
            } else if (listType == ListType.VERTICAL) {
                // The first data item also gets a line across its top edge, so the list is closed
                // above.
                if (parent.getChildViewHolder(child).getAdapterPosition() == 0) {
                    int x = child.getLeft();
                    int y = child.getTop();
                    path.moveTo(x, y);
                    x = child.getRight();
                    y = child.getTop();
                    path.lineTo(x, y);
                }
                int x = child.getLeft();
                int y = child.getBottom();
                path.moveTo(x, y);
                x = child.getRight();
                y = child.getBottom();
                path.lineTo(x, y);
            } else if (listType == ListType.GRID || parent.isFocusable()) {
                int x = child.getLeft();
                int y = child.getBottom();
                path.moveTo(x, y);
                x = child.getRight();
                y = child.getBottom();
                path.lineTo(x, y);
                x = child.getRight();
                y = child.getTop();
                path.lineTo(x, y);
                x = child.getLeft();
                y = child.getTop();
                path.lineTo(x, y);
                path.close();
            }
            // When no branch ran, the path is empty and nothing visible is drawn for this child.
            c.drawPath(path, paint);
        }
    }
}
