/*
 * Lays out the visible home buttons in a GridLayout inside a ScrollView. It picks the column and
 * row counts from the measured size, moves the settings button to the end and wraps left/right
 * focus within each row. A layout pass that changes bounds empties the grid and posts a rebuild,
 * and layoutButtons waits until the view has been measured. While it rebuilds, focus is parked on
 * a holder view and requestLayout is suppressed through mBlockLayout; the finished grid then fades
 * in over one second. Pause and resume calls are passed on to grid children that implement
 * PauseResumeLifecycleListener.
 */
package com.galdetix.app.component;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ScrollView;

import com.galdetix.app.R;
import com.galdetix.commonui.util.UiUtils;
import com.galdetix.util.Ln;

import java.util.List;

public class LinearCOPLayout extends BaseHomeMenuLayout
{
    private GridLayout mCenterRow;
    private ScrollView mScrollView;
    /**
     * Takes focus while the grid's children are removed and added, and is focusable only between
     * holdFocus() and releaseFocusHold().
     */
    private View mFocusHoldingView = null;
    /**
     * True only while layoutButtons rebuilds the grid, so the requestLayout calls from removing
     * and adding children do not start another pass.
     */
    private boolean mBlockLayout = false;
    /**
     * Set by setColumnRowCount and used by setupFocus to map a list index to its row and column.
     */
    private int maxColumns = 6;

    private Runnable _layoutRunnable = new Runnable(){
        @Override
        public void run()
        {
            layoutButtons();
        }
    };

    /**
     * Runs after a rebuild has cleared mBlockLayout, so this requestLayout goes through, and the
     * layout fades from alpha 0 to 1 over 1000 ms.
     */
    private Runnable _animateRunnable = new Runnable(){
        @Override
        public void run()
        {
            requestLayout();
            setVisibility(View.VISIBLE);
            setAlpha(0f);
            animate().alpha(1f).setDuration(1000).start();
        }
    };

    public LinearCOPLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * Columns are as many button widths as fit the padded width, and no more than numViews.
     * Example: width 1000 and icon width 200 give 5 columns; 8 views then try 2 rows, 8/2 + 8%2 =
     * 4 ≤ 5, so 4 columns and 2 rows.
     */
    private void setColumnRowCount(int numViews)
    {
        if (numViews == 0)
        {
            return;
        }
        int rowCount = 2;
        int pad = (int) (getResources().getDimension(R.dimen.home_grid_right_left_pad));
        int width = View.MeasureSpec.getSize(getMeasuredWidth()) - getPaddingLeft() - getPaddingRight() - pad * 2;
        int height = View.MeasureSpec.getSize(getMeasuredHeight()) - getPaddingTop() - getPaddingBottom();
        int buttonWidth = View.MeasureSpec.getSize((int) getResources().getDimension(R.dimen.home_icon_size));
        int buttonHeight = View.MeasureSpec.getSize((int) getResources().getDimension(R.dimen.home_custom_button_height));
        int remainingHeight = height - buttonHeight;
        // One custom-button height is reserved, and the icon width serves as the row height when
        // counting rows that fit.
        int maxRows = remainingHeight / buttonWidth;
        if (width == 0 || height == 0 || buttonWidth == 0 || buttonWidth == 0)
        {
            //Something went wrong. use a default column count
            maxColumns = numViews > 6 ? (int) Math.ceil(numViews / 2.0) : numViews;
            if (maxColumns >= numViews)
            {
                rowCount = 1;
            }
        }
        else
        {
            maxColumns = width / buttonWidth;

            if (maxColumns > numViews) //If we have empty columns
            {
                maxColumns = numViews;
            }
            else if (numViews > maxColumns) //More buttons than columns fit
            {
                for (int i = 2; i <= maxRows; i++)
                {
                    // The candidate column count for i rows; the first candidate that fits wins.
                    // If none fits up to maxRows, the count stays at width / buttonWidth.
                    int buttons = numViews / i + numViews % i;
                    if (buttons <= maxColumns)
                    {
                        maxColumns = buttons;
                        break;
                    }
                }
            }
            // A width narrower than one icon gives 0 columns; the default count replaces it before
            // the division below.
            if (maxColumns == 0)
            {
                maxColumns = numViews > 6 ? (int) Math.ceil(numViews / 2.0) : numViews;
            }
            // Rounds up, so 7 views in 4 columns need 2 rows.
            rowCount = numViews / maxColumns + (numViews % maxColumns > 0 ? 1 : 0);
        }
        mCenterRow.setColumnCount(maxColumns);
        mCenterRow.setRowCount(rowCount);

        Ln.d("HomeMenuLayout", "Rows: " + mCenterRow.getRowCount() + "   Columns: " + mCenterRow.getColumnCount());
        // When every row fits, the scroll view has no top padding; otherwise it is padded by one
        // custom-button height.
        if (maxRows >= rowCount)
        {
            mScrollView.setPadding(mScrollView.getPaddingLeft(), 0, mScrollView.getPaddingRight(), 0);
        }
        else
        {
            mScrollView.setPadding(mScrollView.getPaddingLeft(), buttonHeight, mScrollView.getPaddingRight(), 0);
        }
    }

    /**
     * Focuses the middle child, or the left of the two middle ones for an even count: 5 children
     * gives index 2 and 4 gives index 1. An empty grid returns false. If the first request fails,
     * it retries once on the view's queue and releases the focus hold afterwards.
     */
    private boolean setInitialFocus()
    {
        int child = mCenterRow.getChildCount() / 2;
        if (mCenterRow.getChildCount() % 2 == 0)
        {
            child = child - 1;
        }
        if (child < 0)
        {
            child = 0;
        }
        View view = mCenterRow.getChildAt(child);

        if (view != null)
        {
            boolean focusSuccess = view.requestFocus();

            if (!focusSuccess)
            {
                //we failed to set focus
                final View focusView = view;
                view.post(new Runnable() {

                    @Override
                    public void run()
                    {
                        focusView.requestFocus();
                        releaseFocusHold();
                    }
                });
            }
            else
            {
                releaseFocusHold();
            }
            return focusSuccess;
        }
        return false;
    }

    /**
     * Returns at once unless UiUtils.isOnScreen() is true. Left and right wrap within each row.
     * Example with 4 columns and 7 views: index 4 (row 1, column 0) goes left to min(7, 6) = 6,
     * and index 6, the last, goes right to 4.
     */
    private void setupFocus(List<View> views)
    {
        int numViews = views.size();

        if (!UiUtils.isOnScreen() || numViews <= 0)
        {
            return;
        }

        View firstView = views.get(0);
        if (firstView != null)
        {
            firstView.requestFocus();
            releaseFocusHold();
        }

        if (numViews > 1)
        {
            int i = 0;
            while (i < numViews)
            {
                int column = i % maxColumns;
                int row = i / maxColumns;
                int newLeft, newRight;
                if (column == 0)
                {
                    int index = Math.min((row + 1) * maxColumns - 1, numViews - 1);
                    newLeft = views.get(index).getId();
                }
                else
                {
                    newLeft = views.get(i - 1).getId();
                }
                if (i == numViews - 1 || column == maxColumns - 1)
                {
                    int index = row * maxColumns;
                    newRight = views.get(index).getId();
                }
                else
                {
                    newRight = views.get(i + 1).getId();
                }
                views.get(i).setNextFocusLeftId(newLeft);
                views.get(i).setNextFocusRightId(newRight);
                ++i;
            }
        }
        else if (numViews == 1)
        {
            views.get(0).setNextFocusLeftId(View.NO_ID);
            views.get(0).setNextFocusRightId(View.NO_ID);
        }

    }

    @Override
    public void enableButtons(boolean enable)
    {
        int buttons = mCenterRow.getChildCount();
        for (int index = 0; index < buttons; index++)
        {
            View button = mCenterRow.getChildAt(index);
            // The settings button is never disabled here.
            if (button != null && button.getId() != R.id.settings)
            {
                button.setEnabled(enable);
            }
        }
    }

    /**
     * Parks focus on the holder so it does not leave the layout while the grid children are
     * removed.
     */
    protected void holdFocus()
    {
        mFocusHoldingView.setFocusable(true);
        mFocusHoldingView.requestFocus();
    }

    @Override
    protected void layoutButtons()
    {
        Ln.d("HomeMenuLayout", "Laying out buttons");
        Ln.d("HomeMenuLayout", "Current button state is " + mState.toString());

        // We can't do any work before we validate the size of the subviews
        if (getMeasuredWidth() == 0 || getMeasuredHeight() == 0)
        {
            Ln.d("HomeMenuLayout", "Skipping layout -- not measured");
            return;
        }

        // The order matters: block layout requests, park focus, then empty the grid.
        mBlockLayout = true;
        holdFocus();
        mCenterRow.removeAllViews();

        List<View> views = getVisibleButtonList();

        int viewCount = views.size();

        Ln.d("HomeMenuLayout", "There is " + viewCount + " views");

        //Make Settings Button go last
        int settingsIndex = -1;
        for(int i = 0; i < viewCount; i++)
        {
            View b = views.get(i);
            if(b.getId() == R.id.settings)
            {
                settingsIndex = i;
                break;
            }
        }
        if(settingsIndex >= 0)
        {
            View settingsButton = views.get(settingsIndex);
            views.remove(settingsIndex);
            views.add(settingsButton);
        }
        //End Settings Button

        if (viewCount > 0)
        {
            setColumnRowCount(viewCount);
        }

        // Moving the settings button keeps the list size, so all viewCount views are added.
        int viewIndex = 0;
        for (View v : views)
        {
            mCenterRow.addView(v);
            if (++viewIndex >= viewCount)
            {
                break;
            }
        }

        setupFocus(views);

        mCenterRow.invalidate();
        mScrollView.invalidate();
        this.invalidate();
        mBlockLayout = false;
        // The fade-in is posted after mBlockLayout is cleared, so its requestLayout takes effect.
        post(_animateRunnable);
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();

        mCenterRow = (GridLayout) findViewById(R.id.center_row);
        mFocusHoldingView = findViewById(R.id.cop_focus_holder);
        mScrollView = (ScrollView) findViewById(R.id.scrollView);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {

        // Only a change of bounds triggers a rebuild, which is posted so it runs after this layout
        // pass completes.
        if (changed)
        {
            holdFocus();
            mCenterRow.removeAllViews();
            post(_layoutRunnable);
        }
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    public void pauseIcons()
    {
        for (int i = 0; i < mCenterRow.getChildCount(); i++)
        {
            View v = mCenterRow.getChildAt(i);
            if (v instanceof PauseResumeLifecycleListener)
            {
                ((PauseResumeLifecycleListener) v).onPause();
            }
        }
    }

    public void releaseFocusHold()
    {
        mFocusHoldingView.setFocusable(false);
    }

    @Override
    public boolean requestFocus(int direction, Rect previouslyFocusedRect)
    {
        // Any focus request into the layout goes to the middle grid child, whatever the direction
        // or previous rectangle.
        return setInitialFocus();
    }

    @Override
    public void requestLayout()
    {
        // Ignored while mBlockLayout is set during layoutButtons.
        if (!mBlockLayout)
        {
            super.requestLayout();
        }
    }

    @Override
    public void resumeIcons()
    {
        for (int i = 0; i < mCenterRow.getChildCount(); i++)
        {
            View v = mCenterRow.getChildAt(i);

            if (v instanceof PauseResumeLifecycleListener)
            {
                ((PauseResumeLifecycleListener) v).onResume();
            }
        }
    }
}
