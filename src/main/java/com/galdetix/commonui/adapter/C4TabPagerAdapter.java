/*
 * Backs a tabbed pager with a list of tab items while keeping track of which tab is selected.
 * Pages themselves are empty placeholder fragments, and real tab content is driven through
 * OnTabClicked callbacks such as C4FragmentOnTabClicked. setSelectedTab opens one fragment
 * transaction for each click. It first tells the outgoing tab's callback, and the activity if it
 * implements OnTabClicked, that the tab was unselected. It then tells the same listeners that the
 * new tab was selected, or reports a reselect when the same tab is clicked again. Tag lookups
 * return INVALID when nothing matches.
 */
package com.galdetix.commonui.adapter;

import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.FragmentPagerAdapter;
import android.text.TextUtils;

import com.galdetix.commonui.fragment.EmptyPagerFragment;
import com.galdetix.commonui.objects.C4TabItem;

import java.util.List;

public class C4TabPagerAdapter extends FragmentPagerAdapter {
    public interface OnTabClicked {
        public void onTabSelected(C4TabItem tab, FragmentTransaction transaction);
        public void onTabUnselected(C4TabItem tab, FragmentTransaction transaction);
        public void onTabReselected(C4TabItem tab, FragmentTransaction transaction);
    }
    /**
     * Sentinel returned by the position lookups when no tab matches; being negative, it cannot be
     * mistaken for a list index.
     */
    private static final int INVALID = -999;
    private C4TabItem mSelectedTab;
    private FragmentActivity mActivity;
    private List<C4TabItem> mTabList;
    private boolean mShowIcons;
    private String mDefaultTabTag;

    public C4TabPagerAdapter(FragmentActivity activity, List<C4TabItem> tabList, boolean showIcons, String defaultTabTag) {
        super(activity.getSupportFragmentManager());
        mActivity = activity;
        mTabList = tabList;
        mShowIcons = showIcons;
        mDefaultTabTag = defaultTabTag;
    }

    /**
     * @return position in mTabList that corresponds with the default
     *      tab tag. INVALID is returned if the default tab is
     *      null or empty string, or the default tab is not in the
     *      list of tabs.
     */
    public int defaultTabPosition() {
        // A null or empty default tag skips the search entirely.
        if (TextUtils.isEmpty(mDefaultTabTag)) {
            return INVALID;
        }

        for (int i=0; i<getCount(); ++i) {
            C4TabItem item = getTabItem(i);
            // The first matching tag wins, so with duplicate tags the lowest index is returned.
            if (item != null && item.getTag().equals(mDefaultTabTag)) {
                return i;
            }
        }

        return INVALID;
    }

    public FragmentActivity getActivity() {
        return mActivity;
    }

    public String getBadgeText(int position) {
        return getTabItem(position).getBadgeText();
    }

    @Override
    public int getCount() {
        return mTabList.size();
    }

    public Drawable getIcon(int position) {
        return getTabItem(position).getIcon();
    }

    @Override
    public Fragment getItem(int position) {
        // Every position gets a fresh EmptyPagerFragment that knows only its index; the tab item's
        // data is not used here.
        return EmptyPagerFragment.newInstance(position);
    }

    public C4TabItem getItemByTag(String tag) {
        for (int i=0; i<getCount(); ++i) {
            C4TabItem item = getTabItem(i);
            if (item != null && item.getTag().equals(tag)) {
                return item;
            }
        }

        return null;
    }

    public String getItemTag(int position) {
        return getTabItem(position).getTag();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mTabList.get(position).getTitle();
    }

    public C4TabItem getSelectedTab() {
        return mSelectedTab;
    }

    public C4TabItem getTabItem(int position) {
        return mTabList.get(position);
    }

    /**
     * @return position of the tab that contains the tag, or
     *      else INVALID if the tag is null or not found.
     */
    public int getTabPositionByTag(String tag) {
        if (TextUtils.isEmpty(tag)) {
            return INVALID;
        }

        for (int i=0; i<getCount(); ++i) {
            // Unlike getItemByTag and defaultTabPosition, this loop has no null check on the list
            // entry.
            C4TabItem tab = mTabList.get(i);
            if (tab.getTag().equals(tag)) {
                return i;
            }
        }
        return INVALID;
    }

    public String getTitle(int position) {
        return getTabItem(position).getTitle();
    }

    public String getUrl(int position) {
        return getTabItem(position).getUrl();
    }

    /**
     * The position is mapped straight to its list entry, so an out-of-range position throws from
     * List.get before any callback runs.
     */
    public void onTabClicked(int position) {
        setSelectedTab(getTabItem(position));
    }

    /**
     * Passing null while a tab is selected unselects the current tab and leaves mSelectedTab null.
     * For each event the item's own callback runs before the activity listener, and all of them
     * share the transaction ft.
     */
    public void setSelectedTab(C4TabItem selectedTab) {
        C4TabItem tab = selectedTab;
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        // Tab switches are kept off the back stack; a callback that calls addToBackStack on ft
        // would throw IllegalStateException.
        ft.disallowAddToBackStack();
        // This is a reference comparison, so a different C4TabItem object with the same tag counts
        // as a new selection.
        if (mSelectedTab == tab) {
            if (mSelectedTab != null) {
                OnTabClicked callback = mSelectedTab.getCallback();
                if (callback != null) {
                    callback.onTabReselected(mSelectedTab, ft);
                }
                if (mActivity instanceof OnTabClicked) {
                    OnTabClicked listener = (OnTabClicked) mActivity;
                    listener.onTabReselected(mSelectedTab, ft);
                }
            }
        } else {
            if (mSelectedTab != null) {
                OnTabClicked callback = mSelectedTab.getCallback();
                if (callback != null) {
                    callback.onTabUnselected(mSelectedTab, ft);
                }
                if (mActivity instanceof OnTabClicked) {
                    OnTabClicked listener = (OnTabClicked) mActivity;
                    listener.onTabUnselected(mSelectedTab, ft);
                }
            }
            // The field is updated between the unselect and select calls, so select listeners that
            // call getSelectedTab already see the new tab.
            mSelectedTab = tab;
            if (mSelectedTab != null) {
                OnTabClicked callback = mSelectedTab.getCallback();
                if (callback != null) {
                    callback.onTabSelected(mSelectedTab, ft);
                }
                if (mActivity instanceof OnTabClicked) {
                    OnTabClicked listener = (OnTabClicked) mActivity;
                    listener.onTabSelected(mSelectedTab, ft);
                }
            }
        }
        // The commit only happens if a callback added operations; a reselect handled by
        // C4FragmentOnTabClicked adds none, so no empty transaction is committed.
        if (!ft.isEmpty()) {
            ft.commit();
        }
    }

    public boolean showIcons() {
        return mShowIcons;
    }

    public void updateItemBadge(String tag, String badge) {
        for (int i=0; i<getCount(); ++i) {
            if (getTabItem(i).getTag().equals(tag)) {
                getTabItem(i).setBadgeText(badge);
                // Only the first tab with the tag is updated, and an unknown tag changes nothing
                // and triggers no refresh.
                notifyDataSetChanged();
                break;
            }
        }
    }
}
