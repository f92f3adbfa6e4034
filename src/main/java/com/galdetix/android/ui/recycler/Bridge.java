/*
 * Reports whether item views are checkable and checked from the adapter's selection mode and
 * per-position selection state.
 */
package com.galdetix.android.ui.recycler;

import android.view.View;

public class Bridge {

    private final RvAdapter rvAdapter;

    public Bridge(RvAdapter rvAdapter) {
        this.rvAdapter = rvAdapter;
    }

    public boolean isCheckable() {
        return rvAdapter.getSelectionMode() > 0;
    }

    public boolean isChecked(View view) {
       // A view with no known adapter position becomes NO_POSITION before the selection lookup.
       return rvAdapter.isSelected(rvAdapter.getAdapterIndex(view));
    }
}
