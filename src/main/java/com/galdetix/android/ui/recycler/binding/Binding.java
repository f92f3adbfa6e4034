package com.galdetix.android.ui.recycler.binding;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.galdetix.android.ui.recycler.holder.HeaderViewHolder;

/**
 * A binding binds data to the items inside a {@link RecyclerView} we are working with, it also manages the view
 * holders.
 */
public interface Binding<T, VH extends RecyclerView.ViewHolder>
{
    /**
     * Header and content are the real view types; the negative values are reserved for items to
     * ignore and for a loading row.
     */
    int VIEW_TYPE_HEADER = 0;
    int VIEW_TYPE_CONTENT = 1;
    int VIEW_TYPE_IGNORE = -1;
    int VIEW_TYPE_LOADING = -2;

    VH bindContentViewHolder(VH viewHolder, T element);

    void bindHeaderViewHolder(HeaderViewHolder viewHolder, Object header);

    VH createContentViewHolder(ViewGroup parent, int viewType);

    HeaderViewHolder createHeaderViewHolder(ViewGroup parent);

    int getItemViewTypeFor(T element);
}
