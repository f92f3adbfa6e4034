/*
 * Chooses and builds a row holder for each pool aux button based on its type. getItemViewTypeFor
 * maps the type to a view type, and createContentViewHolder inflates the matching layout and
 * holder. bindContentViewHolder only hands the button to the holder's bind.
 */
package com.galdetix.lightingandcomfort.recycler;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galdetix.android.ui.recycler.binding.DefaultBinding;
import com.galdetix.director.device.PoolControl;
import com.galdetix.lightingandcomfort.R;
import com.galdetix.lightingandcomfort.fragment.PoolExtrasFragment;

public class PoolExtraBinding extends DefaultBinding<PoolControl.PoolAuxButton, PoolExtraViewHolderBase>
{
    /**
     * createContentViewHolder treats any view type other than toggle or list the same as
     * VIEW_TYPE_NONE.
     */
    private static final int VIEW_TYPE_TOGGLE = 2;
    private static final int VIEW_TYPE_LIST = 3;
    private static final int VIEW_TYPE_NONE = 4;

    private PoolExtrasFragment mFragment;

    final Context mContext;

    public PoolExtraBinding(Context context, PoolExtrasFragment fragment)
    {
        super(context);

        this.mContext = context;

        mFragment = fragment;
    }


    @Override
    public PoolExtraViewHolderBase bindContentViewHolder(final PoolExtraViewHolderBase holder, final PoolControl.PoolAuxButton poolAuxButton)
    {
        holder.bind(poolAuxButton);

        return holder;
    }

    @Override
    public PoolExtraViewHolderBase createContentViewHolder(ViewGroup parent, int viewType)
    {
        PoolExtraViewHolderBase rv;

        final LayoutInflater inflater = LayoutInflater.from(mContext);

        if (viewType == VIEW_TYPE_TOGGLE)
        {
            // Layouts are inflated with no parent, so layout parameters declared on their root
            // views are not applied.
            View view = inflater.inflate(R.layout.list_item_light_switch, null);
            rv = new PoolExtraToggleViewHolder(view, mFragment);
        }
        else if(viewType == VIEW_TYPE_LIST)
        {
            View view = inflater.inflate(R.layout.list_item_pool_extra_list, null);
            rv = new PoolExtraListViewHolder(view, mFragment);
        }
        else
        {
            View view = inflater.inflate(R.layout.list_item_pool_extra, null);
            rv = new PoolExtraViewHolder(view, mFragment);
        }


        return rv;
    }

    @Override
    public int getItemViewTypeFor(PoolControl.PoolAuxButton item)
    {
        // TOGGLE gives 2, LIST gives 3, and any other type gives 4, which produces a plain
        // PoolExtraViewHolder.
        return (item.getType() == PoolControl.PoolAuxTypes.TOGGLE) ? VIEW_TYPE_TOGGLE :(item.getType() == PoolControl.PoolAuxTypes.LIST) ? VIEW_TYPE_LIST :VIEW_TYPE_NONE;
    }

}
