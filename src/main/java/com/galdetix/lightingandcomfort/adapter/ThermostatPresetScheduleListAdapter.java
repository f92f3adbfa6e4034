/*
 * Fills schedule list rows for a thermostat whose schedule is made of preset-based events.
 * populateData finds which preset fields hold the heat, cool or single setpoint for the
 * thermostat's current unit, then collects the selected day's event ids in ascending order.
 * getView lets the base class reset the row, then writes the event's time and preset name and
 * shows either the heat/cool pair or the single setpoint from the preset's stored values. Clicking
 * a row opens the preset event dialog in editing mode. The field ids found in populateData are
 * read by getView, so a refresh must run before rows show setpoints.
 */
package com.galdetix.lightingandcomfort.adapter;

import android.content.Context;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galdetix.director.device.Thermostat;
import com.galdetix.lightingandcomfort.R;
import com.galdetix.lightingandcomfort.activity.ThermostatActivity;
import com.galdetix.lightingandcomfort.dialog.ThermostatScheduleEventDialogBase;
import com.galdetix.lightingandcomfort.dialog.ThermostatSchedulePresetEventDialog;
import com.galdetix.lightingandcomfort.util.ThermostatUtil;

import java.util.Comparator;

public class ThermostatPresetScheduleListAdapter extends ThermostatScheduleListAdapterBase
{
	// Used for displaying schedule entries
	private String mSetpointFieldId = null;	
	/**
	 * Set by populateData to the matching preset field id; null means no field matched for the
	 * current unit, and that value stays hidden.
	 */
	private String mHeatFieldId = null;
	private String mCoolFieldId = null;
	
	public ThermostatPresetScheduleListAdapter(Context context)
	{
		super(context);
	}
	
	@Override
	protected void onScheduleListItemClicked(View view)
	{
		// The tag is the event id that the base getView put on the row's time and info layouts, so
		// the same id looks the event up again for the current day.
		int id = (Integer) view.getTag();
		ThermostatActivity activity = (ThermostatActivity) getContext();
		Thermostat pStat = activity.getThermostat();  
		Thermostat.ScheduleEvent event = pStat.getScheduleEvent(mCurrentDayIndex, id);

		// Show dialog...
		ThermostatSchedulePresetEventDialog dialog = new ThermostatSchedulePresetEventDialog();  
		// The capacity of 5 matches the five arguments below; the day comes from the event itself
		// rather than from mCurrentDayIndex.
		Bundle args = new Bundle(5);
		args.putInt(ThermostatScheduleEventDialogBase.SAVED_INSTANCE_ENTRY_INDEX, id);		
		args.putBoolean(ThermostatScheduleEventDialogBase.SAVED_INSTANCE_EDITING, true);	// Always editing
		args.putInt(ThermostatScheduleEventDialogBase.SAVED_INSTANCE_SELECTED_DAY, event.dayOfWeek);
		args.putInt(ThermostatScheduleEventDialogBase.SAVED_INSTANCE_SELECTED_HOUR, event.hour);
		args.putInt(ThermostatScheduleEventDialogBase.SAVED_INSTANCE_SELECTED_MINUTE, event.minute);
		dialog.setArguments(args);
		activity.showDialogFragment(dialog, "ThermostatSchedulePresetEventDialog");	
	}

	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View v = super.getView(position, convertView, parent);
		
		int scheduleId = getItem(position);
		Thermostat pStat = getThermostat();  
		Thermostat.ScheduleEvent event = pStat.getScheduleEvent(mCurrentDayIndex, scheduleId);
		// A missing event leaves preset null, so the row keeps only the base placeholders and
		// hidden values.
		Thermostat.SchedulePreset preset = (event != null) ? pStat.getPreset(event.presetName) : null;
		
		TextView timeText = (TextView) v.findViewById(R.id.schedule_entry_time);
		TextView nameText = (TextView) v.findViewById(R.id.schedule_entry_name);
		TextView singleValue = (TextView) v.findViewById(R.id.schedule_entry_single_value);
		TextView heatValue = (TextView) v.findViewById(R.id.schedule_entry_heat_value);
		TextView coolValue = (TextView) v.findViewById(R.id.schedule_entry_cool_value);
		
		if (event != null)
		{
			timeText.setEnabled(true);
			nameText.setEnabled(true);
			String pName = event.presetName != null ? event.presetName : "";
			String formattedTime = ThermostatUtil.getDisplayTime(event.hour, event.minute, is24HourFormat());
			nameText.setText(pName);
			timeText.setText(formattedTime);
		}

		// Heat and cool start INVISIBLE, keeping their space, and single starts GONE; each becomes
		// visible only when its field id resolves to a number field in this preset.
		heatValue.setVisibility(View.INVISIBLE);	
		coolValue.setVisibility(View.INVISIBLE);
		singleValue.setVisibility(View.GONE);	

		if (preset != null) {
			if (mHeatFieldId != null && preset.fields.containsKey(mHeatFieldId)) {
				Thermostat.PresetField field = pStat.getPresetFieldWithId(mHeatFieldId);
				if (field instanceof Thermostat.PresetNumberField) {
					Thermostat.PresetNumberField f = (Thermostat.PresetNumberField) field;
					String value = preset.fields.get(mHeatFieldId);
					// Preset values are stored as strings, so a stored "21.5" becomes 21.5 and is
					// formatted at the field's resolution; Double.parseDouble throws
					// NumberFormatException on a non-numeric value.
					double dValue = Double.parseDouble(value);
					ThermostatUtil.setSetpointValue(heatValue, dValue, f.resolution);
					heatValue.setEnabled(true);
					heatValue.setVisibility(View.VISIBLE);
				}
			}
			
			if (mCoolFieldId != null && preset.fields.containsKey(mCoolFieldId)) {
				Thermostat.PresetField field = pStat.getPresetFieldWithId(mCoolFieldId);
				if (field instanceof Thermostat.PresetNumberField) {
					Thermostat.PresetNumberField f = (Thermostat.PresetNumberField) field;
					String value = preset.fields.get(mCoolFieldId);
					double dValue = Double.parseDouble(value);
					ThermostatUtil.setSetpointValue(coolValue, dValue, f.resolution);
					coolValue.setEnabled(true);
					coolValue.setVisibility(View.VISIBLE);
				}
			}
			
			// A single setpoint takes precedence: heat and cool are set GONE here even if the
			// blocks above made them visible.
			if (mSetpointFieldId != null && preset.fields.containsKey(mSetpointFieldId)) {
				Thermostat.PresetField field = pStat.getPresetFieldWithId(mSetpointFieldId);
				if (field instanceof Thermostat.PresetNumberField) {
					Thermostat.PresetNumberField f = (Thermostat.PresetNumberField) field;
					String value = preset.fields.get(mSetpointFieldId);
					double dValue = Double.parseDouble(value);
					ThermostatUtil.setSetpointValue(singleValue, dValue, f.resolution);
					singleValue.setEnabled(true);
					heatValue.setVisibility(View.GONE);
					coolValue.setVisibility(View.GONE);
					singleValue.setVisibility(View.VISIBLE);
				}

			}
		}
		
		return v;

	}

	@Override
	protected void populateData()
	{
		Thermostat pStat = getThermostat();  
		
		int numPresetFields = pStat.getNumPresetFields();
		
		// Cleared first so that ids from a previous refresh, possibly in the other unit, are not
		// kept.
		mSetpointFieldId = null;
		mCoolFieldId = null;
		mHeatFieldId = null;
		
		for (int i = 0; i < numPresetFields; i++) {
			String fieldId = pStat.getPresetFieldAt(i).id;
			
			// Ids are matched against fixed names with a _c or _f suffix chosen by the unit: for a
			// Fahrenheit thermostat with heat_setpoint_c and heat_setpoint_f, only heat_setpoint_f
			// matches. Only the first match per role is kept, and the else-if chain gives each
			// field at most one role.
			if (mHeatFieldId == null && ((pStat.isCelsius() && fieldId.contentEquals("heat_setpoint_c")) ||
					(pStat.isFahrenheit() && fieldId.contentEquals("heat_setpoint_f")))) {			
				mHeatFieldId = fieldId;
			} else if (mCoolFieldId == null && ((pStat.isCelsius() && fieldId.contentEquals("cool_setpoint_c")) ||
							(pStat.isFahrenheit() && fieldId.contentEquals("cool_setpoint_f")))) {
				mCoolFieldId = fieldId;				
			} else if (mSetpointFieldId == null && ((pStat.isCelsius() && fieldId.contentEquals("single_setpoint_c")) ||
							(pStat.isFahrenheit() && fieldId.contentEquals("single_setpoint_f")))) {
				mSetpointFieldId = fieldId;				
			}
				
		}
		
		// The SparseArray keys are the event ids, and the ids, not the events, become the
		// adapter's items.
		SparseArray<Thermostat.ScheduleEvent> scheduleEvents = pStat.getScheduleEventsForDay(mCurrentDayIndex);
		
		int eventsSize = scheduleEvents.size();
		for (int i = 0; i < eventsSize; i++)
		{
			int key = scheduleEvents.keyAt(i);
			add(key);			
		}

		// Sort by just the integer part (id)
		sort(new Comparator<Integer> ()
		{
			@Override
			public int compare(Integer lhs, Integer rhs)
			{
				// Orders rows by ascending event id, e.g. ids 7, 2, 5 are listed as 2, 5, 7.
				return lhs.compareTo(rhs);
			}
		});		
	}	
}
