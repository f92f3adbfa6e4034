/*
 * A mutable holder for one action entry: tag, text, icon, icon URL, and flags for room picker,
 * checked, visible, added and overflow. The three constructors differ in which flags they take.
 * Flags they don't take keep their field defaults: not a room picker, unchecked, visible, not
 * added, not overflow. toString lists the tag, the text and every flag, but not the icon or its
 * URL.
 */
package com.galdetix.commonui.objects;

import android.graphics.drawable.Drawable;

public class C4ActionItem {
    /**
     * Every constructor overwrites this default, so a null tag passed in stays null.
     */
    private String       mTabTag = "";
    private String       mText;
    private Drawable     mIcon = null;
    private String       mIconUrl;
    private boolean      mIsRoomPicker = false;
    private boolean      mIsChecked = false;
    private boolean      mIsVisible = true;
    /**
     * No constructor sets this or the overflow flag; only their setters change them.
     */
    private boolean      mIsAdded = false;
    private boolean      mIsOverflowItem = false;

    public C4ActionItem(final String tag, final Drawable icon, final String text, final String iconUrl)
    {
        this.mTabTag   = tag;
        this.mIcon     = icon;
        this.mText     = text;
        this.mIconUrl  = iconUrl;
    }

    /**
     * Visibility stays at its default of true here.
     */
    public C4ActionItem(final String tag, final Drawable icon, final String text, final String iconUrl, final boolean isRoomPicker, final boolean isChecked)
    {
        this.mTabTag        = tag;
        this.mIcon          = icon;
        this.mText          = text;
        this.mIconUrl       = iconUrl;
        this.mIsRoomPicker  = isRoomPicker;
        this.mIsChecked     = isChecked;
    }

    /**
     * The room picker and checked flags stay false here.
     */
    public C4ActionItem(final String tag, final Drawable icon, final String text, final String iconUrl, final boolean visible)
    {
        this.mTabTag        = tag;
        this.mIcon          = icon;
        this.mText          = text;
        this.mIconUrl       = iconUrl;
        this.mIsVisible     = visible;
    }

    public void setDrawable(final Drawable icon)
    {
        this.mIcon = icon;
    }

    public void setIsRoomPicker(final boolean isRoomPicker)
    {
        this.mIsRoomPicker = isRoomPicker;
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

    public void setIsAdded(boolean isAdded)
    {
        this.mIsAdded = isAdded;
    }

    public void setIsOverflowItem(boolean isOverflowItem)
    {
        this.mIsOverflowItem = isOverflowItem;
    }

    public String getTag()
    {
        return this.mTabTag;
    }

    public String getText()
    {
        return this.mText;
    }

    public Drawable getIcon()
    {
        return this.mIcon;
    }

    public boolean getIsChecked()
    {
        return this.mIsChecked;
    }

    public boolean getIsVisible()
    {
        return this.mIsVisible;
    }

    public boolean getIsRoomPicker()
    {
        return this.mIsRoomPicker;
    }

    public boolean getIsAdded()
    {
        return this.mIsAdded;
    }

    public boolean getIsOverflowItem()
    {
        return this.mIsOverflowItem;
    }

    /**
     * toString - Returns a formatted string that describes all aspects of this C4ActionItem instance
     */
    @Override
    public String toString()
    {
        // The builder is the same object on every line, so the reassignments just chain. Each
        // value goes on its own line below a rule line.
        StringBuilder      text = new StringBuilder().append("\n ==============================");
                           text = text.append("\n TAG: ").append(this.getTag());
                           text = text.append("\n TEXT: ").append(this.getText());
                           text = text.append("\n IS ROOM PICKER: ").append(this.getIsRoomPicker());
                           text = text.append("\n IS CHECKED: ").append(this.getIsChecked());
                           text = text.append("\n IS VISIBLE: ").append(this.getIsVisible());
                           text = text.append("\n IS ADDED: ").append(this.getIsAdded());
                           text = text.append("\n IS OVERFLOW ITEM: ").append(this.getIsOverflowItem());
        return text.toString();
    }
}
