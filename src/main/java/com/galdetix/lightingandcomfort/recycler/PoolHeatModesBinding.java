/*
 * Adapter binding that inflates a toggle-switch row for each PoolControl.HeatMode and hands the
 * shared PoolControl and that mode to PoolHeatModesViewHolder.bind. A null mode is logged and the
 * holder is returned unbound.
 */
package com.galdetix.lightingandcomfort.recycler;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.galdetix.android.ui.recycler.binding.DefaultBinding;
import com.galdetix.director.device.PoolControl;
import com.galdetix.lightingandcomfort.R;

/**
 * RecyclerView Binding for PoolControl heat modes
 */

public class PoolHeatModesBinding extends DefaultBinding<PoolControl.HeatMode, PoolHeatModesViewHolder> {

    private static final String TAG = PoolHeatModesBinding.class.getSimpleName();
    /**
     * Passed with every item to the holder, which uses it to resolve the display text of each mode
     * name.
     */
    private final PoolControl poolControl;

    public  PoolHeatModesBinding(Context context, final PoolControl poolControl) {
        super(context);
        this.poolControl = poolControl;
    }

    @Override
    public PoolHeatModesViewHolder createContentViewHolder(ViewGroup parent, int viewType) {
        View view = inflate(R.layout.lac_list_item_with_toggle_switch, parent);
        return new PoolHeatModesViewHolder(view);
    }

    @Override
    public PoolHeatModesViewHolder bindContentViewHolder(PoolHeatModesViewHolder holder, PoolControl.HeatMode preset) {
        // A null item leaves the recycled holder showing whatever it last displayed.
        if (preset == null) {
            Log.e(TAG, "Preset is null!");
        } else {
            holder.bind(poolControl, preset);
        }
        return holder;
    }
}
