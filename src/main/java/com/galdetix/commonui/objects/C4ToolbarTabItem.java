/*
 * A mutable description of a tab whose content may be a fragment. Besides tag, title, icon, URL
 * and badge text, it carries a Fragment class and the argument Bundle for it. isManagedFragment
 * only checks that the class is non-null. Unlike C4TabItem, setFragmentClass can change that
 * answer after construction.
 */
package com.galdetix.commonui.objects;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;

public class C4ToolbarTabItem<T extends Fragment> {
    private String          mTabTag = "";
    private String          mTabTitle = "";
    private Drawable        mIcon = null;
    private String          mUrl = null;
    private String          mBadgeText = null;
    /**
     * Typed as Class<T>, so only subclasses of the item's own fragment type fit here.
     */
    private Class<T>        mFragmentClass = null;
    /**
     * The getter returns this same Bundle reference, so changes made through either side are
     * shared.
     */
    private Bundle          mArguments = null;

    public C4ToolbarTabItem(final String tag, final String title, final Drawable icon, final String url, final String badgeText, final Class<T> fragmentClass, final Bundle arguments)
    {
        this.mTabTag           = tag;
        this.mTabTitle         = title;
        this.mIcon             = icon;
        this.mUrl              = url;
        this.mBadgeText        = badgeText;
        this.mFragmentClass    = fragmentClass;
        this.mArguments        = arguments;
    }

    /**
     * Setting the fragment class to null turns this into false.
     */
    public boolean isManagedFragment()
    {
        return this.mFragmentClass != null;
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

    public void setBadgeText(final String badgeText)
    {
        this.mBadgeText = badgeText;
    }

    public Class<T> getFragmentClass()
    {
        return this.mFragmentClass;
    }

    public void setFragmentClass(final Class<T> fragmentClass)
    {
        this.mFragmentClass = fragmentClass;
    }

    public Bundle getFragmentArguments()
    {
        return this.mArguments;
    }

    public void setFragmentArguments(final Bundle arguments)
    {
        this.mArguments = arguments;
    }
}
