/*
 * Adapts SecurityBypassFocusObject items to bypass rows for a recycler. createContentViewHolder
 * inflates bypass_item and builds a SecurityBypassItemViewHolder. bindContentViewHolder passes
 * each item, together with the one SecuritySystem held here, to that holder.
 */
package com.galdetix.security.recycler;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.galdetix.android.ui.recycler.binding.DefaultBinding;
import com.galdetix.android.ui.recycler.holder.FocusableViewHolder;
import com.galdetix.director.device.SecuritySystem;
import com.galdetix.security.R;

public class SecurityBypassViewBinding extends DefaultBinding<SecurityBypassFocusObject, FocusableViewHolder>
{
    Context mContext;
    SecuritySystem mSystem;

    public SecurityBypassViewBinding(Context context, SecuritySystem system)
    {
        super(context);
        mContext = context;
        mSystem = system;
    }

    @Override
    public FocusableViewHolder bindContentViewHolder(FocusableViewHolder holder, SecurityBypassFocusObject obj)
    {
        // Any other holder type is returned unchanged and left unbound.
        if (holder instanceof SecurityBypassItemViewHolder)
        {
            ((SecurityBypassItemViewHolder)holder).bind(obj, mSystem);
        }

        return holder;
    }

    @Override
    public SecurityBypassItemViewHolder createContentViewHolder(ViewGroup parent, int viewType)
    {
        View view = inflate(R.layout.bypass_item, parent);
        SecurityBypassItemViewHolder holder = new SecurityBypassItemViewHolder(mContext, view);
        view.setTag(holder);

        // A row of view type -2 is still inflated and bound, but GONE makes it take no space in
        // the list.
        if (viewType == -2)
        {
            view.setVisibility(View.GONE);
        }

        return holder;
    }

}
