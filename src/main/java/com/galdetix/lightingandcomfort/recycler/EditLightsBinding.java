/*
 * Lays out the light list of the scene editor, where each item is a light id, plus the placeholder
 * ids -2 and -3 for the header and footer rows. getItemViewTypeFor maps an id to a view type by
 * looking the light up in the activity's project. createContentViewHolder then inflates the
 * matching layout through getLightView. Every row type is held by the same EditLightsViewHolder,
 * which is bound with the id.
 */
package com.galdetix.lightingandcomfort.recycler;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galdetix.android.ui.recycler.binding.DefaultBinding;
import com.galdetix.android.ui.recycler.holder.HeaderViewHolder;
import com.galdetix.director.data.DirectorProject;
import com.galdetix.director.device.Device;
import com.galdetix.director.device.LightBase;
import com.galdetix.lightingandcomfort.R;
import com.galdetix.lightingandcomfort.activity.EditLightingSceneActivity;

public class EditLightsBinding extends DefaultBinding<Integer, EditLightsViewHolder>
{
    /**
     * View type codes returned by getItemViewTypeFor and received back as the layoutResId
     * argument; they are not layout resource ids.
     */
    private static final int VIEW_TYPE_HEADER = 2;
    private static final int VIEW_TYPE_DIMMER = 4;
    private static final int VIEW_TYPE_FAN    = 5;
    private static final int VIEW_TYPE_SWITCH = 3;
    private static final int VIEW_TYPE_FOOTER = 6;
    private final EditLightingSceneActivity mActivity;

    public EditLightsBinding(EditLightingSceneActivity context)
    {
        super(context);
        mActivity = context;
    }

    private View getLightView(ViewGroup parent, int layoutResId)
    {
        LayoutInflater inflater = LayoutInflater.from(mActivity);

        View itemView;
        switch(layoutResId) {
            case VIEW_TYPE_DIMMER:
                itemView = inflater.inflate(R.layout.list_item_light_dimmer, parent, false);
                break;
            case VIEW_TYPE_FAN:
                itemView = inflater.inflate(R.layout.list_item_fan_speed_controller, parent, false);
                break;
            case VIEW_TYPE_SWITCH:
                itemView = inflater.inflate(R.layout.list_item_light_switch, parent, false);
                break;
            case VIEW_TYPE_FOOTER:
                itemView = inflater.inflate(R.layout.list_item_rooms_lights_footer, parent, false);
                break;
            case VIEW_TYPE_HEADER:
                itemView = inflater.inflate(R.layout.edit_lights_header, parent, false);
                break;
            default:
                // Any unknown type falls back to the switch layout.
                itemView = inflater.inflate(R.layout.list_item_light_switch, parent, false);
                break;
        }

        return itemView;
    }

    @Override
    public HeaderViewHolder createHeaderViewHolder(ViewGroup parent)
    {
        // Only delegates to DefaultBinding.
        return super.createHeaderViewHolder(parent);
    }

    @Override
    public EditLightsViewHolder bindContentViewHolder(
            EditLightsViewHolder viewHolder, Integer id)
    {
        viewHolder.bind(id);
        return viewHolder;
    }

    @Override
    public EditLightsViewHolder createContentViewHolder(ViewGroup parent, int layoutResId)
    {
        View itemView;

        // For example, the header id -2 maps to type 2, which inflates the edit-lights header
        // layout.
        itemView = getLightView(parent, layoutResId);

        if (layoutResId == -2)
        {
            itemView.setVisibility(View.GONE);
        }

        return new EditLightsViewHolder(mActivity, itemView);
    }

    @Override
    public int getItemViewTypeFor(Integer id)
    {
        // Switch is the default for lights that are neither fans nor dimmable, for unknown ids and
        // when there is no project.
        int viewType = VIEW_TYPE_SWITCH;

        DirectorProject project = mActivity.getProject();
        // -2 and -3 are the placeholder ids of the header and footer rows
        if (id.intValue() == -2)
        {
            return VIEW_TYPE_HEADER;
        }
        else if (id.intValue() == -3)
        {
            return VIEW_TYPE_FOOTER;
        }

        // The fan check comes first, so a dimmable fan still gets the fan layout rather than the
        // dimmer.
        if (project != null)
        {
            LightBase light = project.lightWithID(id);
            if (light != null)
            {
                if (light.getDeviceType() == Device.DeviceType.fanDeviceType)
                {
                    viewType = VIEW_TYPE_FAN;
                }
                else if (light.isDimmable())
                {
                    viewType = VIEW_TYPE_DIMMER;
                }
            }
        }
        return viewType;
    }
}
