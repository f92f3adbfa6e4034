/*
 * Lists up to two rows, wake-up and goodnight, each drawn as a menu icon that can carry overlay
 * text. updateDevices keeps the settings manager, rebuilds the list from what the manager reports
 * and refreshes. getView inflates a row once, swaps its plain icon for a text-overlay icon and
 * caches the child views in a tag, then bindView fills them from the manager's current settings.
 * updateDevices must run before rows appear, because binding reads settingsManager.
 */
package com.galdetix.hospitality.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdetix.hospitality.R;
import com.galdetix.hospitality.manager.WakeupGoodnightSettingsManager;
import com.galdetix.hospitality.manager.settings.GoodnightSettings;
import com.galdetix.hospitality.manager.settings.WakeupSettings;
import com.galdetix.hospitality.util.WakeupUtil;

import java.util.ArrayList;
import java.util.List;

public class WakeupGoodnightListAdapter extends BaseAdapter
{
    private class ViewHolder
    {
        ImageView icon;
        TextView text;
        TextView iconOverlayText;
        TextView iconOverlaySubtext;
    }

    private final Resources resources;
    private final LayoutInflater layoutInflater;
    /**
     * Holds WAKEUP or GOODNIGHT in display order; wake-up comes first when both are present.
     */
    private final List<Integer> list = new ArrayList<Integer>();
    public static final int WAKEUP = 0;
    public static final int GOODNIGHT = 1;
    private WakeupGoodnightSettingsManager settingsManager;
    /**
     * Passed to WakeupUtil along with the wake-up time when the overlay text is filled in.
     */
    private boolean is24hour;

    public WakeupGoodnightListAdapter(Context context, boolean is24hour)
    {
        this.resources = context.getResources();
        this.layoutInflater = LayoutInflater.from(context);
        this.is24hour = is24hour;
    }

    private void bindView(View view, int position)
    {
        ViewHolder tag = (ViewHolder) view.getTag();
        Integer item = getItem(position);
        // updateDevices only ever adds WAKEUP or GOODNIGHT, so one of the two cases always
        // matches.
        switch (item)
        {
            case GOODNIGHT:
                setupGoodnightIcon(tag);
                break;

            case WAKEUP:
                setupWakeupIcon(tag);
                break;
        }
    }
    
    private void createAndSetViewHolder(View view)
    {
        ViewHolder holder = new ViewHolder();
        holder.icon = (ImageView) view.findViewById(R.id.icon);
        holder.text = (TextView) view.findViewById(R.id.item_text);
        holder.iconOverlayText = (TextView) view.findViewById(R.id.icon_overlay_text);
        holder.iconOverlaySubtext = (TextView) view.findViewById(R.id.icon_overlay_sub_text);

        // The holder rides on the view's tag, so a recycled view reaches its children without
        // looking them up again.
        view.setTag(holder);
    }

    private View inflateView(ViewGroup parent)
    {
        View view = this.layoutInflater.inflate(R.layout.com_list_item, parent, false);
        // Must run before createAndSetViewHolder, because the overlay text views only exist after
        // the swap.
        replaceIconWithTextOverlayIcon(view);
        createAndSetViewHolder(view);
        return view;
    }

    private void replaceIconWithTextOverlayIcon(View view)
    {
        View icon = view.findViewById(R.id.icon);
        ViewGroup parent = (ViewGroup) icon.getParent();
        // Inserting at the old icon's index keeps the new icon in the same place among its
        // siblings; inflating against parent gives it matching layout params.
        int iconIndex = parent.indexOfChild(icon);
        parent.removeViewAt(iconIndex);
        parent.addView(this.layoutInflater.inflate(R.layout.list_icon_text_overlay, parent, false), iconIndex);
    }

    private void setupGoodnightIcon(ViewHolder holder)
    {
        GoodnightSettings goodnightSettings = settingsManager.getGoodnightSettings();
        if (goodnightSettings == null)
        {
            return;
        }
        
        boolean sceneEnabled = goodnightSettings.isSceneEnabled();
        setupIcon(holder, GOODNIGHT, sceneEnabled);
        if (sceneEnabled)
        {
            // For example, a goodnight delay of 30 shows 30 with the minutes abbreviation below
            // it.
            holder.iconOverlayText.setText(String.valueOf(goodnightSettings.getGoodnightMin()));
            holder.iconOverlaySubtext.setText(R.string.hos_minutes_abbrev);
        }
    }

    /**
     * Maps a row kind to its label and image level. For example, GOODNIGHT with the scene enabled
     * gives hos_goodnight and the goodnight-enabled level, and any other value is treated as
     * wake-up. Both kinds use the same wakeup_menu_icon drawable.
     */
    private void setupIcon(ViewHolder holder, int itemId, boolean sceneEnabled)
    {
        int textResource;
        int iconId = R.drawable.wakeup_menu_icon;
        int levelId;
        if (itemId == GOODNIGHT)
        {
            textResource = R.string.hos_goodnight;
            levelId = sceneEnabled
                ? R.integer.wakeup_icon_level_goodnight_enabled
                : R.integer.wakeup_icon_level_goodnight_disabled;
        }
        else
        {
            textResource = R.string.hos_wakeup;
            levelId = sceneEnabled
                ? R.integer.wakeup_icon_level_enabled
                : R.integer.wakeup_icon_level_disabled;
        }
        
        setupIcon(holder, textResource, iconId, levelId, sceneEnabled);
    }

    private void setupWakeupIcon(ViewHolder holder)
    {
        WakeupSettings wakeupSettings = settingsManager.getWakeupSettings();
        if (wakeupSettings == null)
        {
            return;
        }
        
        boolean sceneEnabled = wakeupSettings.isSceneEnabled();
        setupIcon(holder, WAKEUP, sceneEnabled);

        if (sceneEnabled)
        {
            // Hands the two overlay views, the hour-format flag and the stored hour and minute to
            // WakeupUtil to fill in.
            WakeupUtil.updateWakeupTimeText(holder.iconOverlayText, holder.iconOverlaySubtext, is24hour, wakeupSettings.getWakeupHour(), wakeupSettings.getWakeupMin());
        }    
    }

    @Override
    public int getCount()
    {
        return list.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view = convertView;
        if (view == null)
        {
            view = inflateView(parent);
        }

        bindView(view, position);

        return view;
    }

    public void updateDevices(WakeupGoodnightSettingsManager settingsManager)
    {
        this.list.clear();
        // Kept so that bindView reads the current settings each time a row is bound.
        this.settingsManager = settingsManager;

        if (settingsManager.hasWakeup())
        {
            this.list.add(WAKEUP);
        }

        if (settingsManager.hasGoodnight())
        {
            this.list.add(GOODNIGHT);
        }
        
        notifyDataSetChanged();
    }

    @Override
    public Integer getItem(int position)
    {
        return list.get(position);
    }

    private void setupIcon(ViewHolder holder, int textResource, int iconId, int levelId, boolean sceneEnabled)
    {
        holder.text.setText(textResource);
        holder.icon.setImageDrawable(resources.getDrawable(iconId));
        // levelId is a resource id; the level actually applied is the integer that resource holds.
        holder.icon.setImageLevel(resources.getInteger(levelId));
        // When the scene is off, the overlay views are GONE rather than hidden, so they take no
        // space.
        holder.iconOverlayText.setVisibility(sceneEnabled ? View.VISIBLE : View.GONE);
        holder.iconOverlaySubtext.setVisibility(sceneEnabled ? View.VISIBLE : View.GONE);
    }

    @Override
    public long getItemId(int position)
    {
        return -1;
    }
}
