package com.galdetix.listenandwatch.ui.mediaservice.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.galdetix.bus.BusProvider;
import com.galdetix.commonui.util.UiUtils;
import com.galdetix.listenandwatch.R;
import com.galdetix.listenandwatch.ui.mediaservice.fragment.ISplitScreenFragment;
import com.galdetix.listenandwatch.ui.mediaservice.fragment.RecyclerScreenBaseFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

/**
 * Custom Layout that shows a grouping of Fragments containers in a row.
 * The last fragment in the list is shown in the right page; if pages == 2 the fragment before it may be shown in the left page.
 *
 * If the ids of each FragmentContainer match the original container ids we should be able to load all of the fragments back from the fragment manager using their tags.
 *
 * Note FragmentContainer ids are container positions starting at 1; fragment tags combine the pager id and the container id.
 *
 */
public class SplitScreenPager extends LinearLayout
{
    /* Defaults */
    public static final int    PAGE_MODE_FULL           = 1;
    public static final int    PAGE_MODE_SPLIT_MAIN     = 2;
    public static final int    PAGE_MODE_SPLIT_SECONDARY= 3;
    public static final int    DEFAULT_DIVIDER_COLOR    = Color.BLACK;
    public static final float  DEFAULT_DIVIDER_WIDTH    = 0.0f;
    public static final int    DEFAULT_DIVIDER_DRAWABLE_ID  = 0;
    /**
     * Weight of the left page; the right page gets 1 - 0.6667 = 0.3333 of the pager's weight sum
     * of 1.0.
     */
    private static final float SPLIT_WIDTH              = .6667f;
    /**
     * Upper bound for visiblePages, so numPagesToShow never returns more than two.
     */
    private static final int   MAX_PAGES                = 2;
    /**
     * Tags take the form prefix, pager id, then container id. For example, pager id 7 and
     * container 2 give "LAW_SPLIT_SCREEN_PAGER:7:2".
     */
    private static final String FRAGMENT_TAG_PREFIX     = "LAW_SPLIT_SCREEN_PAGER:";

    /**
     * Pager state and configuration.
     */
    int visiblePages = 1;
    AttributeSet      attrs   = null;
    Context           context = null;
    FragmentManager   fragmentManager = null;
    List<PageFragment> pageFragmentList = null;
    float             dividerWidth = DEFAULT_DIVIDER_WIDTH;
    int               dividerColor = DEFAULT_DIVIDER_COLOR;
    int               dividerDrawableId= DEFAULT_DIVIDER_DRAWABLE_ID;

    /**
     * Class to associate a fragment and its container id in the layout.
     */
    public class PageFragment
    {
        private Fragment fragment = null;
        private int      containerId = 0;
        private View lastFocus = null;

        public PageFragment(Fragment fragment, int containerId) {
            this.fragment = fragment;
            this.containerId = containerId;
        }

        public int getContainerId()
        {
            return containerId;
        }

        public Fragment getFragment()
        {
            return fragment;
        }
    }

    /**
     * SplitScreenPager constructor
     * @param context Context used to create pager
     * @param attrs Attributes of layout
     */
    public SplitScreenPager(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
        this.attrs   = attrs;

        getCustomXmlAttributes(context, attrs);
        // Child weights are fractions of this sum, so 0.6667 and 0.3333 split the width roughly
        // two to one.
        setWeightSum(1.0f);
    }

    /**
     * Add fragment at the specified pager container number
     * @param fragment Fragment to add
     * @param containerPosition container (page #) to add fragment
     */
    private void addFragmentToContainer(Fragment fragment, int containerPosition)
    {
        // Container ids start at 1 while child indexes start at 0, so container 3 is child 2. The
        // child at that index must be a FragmentContainer.
        FragmentContainer container = (FragmentContainer) this.getChildAt(containerPosition - 1);
        container.addFragmentToContainer(fragment);
    }

    /**
     * A class to represent a view of fragment contents of the pager.
     * Each fragment gets an associated container view that is added to the pager.
     * repsonible for drawing the divider as well as weighing itself appropriately.
     */
    public class FragmentContainer extends LinearLayout
    {
        private int containerId;
        private Context context;
        LinearLayout divider = null;

        public FragmentContainer(Context context, AttributeSet attrs, int containerId)
        {
            super(context, attrs);

            this.context = context;
            this.containerId = containerId;

            // The fragment area is added before the divider, which keeps the divider to the right
            // of the content.
            layout();
            createFragmentContainer();
            createDivider();
        }

        /**
         * Create this container's divider.
         */
        private void createDivider()
        {
            if (dividerWidth > 0)
            {
                divider = new LinearLayout(context);

                // The pixel width is truncated, so 2.7 becomes 2. A width between 0 and 1 passes
                // the check above but gives a zero-width divider.
                int width = (int) dividerWidth;
                LayoutParams params = new LayoutParams(width, LayoutParams.MATCH_PARENT);
                params.gravity = Gravity.RIGHT;

                divider.setLayoutParams(params);
                divider.setBackgroundColor(dividerColor);

                // When a drawable is given, it replaces the plain color background set above.
                if (dividerDrawableId != DEFAULT_DIVIDER_DRAWABLE_ID)
                {
                    divider.setBackground(getResources().getDrawable(dividerDrawableId));
                }

                this.addView(divider);
            }
        }

        /**
         * Create fragment container and add it to this container.
         */
        private void createFragmentContainer()
        {
            LinearLayout fragmentContainer = new LinearLayout(context);
            // With zero width and weight 1, the fragment area takes whatever width the divider
            // leaves.
            LayoutParams params = new LayoutParams(0, LayoutParams.MATCH_PARENT);
            params.gravity = Gravity.RIGHT;
            params.weight = 1.0f;
            fragmentContainer.setLayoutParams(params);
            // The fragment transaction uses this view id as its container, so this view must be in
            // the hierarchy before a fragment is added to it.
            fragmentContainer.setId(containerId);

            this.addView(fragmentContainer);
        }

        /**
         * Lay out this container.
         */
        private void layout()
        {
            this.setOrientation(LinearLayout.HORIZONTAL);
            this.setGravity(Gravity.RIGHT);
            this.setWeightSum(1.0f);
        }

        /**
         * Add a fragment to this container.
         * @param fragment Fragment to add.
         */
        public void addFragmentToContainer(Fragment fragment)
        {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // This is the same tag that loadFragmentsFromBackStack looks up, so the fragment can
            // be found again when the pager is rebuilt.
            String fragmentTag = makeFragmentTag(containerId);
            transaction.add(containerId, fragment, fragmentTag);
            transaction.commit();
        }

        public int getContainerId() { return this.containerId; }

        public void setDividerVisibility(int visibilityState)
        {
            if (divider != null)
            {
                divider.setVisibility(visibilityState);
            }
        }
    }

    /**
     * Load the provided custom xml attributes.
     * @param context Context
     * @param attrs AttributeSet
     */
    private void getCustomXmlAttributes(Context context, AttributeSet attrs)
    {
        int pagesTotal = 1;

        // If the attribute or array is missing, the pager keeps one page; setVisiblePages then
        // clamps the value to 1..MAX_PAGES.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.two_page_pager);

        if (typedArray != null)
        {
            pagesTotal = typedArray.getInt(R.styleable.two_page_pager_pages, 1);
            // A TypedArray must be recycled once its values are read.
            typedArray.recycle();
        }

        setVisiblePages(pagesTotal);
    }

    private void loadFragmentsFromBackStack()
    {
        boolean shouldAttach = false;

        // Drop any pages already held so reloaded pages are not appended after them.
        if (pageFragmentList != null && pageFragmentList.size() > 0)
        {
            removeFragmentsAfterIndexWithoutSettingCurrentItem(0);
        }

        // Scanning starts at container 1 and stops at the first missing tag. Container ids must
        // therefore be contiguous; a gap hides every fragment after it.
        int containerId = 1;

        String fragmentTag = makeFragmentTag(containerId);
        Fragment containerFragment = fragmentManager.findFragmentByTag(fragmentTag);

        while (containerFragment != null)
        {
            // Only the container view and list entry are created here; the fragment already exists
            // in the manager, so it is not added again.
            this.addFragment(containerFragment, containerId);
            containerId++;
            fragmentTag = makeFragmentTag(containerId);
            containerFragment = fragmentManager.findFragmentByTag(fragmentTag);
            shouldAttach = true;
        }

        // If no fragment was found, there is nothing to attach or lay out.
        if (shouldAttach)
        {
            attachFragments();
            setCurrentItem();
        }
    }

    /**
     * Constructs a fragment tag. We use the convention of adding the pagers id and the pagers container id. This should guarantee unique tags
     * @param containerId container id
     * @return fragment tag
     */
    private String makeFragmentTag(int containerId) {
        // The pager's id is part of the tag, so it must be set before fragments are added or
        // reloaded. Two pagers with the same id would produce the same tags.
        return FRAGMENT_TAG_PREFIX + getId() + ":" + containerId;
    }

    /**
     * Removes the fragment at the specified index and any fragments after the specified index.
     * @param index Index of fragment to remove
     */
    private void removeFragmentsAfterIndexWithoutSettingCurrentItem(int index)
    {
        List<PageFragment> itemsToRemove = new ArrayList<>();

        // An index out of range, or no list, removes nothing.
        if (pageFragmentList != null && index >= 0 && index < pageFragmentList.size())
        {
            // Collect list of objects to remove
            ListIterator<PageFragment> iterator = pageFragmentList.listIterator(index);

            while (iterator.hasNext()) {
                itemsToRemove.add(iterator.next());
                iterator.remove();
            }

            // Remove them from backing store
            FragmentTransaction transaction = fragmentManager.beginTransaction();

            for (PageFragment f : itemsToRemove) {
                // All removed fragments are handled in a single transaction.
                transaction.remove(f.getFragment());
            }

            transaction.commit();

            // Remove from view
            for (int i=itemsToRemove.size()- 1; i >= 0; i--)
            {
                PageFragment f = itemsToRemove.get(i);

                Fragment fragment = f.getFragment();

                if (fragment instanceof ISplitScreenFragment)
                {
                    ISplitScreenFragment splitScreenFragment = (ISplitScreenFragment) fragment;
                    // A position of -1 marks the fragment as no longer placed in the pager.
                    splitScreenFragment.setPagerPosition(-1);
                }

                this.removeViewAt(f.getContainerId() - 1);
            }
        }
    }

    /**
     * Add a fragment after the current pages.
     *
     * @param clearStack remove all existing fragments first
     * @return index of the added fragment
     */
    public int addFragment(Fragment fragment, boolean clearStack)
    {
        if (clearStack)
        {
            // Index 0 removes every page.
            removeFragmentsAfterIndexWithoutSettingCurrentItem(0);
        }
        // Passing 0 requests the next container id, childCount + 1. The container view is created
        // before the fragment is placed into it.
        int containerId = addFragment(fragment, 0);
        addFragmentToContainer(fragment, containerId);

        // Lay out again after the list grows so the new fragment becomes the right page.
        setCurrentItem();
        // The depth passed here is the list size after the add.
        BusProvider.getBus().post(new SplitScreenPager.StackChanged(pageFragmentList.size(), fragment));

        // This is the 0-based list index, one less than the container id while ids are contiguous.
        return  this.pageFragmentList.size() - 1;
    }

    /**
     * Create a container for the fragment within the pager and append the fragment to the List<fragment> list
     * @param fragment Fragment to add
     * @param index container id to use, or 0 or less for the next one
     */
    private int addFragment(Fragment fragment, int index)
    {
        FragmentContainer fragmentContainer = createFragmentContainer(index);
        int containerId = fragmentContainer.getContainerId();

        if (pageFragmentList == null){
            pageFragmentList = new ArrayList<PageFragment>();
        }

        PageFragment pageFragment = new PageFragment(fragment, containerId);
        pageFragmentList.add(pageFragment);

        return containerId;
    }

    /**
     * Create fragment view container and add to this pager.
     * @param index container id to use, or 0 or less for the next one
     * @return Fragment Container created and added to this pager.
     */
    private FragmentContainer createFragmentContainer(int index)
    {
        // For example, with two children an index of 0 gives id 3. A positive index is used as is,
        // as when reloading.
        int id = index <= 0 ? this.getChildCount() + 1: index;

        FragmentContainer fragmentContainer = new FragmentContainer(context, attrs, id);

        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        fragmentContainer.setLayoutParams(params);

        this.addView(fragmentContainer);

        return fragmentContainer;
    }

    /**
     * Allow synchronized detaching of fragments.
     */
    public void detachFragments()
    {
        if (pageFragmentList != null)
        {
            // One transaction covers all pages; pages already detached are skipped.
            FragmentTransaction transaction = fragmentManager.beginTransaction();

            for (PageFragment f : pageFragmentList)
            {
                Fragment fragment = f.getFragment();
                if (!fragment.isDetached())
                    transaction.detach(fragment);
            }

            transaction.commit();
        }
    }

    /**
     * Allow synchronized fragment attaching.
     */
    public void attachFragments()
    {
        if (pageFragmentList != null)
        {
            // Only detached pages are reattached, all in one transaction.
            FragmentTransaction transaction = fragmentManager.beginTransaction();

            for (PageFragment f : pageFragmentList)
            {
                Fragment fragment = f.getFragment();
                if (fragment.isDetached())
                    transaction.attach(fragment);
            }

            transaction.commit();
        }
    }

    public int getFragmentCount() { return pageFragmentList != null ? pageFragmentList.size() : 0; }

    /**
     * Retrieve fragment of page at specified index. Assumes index is 0 based.
     *
     * @param pageIndex index of page to retrieve.
     * @return Fragment
     */
    public Fragment getPageAt(int pageIndex)
    {
        Fragment fragment = null;

        if (pageIndex >= 0 && pageIndex < this.getFragmentCount())
        {
            PageFragment pageFragment = pageFragmentList.get(pageIndex);
            fragment = pageFragment.getFragment();
        }

        return fragment;
    }

    public Fragment getLeftPage()
    {
        Fragment leftPage = null;

        // A left page exists only when split screen is allowed and at least two fragments are
        // held; it is the second to last fragment.
        if (numPagesToShow() > 1)
        {
            if (getFragmentCount() > 1)
            {
                leftPage = pageFragmentList.get(pageFragmentList.size() - 2).getFragment();
            }
        }

        return leftPage;
    }

    public Fragment getRightPage()
    {
        Fragment rightPage = null;

        if ( getFragmentCount() > 0)
        {
            rightPage = pageFragmentList.get(pageFragmentList.size() - 1).getFragment();
        }

        return rightPage;
    }

    /**
     * Calculate the number of pages(fragment containers) to show based on the number of fragments in the pagerFragmentList.
     * @return number of fragment containers to show (1 or MAX_PAGES)
     */
    protected int numPagesToShow()
    {
        // Start from visiblePages, capped at MAX_PAGES.
        int maxPages = visiblePages >= MAX_PAGES ? MAX_PAGES : visiblePages;

        if (pageFragmentList != null && pageFragmentList.size() > 0)
        {
            int topIndex = pageFragmentList.size() - 1;
            // Only the last two fragments are checked, or the single one when the list holds one.
            // If either refuses split screen, only one page is shown.
            int bottomIndex = topIndex -1 < 0 ? 0 : topIndex -1;

            for (int i=bottomIndex; i <= topIndex; i++)
            {
                Fragment fragment = pageFragmentList.get(i).getFragment();

                if (allowSplitScreen(fragment) == false)
                {
                    maxPages = 1;
                }
            }
        }

        return maxPages;
    }

    /**
     * Set the visibility and layout of each page
     */
    private void setCurrentItem()
    {
        if (pageFragmentList != null)
        {
            int pagesToShow = numPagesToShow();

            for (PageFragment pageFragment : pageFragmentList)
            {
                LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                // Despite the name, this is a 0-based child index: container id 1 is child 0.
                int containerId = pageFragment.getContainerId() - 1;
                FragmentContainer container = (FragmentContainer) this.getChildAt(containerId);
                Fragment fragment = pageFragment.getFragment();

                if (container != null)
                {
                    // Branches are tried in order, so a single fragment always takes the full
                    // width even when split screen is allowed.
                    if (pageFragmentList.size() == 1)
                    {
                        // If there is one page it always takes up full width
                        params.weight = 1.0f;
                        container.setLayoutParams(params);
                        container.setDividerVisibility(LinearLayout.GONE);

                        if (fragment instanceof ISplitScreenFragment)
                        {
                            ((ISplitScreenFragment) fragment).setPageMode(PAGE_MODE_FULL);
                        }
                    }
                    else if (pagesToShow == 1 && containerId == pageFragmentList.size() - 1)
                    {
                        // If only one page is shown, the last page takes up full width
                        params.weight = 1.0f;
                        container.setLayoutParams(params);
                        container.setDividerVisibility(LinearLayout.GONE);

                        if (fragment instanceof ISplitScreenFragment)
                        {
                            ((ISplitScreenFragment) fragment).setPageMode(PAGE_MODE_FULL);
                        }
                    }
                    else if (pagesToShow > 1 && containerId == pageFragmentList.size() - 1)
                    {
                        // If there are more than one page, the right page is set to take about 1/3 the width
                        params.weight = 1.0f - SPLIT_WIDTH;
                        container.setLayoutParams(params);
                        container.setDividerVisibility(LinearLayout.GONE);

                        if (fragment instanceof ISplitScreenFragment)
                        {
                            ((ISplitScreenFragment) fragment).setPageMode(PAGE_MODE_SPLIT_MAIN);
                        }
                    }
                    else if (pagesToShow > 1 && containerId == pageFragmentList.size() - visiblePages)
                    {
                        // If there are more than one page, the left page is set to take about 2/3 the width
                        params.weight = SPLIT_WIDTH;
                        container.setLayoutParams(params);
                        container.setDividerVisibility(LinearLayout.VISIBLE);

                        if (fragment instanceof ISplitScreenFragment)
                        {
                            ((ISplitScreenFragment) fragment).setPageMode(PAGE_MODE_SPLIT_SECONDARY);
                        }
                    }

                    // Show only the last pages that fit, hide the others
                    if (containerId >= pageFragmentList.size() - pagesToShow)
                    {
                        container.setVisibility(LinearLayout.VISIBLE);
                    }
                    else
                    {
                        container.setVisibility(LinearLayout.GONE);
                        container.setDividerVisibility(LinearLayout.GONE);
                    }

                }
            }
        }
    }

    protected boolean allowSplitScreen(Fragment fragment)
    {
        // Fragments that do not implement ISplitScreenFragment allow split screen.
        boolean allowSplitScreen = true;

        if (fragment instanceof ISplitScreenFragment)
        {
            ISplitScreenFragment splitScreenFragment = (ISplitScreenFragment) fragment;
            allowSplitScreen = splitScreenFragment.allowSplitScreen();
        }

        return allowSplitScreen;
    }

    public void removeFragmentsAfter(int index)
    {
        removeFragmentsAfterIndexWithoutSettingCurrentItem(index);
        // The removal helper leaves weights and visibility unchanged, so the layout is recomputed
        // here.
        setCurrentItem();

        // This is -1 when no pages remain. In that case focus does not move and the fragment
        // passed on stays null.
        int lastPosition = getFragmentCount() > 0 ? this.getFragmentCount() - 1: -1;
        Fragment fragment = null;

        if (lastPosition != -1)
        {
            PageFragment pageFragment = pageFragmentList.get(lastPosition);

            if (pageFragment != null)
            {
                fragment = pageFragment.getFragment();

                // Focus moves only while UiUtils.isOnScreen() reports true.
                if (UiUtils.isOnScreen())
                {
                    // Move focus to the page that is now on top
                    if (fragment instanceof RecyclerScreenBaseFragment)
                    {
                        ((RecyclerScreenBaseFragment) fragment).requestFocusToSelected();
                    }
                    else if (fragment.getView() != null)
                    {
                        fragment.getView().requestFocus();
                    }
                }
            }
        }

        BusProvider.getBus().post(new SplitScreenPager.StackChanged(getFragmentCount(), fragment));
    }

    /**
     * Set the number of pages this pager will allow for display.
     * The value is bound between 1 and MAX_PAGES.
     * @param visiblePages number of pages
     */
    public void setVisiblePages(int visiblePages) {

        // Values are clamped to 1..MAX_PAGES, so 0 becomes 1 and 5 becomes 2.
        this.visiblePages = visiblePages;

        if (this.visiblePages < 1)
        {
            this.visiblePages = 1;
        }

        if (this.visiblePages > MAX_PAGES)
        {
            this.visiblePages = MAX_PAGES;
        }
    }

    /**
     * Sets the width of the divider widget in pixels.
     * 0.0 means no divider.
     * Defaults to DEFAULT_DIVIDER_WIDTH.
     * This value is only used when containers are created.
     * @param dividerWidth float divider width
     */
    public void setDividerWidth(float dividerWidth) {
        this.dividerWidth = dividerWidth;
    }

    /**
     * Sets the color of the divider widget as an integer value.
     * Defaults to DEFAULT_DIVIDER_COLOR.
     * This value is only used when containers are created.
     * @param dividerColor Color of divider
     */
    public void setDividerColor(int dividerColor) {
        this.dividerColor = dividerColor;
    }

    /**
     * Sets the drawable id of the drawable used to style the divider.
     * Defaults to DEFAULT_DIVIDER_DRAWABLE_ID
     * This value is only used when containers are created.
     * @param dividerDrawableId int
     */
    public void setDividerDrawableId(int dividerDrawableId) {
        this.dividerDrawableId = dividerDrawableId;
    }

    /**
     * Used to set the fragment manager that is used to access the fragment working stack(backstack).
     * This will set up the pager by loading previously added fragments from the fragment manager.
     * @param fragmentManager FragmentManager
     */
    public void setFragmentManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
        // The manager is used immediately, so the pager id must already be set. This call must
        // also come before addFragment and the attach and detach methods, which all use
        // fragmentManager.
        loadFragmentsFromBackStack();
    }

    /**
     * Class used to post on bus that the fragment working stack(backstack) has changed.
     */
    public static class StackChanged {

        /**
         * Depth is the page count after the change.
         */
        int mDepth = 0;
        Fragment fragment;

        public StackChanged(int depth, Fragment fragment) {
            mDepth = depth;
            this.fragment = fragment;
        }

        /**
         * depth of the stack
         * @return int
         */
        public int getDepth() {
            return mDepth;
        }

        public Fragment getFragment() {
            return fragment;
        }
    }
}
