/*
 * A plain pool extra row for aux buttons that are neither toggles nor lists; bind adds nothing to
 * the base binding.
 */
package com.galdetix.lightingandcomfort.recycler;

import android.view.View;

import com.galdetix.lightingandcomfort.fragment.PoolExtrasFragment;

public class PoolExtraViewHolder extends PoolExtraViewHolderBase
{

    public PoolExtraViewHolder(View itemView, PoolExtrasFragment fragment)
    {
        super(itemView,fragment);
    }

    @Override
    public void bind(Object... args)
    {
        super.bind(args);
    }
}
