/*
 * Supplies the list adapter with single-choice rows for wakeup scenes. It inflates each row, and
 * on bind it fills the row and ticks it only when the scene's id equals selectedWakeupID.
 */
package com.galdetix.lightingandcomfort.recycler;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galdetix.android.ui.recycler.binding.DefaultBinding;
import com.galdetix.director.device.WakeupControls;
import com.galdetix.lightingandcomfort.R;

public class WakeupBinding extends DefaultBinding<WakeupControls.WakeupScene, WakeupViewHolder>
{
    final Context mContext;
    public String selectedWakeupID = "";
    /**
     * Starts at -1, which matches no adapter position.
     */
    public Integer selectedAdapterIndex = -1;

    public WakeupBinding(Context context)
    {
        super(context);
        mContext = context;
        selectedWakeupID = "";
    }

    @Override
    public WakeupViewHolder createContentViewHolder(ViewGroup root, int viewType)
    {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View view = inflater.inflate(R.layout.simple_list_item_single_choice_highlight, root, false);
        return new WakeupViewHolder(view);
    }

    @Override
    public WakeupViewHolder bindContentViewHolder(WakeupViewHolder holder, WakeupControls.WakeupScene wakeup)
    {
        holder.bind(wakeup);
        // The check state is recomputed on every bind, so a change to selectedWakeupID reaches the
        // rows as they are rebound.
        holder.setChecked(wakeup.id.equals(selectedWakeupID));
        return holder;
    }
}
