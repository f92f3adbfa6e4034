/*
 * Adapter binding for thermostat preset rows, each item a preset string. It has two modes. With
 * currentPreset set, rows show named presets and the matching one is checked. Otherwise rows are
 * schedule entries for dayOfTheWeek, and each item string is parsed as an entry index.
 * bindContentViewHolder picks the argument list that PresetsViewHolder.bind expects for the active
 * mode.
 */
package com.galdetix.lightingandcomfort.recycler;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.galdetix.android.ui.recycler.RvAdapter;
import com.galdetix.android.ui.recycler.binding.DefaultBinding;
import com.galdetix.director.device.Thermostat;
import com.galdetix.lightingandcomfort.R;

public class PresetsBinding extends DefaultBinding<String, PresetsViewHolder> {
    private static final String TAG = PresetsBinding.class.getSimpleName();

    private Context context;
    private RvAdapter.OnItemClickListener listener;

    /**
     * Non-null selects preset mode for every row; set it back to null to fall back to the
     * day-of-week mode.
     */
    private String currentPreset = null;
    private Thermostat thermostat = null;
    /**
     * Stays -1 when the preset-mode constructor is used.
     */
    private int dayOfTheWeek = -1;
    private Boolean isPosition = false;


    /**
     * Shared setup for the public constructors, each of which then chooses the mode.
     */
    private PresetsBinding(Context context, Thermostat thermostat, RvAdapter.OnItemClickListener listener) {
        super(context);

        this.context = context;
        this.thermostat = thermostat;
        this.listener = listener;
        this.isPosition = false;
    }

    public PresetsBinding(Context context, Thermostat thermostat, RvAdapter.OnItemClickListener listener, String currentPreset) {
        this(context, thermostat, listener);
        this.currentPreset = currentPreset;
        this.isPosition = false;
    }

    public PresetsBinding(Context context, Thermostat thermostat, RvAdapter.OnItemClickListener listener, int dayOfTheWeek, boolean isPosition) {
        this(context, thermostat, listener);
        this.dayOfTheWeek = dayOfTheWeek;
        this.isPosition = isPosition;
    }

    /**
     * Takes effect only for rows bound after the call; rows already shown keep their check state
     * until rebound.
     */
    public void setCurrentPreset(String currentPreset) {
        this.currentPreset = currentPreset;
    }

    @Override
    public PresetsViewHolder createContentViewHolder(ViewGroup parent, int viewType) {
        View view = inflate(R.layout.list_item_preset, parent);
        return new PresetsViewHolder(context, view);
    }

    @Override
    public PresetsViewHolder bindContentViewHolder(PresetsViewHolder holder, String preset) {
        if (preset == null) {
            Log.e(TAG, "Preset is null!");
        } else {
            // args[3] is a String in preset mode and an Integer in day mode, and the holder tells
            // the two apart by that type.
            if (currentPreset != null)
                holder.bind(preset, thermostat, listener, currentPreset, isPosition);
            else
                holder.bind(preset, thermostat, listener, dayOfTheWeek,isPosition);
        }
        return holder;
    }
}
