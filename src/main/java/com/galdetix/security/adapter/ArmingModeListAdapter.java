/*
 * Shows each string in values as a row from the arming_mode_list layout. getView inflates a new
 * row on every call, ignoring convertView, and puts the string at that position into the row's
 * label.
 */
package com.galdetix.security.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.galdetix.security.R;

public class ArmingModeListAdapter extends ArrayAdapter<String> {
	
	public static final String TAG = "ArmingModeListAdapter";
	private final Context mContext;
	/**
	 * The same array given to super, so the base count and this lookup index alike; a position
	 * past its end would throw.
	 */
	private final String[] mValues;
	
	public ArmingModeListAdapter(Context context,  String[] values) {
		super(context, R.layout.arming_mode_list, values);
		mContext = context;
		mValues = values;
	};
	
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {

		LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		//Inflate the item layout
		View rowView = inflater.inflate(R.layout.arming_mode_list, parent, false);
		
		//Get the label
		TextView label = (TextView) rowView.findViewById(R.id.label);
		
		//Set the text for this row
		label.setText(mValues[position]);
		
		return rowView;
	}

}
