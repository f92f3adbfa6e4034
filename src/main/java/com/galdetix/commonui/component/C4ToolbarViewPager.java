/*
 * A ViewPager with a switch for touch paging: when swiping is off it ignores all touch input, and
 * the switch can be flipped at any time.
 */
package com.galdetix.commonui.component;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Toolbar pager whose swiping between pages can be turned off; pages then change only through
 * setCurrentItem.
 */
public class C4ToolbarViewPager extends ViewPager
{
    private boolean mSwipingEnabled = true;

    public C4ToolbarViewPager(Context context)
    {
        super(context);
    }

    public C4ToolbarViewPager(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public boolean isSwipingEnabled()
    {
        return mSwipingEnabled;
    }

    public void setSwipingEnabled(boolean enabled)
    {
        mSwipingEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        // Not intercepting leaves touches to the page content, so taps on children still work
        // while a drag never turns the page.
        return mSwipingEnabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        return mSwipingEnabled && super.onTouchEvent(ev);
    }
}
