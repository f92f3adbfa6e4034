/*
 * Base for the security list holders, which take their data through a variadic bind. Each subclass
 * decides which arguments it expects.
 */
package com.galdetix.security.recycler;

import android.view.View;

import com.galdetix.android.ui.recycler.holder.FocusableViewHolder;

abstract class SecurityFocusableViewHolder extends FocusableViewHolder
{
    public SecurityFocusableViewHolder(View itemView)
    {
        super(itemView);
    }

    public abstract void bind(Object ... args);
}
