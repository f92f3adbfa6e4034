/*
 * Hosts a SplitScreenPager that holds a stack of page fragments, and buffers pages added before
 * the pager view exists. Because the fragment is retained across configuration changes, the buffer
 * and replace flag persist until onCreateView inflates the layout, gives the pager the fragment
 * manager and replays the buffered pages. While there is no pager, the page queries return 0 or
 * null and removals do nothing. Pages are detached on pause and attached again on resume. Back
 * navigation trims pages only while more than one page is present.
 */
package com.galdetix.listenandwatch.ui.mediaservice.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galdetix.commonui.activity.NavigationActivity;
import com.galdetix.listenandwatch.R;
import com.galdetix.listenandwatch.ui.mediaservice.view.SplitScreenPager;

import java.util.ArrayList;
import java.util.List;

public class PagerFragment extends Fragment 
{
    public static final String PAGER_FRAGMENT_TAG = "PagerFragment_PagerFragmentTag";
    /**
     * Pages added while the pager is null, kept in order of addition; set back to null once they
     * are replayed.
     */
    private List<Fragment> pageSavedFragmentList = null;
    /**
     * Set by a replacing add. During replay it applies only to the first buffered page, which
     * clears the pager's existing pages; the later buffered pages are then appended.
     */
    private boolean removeSavedFragments = false;

    private String mDisplayMode = "list";
    
    private SplitScreenPager splitScreenPager = null;

    //***************************** PUBLIC METHODS ******************************//

    public PagerFragment() 
    {
        this.setRetainInstance(true);
    }

    public void addPageFragment(Fragment newPageFragment, boolean replaceExisting) 
    {
        // A replacing add throws away pages buffered earlier, since they would be cleared anyway.
        if (replaceExisting == true) 
        {
            if (pageSavedFragmentList != null) 
            {
                pageSavedFragmentList.clear();
                pageSavedFragmentList = null;
            }
            removeSavedFragments = true;
        }

        FragmentActivity activity = getActivity();
        
        // Focus is held on a NavigationActivity before the page set changes.
        if (activity instanceof NavigationActivity) 
        {
            NavigationActivity nav = (NavigationActivity) activity;
            nav.holdFocus();
        }

        if (splitScreenPager != null) 
        {
            addFragment(newPageFragment, replaceExisting);
        } 
        else 
        {
            // No pager yet, so the page waits here until onCreateView replays it.
            if (pageSavedFragmentList == null) 
            {
                pageSavedFragmentList = new ArrayList<Fragment>();
            }
            pageSavedFragmentList.add(newPageFragment);
        }
    }
    
    public int getFragmentCount() 
    {
        int count = 0;
        if (splitScreenPager != null) 
        {
            count = splitScreenPager.getFragmentCount();
        }
        return count;
    }

    public Fragment getLeftPage() 
    {
        Fragment leftPage = null;
        if (splitScreenPager != null) 
        {
            leftPage = splitScreenPager.getLeftPage();
        }
        return leftPage;
    }

    public Fragment getRightPage() 
    {
        Fragment rightPage = null;
        if (splitScreenPager != null) 
        {
            rightPage = splitScreenPager.getRightPage();
        }
        return rightPage;
    }

    public Fragment getPageAt(int pageIndex) 
    {
        /*
         * Return the page based on index position e.g. start counting at 0
         */
        Fragment page = null;
        if (splitScreenPager != null) 
        {
            page = splitScreenPager.getPageAt(pageIndex);
        }
        return page;
    }

    /**
     * fragmentCount is one less than the page count. With 3 pages, removeFragmentsAfter(2) is
     * called and true is returned. With 1 page or no pager the value is 0, nothing is removed and
     * false is returned.
     */
    public boolean handleNavBackClicked() 
    {
        boolean handled = false;
        int fragmentCount = 0;
        if (splitScreenPager != null) 
        {
            fragmentCount = splitScreenPager.getFragmentCount() - 1;
            if (fragmentCount > 0) 
            {
                FragmentActivity activity = getActivity();
                if (activity instanceof NavigationActivity) 
                {
                    NavigationActivity nav = (NavigationActivity) activity;
                    nav.holdFocus();
                }
                splitScreenPager.removeFragmentsAfter(fragmentCount);
            }
        }
        if (fragmentCount > 0) 
        {
            handled = true;
        }
        return handled;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
        View view = inflater.inflate(R.layout.law_msp_pager_fragment, container, false);

        if (view != null)
        {
            splitScreenPager = (SplitScreenPager) view.findViewById(R.id.law_split_screen_pager);
            // A divider width of 0 places the pages side by side with no gap.
            splitScreenPager.setDividerWidth(0.0F);

            FragmentManager fm = getFragmentManager();
            // The pager gets the fragment manager before any buffered page is replayed into it.
            splitScreenPager.setFragmentManager(fm);

            // The buffer is cleared after the replay, so a later onCreateView does not add the
            // same pages again.
            if (pageSavedFragmentList != null && splitScreenPager != null) 
            {
                for (Fragment pageFragment : pageSavedFragmentList) 
                {
                    addFragment(pageFragment, removeSavedFragments);
                    removeSavedFragments = false;
                }
                pageSavedFragmentList = null;
            }
        }
        return view;
    }

    @Override
    public void onPause() 
    {
        super.onPause();
        if (splitScreenPager != null) 
        {
            // Detaching on pause and attaching on resume ties the hosted pages to this fragment's
            // visible lifetime.
            splitScreenPager.detachFragments();
        }
    }

    @Override
    public void onResume() 
    {
        super.onResume();
        if (splitScreenPager != null) 
        {
            splitScreenPager.attachFragments();
        }
    }

    public void removePagesAfter(int pageIndex) 
    {
        // A negative index is clamped to 0; for example, -1 becomes removeFragmentsAfter(0).
        if (pageIndex < 0) 
        {
            pageIndex = 0;
        }
        if (splitScreenPager != null) 
        {
            splitScreenPager.removeFragmentsAfter(pageIndex);
        }
    }
    
    //***************************** PRIVATE METHODS ******************************//


    private void addFragment(Fragment newPageFragment, boolean removeExisting) 
    {
        // The pager returns the new page's position, and pages that implement ISplitScreenFragment
        // are told that position.
        int newFragmentPagerPosition = splitScreenPager.addFragment(newPageFragment, removeExisting);
        if (newPageFragment instanceof ISplitScreenFragment) 
        {
            ISplitScreenFragment splitScreenFragment = (ISplitScreenFragment) newPageFragment;
            splitScreenFragment.setPagerPosition(newFragmentPagerPosition);
        }
    }
}
