package com.galdetix.android.ui.component;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.galdetix.android.ui.R;
import com.galdetix.android.ui.util.OnSwipeTouchListener;

import java.util.ArrayList;

/**
 * widget that can page left and right
 *
 */
public class C4CellViewPager extends FrameLayout {

    /**
     * Touch handler on mainLayout. Horizontal swipes page while page mode is on, and vertical
     * drags are handed back to the enclosing view.
     */
    private class SwipeListener extends OnSwipeTouchListener
    {

        private float startX;
        private float startY = 0.0F;
        private final C4CellViewPager parent;

        public SwipeListener(Context context, C4CellViewPager parent)
        {
            super(context, 10, 10);
            this.parent = parent;
        }

        /**
         * When vertical movement since ACTION_DOWN outweighs horizontal, the parent may intercept
         * again and gets this event. Returns true to consume it here.
         */
        private boolean checkIntercept (MotionEvent event)
        {
            float curX = event.getX();
            float curY = event.getY();
            float diffX = curX - startX;
            float diffY = curY - startY;
            if(Math.abs(diffX) < Math.abs(diffY))
            {
                parent.getParent().requestDisallowInterceptTouchEvent(false);
                if(parent.getParent() instanceof ViewGroup)
                {
                    ((ViewGroup)parent.getParent()).onInterceptTouchEvent(event);
                    return true;
                }
            }
            return false;
        }

        @Override
        public void onSwipeBottom()
        {
            if(!isPageMode)
            {
                return;
            }
        }

        @Override
        public void onSwipeLeft()
        {
            // Swiping left moves to the next index, wrapping from the last page to the first.
            if(!isPageMode)
            {
                return;
            }

                page(DIRECTION.LEFT);

        }

        @Override
        public void onSwipeRight()
        {
            // Swiping right moves to the previous index, wrapping from the first page to the last.
            if(!isPageMode)
            {
                return;
            }

                page(DIRECTION.RIGHT);

        }

        @Override
        public void onSwipeTop()
        {
            if(!isPageMode)
            {
                return;
            }
        }

        @Override
        public boolean onTouch(View view, MotionEvent motionevent)
        {
            if(parent.getParent() == null)
            {
                return super.onTouch(view, motionevent);
            }

            // Swipe detection always sees the event; its result is used only when there is no
            // parent.
            super.onTouch(view, motionevent);
            if(isPageMode){
                // 0, 2, 1 and 3 are ACTION_DOWN, ACTION_MOVE, ACTION_UP and ACTION_CANCEL.
                switch(motionevent.getAction() & MotionEvent.ACTION_MASK)
                {
                    default:
                        return false;
                    case 0:
                        startX = motionevent.getX();
                        startY = motionevent.getY();
                        return false;
                    case 2:
                        // Each move first blocks parent interception, then releases it again if
                        // the drag turns out vertical.
                        parent.getParent().requestDisallowInterceptTouchEvent(true);
                        if(checkIntercept(motionevent))return true;
                        return false;
                    case 1:
                    case 3:
                        if(checkIntercept(motionevent))return true;
                        return false;
                }
            }
            return false;
        }
    }

    /**
     * One entry on a page; id is a layout resource inflated for it. Both sides are padded unless
     * told otherwise.
     */
    public static class Page{

        private final boolean isPadLeft;

        private final boolean isPadRight;

        private final int id;

        private Object tag = null;

        
        public Page(int id){
            this.id = id;
            isPadLeft = true;
            isPadRight = true;
        }
        
        public Page(int id, boolean isPadLeft, boolean isPadRight){
            this.id = id;
            this.isPadLeft = isPadLeft;
            this.isPadRight = isPadRight;
        }
        
        public int getId() {
            return id;
        }

        public Object getTag() {
            return tag;
        }
        
        public void setTag(Object tag) {
            this.tag = tag;
        }
    }
    
    /**
     * Enum that helps us determine which way to page
     *
     */
    public enum DIRECTION {
        LEFT, RIGHT
    };

    /**
     * Interface that acts as a listener for paging events
     *
     */
    public interface PageListener {
        void onPostPage();
        void onPrePage();
    }

    /**
     * DPAD left/right presses are consumed on every action but ACTION_UP, so focus doesn't move
     * off the tabs. Paging happens on release, and only while the tab layout is focused.
     */
    private class TabOnKeyListener implements View.OnKeyListener
    {

        private TabOnKeyListener() { }

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event)
        {
            if(event.getAction() != KeyEvent.ACTION_UP && (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_DPAD_LEFT)){
                return true;
            }
            if (v.isFocused() && event.getAction() == KeyEvent.ACTION_UP)
            {
                if(keyCode == KeyEvent.KEYCODE_DPAD_LEFT)
                {
                    page(DIRECTION.LEFT);
                    return true;
                } else if(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)
                {
                    page(DIRECTION.RIGHT);
                    return true;
                }
            }
            return false;
        }
    }

    /** List of pages that we currently have in our pager **/
    private ArrayList<ArrayList<Page>> pageList = new ArrayList<>();

    private LayoutInflater inflater = null;

    /**
     * Represents our currently active page index. if this value is -1 it should be ignored
     * This is because we have no pages in our list. NOTE, size-1 is the last page index
     */
    private int currentPage = -1;

    private ViewGroup currentPageView = null;

    private ImageView currentTabView = null;

    private ViewGroup tabLayout = null;
    private ViewGroup mainLayout = null;

    boolean isPageMode = false;


    /** The current pagelistener **/
    private PageListener pageListener = null;

    /** If this switch is true then the page listener is notified of paging **/
    private boolean isNotify = true;

    /**
     * Read from the theme's defaultContentPadding, 0 if unset; used as the side margin of page
     * entries.
     */
    private final int marginPadPixels;

    public C4CellViewPager(Context context)
    {
        this(context, null);
    }

    public C4CellViewPager(Context context, AttributeSet attrs)
    {
        this(context, attrs, -1);
    }

    public C4CellViewPager(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        TypedArray array = context.obtainStyledAttributes(attrs, new int[]{R.attr.defaultContentPadding});
        marginPadPixels = array.getDimensionPixelSize(0,0);
        array.recycle();

        inflater = LayoutInflater.from(context);
        inflater.inflate(com.galdetix.android.ui.R.layout.pager_c4, this);

        mainLayout = (ViewGroup) findViewById(com.galdetix.android.ui.R.id.pager_mainLayout);
        mainLayout.setLongClickable(true);
        mainLayout.setOnTouchListener(new SwipeListener(context, this));

        tabLayout = (ViewGroup) findViewById(com.galdetix.android.ui.R.id.pager_tabLayout);
        tabLayout.setOnKeyListener(new TabOnKeyListener());

    }

    /**
     * Must run after the page is added, so pageList.size()-1 is the new page's position. Every tab
     * but the first gets a 6 px left gap; -2 is WRAP_CONTENT.
     */
    private void addTab()
    {
        View view = inflater.inflate(com.galdetix.android.ui.R.layout.pager_c4_tab, tabLayout, false);
        if(tabLayout.getChildCount() > 0)
        {
            android.widget.LinearLayout.LayoutParams params = new android.widget.LinearLayout.LayoutParams(-2, -2);
            params.setMargins(6, 0, 0, 0);
            view.setLayoutParams(params);
        }
        tabLayout.addView(view, pageList.size()-1);
    }

    /**
     * Built fresh on every page change. Entries get width 0 and weight 1, so they share the row
     * equally; three entries get a third each.
     */
    private ViewGroup buildPage(ArrayList<Page> pages){
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.c4_pager_list_item, null);
        for(Page page : pages){
            View view = inflater.inflate(page.id, layout, false);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2);
            params.setMargins(page.isPadLeft ? marginPadPixels : 0, 0, page.isPadRight ? marginPadPixels : 0, 0);
            params.weight = 1;
            view.setLayoutParams(params);
            layout.addView(view);
        }
        return layout;
    }
    private void removeAllTabs()
    {
        ((ViewGroup)findViewById(com.galdetix.android.ui.R.id.pager_tabLayout)).removeAllViews();
    }

    /**
     * Always drops the first tab view. Only the tab count is kept in step with pageList, since
     * tabs are matched to pages by index.
     */
    private void removeTab()
    {
        ((ViewGroup)findViewById(com.galdetix.android.ui.R.id.pager_tabLayout)).removeViews(0, 1);
    }

    private void setCurrentTab(int index){
        // Out-of-range indexes are ignored; tab children are expected to be ImageViews.
        if(index < 0 || index > tabLayout.getChildCount()-1)return;
        if(currentTabView != null)
        {
            currentTabView.setSelected(false);
        }
        ImageView current = (ImageView)tabLayout.getChildAt(index);
        current.setSelected(true);
        currentTabView = current;
    }

    /**
     * Slides the old page out by one width and the new one in to x 0. For LEFT the new page starts
     * past the right edge: width 800 at screen x 0 starts at 800 and moves -800. For RIGHT it
     * starts at -width.
     */
    private void switchView(ViewGroup newView, DIRECTION direction){
        int startX = 0;
        int translation = 0;
        int loc[] = new int[2];
        getLocationOnScreen(loc);

        switch(direction){
            case LEFT: 
                translation = -getMeasuredWidth();
                startX = loc[0] + getMeasuredWidth();
                break;
            case RIGHT:
                translation = getMeasuredWidth();
                startX = -getMeasuredWidth();
                break;
        }
        
        // slide the old page out and drop it once the animation is done
        final View tempView = currentPageView;
        if(tempView != null){
            tempView.animate().translationXBy(translation).setListener(new AnimatorListenerAdapter() {
                @Override public void onAnimationEnd(Animator animation) {
                    removeView(tempView);
                }
            }).start();
        }
        currentPageView = newView;
        // Index 0 puts the page below the views inflated from pager_c4.
        addView(currentPageView,0);
        
        currentPageView.setX(startX);
        currentPageView.animate().translationXBy(-startX).start();
        setCurrentTab(currentPage);
    }

    /**
     * Helper method. Checks to see if this object's tab layout
     * has focus
     */
    public final boolean IsTabFocused()
    {
        // Also true when a child of the tab layout holds focus.
        return tabLayout.hasFocus();
    }

    /**
     * Adds a new page built from the given entries and makes the
     * first page the current one. Nothing is added if no entries are given.
     *
     * @param p the entries of the page
     */
    public void addPage(Page... p)
    {
        addPage(0, p);
    }

    /**
     * Getter method. Layout ids of the current page.
     *
     * @return the ids of the current page, or an empty list if there is no page
     **/
    public final ArrayList<Integer> getCurrentPageIDs()
    {
        // A new list on each call, so callers may change it freely.
        ArrayList<Integer> list = new ArrayList<Integer>();
        if(currentPage < 0)
        {
            return list;
        }else{
            for(Page p: pageList.get(currentPage)){
                list.add(p.id);
            }
        }
        return list;
    }

    /**
     * Getter method. The index of the current page.
     *
     * @return the current page index or -1 if there are no pages
     **/
    public final int getCurrentPageIndex()
    {
        return currentPage;
    }

    /**
     * Get the current page view.
     *
     * @return the view built for the current page
     */
    public final ViewGroup getCurrentPageView()
    {
        return currentPageView;
    }

    /**
     * Getter method. The entries of the current page.
     *
     * @return the current page or if there is no page it will return an empty list
     */
    public final ArrayList<Page> getCurrentPages()
    {
        if(currentPage < 0)
        {
            return new ArrayList<>();
        }else{
            // Returns the stored list itself, not a copy, so changes by the caller change the
            // page.
            return pageList.get(currentPage);
        }
    }

    /**
     * Used to retrieve the current pagemode settings.
     *
     * @return Bool value, True is page mode is turned on and false otherwise
     */
    public boolean getIsPageMode() {
        return isPageMode;
    }

    /**
     * Getter method. The size of our pageList list of views.
     *
     * @return the size of the list, will return 0 if nothing
     */
    public int getPageAmount() {
        return pageList.size();
    }

    /**
     * Getter method. The layout that holds and show tabs relatively
     * in the same order as the current tabs
     *
     * @return the tab layout
     */
    public ViewGroup getTabLayout() {
        return tabLayout;
    }
    /**
     * Pages the current page out and swaps the next one in, wrapping around at the ends
     *
     * @param direction the direction the page is going.
     */
    public void page(DIRECTION direction) {

        // With no page or one page there is nothing to switch to.
        if(pageList.size() <= 1){
            return;
        }
        switch (direction)
        {
            case RIGHT:
                if(currentPage == 0)
                {
                    currentPage = pageList.size() - 1;
                }
                else
                {
                    currentPage--;
                }
                break;
            case LEFT:
                if(currentPage == pageList.size()-1)
                {
                    currentPage = 0;
                }
                else
                {
                    currentPage++;
                }

                break;
        }

        if(pageListener != null && isNotify)
        {
            pageListener.onPrePage();
        }

        // onPostPage fires once the animation has started, not when it ends.
        switchView(buildPage(pageList.get(currentPage)), direction);

        if(pageListener != null && isNotify)
        {
            pageListener.onPostPage();
        }
    }

    /**
     * Removes all pages and tabs
     */
    public void removeAllPages() {
        if (pageList.size() <= 0) {
            return;
        }
        currentPage = -1;
        pageList.clear();
        removeAllTabs();

    }

    /**
     * Removes a page at the index; the first page is never removed
     *
     * @param pageIndex index to remove
     */
    public void removePage(int pageIndex) {
        if (pageList.size() <= 0) {
            return;
        }
        if(pageList.size() <= pageIndex)
        {
            return;
        }
        if (pageIndex <= 0) return;

        // If the current page or one before it is removed, the index moves back one; the shown view is not rebuilt.
        if(pageIndex <= currentPage)
        {
            currentPage = currentPage - 1 < 0 ? 0 : currentPage - 1;
        }
        pageList.remove(pageIndex);
        removeTab();
    }

    /**
     * Turns page mode on or off and shows or hides the main layout accordingly.
     * true for on, false for off.
     *
     * @param isOn
     */
    public void setIsPageMode(boolean isOn) {
        // SwipeListener ignores swipes while this is off.
        isPageMode = isOn;
        if(isPageMode)
        {
            mainLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            mainLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the pager listener
     *
     * @param listener
     */
    public void setPageListener(PageListener listener) {
        pageListener = listener;
    }

    /**
     * Stops notifying the page listener of paging.
     */
    public void turnOffListeners() {
        isNotify = false;
    }

    public void turnOnListeners() {
        isNotify = true;
    }

    /**
     * Adds a new page built from the given entries. Nothing is added if no entries are given.
     *
     * @param id the index of the page to make current, if it is in range
     * @param page the entries of the page
     */
    public void addPage(int id, Page... page)
    {
        if(page == null || page.length <= 0)
        {
            return;
        }
        ArrayList<Page> views = new ArrayList<>(page.length);
        for(Page i : page){
            views.add(i);
        }
        pageList.add(views);
        addTab();

        // Through addPage(Page...) id is 0. Only the first call builds a view; later calls just
        // add a tab, because page 0 is already current.
        if(pageList.size() > id && id >= 0)
        {
            setCurrentPage(id);
        }
    }

    /**
     * Sets the current page with the pagelistener events.
     *
     * @param index the index to move to
     */
    public ViewGroup setCurrentPage(int index)
    {
        if (pageList.size() == 0 || pageList.size() <= index || index < 0)
        {
            Log.d("SLC", C4CellViewPager.class.getSimpleName() + ": PageIndex is out of range");
            return currentPageView;
        }

        // Asking for the page already shown rebuilds nothing and fires no listener events.
        if(index == currentPage) return currentPageView;

        currentPage = index;

        if(currentPage < 0)
        {
            currentPage = 0;
        }
        else if (currentPage > pageList.size())
        {
            currentPage = pageList.size() - 1;
        }

        if(pageListener != null && isNotify)
        {
            pageListener.onPrePage();
        }

        // Unlike page(), the view is swapped at once, with no animation.
        if(currentPageView != null)
        {
            removeView(currentPageView);
        }
        currentPageView = buildPage(pageList.get(index));
        addView(currentPageView, 0);

        setCurrentTab(currentPage);

        if(pageListener != null && isNotify)
        {
            pageListener.onPostPage();
        }
        return currentPageView;
    }
}
