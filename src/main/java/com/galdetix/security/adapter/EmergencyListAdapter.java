/*
 * Shows emergency types as rows with a label and an icon. Every getView call builds a fresh row
 * from the emergency_list layout rather than reusing convertView.
 */
package com.galdetix.security.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdetix.security.R;

public class EmergencyListAdapter extends ArrayAdapter<String>
{
	public static final String TAG = "EmergencyListAdapter";
	
	private final Context _context;
	private final String[] _values;
	
	public EmergencyListAdapter(Context context, String[] values)
	{
		super(context, R.layout.emergency_list, values);
		_context = context;
		_values = values;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = inflater.inflate(R.layout.emergency_list, parent, false);
		TextView textView = (TextView) rowView.findViewById(R.id.label);
		ImageView imageView = (ImageView) rowView.findViewById(R.id.image);
		textView.setText(_values[position]);
		// Change icon based on name
		String emergencyType = _values[position];
		
		// Labels are compared with the localized fire, medical and police strings, ignoring case,
		// so "FIRE" and "fire" pick the same icon. A label that matches none of them gets the
		// panic icon.
		if(emergencyType.equalsIgnoreCase(_context.getResources().getString(R.string.sec_emergency_fire))) 
		{
			imageView.setImageResource(R.drawable.ico_sec_eme_fire);
		}
		else if(emergencyType.equalsIgnoreCase(_context.getResources().getString(R.string.sec_emergency_medical))) 
		{
			imageView.setImageResource(R.drawable.ico_sec_eme_medical);
		}
		else if(emergencyType.equalsIgnoreCase(_context.getResources().getString(R.string.sec_emergency_police))) 
		{
			imageView.setImageResource(R.drawable.ico_sec_eme_police);
		}
		else 
		{
			imageView.setImageResource(R.drawable.ico_sec_eme_panic);
		}
		return rowView;
	}
}
