/*
 * A mutable holder for one toolbar menu entry: an int resource id exposed by getId, text, icon,
 * icon URL, and checked and visible flags. The constructors add, in turn, the visible and then the
 * checked flag; anything not passed stays visible and unchecked. The id has no setter, so it stays
 * fixed after construction.
 */
package com.galdetix.commonui.objects;

import android.graphics.drawable.Drawable;

public class C4ToolbarMenuItem {
    /**
     * The 0 default is always overwritten by every constructor.
     */
    private int          mResourceId = 0;
    private String       mText;
    private Drawable     mIcon = null;
    private String       mIconUrl;
    private boolean      mIsChecked = false;
    private boolean      mIsVisible = true;

    /**
     * Leaves the item visible and unchecked.
     */
    public C4ToolbarMenuItem(final int resourceId, final Drawable icon, final String text, final String iconUrl)
    {
        this.mResourceId = resourceId;
        this.mIcon       = icon;
        this.mText       = text;
        this.mIconUrl    = iconUrl;
    }

    /**
     * Leaves the item unchecked.
     */
    public C4ToolbarMenuItem(final int resourceId, final Drawable icon, final String text, final String iconUrl, final boolean visible)
    {
        this.mResourceId    = resourceId;
        this.mIcon          = icon;
        this.mText          = text;
        this.mIconUrl       = iconUrl;
        this.mIsVisible     = visible;
    }

    public C4ToolbarMenuItem(final int resourceId, final Drawable icon, final String text, final String iconUrl, final boolean visible, final boolean isChecked)
    {
        this.mResourceId    = resourceId;
        this.mIcon          = icon;
        this.mText          = text;
        this.mIconUrl       = iconUrl;
        this.mIsVisible     = visible;
        this.mIsChecked     = isChecked;
    }

    public void setDrawable(final Drawable icon)
    {
        this.mIcon = icon;
    }

    /**
     * Takes a title and replaces the text; the no-argument getText reads it back.
     */
    public void getText(final String title)
    {
        this.mText = title;
    }

    public void setIsChecked(boolean isChecked)
    {
        this.mIsChecked = isChecked;
    }

    public void setIsVisible(boolean isVisible)
    {
        this.mIsVisible = isVisible;
    }

    /**
     * Returns the resource id exactly as given to the constructor.
     */
    public int getId()
    {
        return this.mResourceId;
    }

    public String getText()
    {
        return this.mText;
    }

    public Drawable getIcon()
    {
        return this.mIcon;
    }

    public String getIconUrl()
    {
        return this.mIconUrl;
    }

    public boolean getIsChecked()
    {
        return this.mIsChecked;
    }

    public boolean getIsVisible()
    {
        return this.mIsVisible;
    }

    /**
     * toString - Returns a formatted string that describes all aspects of this C4ToolbarMenuItem instance
     */
    @Override
    public String toString()
    {
        // Lists the id, text, flags and icon URL, but not the icon drawable.
        StringBuilder      text = new StringBuilder().append("\n ==============================");
                           text = text.append("\n ID: ").append(this.getId());
                           text = text.append("\n TEXT: ").append(this.getText());
                           text = text.append("\n IS CHECKED: ").append(this.getIsChecked());
                           text = text.append("\n IS VISIBLE: ").append(this.getIsVisible());
                           text = text.append("\n ICON URL: ").append(this.getIconUrl());
        return text.toString();
    }
}
