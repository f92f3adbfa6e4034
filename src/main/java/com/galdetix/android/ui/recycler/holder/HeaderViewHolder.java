/*
 * Binds a section header's title into the holder's item view.
 */
package com.galdetix.android.ui.recycler.holder;

import android.view.View;
import android.widget.TextView;

/**
 * Holder of a section header; its view is the TextView of layout_header.
 */
public class HeaderViewHolder extends RvViewHolder {

    public HeaderViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * The cast throws ClassCastException if the item view is not a TextView.
     */
    public void setText(String text) {
        ((TextView) itemView).setText(text);
    }
}
