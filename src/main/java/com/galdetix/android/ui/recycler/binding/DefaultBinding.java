/*
 * Gives bindings their shared behaviour. It holds a LayoutInflater built from the given context,
 * inflates layouts without attaching them to their parent, and creates and fills header holders
 * from a fixed header layout. Subclasses supply the content holders. getItemViewTypeFor returns
 * VIEW_TYPE_IGNORE unless it is overridden.
 */
package com.galdetix.android.ui.recycler.binding;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galdetix.android.ui.R;
import com.galdetix.android.ui.recycler.holder.HeaderViewHolder;

/**
 * Handles binding data to the recycler view items.
 */
public abstract class DefaultBinding<T, VH extends RecyclerView.ViewHolder>
    implements Binding<T, VH>
{
    /**
     * Set as the tag on every header view, so header views can be told apart from content views by
     * their tag.
     */
    public static final String HEADER_VIEW_TAG = "header_vh";

    private LayoutInflater mInflater;

    public DefaultBinding(final Context context)
    {
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getItemViewTypeFor(final T element)
    {
        return VIEW_TYPE_IGNORE;
    }

    @Override
    public void bindHeaderViewHolder(final HeaderViewHolder viewHolder, final Object header)
    {
        // A null holder or null header is skipped. Otherwise the header's toString() becomes the
        // text.
        if (viewHolder != null && header != null)
        {
            viewHolder.setText(header.toString());
        }
    }

    @Override
    public HeaderViewHolder createHeaderViewHolder(final ViewGroup parent)
    {
        final View view = inflate(R.layout.layout_header, parent);
        view.setFocusable(false);
        // The minimum width is the parent's current width, which is 0 if the parent has not been
        // laid out yet.
        view.setMinimumWidth(parent.getWidth());
        view.setTag(HEADER_VIEW_TAG);
        return new HeaderViewHolder(view);
    }

    protected View inflate(final int layoutId, final ViewGroup parent)
    {
        // With attachToRoot false, the parent only supplies the layout params; the RecyclerView
        // attaches the view itself.
        return mInflater.inflate(layoutId, parent, false);
    }
}
