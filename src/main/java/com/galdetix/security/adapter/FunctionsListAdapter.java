/*
 * Shows function names as plain text rows; each getView call inflates a new functions_list row and
 * sets its label from the array element at that position.
 */
package com.galdetix.security.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.galdetix.security.R;

public class FunctionsListAdapter extends ArrayAdapter<String>
{
	public static final String TAG = "FunctionsListAdapter";
	
	private final Context mContext;
	private final String[] mValues;
	
	public FunctionsListAdapter(Context context, String[] values)
	{
		super(context, R.layout.functions_list, values);
		mContext = context;
		mValues = values;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = inflater.inflate(R.layout.functions_list, parent, false);
		TextView textView = (TextView) rowView.findViewById(R.id.label);
		// Reads the array kept by the constructor, so position must be below its length.
		textView.setText(mValues[position]);
		return rowView;
	}
}
