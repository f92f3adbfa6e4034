/*
 * Builds rows for the bypass list from the bypass_item layout. Each SecurityBypassFocusObject is
 * bound together with the SecuritySystem given at construction. Holders that are not
 * SecurityBypassItemViewHolder are skipped when binding.
 */
package com.galdetix.security.recycler;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.galdetix.android.ui.recycler.binding.DefaultBinding;
import com.galdetix.android.ui.recycler.holder.FocusableViewHolder;
import com.galdetix.director.device.SecuritySystem;
import com.galdetix.security.R;

public class SecurityBypassBinding extends DefaultBinding<SecurityBypassFocusObject, FocusableViewHolder>
{
    Context mContext;
    SecuritySystem mSystem;

    public SecurityBypassBinding(Context context, SecuritySystem system)
    {
        super(context);
        mContext = context;
        mSystem = system;
    }

    @Override
    public SecurityBypassItemViewHolder bindContentViewHolder(FocusableViewHolder holder,
            SecurityBypassFocusObject bypassFocusObject)
    {
        // Only bypass holders receive the system, and every other holder is left untouched.
        if(holder instanceof SecurityBypassItemViewHolder)
        {
            ((SecurityBypassItemViewHolder) holder).bind(bypassFocusObject, mSystem);
        }
        return null;
    }

    @Override
    public SecurityBypassItemViewHolder createContentViewHolder(ViewGroup parent, int viewType)
    {
        View view = inflate(R.layout.bypass_item, parent);
        SecurityBypassItemViewHolder holder = new SecurityBypassItemViewHolder(mContext, view);
        // Tags the view with its holder so the holder can be found from the view.
        view.setTag(holder);
        // A view type of -2 creates the row hidden with GONE, so it takes no space, but its holder
        // is still created, tagged and returned.
        if(viewType == -2)
        {
            view.setVisibility(View.GONE);
        }
        return holder;
    }
}
