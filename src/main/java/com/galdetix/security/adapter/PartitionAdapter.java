/*
 * Spinner adapter over partition names whose drop-down rows recolour the entry at the spinner's
 * current selection.
 */
package com.galdetix.security.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.galdetix.security.R;

import java.util.List;

/**
 * A custom Spinner adapter that highlights the item currently selected
 * in the spinner.
 */

public class PartitionAdapter 
extends ArrayAdapter<String>
{
	private final int _hilite;
	private Spinner _spinner;
	
	public PartitionAdapter(Context context, int resource, List<String> objects)
	{
		super(context, resource, objects);
		_hilite = context.getResources().getColor(R.color.common_ics_blue);
	}
	
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) 
	{
		final View view = super.getDropDownView(position, convertView, parent);
		TextView text = (TextView)view;
		text.setText(getItem(position));
		// setSpinner must be called before the drop-down opens. Every row reads the selected
		// position from that spinner, and only the matching row gets the highlight colour.
		if (position == _spinner.getSelectedItemPosition()) {
			
			text.setTextColor(_hilite);
		}
		return view;
	}
	
	public void setSpinner(Spinner spinner)
	{
		_spinner = spinner;
	}
}
