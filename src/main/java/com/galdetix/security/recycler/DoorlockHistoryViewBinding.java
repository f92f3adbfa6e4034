/*
 * Creates door lock history row holders from a single layout for every view type, and binds
 * history objects to them.
 */
package com.galdetix.security.recycler;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.galdetix.android.ui.recycler.binding.DefaultBinding;
import com.galdetix.android.ui.recycler.holder.FocusableViewHolder;
import com.galdetix.security.R;

/**
 * View binding that binds door lock history entries with a DoorlockHistoryItemViewHolder
 */
public class DoorlockHistoryViewBinding extends DefaultBinding<DoorlockHistoryFocusObject, FocusableViewHolder> {
    private Context mContext;
    public DoorlockHistoryViewBinding(Context context) {
        super(context);
        mContext = context;
    }
    @Override
    public DoorlockHistoryItemViewHolder createContentViewHolder(ViewGroup parent, int viewType) {
        View view = inflate(R.layout.doorlock_history_item, parent);
        // The cast requires the binding's context to be an Activity; any other Context throws
        // ClassCastException here.
        DoorlockHistoryItemViewHolder fvh = new DoorlockHistoryItemViewHolder((Activity)mContext, view);
        view.setTag(fvh);
        return fvh;
    }

    @Override
    public FocusableViewHolder bindContentViewHolder(FocusableViewHolder holder, DoorlockHistoryFocusObject obj) {
        // Holders of any other class are returned without binding.
        if (holder instanceof DoorlockHistoryItemViewHolder) {
            ((DoorlockHistoryItemViewHolder) holder).bind(obj);

        }
        return holder;
    }
}
