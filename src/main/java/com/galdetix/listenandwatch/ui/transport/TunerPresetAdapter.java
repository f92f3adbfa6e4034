/*
 * List adapter for tuner presets that labels each row "Preset n" from its position, where n =
 * position + 1, ignoring the Integer item values. Rows are reused through a view holder.
 */
package com.galdetix.listenandwatch.ui.transport;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.galdetix.listenandwatch.R;

import java.util.List;

public class TunerPresetAdapter extends ArrayAdapter<Integer>
{
    private final LayoutInflater _layoutInflater;

    /**
     * Caches the label view so findViewById runs once per inflated row, not on every bind.
     */
    private static class Holder
    {
        TextView presetText;
    }

    public TunerPresetAdapter(Context context, int resource, List<Integer> objects)
    {
        // The resource id goes to the superclass, but getView always inflates tuner_preset_item
        // itself.
        super(context, resource, objects);
        _layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        Holder holder;
        if (convertView == null)
        {
            convertView = _layoutInflater.inflate(R.layout.tuner_preset_item, null);
            holder = new Holder();
            holder.presetText = (TextView) convertView.findViewById(R.id.tuner_presets);
            convertView.setTag(holder);
        }
        else
        {
            holder = (Holder) convertView.getTag();
        }

        // Position 0 shows "Preset 1", matching the 1-based numbering used by selectPreset.
        holder.presetText.setText(new StringBuilder("Preset ").append(position+1).toString());

        return convertView;
    }
}
