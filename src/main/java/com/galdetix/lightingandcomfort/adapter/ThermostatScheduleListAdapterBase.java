/*
 * Base ArrayAdapter whose items are Integer ids of one day's schedule rows. getView inflates or
 * recycles the row layout, tags its time and info layouts with the id, attaches a shared click
 * listener that forwards to the subclass's onScheduleListItemClicked, and resets every text to a
 * disabled placeholder. Subclasses call super.getView and then fill in real values. refreshData
 * sets the day and rebuilds the items through the subclass's populateData. The context must be a
 * ThermostatActivity, since getThermostat and is24HourFormat cast it.
 */
package com.galdetix.lightingandcomfort.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.galdetix.director.device.Thermostat;
import com.galdetix.lightingandcomfort.R;
import com.galdetix.lightingandcomfort.activity.ThermostatActivity;

public abstract class ThermostatScheduleListAdapterBase extends ArrayAdapter<Integer>
{
	/**
	 * Day read by subclasses when looking up entries; only refreshData sets it, so it is 0 until
	 * the first refresh.
	 */
	protected int mCurrentDayIndex;

	/**
	 * One listener instance serves every row; which row was clicked is read from the clicked
	 * view's tag.
	 */
	protected final View.OnClickListener mScheduleListItemOnClickedListener = new View.OnClickListener() {
		public void onClick(View v) {
			onScheduleListItemClicked(v);
		}
	};
	
	public ThermostatScheduleListAdapterBase(Context context)
	{
		super(context, R.layout.list_item_schedule_entry);
	}
	
	protected abstract void onScheduleListItemClicked(View view);

	protected Thermostat getThermostat()
	{
		ThermostatActivity activity = (ThermostatActivity) getContext();
		return activity.getThermostat();  
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View v;

		int id = getItem(position);
		
		if (convertView == null)
		{
			v = LayoutInflater.from(getContext()).inflate(R.layout.list_item_schedule_entry, parent, false);
		}
		else
		{
			v = convertView;
		}
		
		View timeLayout = v.findViewById(R.id.schedule_entry_time_layout);
		TextView timeText = (TextView) v.findViewById(R.id.schedule_entry_time);
		TextView nameText = (TextView) v.findViewById(R.id.schedule_entry_name);
		View infoLayout = v.findViewById(R.id.schedule_entry_info);
		TextView singleValue = (TextView) v.findViewById(R.id.schedule_entry_single_value);
		TextView heatValue = (TextView) v.findViewById(R.id.schedule_entry_heat_value);
		TextView coolValue = (TextView) v.findViewById(R.id.schedule_entry_cool_value);
		
		timeLayout.setTag(id);
		infoLayout.setTag(id);
		// setOnClickListener makes a view clickable again, so both layouts end up clickable
		// despite the setClickable(false) calls.
		timeLayout.setClickable(false);
		timeLayout.setOnClickListener(mScheduleListItemOnClickedListener);
		infoLayout.setClickable(false);
		infoLayout.setOnClickListener(mScheduleListItemOnClickedListener);
		
		// Resetting is needed because a recycled convertView still carries the previous row's text
		// and enabled state.
		timeText.setEnabled(false);
		nameText.setEnabled(false);
		singleValue.setEnabled(false);
		heatValue.setEnabled(false);
		coolValue.setEnabled(false);
	
		nameText.setText("");
		timeText.setText("--:--");
		singleValue.setText("---");
		coolValue.setText("---");
		heatValue.setText("---");
		
		return v;
	}

	/**
	 * Whether the activity shows times in 24-hour format
	 */
	protected boolean is24HourFormat()
	{
		ThermostatActivity activity = (ThermostatActivity) getContext();
		return activity.is24HourFormat();
	}
	
	protected abstract void populateData();
	

	public void refreshData(int selectedDay)
	{
		// Update data for selected day...
		mCurrentDayIndex = selectedDay;
		// Notifications are suppressed during clear and the adds, so the list gets a single
		// notifyDataSetChanged after the rebuild instead of one per change.
		setNotifyOnChange(false);
		clear();
		populateData();
		setNotifyOnChange(true);
		notifyDataSetChanged();
	}	
}
