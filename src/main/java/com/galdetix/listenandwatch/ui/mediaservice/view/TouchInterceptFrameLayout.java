/*
 * Lets an optional listener decide first whether touch events are intercepted before reaching
 * child views; if no listener is set or it returns false, the normal FrameLayout interception
 * decides.
 */
package com.galdetix.listenandwatch.ui.mediaservice.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * FrameLayout that has an onInterceptTouchEvent listener.
 */
public class TouchInterceptFrameLayout extends FrameLayout  {

    public interface OnInterceptTouchEventListener {
        boolean onInterceptTouchEvent(MotionEvent event);
    }

    /**
     * Null until the setter is called; passing null to the setter restores plain FrameLayout
     * behaviour.
     */
    OnInterceptTouchEventListener onInterceptTouchEventListener = null;

    public TouchInterceptFrameLayout(Context context) {
        super(context);
    }

    public TouchInterceptFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TouchInterceptFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {

        // A true result here takes the gesture away from child views.
        boolean consumedEvent = onInterceptTouchEventListener != null ? onInterceptTouchEventListener.onInterceptTouchEvent(event) : false;

        // The superclass is asked only when the listener did not intercept.
        consumedEvent = consumedEvent == false ? super.onInterceptTouchEvent(event) : consumedEvent;

        return consumedEvent;
    }

    public void setOnInterceptTouchEventListener(OnInterceptTouchEventListener onInterceptTouchEventListener) {
        this.onInterceptTouchEventListener = onInterceptTouchEventListener;
    }
}
