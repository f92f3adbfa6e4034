package com.galdetix.android.ui.recycler.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Simple {@link RecyclerView.ViewHolder} that
 * bridges the gap in API for setting a view as focusable / enabled
 */
public class RvViewHolder extends RecyclerView.ViewHolder {

    public RvViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * Hook for showing this item as loading; does nothing by default
     */
    public void setViewAsLoading() {}

    /**
     * Sets the item view as enabled / disabled and focusable accordingly
     * @param enabled
     */
    public void setEnabled(boolean enabled){
        // Focusability follows the enabled state, so key navigation skips a disabled item.
        this.itemView.setEnabled(enabled);
        this.itemView.setFocusable(enabled);
    }

}
