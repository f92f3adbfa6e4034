/*
 * Recycler binding for lights. It picks a row type for each LightBridge (fan, dimmer or switch),
 * inflates the matching layout and holder, and binds it with the light and the fragment. A null
 * light, or a non-dimmable light with an empty name, gets a hidden switch row so the adapter still
 * has a holder for it.
 */
package com.galdetix.lightingandcomfort.recycler;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galdetix.android.ui.recycler.binding.DefaultBinding;
import com.galdetix.director.device.Device;
import com.galdetix.lightingandcomfort.R;
import com.galdetix.lightingandcomfort.data.LightBridge;

import roboguice.fragment.RoboFragment;

public class LightBaseBinding extends DefaultBinding<LightBridge, BaseLightViewHolder> {

    private static final String TAG = LightBaseBinding.class.getSimpleName();
    /**
     * View-type ids returned by getItemViewTypeFor and switched on in createContentViewHolder; -1
     * means no displayable type.
     */
    private static final int VIEW_TYPE_SWITCH = 2;
    private static final int VIEW_TYPE_FAN = 3;
    private static final int VIEW_TYPE_DIMMER = 4;
    private Context mContext;
    private RoboFragment mFragment;

    public LightBaseBinding(Context context, RoboFragment fragment) {
        super(context);
        mContext = context;
        mFragment = fragment;
    }

    @Override
    public BaseLightViewHolder bindContentViewHolder(BaseLightViewHolder holder, LightBridge light) {
        // A null light is logged and its holder is left unbound.
        if (light == null) {
            Log.e(TAG, "Light is null!");
            return holder;
        }
        holder.bind(light, mFragment);
        return holder;
    }

    @Override
    public BaseLightViewHolder createContentViewHolder(ViewGroup parent, int viewType) {
        View root;
        BaseLightViewHolder baseLightViewHolder;

        switch (viewType) {
        case VIEW_TYPE_FAN:
            root = LayoutInflater.from(mContext).inflate(R.layout.list_item_fan_speed_controller, parent, false);
            // Each holder gets a null activity when the context is not an Activity.
            baseLightViewHolder = new FanViewHolder(mContext instanceof Activity ? (Activity) mContext : null, root, mFragment);
            break;
        case VIEW_TYPE_SWITCH:
            root = LayoutInflater.from(mContext).inflate(R.layout.list_item_light_switch, parent, false);
            baseLightViewHolder = new SwitchViewHolder(mContext instanceof Activity ? (Activity) mContext : null, root, mFragment);
            break;
        case VIEW_TYPE_DIMMER:
            root = LayoutInflater.from(mContext).inflate(R.layout.list_item_light_dimmer, parent, false);
            baseLightViewHolder = new DimmerViewHolder(mContext instanceof Activity ? (Activity) mContext : null, root, mFragment);
            break;
        // Unknown types and -1 share a switch row that is hidden with GONE.
        default:
        case -1:
            root = LayoutInflater.from(mContext).inflate(R.layout.list_item_light_switch, parent, false);
            baseLightViewHolder = new SwitchViewHolder(mContext instanceof Activity ? (Activity) mContext : null, root, mFragment);
            root.setVisibility(View.GONE);
            break;
        }

        // The holder is stored as the root view's tag.
        root.setTag(baseLightViewHolder);
        return baseLightViewHolder;
    }

    @Override
    public int getItemViewTypeFor(LightBridge light) {
        int viewType = -1;

        if (light != null) {
            if (light.getDeviceType() == Device.DeviceType.fanDeviceType) {
                viewType = VIEW_TYPE_FAN;
            } else if (light.isDimmable()) {
                viewType = VIEW_TYPE_DIMMER;
            } else if (!light.getName().isEmpty()) {
                viewType = VIEW_TYPE_SWITCH;
            }
        }

        return viewType;
    }
}
