/*
 * Turns each DirectorExtras.ExtraObject in a thermostat extras list into a row view holder.
 * getItemViewTypeFor reads the extra's type string as a view type, and createContentViewHolder
 * inflates the layout for that type and builds the matching holder subclass. Every holder gets the
 * activity, thermostat and fragment given to the constructor. bindContentViewHolder lets the
 * holder fill its own widgets, then sets the shared label. Types that cannot be parsed or are not
 * positive become TEXT rows, and positive types with no case get a hidden text row.
 */
package com.galdetix.lightingandcomfort.recycler;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galdetix.android.ui.recycler.binding.DefaultBinding;
import com.galdetix.director.data.DirectorExtras;
import com.galdetix.director.device.Thermostat;
import com.galdetix.lightingandcomfort.R;
import com.galdetix.lightingandcomfort.activity.ThermostatActivity;
import com.galdetix.lightingandcomfort.fragment.ThermostatExtrasFragment;
import com.galdetix.util.IntegerUtil;

public class ThermostatExtraBinding extends DefaultBinding<DirectorExtras.ExtraObject, ThermostatExtraBaseViewHolder>
{
    /**
     * Kept only to hand on to each holder this binding creates.
     */
    private ThermostatActivity mActivity;
    private Thermostat mThermostat;
    private ThermostatExtrasFragment mThermostatExtrasFragment;

    public ThermostatExtraBinding(Thermostat thermostat, ThermostatActivity activity, ThermostatExtrasFragment fragment)
    {
        super(activity);
        mActivity = activity;
        mThermostat = thermostat;
        mThermostatExtrasFragment = fragment;
    }

    @Override
    public int getItemViewTypeFor(DirectorExtras.ExtraObject extraObject)
    {
        try
        {
            // Any exception from parsing, such as a type string that is not a number, is caught
            // below and gives TEXT.
            int itemViewType = IntegerUtil.parseInt(extraObject.type);
            // Zero and negative values are treated as TEXT, so "0" or "-2" gives a text row while
            // "5" stays 5.
            return itemViewType <= 0 ? DirectorExtras.TEXT : itemViewType;
        }
        catch (Exception e)
        {
            return DirectorExtras.TEXT;
        }
    }

    @Override
    public ThermostatExtraBaseViewHolder createContentViewHolder(ViewGroup parent, int viewType)
    {
        View view;
        ThermostatExtraBaseViewHolder viewHolder;
        try
        {
            switch (viewType)
            {
                case DirectorExtras.BUTTON:
                    view = inflate(R.layout.list_item_thermostat_extras_button, parent);
                    viewHolder = new ThermostatExtraButtonViewHolder(view, viewType, mActivity, mThermostat, mThermostatExtrasFragment);
                    break;
                case DirectorExtras.CHECKBOX:
                    view = inflate(R.layout.list_item_thermostat_extras_checkbox, parent);
                    viewHolder = new ThermostatExtraCheckBoxViewHolder(view, viewType, mActivity, mThermostat, mThermostatExtrasFragment);
                    break;
                case DirectorExtras.ICON:
                    view = inflate(R.layout.list_item_thermostat_extras_image, parent);
                    viewHolder = new ThermostatExtraIconViewHolder(view, viewType, mActivity, mThermostat, mThermostatExtrasFragment);
                    break;
                // TEXT and COLOR share the text layout and the read-only value holder.
                case DirectorExtras.TEXT:
                case DirectorExtras.COLOR:
                    view = inflate(R.layout.list_item_thermostat_extras_text, parent);
                    viewHolder = new ThermostatExtraColorViewHolder(view, viewType, mActivity, mThermostat, mThermostatExtrasFragment);
                    break;
                case DirectorExtras.LIST:
                    view = inflate(R.layout.list_item_thermostat_extras_list, parent);
                    viewHolder = new ThermostatExtraListViewHolder(view, viewType, mActivity, mThermostat, mThermostatExtrasFragment);
                    break;
                case DirectorExtras.NUMBER:
                    view = inflate(R.layout.list_item_thermostat_extras_number, parent);
                    viewHolder = new ThermostatExtraNumberViewHolder(view, viewType, mActivity, mThermostat, mThermostatExtrasFragment);
                    break;
                case DirectorExtras.SLIDER:
                    view = inflate(R.layout.list_item_thermostat_extras_slider, parent);
                    viewHolder = new ThermostatExtraSliderViewHolder(view, viewType, mActivity, mThermostat, mThermostatExtrasFragment);
                    break;
                case DirectorExtras.SWITCH:
                    view = inflate(R.layout.list_item_thermostat_extras_switch, parent);
                    viewHolder = new ThermostatExtraSwitchViewHolder(view, viewType, mActivity, mThermostat, mThermostatExtrasFragment);
                    break;
                case DirectorExtras.TEXTFIELD:
                    view = inflate(R.layout.list_item_thermostat_extras_textfield, parent);
                    viewHolder = new ThermostatExtraTextFieldViewHolder(view, viewType, mActivity, mThermostat, mThermostatExtrasFragment);
                    break;
                // A positive type with no case here still gets a holder, so the adapter has one
                // for that position, but the row is GONE and takes no space.
                default:
                    view = inflate(R.layout.list_item_thermostat_extras_text, parent);
                    viewHolder = new ThermostatExtraColorViewHolder(view, viewType, mActivity, mThermostat, mThermostatExtrasFragment);
                    view.setVisibility(View.GONE);
                    break;
            }
        }
        catch(Exception e)
        {
            view = inflate(R.layout.list_item_thermostat_extras_text, parent);
            viewHolder = new ThermostatExtraColorViewHolder(view, viewType, mActivity, mThermostat, mThermostatExtrasFragment);
        }

        // Rows are made focusable so key and focus navigation can reach them. The number row's key
        // listener is set on itemView, so it only gets key events when the row has focus.
        view.setFocusable(true);
        // The tag lets code that only holds the row view get back to its holder.
        view.setTag(viewHolder);
        return viewHolder;
    }

    @Override
    public ThermostatExtraBaseViewHolder bindContentViewHolder(ThermostatExtraBaseViewHolder viewHolder, DirectorExtras.ExtraObject extraObject)
    {
        View view = viewHolder.itemView;
        // The holder binds its own widgets first; the label is set afterwards and is the same for
        // every row type.
        viewHolder.bind(extraObject);

        // Not every layout needs a label view: findViewById returns null when it is missing, and
        // the label is then skipped.
        TextView extraLabel = (TextView) view.findViewById(R.id.thermostatExtrasLabelTextView);
        if (extraLabel != null)
        {
            extraLabel.setText(mThermostat.gettext(extraObject.label));
        }

        return viewHolder;
    }
}
