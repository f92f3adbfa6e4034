/*
 * Contract for anything that can return the view currently used as its sticky header.
 */
package com.galdetix.android.ui.recycler.state;

import android.view.View;

public interface StickyHeaderState {
    View getCurrentStickyHeader();
}
