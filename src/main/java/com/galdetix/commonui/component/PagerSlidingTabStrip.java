/*
 * Draws one text tab per page of a ViewPager in a horizontally scrolling row, and keeps the
 * selected tab in step with the pager. setViewPager hooks page changes and builds the tabs, and
 * notifyDataSetChanged rebuilds them from the adapter. select and markSelected share
 * mCurrentPosition, which indexes both pages and tab views. Tab clicks go through the pager, whose
 * page-change callback then selects the tab.
 */
package com.galdetix.commonui.component;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galdetix.commonui.adapter.C4TabPagerAdapter;

/**
 * Scrolling row of tabs for the pages of a ViewPager. A tab click or page change selects that
 * tab; with a C4TabPagerAdapter the adapter is told (onTabClicked), and hidden tabs are left out,
 * icons are shown when the adapter asks and a badge follows the title.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView
{
    private final LinearLayout mTabsContainer;
    private ViewPager mPager;
    /**
     * Index of the selected page; the tab view at the same child index is the one marked selected.
     */
    private int mCurrentPosition = 0;

    public PagerSlidingTabStrip(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        mTabsContainer = new LinearLayout(context);
        mTabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        addView(mTabsContainer);
    }

    public void setViewPager(ViewPager pager)
    {
        mPager = pager;
        // Taken before the tabs are built so that the rebuild below selects the pager's current
        // page.
        mCurrentPosition = pager.getCurrentItem();
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
        {
            @Override
            public void onPageSelected(int position)
            {
                select(position);
            }
        });
        // The pager must already have its adapter here, or the strip stays empty until
        // notifyDataSetChanged is called again.
        notifyDataSetChanged(true);
    }

    public int getCurrentPosition()
    {
        return mCurrentPosition;
    }

    public void setCurrentTab(int position)
    {
        mCurrentPosition = position;
        if (mPager != null)
        {
            // The tab marks follow through onPageSelected when the page actually changes.
            mPager.setCurrentItem(position);
        }
    }

    /**
     * Rebuilds the tabs from the pager's adapter; with selectCurrent the current tab is selected
     * again.
     */
    public void notifyDataSetChanged(boolean selectCurrent)
    {
        // Every call drops all tabs and builds them again, so titles and click handlers always
        // match the adapter's current count.
        mTabsContainer.removeAllViews();
        PagerAdapter adapter = mPager == null ? null : mPager.getAdapter();
        if (adapter == null)
        {
            return;
        }
        C4TabPagerAdapter tabAdapter = adapter instanceof C4TabPagerAdapter ? (C4TabPagerAdapter) adapter : null;
        for (int i = 0; i < adapter.getCount(); i++)
        {
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setGravity(Gravity.CENTER);
            // Padding values are in pixels, not density-independent units.
            tab.setPadding(24, 12, 24, 12);
            CharSequence title = adapter.getPageTitle(i);
            if (tabAdapter != null)
            {
                if (!tabAdapter.getTabItem(i).getIsVisible())
                {
                    // A hidden tab is still added, only as GONE, so child indexes keep matching
                    // page positions.
                    tab.setVisibility(View.GONE);
                }
                if (tabAdapter.showIcons())
                {
                    tab.setCompoundDrawablesWithIntrinsicBounds(null, tabAdapter.getIcon(i), null, null);
                }
                if (!TextUtils.isEmpty(tabAdapter.getBadgeText(i)))
                {
                    // For example, the title Rooms with badge 3 shows as Rooms (3).
                    title = title + " (" + tabAdapter.getBadgeText(i) + ")";
                }
            }
            tab.setText(title);
            tab.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Clicking the page already shown fires no page change, so the tab is selected
                    // directly and onTabClicked is still reached.
                    if (mPager.getCurrentItem() == position)
                    {
                        select(position);
                    }
                    else
                    {
                        mPager.setCurrentItem(position);
                    }
                }
            });
            mTabsContainer.addView(tab, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));
        }
        if (selectCurrent)
        {
            select(mCurrentPosition);
        }
        else
        {
            // Without selectCurrent the marks are redrawn, but the adapter is not told again.
            markSelected();
        }
    }

    private void select(int position)
    {
        mCurrentPosition = position;
        markSelected();
        PagerAdapter adapter = mPager.getAdapter();
        // Only in-range positions reach onTabClicked; markSelected already does nothing harmful
        // for out-of-range ones.
        if (adapter instanceof C4TabPagerAdapter && position >= 0 && position < adapter.getCount())
        {
            ((C4TabPagerAdapter) adapter).onTabClicked(position);
        }
    }

    private void markSelected()
    {
        for (int i = 0; i < mTabsContainer.getChildCount(); i++)
        {
            mTabsContainer.getChildAt(i).setSelected(i == mCurrentPosition);
        }
        // getChildAt gives null for a position with no tab, and then nothing scrolls.
        View current = mTabsContainer.getChildAt(mCurrentPosition);
        if (current != null)
        {
            smoothScrollTo(current.getLeft(), 0);
        }
    }
}
