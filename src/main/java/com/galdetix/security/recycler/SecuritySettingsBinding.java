/*
 * Maps DirectorExtras.ExtraObject settings to rows. getItemViewTypeFor parses each object's type
 * string into a view type. createContentViewHolder builds a slider row for 9 and a switch row for
 * everything else. bindContentViewHolder binds the object to its holder and sets the translated
 * label. Every holder it creates shares the partition, activity and fragment passed to the
 * constructor.
 */
package com.galdetix.security.recycler;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galdetix.android.ui.recycler.binding.DefaultBinding;
import com.galdetix.director.data.DirectorExtras;
import com.galdetix.director.device.SecuritySystem;
import com.galdetix.security.R;
import com.galdetix.security.activity.SecurityPanelActivity;
import com.galdetix.security.fragment.SecuritySettingsFragment;
import com.galdetix.util.IntegerUtil;

public class SecuritySettingsBinding extends DefaultBinding<DirectorExtras.ExtraObject, SecuritySettingsBaseViewHolder>
{
    public static final String TAG = "SecuritySettingsBinding";

    private SecuritySystem mPartition;
    private SecurityPanelActivity mActivity;
    private SecuritySettingsFragment mSecuritySettingsFragment;

    public SecuritySettingsBinding(SecuritySystem partition, SecurityPanelActivity activity, SecuritySettingsFragment fragment)
    {
        super(activity);
        mActivity = activity;
        mPartition = partition;
        mSecuritySettingsFragment = fragment;
    }

    @Override
    public SecuritySettingsBaseViewHolder bindContentViewHolder(SecuritySettingsBaseViewHolder viewHolder, DirectorExtras.ExtraObject object)
    {
        View view = viewHolder.itemView;
        TextView textView;

        // The holder stores the object first, so its own control shows this object's value before
        // the label is set.
        viewHolder.bind(object);

        textView = (TextView) view.findViewById(R.id.securitySettingsLabelTextView);
        // Layouts without a label view skip labeling.
        if (textView != null)
        {
            // Translate
            textView.setText(mPartition.gettext(object.label));
        }

        return viewHolder;
    }

    @Override
    public SecuritySettingsBaseViewHolder createContentViewHolder(ViewGroup parent, int viewType)
    {
        View view = null;
        SecuritySettingsBaseViewHolder settingsViewHolder = null;

        try
        {
            // Type 9 gets a slider row and type 4 a switch row. Both row kinds extend
            // SecuritySettingsBaseViewHolder.
            switch (viewType)
            {
                case 9:
                {
                    view = inflate(R.layout.list_item_security_settings_slider, parent);
                    settingsViewHolder = new SecuritySettingsSliderViewHolder(view, 9, mActivity, mPartition,mSecuritySettingsFragment);

                    break;
                }
                case 4:
                {
                    view = inflate(R.layout.list_item_security_settings_switch, parent);
                    settingsViewHolder = new SecuritySettingsSwitchViewHolder(view, 4, mActivity, mPartition,mSecuritySettingsFragment);

                    break;
                }
                // This covers any other type, including the 1 that getItemViewTypeFor returns when
                // parsing fails. A switch row is built so there is always a holder, and GONE keeps
                // it from taking space.
                default:
                {
                    // Unsupported types get a hidden switch row
                    view = inflate(R.layout.list_item_security_settings_switch, parent);
                    settingsViewHolder = new SecuritySettingsSwitchViewHolder(view, 4, mActivity, mPartition,mSecuritySettingsFragment);

                    view.setVisibility(View.GONE);
                    break;
                }
            }
        }
        catch (Exception e)
        {
            // If inflating or constructing fails, a visible switch row is built instead, so the
            // setFocusable and setTag calls below still have a view.
            view = inflate(R.layout.list_item_security_settings_switch, parent);
            settingsViewHolder = new SecuritySettingsSwitchViewHolder(view, 4, mActivity, mPartition,mSecuritySettingsFragment);
        }

        // The row view is made focusable and tagged with its holder whatever branch built it.
        view.setFocusable(true);
        view.setTag(settingsViewHolder);

        return settingsViewHolder;
    }

    @Override
    public int getItemViewTypeFor(DirectorExtras.ExtraObject object)
    {
        int viewType;

        try
        {
            // The type string becomes the view type, so "9" gives 9, a slider row. If parsing
            // throws, 1 is used, which createContentViewHolder treats like any unsupported type: a
            // hidden switch row.
            viewType = IntegerUtil.parseInt(object.type);
        }
        catch (Exception e)
        {
            viewType = 1;
        }

        return viewType;
    }
}
