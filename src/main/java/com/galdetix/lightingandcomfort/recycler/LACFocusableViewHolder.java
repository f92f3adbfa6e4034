/*
 * Base for this app's focusable recycler holders; each subclass must bind from untyped arguments
 * and check them itself.
 */
package com.galdetix.lightingandcomfort.recycler;

import android.view.View;

import com.galdetix.android.ui.recycler.holder.FocusableViewHolder;

public abstract class LACFocusableViewHolder extends FocusableViewHolder {
    public LACFocusableViewHolder(View rootView) {
        super(rootView);
    }

    public abstract void bind(Object... args);
}
