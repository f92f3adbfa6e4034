/*
 * Shows one row per door lock result from three parallel arrays: the lock name, its error text,
 * and a failed or success icon. The name array also goes to ArrayAdapter, so its length sets the
 * row count, and the flag and error arrays must be at least as long. getView inflates a fresh row
 * on each call, ignoring convertView.
 */
package com.galdetix.security.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdetix.security.R;

public class DoorLockFailedListAdapter extends ArrayAdapter<String> 
{	
	public static final String TAG = "DoorlockFailedListAdapter";
	
	private final Context mContext;
	private final String[] mLockNames;
	//True means failed, False means success.
	private final boolean[] mIsLockFailed;
	/**
	 * Shown for every row, whether that lock failed or not.
	 */
	private final String[] mLockError;
	private final Drawable mFailedImage;
	private final Drawable mSuccessImage;
	
	public DoorLockFailedListAdapter(Context context, String[] lockName, 
			boolean[] isLockFailed, String[] lockError) 
	{
		super(context, R.layout.doorlock_failed_list_item, lockName);
		mContext = context;
		mLockNames = lockName;
		mIsLockFailed = isLockFailed;
		mLockError = lockError;
		
		// Both icons are loaded once here and the same Drawable objects are reused on every row.
		mFailedImage = context.getResources().getDrawable(R.drawable.act_bad_alert);
		mSuccessImage = context.getResources().getDrawable(R.drawable.navigation_accept);
	};
	
	@Override
    public View getView(int position, View convertView, ViewGroup parent) 
	{
		LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		//Inflate the item layout
		View rowView = inflater.inflate(R.layout.doorlock_failed_list_item, parent, false);
		
		//Get the label and set its value
		TextView doorlockName = (TextView) rowView.findViewById(R.id.doorlockFailedName);
		doorlockName.setText(mLockNames[position]);
		
		//Get the error text
		TextView lockError = (TextView) rowView.findViewById(R.id.doorlockErrorText);
		lockError.setText(mLockError[position]);
		
		ImageView doorLockImage = (ImageView) rowView.findViewById(R.id.doorlockFailedImage);
		// A true flag shows act_bad_alert and a false one shows navigation_accept.
		if (mIsLockFailed[position]==true)
		{
			//Set image to failed version
			doorLockImage.setImageDrawable(mFailedImage);
		}
		else
		{
			//Set image to success version
			doorLockImage.setImageDrawable(mSuccessImage);
		}
		
		return rowView;
	}
}
