/*
 * Row holder for a thermostat preset or one schedule entry of a weekday. bind accepts two argument
 * lists that differ only in the type of the fourth element. A String is the preset to show as
 * checked, and an Integer is the weekday. With no checked preset and the Boolean flag set, the row
 * is filled from a schedule entry through populateSelectSchedule. Otherwise populateSelectPreset
 * reads the named preset. Row and checkbox clicks both report the item string to the supplied
 * listener.
 */
package com.galdetix.lightingandcomfort.recycler;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.galdetix.android.ui.recycler.RvAdapter;
import com.galdetix.director.device.Thermostat;
import com.galdetix.lightingandcomfort.R;
import com.galdetix.lightingandcomfort.util.ThermostatUtil;
import com.galdetix.util.ArgumentsUtil;

public class PresetsViewHolder extends LACFocusableViewHolder {
	private View view;
	/**
	 * Replaced on each bind, and read when a click happens, not when the click listener is made.
	 */
	private RvAdapter.OnItemClickListener listener;
	private Context context;
	public PresetsViewHolder(Context context, View itemView) {
		super(itemView);

		this.view = itemView;
		this.context = context;
	}


	@Override
	public void bind(Object... args) {
		final String presetStr;
		final Thermostat thermostat;
		String checkedPreset = null;
		Integer dayOfTheWeek = null;
		Boolean isScheduleList;

		// The first match wins, so an argument list that fits neither pattern throws.
		if(ArgumentsUtil.verifyArgs(true, args, String.class, Thermostat.class, RvAdapter.OnItemClickListener.class, String.class, Boolean.class)) {
			checkedPreset = (String)args[3];
			isScheduleList = (Boolean)args[4];
		} else if (ArgumentsUtil.verifyArgs(true, args, String.class, Thermostat.class, RvAdapter.OnItemClickListener.class, Integer.class, Boolean.class)) {
			dayOfTheWeek = (Integer)args[3];
			isScheduleList = (Boolean)args[4];
		} else {
			throw new RuntimeException(this.toString() + "No verifiable arguments were passed in");
		}

		presetStr = (String)args[0];
		thermostat = (Thermostat)args[1];
		listener = (RvAdapter.OnItemClickListener)args[2];


		// An empty or null item leaves the row's views and click listeners from its previous
		// binding.
		if(presetStr == null || presetStr.length() <= 0) {
			return;
		}

		TextView preset_name = (TextView) itemView.findViewById(R.id.preset_name);
		TextView preset_heat_value = (TextView) itemView.findViewById(R.id.preset_heat_value);
		TextView preset_cool_value = (TextView) itemView.findViewById(R.id.preset_cool_value);
		TextView preset_setpoint_value = (TextView) itemView.findViewById(R.id.preset_setpoint_value);
		CheckBox checkbox = (CheckBox) itemView.findViewById(R.id.check_selected);
		// Schedule mode needs the flag set and no checked preset. Here presetStr must be a decimal
		// entry index such as "2", or Integer.valueOf throws.
		if(checkedPreset == null && isScheduleList){
			if(dayOfTheWeek != null && thermostat != null) {
				populateSelectSchedule(Integer.valueOf(presetStr), thermostat, dayOfTheWeek, preset_name, preset_heat_value, preset_cool_value, preset_setpoint_value);
			}

		}else{
			populateSelectPreset(presetStr, thermostat, preset_name, preset_heat_value, preset_cool_value, preset_setpoint_value);
		}

		// Exact string match, so in day mode, where checkedPreset is null, every box is cleared.
		if(checkedPreset != null && presetStr.contentEquals(checkedPreset)) {
			checkbox.setChecked(true);
		} else {
			checkbox.setChecked(false);
		}


		// Row and checkbox share one listener, so clicking either reports the same preset string.
		View.OnClickListener listenerForRow = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				PresetsViewHolder.this.listener.onItemClicked(view, presetStr);
			}
		};
		this.view.setOnClickListener(listenerForRow);
		checkbox.setOnClickListener(listenerForRow);
	}


	/**
	 * Fills the name and setpoint views from the thermostat preset with this name. It first finds,
	 * among the thermostat's preset fields, the heat, cool and single setpoint ids for the current
	 * scale, keeping the first match of each. It then formats each value the preset holds with
	 * that field's resolution.
	 */
	protected void populateSelectPreset(String preset, Thermostat thermostat, TextView nameText, TextView heatSetpointText, TextView coolSetpointText, TextView singleSetpointText) {
		context.getResources().getDimensionPixelSize(R.dimen.lac_edit_preset_text_size);

		// find the field ids
		int numFields = thermostat.getNumPresetFields();
		String heatFieldId = null;
		String coolFieldId = null;
		String singleFieldId = null;

		for (int i = 0; i < numFields; i++) {
			Thermostat.PresetField field = thermostat.getPresetFieldAt(i);
			String fieldId = field.id;

			// Only ids for the thermostat's current scale match, so on a Celsius unit
			// "heat_setpoint_f" is skipped.
			if (heatFieldId == null && ((thermostat.isCelsius() && fieldId.contentEquals("heat_setpoint_c")) || (thermostat.isFahrenheit() && fieldId.contentEquals("heat_setpoint_f")))) {
				heatFieldId = fieldId;
			} else if (coolFieldId == null && ((thermostat.isCelsius() && fieldId.contentEquals("cool_setpoint_c")) || (thermostat.isFahrenheit() && fieldId.contentEquals("cool_setpoint_f")))) {
				coolFieldId = fieldId;
			} else if (singleFieldId == null && ((thermostat.isCelsius() && fieldId.contentEquals("single_setpoint_c")) || (thermostat.isFahrenheit() && fieldId.contentEquals("single_setpoint_f")))) {
				singleFieldId = fieldId;
			}
		}

		nameText.setText(preset);

		// hide the views
		heatSetpointText.setVisibility(View.INVISIBLE);
		coolSetpointText.setVisibility(View.INVISIBLE);
		singleSetpointText.setVisibility(View.GONE);

		// populate fields from the preset
		Thermostat.SchedulePreset schedulePreset = thermostat.getPreset(preset);
		// An unknown preset name leaves only the name shown.
		if (schedulePreset != null) {
			// heat setpoint
			if (heatFieldId != null && schedulePreset.fields.containsKey(heatFieldId)) {
				Thermostat.PresetField presetField = thermostat.getPresetFieldWithId(heatFieldId);
				// Fields that are not number fields are skipped, since only number fields carry a
				// resolution.
				if (presetField instanceof Thermostat.PresetNumberField) {
					Thermostat.PresetNumberField numberField = (Thermostat.PresetNumberField) presetField;

					String newValue = schedulePreset.fields.get(heatFieldId);
					if (newValue != null) {
						// Throws NumberFormatException if the stored value is not a decimal
						// number.
						ThermostatUtil.setSetpointValue(heatSetpointText, Double.parseDouble(newValue), numberField.resolution);
						heatSetpointText.setVisibility(View.VISIBLE);
					}
				}
			}
			// cool setpoint
			if (coolFieldId != null && schedulePreset.fields.containsKey(coolFieldId)) {
				Thermostat.PresetField presetField = thermostat.getPresetFieldWithId(coolFieldId);
				if (presetField instanceof Thermostat.PresetNumberField) {
					Thermostat.PresetNumberField numberField = (Thermostat.PresetNumberField) presetField;

					String newValue = schedulePreset.fields.get(coolFieldId);
					if (newValue != null) {
						ThermostatUtil.setSetpointValue(coolSetpointText, Double.parseDouble(newValue), numberField.resolution);
						coolSetpointText.setVisibility(View.VISIBLE);
					}
				}
			}
			// single setpoint
			if (singleFieldId != null && schedulePreset.fields.containsKey(singleFieldId)) {
				Thermostat.PresetField presetField = thermostat.getPresetFieldWithId(singleFieldId);
				if (presetField instanceof Thermostat.PresetNumberField) {
					Thermostat.PresetNumberField numberField = (Thermostat.PresetNumberField) presetField;

					String newValue = schedulePreset.fields.get(singleFieldId);
					if (newValue != null) {
						ThermostatUtil.setSetpointValue(singleSetpointText, Double.parseDouble(newValue), numberField.resolution);
						// A single setpoint takes over the row: heat and cool collapse even if
						// they were just filled.
						heatSetpointText.setVisibility(View.GONE);
						coolSetpointText.setVisibility(View.GONE);
						singleSetpointText.setVisibility(View.VISIBLE);
					}
				}
			}
		}
	}

	/**
	 * Fills the row from the schedule entry at presetIndex for weekday. Each setpoint is stored in
	 * tenths of a degree and converted to the thermostat's scale before display.
	 */
	protected void populateSelectSchedule(int presetIndex, Thermostat thermostat, Integer weekday, TextView nameText, TextView heatSetpointText, TextView coolSetpointText, TextView singleSetpointText) {
		if (thermostat == null) { return; }

		Thermostat.ScheduleEntry entry = thermostat.getScheduleEntry(weekday, presetIndex);
		// With no entry, the texts are cleared but visibility is left as the last binding set it.
		if (entry == null) {
			nameText.setText("");
			heatSetpointText.setText("");
			coolSetpointText.setText("");
			singleSetpointText.setText("");
			return;
		}

		String name = entry.name;
		nameText.setText(name != null ? name : "");

		String unit = thermostat.getTemperatureScaleString();

		// Example: a stored 215 becomes 21.5 before conversion to the unit string.
		double heatSetpoint = ThermostatUtil.getTemperatureForUnit(entry.heatSetpoint / 10.0, unit); // in degree C or F
		// A converted value below -1 hides that setpoint. The else branches set the text and
		// make the view visible again.
		if (heatSetpoint < -1.) {
			heatSetpointText.setVisibility(View.GONE);
		} else {
			ThermostatUtil.setSetpointValue(heatSetpointText, heatSetpoint, thermostat.getHeatSetpointRes());
			heatSetpointText.setVisibility(View.VISIBLE);
		}

		double coolSetpoint = ThermostatUtil.getTemperatureForUnit(entry.coolSetpoint / 10.0, unit); // in degree C or F
		if (coolSetpoint < -1.) {
			coolSetpointText.setVisibility(View.GONE);
		} else {
			ThermostatUtil.setSetpointValue(coolSetpointText, coolSetpoint, thermostat.getCoolSetpointRes());
			coolSetpointText.setVisibility(View.VISIBLE);
		}

		double singleSetpoint = ThermostatUtil.getTemperatureForUnit(entry.singleSetpoint / 10.0, unit); // in degree C or F
		if (singleSetpoint < -1.) {
			singleSetpointText.setVisibility(View.GONE);
		} else {
			ThermostatUtil.setSetpointValue(singleSetpointText, singleSetpoint, thermostat.getSingleSetpointRes());
			singleSetpointText.setVisibility(View.VISIBLE);
		}
	}
}
