/*
 * Shows each city found as one row of the stock one-line layout, writing the city's name into the
 * TextView with the given id. The base adapter inflates or reuses the row and fills it from the
 * item, and getView then replaces that text with the name.
 */
package com.galdetix.weather.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.galdetix.weather.utils.RetrieveCitiesRunnable;

/**
 * Lists the cities found by a search, one name per row.
 */
public class CitySearchAdapter extends ArrayAdapter<RetrieveCitiesRunnable.CityInfo>
{
    private final int _textViewResourceId;

    public CitySearchAdapter(Activity activity, int textViewResourceId)
    {
        super(activity, android.R.layout.simple_list_item_1, textViewResourceId);
        _textViewResourceId = textViewResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view = super.getView(position, convertView, parent);
        ((TextView) view.findViewById(_textViewResourceId)).setText(getItem(position).getName());
        return view;
    }
}
