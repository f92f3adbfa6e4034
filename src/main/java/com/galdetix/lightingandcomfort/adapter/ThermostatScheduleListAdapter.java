/*
 * Fills schedule list rows for a thermostat with a fixed number of schedule entries per day.
 * populateData refreshes which setpoint a single-setpoint thermostat shows, then adds the indices
 * of the selected day's enabled entries. getView lets the base class reset the row, then writes
 * the entry's name, time and setpoints, converted from tenths of a degree to the display unit.
 * Clicking a row opens the schedule event dialog in editing mode with the entry index, current day
 * and time. mUseHeatForSingleSetpoint is set by populateData and the constructor and read by
 * getView.
 */
package com.galdetix.lightingandcomfort.adapter;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galdetix.director.device.Thermostat;
import com.galdetix.lightingandcomfort.R;
import com.galdetix.lightingandcomfort.activity.ThermostatActivity;
import com.galdetix.lightingandcomfort.dialog.ThermostatScheduleEventDialog;
import com.galdetix.lightingandcomfort.dialog.ThermostatScheduleEventDialogBase;
import com.galdetix.lightingandcomfort.util.ThermostatUtil;

public class ThermostatScheduleListAdapter extends ThermostatScheduleListAdapterBase
{
	// Used for displaying schedule entries...
	private boolean mUseHeatForSingleSetpoint = true;	// Used for showing values in the correct field
	
	public ThermostatScheduleListAdapter(Context context)
	{
		super(context);
		// Called here so the flag is settled before the first getView; this relies on the context
		// being a ThermostatActivity with a thermostat available.
		updateSingleSetpointPreference();
	}
	
	private void updateSingleSetpointPreference()
	{
		Thermostat pStat = getThermostat(); 
		// Only single-setpoint thermostats change the flag, otherwise it keeps its value
		// (initially true). With a heat mode the heat setpoint is shown, without one the cool
		// setpoint.
		if (pStat.hasSingleSetpoint())
		{
			// Default to fixed mode on heat or cool.
			ThermostatActivity activity = (ThermostatActivity) getContext();
			Thermostat pStat2 = activity.getThermostat();  
			mUseHeatForSingleSetpoint = pStat2.hasHeatMode();
		}		
	}
	
	@Override
	protected void onScheduleListItemClicked(View view)
	{
		int id = (Integer) view.getTag();
		ThermostatActivity activity = (ThermostatActivity) getContext();
		Thermostat pStat = activity.getThermostat();  
		Thermostat.ScheduleEntry entry = pStat.getScheduleEntry(mCurrentDayIndex, id);
		// entry.time is split by ThermostatUtil into the hour and minute that prefill the dialog.
		int hour = ThermostatUtil.getTimeHourPart(entry.time);
		int minute = ThermostatUtil.getTimeMinutePart(entry.time);
		
		// Show dialog...
		ThermostatScheduleEventDialog dialog = new ThermostatScheduleEventDialog();  
		Bundle args = new Bundle(5);
		args.putBoolean(ThermostatScheduleEventDialogBase.SAVED_INSTANCE_EDITING, true);
		args.putInt(ThermostatScheduleEventDialogBase.SAVED_INSTANCE_ENTRY_INDEX, id);		
		// Unlike the preset adapter, the day is the adapter's current day, not a field of the
		// entry.
		args.putInt(ThermostatScheduleEventDialogBase.SAVED_INSTANCE_SELECTED_DAY, mCurrentDayIndex);
		args.putInt(ThermostatScheduleEventDialogBase.SAVED_INSTANCE_SELECTED_HOUR, hour);
		args.putInt(ThermostatScheduleEventDialogBase.SAVED_INSTANCE_SELECTED_MINUTE, minute);
		dialog.setArguments(args);
		activity.showDialogFragment(dialog, "ThermostatScheduleEventDialog");	
	}

	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View v = super.getView(position, convertView, parent);
		
		int scheduleEntryId = getItem(position);
		Thermostat pStat = getThermostat();  
		Thermostat.ScheduleEntry entry = pStat.getScheduleEntry(mCurrentDayIndex, scheduleEntryId);
		
		TextView timeText = (TextView) v.findViewById(R.id.schedule_entry_time);
		TextView nameText = (TextView) v.findViewById(R.id.schedule_entry_name);
		View timeLayout = v.findViewById(R.id.schedule_entry_info);
		TextView singleValue = (TextView) v.findViewById(R.id.schedule_entry_single_value);
		TextView heatValue = (TextView) v.findViewById(R.id.schedule_entry_heat_value);
		TextView coolValue = (TextView) v.findViewById(R.id.schedule_entry_cool_value);
		
		// A row is filled only when the entry has a name; otherwise the base placeholders stay.
		// The enabled state of the text follows entry.enabled.
		if (entry.name != null)
		{
			timeText.setEnabled(entry.enabled);
			nameText.setEnabled(entry.enabled);
			String temperatureScaleString = pStat.getTemperatureScaleString(); 
	
			if (pStat.hasSingleSetpoint())
			{
				singleValue.setEnabled(entry.enabled);
				singleValue.setVisibility(View.VISIBLE);
				heatValue.setVisibility(View.GONE);	
				coolValue.setVisibility(View.GONE);					
				if (mUseHeatForSingleSetpoint)
				{
					// Setpoints are stored in tenths, so a heatSetpoint of 215 becomes 21.5 before
					// conversion to the scale's unit and formatting at the heat setpoint
					// resolution.
					double value = ThermostatUtil.getTemperatureForUnit(entry.heatSetpoint / 10.0, temperatureScaleString);
					ThermostatUtil.setSetpointValue(singleValue, value, pStat.getHeatSetpointRes());
				}
				else 
				{
					double value = ThermostatUtil.getTemperatureForUnit(entry.coolSetpoint / 10.0, temperatureScaleString);
					ThermostatUtil.setSetpointValue(singleValue, value, pStat.getCoolSetpointRes());
				}
			}
			else
			{
				heatValue.setEnabled(entry.enabled);
				coolValue.setEnabled(entry.enabled);
				singleValue.setVisibility(View.GONE);	
				heatValue.setVisibility(View.VISIBLE);		
				coolValue.setVisibility(View.VISIBLE);					
				double value = ThermostatUtil.getTemperatureForUnit(entry.heatSetpoint / 10.0, temperatureScaleString);
				ThermostatUtil.setSetpointValue(heatValue, value, pStat.getHeatSetpointRes());		
				value = ThermostatUtil.getTemperatureForUnit(entry.coolSetpoint / 10.0, temperatureScaleString);
				ThermostatUtil.setSetpointValue(coolValue, value, pStat.getCoolSetpointRes());		
			}
			String entryName;
			// Names found in the activity's map are shown as localized app strings; any other name
			// is passed through the thermostat's gettext.
			if (ThermostatActivity.ScheduleTextResourceMap.containsKey(entry.name))
			{
				int resId = ThermostatActivity.ScheduleTextResourceMap.get(entry.name);
				entryName = getContext().getString(resId);
			}
			else
			{
				entryName = pStat.gettext(entry.name);
			}
			String formattedTime = ThermostatUtil.getDisplayTime(entry.time, is24HourFormat());
			nameText.setText(entryName);
			timeText.setText(formattedTime);
			// The name text also gets the entry index as its tag and the shared listener, so
			// tapping the name opens the same dialog as tapping the layouts.
			nameText.setTag(scheduleEntryId);
			nameText.setOnClickListener(mScheduleListItemOnClickedListener);
			timeLayout.setOnClickListener(mScheduleListItemOnClickedListener);
		}

		return v;
	}
	

	@Override
	protected void populateData()
	{
		// Update for single setpoint preference (if it changed)
		updateSingleSetpointPreference();
		
		// Add new schedule data
		Thermostat pStat = getThermostat();  

		// Entries are read by index from 0 to count-1, and disabled ones are skipped. List
		// positions can therefore differ from entry indices, which is why the index itself is
		// stored as the item.
		int numEntries = pStat.getScheduleEntriesPerDay();
		for (int i = 0; i < numEntries; i++)
		{
			Thermostat.ScheduleEntry entry = pStat.getScheduleEntry(mCurrentDayIndex, i);
			if (entry.enabled) {
				add(i);
			}
		}
	}	

}
