/*
 * Detects swipes on a view: onTouch feeds every event to a GestureDetector, whose listener sorts
 * each fling by its dominant axis. It then calls one of four empty hooks that subclasses override.
 */
package com.galdetix.android.ui.util;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Turns flings into swipe callbacks. A fling counts when it travels more than swipeThreshold px
 * and is faster than velocityThreshold px/s along its main axis.
 */
public class OnSwipeTouchListener implements View.OnTouchListener {

    private final GestureDetector gestureDetector;
    private final int swipeThreshold;
    private final int velocityThreshold;

    public OnSwipeTouchListener(Context context, int swipeThreshold, int velocityThreshold) {
        this.swipeThreshold = swipeThreshold;
        this.velocityThreshold = velocityThreshold;
        gestureDetector = new GestureDetector(context, new GestureListener());
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    public void onSwipeBottom() {}

    public void onSwipeLeft() {}

    public void onSwipeRight() {}

    public void onSwipeTop() {}

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            // Claiming the down event makes onTouch return true, so the view keeps delivering the
            // rest of the gesture and the fling can be seen.
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // The detector can report a fling without its starting event, and such flings are
            // ignored.
            if (e1 == null) {
                return false;
            }
            float diffX = e2.getX() - e1.getX();
            float diffY = e2.getY() - e1.getY();
            // Ties go to the vertical branch. With both thresholds at 100, a drag with diffX -200
            // and diffY 50 at velocityX -800 is horizontal, passes both checks and calls
            // onSwipeLeft.
            if (Math.abs(diffX) > Math.abs(diffY)) {
                if (Math.abs(diffX) > swipeThreshold && Math.abs(velocityX) > velocityThreshold) {
                    if (diffX > 0) onSwipeRight(); else onSwipeLeft();
                    return true;
                }
            } else if (Math.abs(diffY) > swipeThreshold && Math.abs(velocityY) > velocityThreshold) {
                if (diffY > 0) onSwipeBottom(); else onSwipeTop();
                return true;
            }
            return false;
        }
    }
}
