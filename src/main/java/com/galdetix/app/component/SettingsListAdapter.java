/*
 * An ArrayAdapter that shows Setting entries as rows of com_list_item, each with an icon and an
 * ellipsizing label. Rows are recycled through a ViewHolder kept in each row's tag.
 */
package com.galdetix.app.component;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.galdetix.app.R;
import com.galdetix.commonui.component.EllipsizingTextView;

import java.util.List;

public class SettingsListAdapter extends ArrayAdapter<SettingsListAdapter.Setting>
{
    /**
     * Immutable entry; intent is null when the three-argument constructor is used. The adapter
     * itself reads only iconResource and labelResource.
     */
    public static final class Setting
    {
        public Setting(int id, int labelResource, int iconResource)
        {
            this(id, labelResource, iconResource, null);
        }
        
        public Setting(int id, int labelResource, int iconResource, Intent intent)
        {
            this.id = id;
            this.labelResource = labelResource;
            this.iconResource = iconResource;
            this.intent = intent;
        }

        public final int id;
        public final int labelResource;
        public final int iconResource;
        public final Intent intent;
    }

    public SettingsListAdapter(Context context, List<Setting> comSettings)
    {
        // Resource id 0 is passed because getView is overridden and inflates its own layout.
        super(context, 0, comSettings);
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View v = null;
        ViewHolder holder = null;
        // New rows inflate and cache their child lookups in the tag. Recycled rows reuse that
        // holder, so any convertView must have been created by this method.
        if (convertView == null)
        {
            v = LayoutInflater.from(getContext()).inflate(R.layout.com_list_item, parent, false);
            holder = new ViewHolder();
            holder.iv = (ImageView)v.findViewById(R.id.icon);
            holder.txt = (EllipsizingTextView)v.findViewById(R.id.item_text);
            v.setTag(holder);
        }
        else
        {
            v = convertView;
            holder = (ViewHolder)v.getTag();
        }
        
        Setting item = getItem(position);
        // For a null item the recycled row keeps its previous icon and text.
        if (item != null)
        {
            holder.iv.setImageResource(item.iconResource);
            holder.txt.setText(item.labelResource);
        }
        
        return v;
    }
    
    private static final class ViewHolder
    {
        ImageView iv;
        EllipsizingTextView txt;
    }
}
