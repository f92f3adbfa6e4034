/*
 * A fast-scroll bar laid over a RecyclerView wrapper. attach hooks a scroll listener and a
 * data-size observer into RvWidget. From then on the bar's height follows the ratio of laid-out
 * children to total items, and its position follows scrolling. Dragging the bar, or touching
 * anywhere when the StateProvider allows jumping, maps the touch's Y fraction to an adapter
 * position, scrolls there, and forwards synthetic scroll events to the widget's scrollWrapper.
 * When the provider uses handles, an index label shows that position's handle text. The bar and
 * label fade in on activity and are hidden by a delayed runnable once scrolling or dragging ends.
 */
package com.galdetix.android.ui.recycler.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galdetix.android.ui.R;
import com.galdetix.android.ui.recycler.observer.DataSetObserver;
import com.galdetix.android.ui.recycler.state.StateProvider;

public class QuickScroll extends LinearLayout
{

    public static final String TAG = QuickScroll.class.getSimpleName();

    private static final int ANIMATION_DURATION = 200;

    /**
     * Used directly as a pixel height, not scaled by density.
     */
    private static final int MIN_SCROLL_BAR_HEIGHT = 32;

    /**
     * A single shared instance, so removeCallbacks can cancel a hide that is already pending.
     */
    private final EndScrollRunnable endScrollRunnable = new EndScrollRunnable();
    private final ScrollListener mScrollListener = new ScrollListener();
    /**
     * Replaced by the measured height in onSizeChanged; touch Y divided by it gives a 0 to 1
     * fraction.
     */
    private int mHeight = 1;
    private boolean isAttached = false;
    /**
     * Set true by showBar and false when the hide runs, so touch dragging only works while the bar
     * is showing.
     */
    private boolean canDrag = false;
    private boolean isDragging = false;
    private boolean mBigEnoughForScrollBar;

    private View mBar;
    private TextView mIndex;
    private Rect rect = new Rect();
    /**
     * Extra touch margin around the bar, converted to pixels in the constructor; at density 2 it
     * becomes 16.
     */
    private int mIncrease = 8;

    private RvWidget mRvWidget;
    private RecyclerView mRv;
    private static final int HIDE_VIEWS_DELAY = 1500;

    private StateProvider mStateProvider;

    public QuickScroll(Context context) {
        this(context, null);
    }

    public QuickScroll(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public QuickScroll(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        inflate(getContext(), R.layout.scroll_handle, this);
        setClipChildren(false);
        mBar = findViewById(R.id.scroll_bar);
        mIndex = (TextView) findViewById(R.id.scroll_index_by);


        setVisibility(GONE);

        DisplayMetrics displaymetrics = context.getResources().getDisplayMetrics();

        int height = displaymetrics.heightPixels;
        Log.d(TAG, String.format("Total height = %d", height));

        mIncrease =  (int)( mIncrease * context.getResources().getDisplayMetrics().density);

    }

    /**
     * Writes into the shared rect rather than returning a value. onTouchEvent passes mIncrease
     * horizontally and twice that vertically, so at density 2 the bar's hit area grows by 16 px at
     * each side and 32 px at top and bottom.
     */
    public void getExpandedHitRect(View view, int xIncrease, int yIncrease) {
        view.getHitRect(rect);
        rect.top = rect.top - yIncrease;
        rect.left = rect.left - xIncrease;
        rect.right = rect.right + xIncrease;
        rect.bottom = rect.bottom + yIncrease;
    }

    /**
     * The bar and label start fully transparent, so nothing shows until showBar or showIndex fades
     * them in.
     */
    public void attach(RvWidget recyclerView) {
        mRvWidget = recyclerView;
        mRv = recyclerView.getRecyclerView();
        recyclerView.addOnScrollListener(mScrollListener);
        recyclerView.registerDataSetObserver(new ScrollSizeObserver());

        setVisibility(VISIBLE);
        mBar.setVisibility(VISIBLE);
        mBar.setAlpha(0F);

        if(isIndexed()){
            mIndex.setVisibility(VISIBLE);
            mIndex.setAlpha(0F);
        } else {
            mIndex.setVisibility(GONE);
        }

        isAttached = true;
    }

    public void detach(){
        isAttached = false;
        setVisibility(GONE);
    }

    public boolean isAttached(){
        return isAttached;
    }

    public boolean isIndexed(){
        return mStateProvider != null && mStateProvider.usesHandles();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mHeight = h;
        calculateScrollBar();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Until the bar has been shown and the list is long enough, touches get the default
        // LinearLayout handling.
        if (!canDrag || !mBigEnoughForScrollBar) {
            return super.onTouchEvent(event);
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if(mStateProvider.allowScrollJumping()) {
                    isDragging = true;
                    // With jumping allowed, a touch anywhere moves the bar at once; for example, y
                    // = 300 in a 1200 px view gives 0.25.
                    moveBarToY(event.getY() / mHeight);
                } else {
                    mBar.getHitRect(rect);
                    getExpandedHitRect(mBar, mIncrease, mIncrease * 2 );

                    // Determine if scroll bar was clicked
                    if (rect.contains((int) event.getX(), (int) event.getY())) {
                        isDragging = true;
                    } else {
                        isDragging = false;
                        // Returning false on ACTION_DOWN declines the gesture, so the move and up
                        // events that follow are not delivered here.
                        return false;
                    }
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (isDragging) {
                    moveBarToY(event.getY() / mHeight);

                    // Trigger onScrollStateChanged and onScrolled methods
                    mRvWidget.scrollWrapper.onScrollStateChanged(mRv, RecyclerView.SCROLL_STATE_DRAGGING);
                    mRvWidget.scrollWrapper.onScrolled(mRv, mRv.getScrollX(), mRv.getScrollY());
                    return true;
                }
                // Not dragging: handled like the end of a gesture
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:

                // Schedule hiding the scroll bar and index
                if (isDragging) {
                    hideViews();

                    // Trigger onStateChanged
                    mRvWidget.scrollWrapper.onScrollStateChanged(mRv, RecyclerView.SCROLL_STATE_IDLE);
                }

                isDragging = false;
                return true;
        }

        return super.onTouchEvent(event);
    }

    /**
     * The provider must be non-null, and ACTION_DOWN also reads it once dragging is possible.
     */
    public void setStateProvider(StateProvider mStateProvider) {
        this.mStateProvider = mStateProvider;
        if(mStateProvider.usesHandles()){
            mIndex.setVisibility(VISIBLE);
            mIndex.setAlpha(0F);
        } else {
            mIndex.setVisibility(GONE);
        }
    }

    private void calculateScrollBar() {
        // Total adapter items, compared with the number of laid-out children. For example, 100
        // items with 10 children in a 1000 px view gives a 100 px bar, while 1000 items gives 10
        // px, raised to 32. With 11 items and 10 children, 11 <= 11 means no bar.
        float offscreenSize = mRvWidget.getItemCount();
        int onscreenSize = mRv.getChildCount();

        if (offscreenSize <= onscreenSize + 1 || offscreenSize == 0 || onscreenSize == 0) {
            mBigEnoughForScrollBar = false;
        } else {
            int height = Math.max(MIN_SCROLL_BAR_HEIGHT,
                    (int) (mHeight * ((float) onscreenSize / offscreenSize)));
            mBar.getLayoutParams().height = height;
            mBigEnoughForScrollBar = true;
        }
    }

    private void moveBarToY(float y) {
        showBar();
        showIndex();
        // Cancels any pending hide so the bar stays visible for the whole drag.
        getHandler().removeCallbacks(endScrollRunnable);
        setPosition(y);
        setRecyclerViewPosition(y);
    }

    private class ScrollSizeObserver implements DataSetObserver.DataSetListener {
        @Override
        public void onDataSizeChanged() {
            calculateScrollBar();
        }
    }

    private void showBar() {

        if (!mBigEnoughForScrollBar) {
            return;
        }

        // Make animation to fade it in
        Handler handler = getHandler();
        handler.removeCallbacks(endScrollRunnable);
        // Only here does touch dragging become possible, so the bar has to be shown by a scroll or
        // drag before onTouchEvent acts.
        canDrag = true;
        // Fades from the current alpha. Setting alpha to 1 afterwards means later alpha checks see
        // the bar as shown.
        AlphaAnimation fadeInAnimation = new AlphaAnimation(mBar.getAlpha(), 1F);
        fadeInAnimation.setFillAfter(true);
        fadeInAnimation.setDuration(ANIMATION_DURATION);
        mBar.startAnimation(fadeInAnimation);
        mBar.setAlpha(1F);
    }

    private void showIndex(){
        // Runs only while the label is fully transparent, so repeated calls during a drag do not
        // restart the animation. Alpha is set to 1 at once so that a second call sees a nonzero
        // value.
        if(isIndexed() && mIndex.getAlpha() == 0 && mBigEnoughForScrollBar) {
            mIndex.setAlpha(1.0F);
            // The pivot at the bottom-right corner makes the label grow out from that corner.
            mIndex.setPivotX(mIndex.getWidth());
            mIndex.setPivotY(mIndex.getHeight());
            final AnimatorSet animate = new AnimatorSet();
            animate.setDuration(ANIMATION_DURATION);
            animate.setInterpolator(new AccelerateDecelerateInterpolator());
            ObjectAnimator anim1 = ObjectAnimator.ofFloat(mIndex, View.SCALE_X, 0.0f, 1.0f);
            ObjectAnimator anim2 = ObjectAnimator.ofFloat(mIndex, View.SCALE_Y, 0.0f, 1.0f);
            ObjectAnimator anim3 = ObjectAnimator.ofFloat(mIndex, View.ALPHA, 0.0f, 1.0f);
            animate.playTogether(anim1, anim2, anim3);
            animate.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    mIndex.setAlpha(1.0F);
                }
            });
            animate.start();
        }
    }

    private void hideViews(){
        // With no handler, which happens when the view is not in a window, no hide is scheduled.
        if(getHandler() != null) {
            getHandler().postDelayed(endScrollRunnable, HIDE_VIEWS_DELAY);
        }
    }

    private class EndScrollRunnable implements Runnable {

        /**
         * Trigger hide scroll bar
         */
        @Override
        public void run() {

            // A drag that started again after the hide was posted keeps the bar visible.
            if (isDragging) {
                return;
            }

            // Revert it back.
            canDrag = false;

            // Hide scroll bar
            if (mBar.getAlpha() != 0) {
                AlphaAnimation fadeOutAnimation = new AlphaAnimation(1F, 0F);
                fadeOutAnimation.setFillAfter(true);
                fadeOutAnimation.setDuration(ANIMATION_DURATION);
                // Clears the fade-in first so the fade-out starts cleanly; fillAfter keeps the bar
                // invisible after it ends.
                mBar.clearAnimation();
                mBar.startAnimation(fadeOutAnimation);
            }

            hideIndex();
        }

        private void hideIndex(){
            // Animating ALPHA back to 0 re-arms showIndex, which only runs while alpha is 0.
            if(isIndexed() && mIndex.getAlpha() != 0) {
                final AnimatorSet animate = new AnimatorSet();
                animate.setDuration(ANIMATION_DURATION);
                animate.setInterpolator(new AccelerateDecelerateInterpolator());
                mIndex.setPivotX(mIndex.getWidth());
                mIndex.setPivotY(mIndex.getHeight());
                ObjectAnimator anim1 = ObjectAnimator.ofFloat(mIndex, View.SCALE_X, 1.0f, 0.0f);
                ObjectAnimator anim2 = ObjectAnimator.ofFloat(mIndex, View.SCALE_Y, 1.0f, 0.0f);
                ObjectAnimator anim3 = ObjectAnimator.ofFloat(mIndex, View.ALPHA, 1.0f, 0.0f);
                animate.playTogether(anim1, anim2, anim3);
                animate.start();
            }
        }
    }

    private class ScrollListener extends RecyclerView.OnScrollListener {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                // A drag that comes from the list itself, not from this bar, hides the label,
                // since the label is only meant to accompany a bar drag.
                if(!isDragging) {
                    endScrollRunnable.hideIndex();
                }
                showBar();
            } else if (newState == RecyclerView.SCROLL_STATE_IDLE && !isDragging) {
                hideViews();
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

            // Maps the first visible position to a fraction of the last possible first position.
            // For example, 100 items with 10 visible gives last = 90, so first visible 45 gives
            // 0.5, and anything from 90 upwards is clamped to 1.0.
            View firstView = mRv.getChildAt(0);
            int firstVisible = mRv.getChildLayoutPosition(firstView);
            int visibleCount = mRv.getChildCount();

            int itemCount = mRvWidget.getItemCount();

            // Determine the max possible index that is in view.
            int last = itemCount - visibleCount;

            if (firstVisible == 0) {
                firstVisible = 0;
            } else if (firstVisible >= last) {
                firstVisible = last;
            }
            float percentage = (float) firstVisible / (float) last;
            // While the finger is dragging, moveBarToY already places the bar, so scroll events do
            // not move it as well.
            if (!isDragging) {
                setPosition(percentage);
            }

            // Update index
            setDisplay(percentage);
        }
    }

    private void setRecyclerViewPosition(float y) {
        int itemCount = mRvWidget.getItemCount();
        // For example, 200 items and y = 0.37 scrolls to position 74; the result is clamped to the
        // range 0 to itemCount.
        int targetPos = Math.max(0, Math.min(itemCount, (int) (itemCount * y)));
        mRvWidget.scrollToWithoutOffsets(targetPos);

        // Update index
        if(isIndexed()) {
            setDisplay(y);
        }
    }

    private void setDisplay(float y){
        // The label text only changes during a bar drag, so ordinary list scrolling leaves it
        // alone.
        if(isIndexed() && isDragging && mBigEnoughForScrollBar) {

            showIndex();

            // Get index from state holder and display in index handle
            int itemCount = mRvWidget.getItemCount();
            int targetIndex = Math.max(0, Math.min(itemCount, (int) (itemCount * y)));
            String display = mStateProvider.getHandleForIndex(targetIndex);
            mIndex.setText(display);
        }
    }

    private void setPosition(float y) {

        // Adjust position to account for size of bar when dragging
        float yScaledBar = mHeight - mBar.getHeight();
        mBar.setY(Math.max(0, Math.min(yScaledBar, yScaledBar * y)));

        // Adjust position to account for size of index when dragging
        float yScaledIndex = mHeight - mIndex.getHeight();
        mIndex.setY(Math.max(0, Math.min(yScaledIndex, yScaledIndex * y)));
    }
}
