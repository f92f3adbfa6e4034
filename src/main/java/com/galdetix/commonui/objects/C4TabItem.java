/*
 * A mutable description of one tab: tag, title, icon, URL, badge text, visibility and an optional
 * OnTabClicked callback from C4TabPagerAdapter. The constructor takes everything except
 * visibility, which starts true and changes only through its setter.
 */
package com.galdetix.commonui.objects;

import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;

import com.galdetix.commonui.adapter.C4TabPagerAdapter;

public class C4TabItem<T extends Fragment>
{
    /**
     * The constructor overwrites these "" defaults, so a null title passed in stays null.
     */
    private String mTabTag = "";
    private String mTabTitle = "";
    private Drawable mIcon = null;
    private String mUrl = null;
    private String mBadgeText = null;
    private C4TabPagerAdapter.OnTabClicked mCallback;
    private boolean mIsVisible = true;

    public C4TabItem(String tag, String title, Drawable icon, String url, String badgeText, C4TabPagerAdapter.OnTabClicked onTabClicked)
    {
        this.mTabTag = tag;
        this.mTabTitle = title;
        this.mIcon = icon;
        this.mUrl = url;
        this.mBadgeText = badgeText;
        this.mCallback = onTabClicked;
    }

    /**
     * True exactly when a callback was given. There is no setter for it, so the answer is fixed at
     * construction.
     */
    public boolean isManagedFragment()
    {
        return this.mCallback != null;
    }

    public C4TabPagerAdapter.OnTabClicked getCallback()
    {
        return this.mCallback;
    }

    public String getTag()
    {
        return this.mTabTag;
    }

    public String getTitle()
    {
        return this.mTabTitle;
    }

    public Drawable getIcon()
    {
        return this.mIcon;
    }

    public String getUrl()
    {
        return this.mUrl;
    }

    public void setTitle(final String title)
    {
        this.mTabTitle = title;
    }

    public void setDrawable(final Drawable icon)
    {
        this.mIcon = icon;
    }

    public void setUrl(final String url)
    {
        this.mUrl = url;
    }

    public String getBadgeText()
    {
        return this.mBadgeText;
    }

    /**
     * Null is allowed; it is also the value before any badge is set.
     */
    public void setBadgeText(final String badgeText)
    {
        this.mBadgeText = badgeText;
    }

    public boolean getIsVisible()
    {
        return mIsVisible;
    }

    public void setIsVisible(boolean mIsVisible) {
        this.mIsVisible = mIsVisible;
    }
}
