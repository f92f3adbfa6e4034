/*
 * Thrown when a view holder of another class is used where an RvViewHolder subclass is required;
 * the message names both classes by their simple names.
 */
package com.galdetix.android.ui.recycler.exception;

import android.support.v7.widget.RecyclerView;

import com.galdetix.android.ui.recycler.holder.RvViewHolder;

public class ViewHolderClassCastException extends ClassCastException {

    public ViewHolderClassCastException(Class<? extends RecyclerView.ViewHolder> cls) {
        super(String.format("To use HandleProvider ViewHolders must extend %1$s rather than %2$s", RvViewHolder.class.getSimpleName(), cls.getSimpleName()));
    }

}
