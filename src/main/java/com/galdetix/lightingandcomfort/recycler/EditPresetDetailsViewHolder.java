/*
 * Binds one row of a preset-editing list to a thermostat preset field. Depending on the row type,
 * it fills in the name, checkbox and value controls, registers focusable views, or does nothing.
 * Field values and the set of selected field ids live in the shared EditPresetDetailsBinding, so
 * each row reads and writes there and keeps no local copy. List fields step through their items,
 * with the current item index kept in the value text's tag. Number fields step by their resolution
 * and are clamped to a range. The heat and cool setpoints are coupled: moving one pushes the other
 * so they stay at least the thermostat's setpoint deadband apart.
 */
package com.galdetix.lightingandcomfort.recycler;

import android.content.Context;
import android.util.Pair;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import com.galdetix.director.device.DirectorDevice;
import com.galdetix.director.device.Thermostat;
import com.galdetix.lightingandcomfort.R;
import com.galdetix.lightingandcomfort.activity.ThermostatActivity;
import com.galdetix.lightingandcomfort.util.ThermostatUtil;
import com.galdetix.util.ArgumentsUtil;

/**
 * The context passed in must be a ThermostatActivity, because getThermostat and the name lookup
 * cast it.
 */
public class EditPresetDetailsViewHolder extends LACFocusableViewHolder
{
	public EditPresetDetailsViewHolder(Context context, View view, EditPresetDetailsBinding binding, EditPresetDetailsBinding.TYPE type)
	{
		super(view);

		this.type = type;
		this.context = context;
		this.binding = binding;
	}

	@Override
	public void bind(Object... args)
	{
		// bind expects a Pair of preset field id and value as its first argument and throws if the
		// arguments fail verification.
		if (!ArgumentsUtil.verifyArgs(args, Pair.class))
		{
			throw new RuntimeException(toString() + "No Verifiable arguments, was expecting Pair<String, String>");
		}

		Pair<String, String> presetFieldIdToValue = (Pair<String, String>) args[0];
		String presetFieldId = presetFieldIdToValue.first;
		String value = presetFieldIdToValue.second;

		switch (type)
		{
			case OTHER:
				populatePresetFieldView(itemView, presetFieldId, value);
				break;
			case DELETE:
				addFocusableViews(itemView);
				break;
			case NAME:
				// do nothing
				break;
		}
	}

	/**
	 * Parses the stored string for the field and rounds it to the field's resolution. If the value
	 * is missing or unparsable, the parse throws and the range midpoint is used instead; for
	 * example, range 10..30 gives 20. A null field yields 0.0.
	 */
	private double getPresetNumberFieldValue(Thermostat.PresetNumberField field)
	{
		double value = 0.0;
		if (field != null)
		{
			try
			{
				value = Double.parseDouble(binding.getPresetFieldsValues().get(field.id));
			}
			catch (Exception e)
			{
				// Fall back to the middle of the field's range
				value = 0.5 * (field.rangeMin + field.rangeMax);
			}
			value = ThermostatUtil.getResRoundedValue(value, field.resolution);
		}
		return value;
	}

	private Thermostat getThermostat()
	{
		return ((ThermostatActivity) context).getThermostat();
	}

	private void populatePresetFieldView(final View view, String fieldId, String value)
	{
		final TextView nameText = (TextView) view.findViewById(R.id.name_text);
		final ImageButton downButton = (ImageButton) view.findViewById(R.id.down_button);
		final ImageButton upButton = (ImageButton) view.findViewById(R.id.up_button);
		final TextView valueText = (TextView) view.findViewById(R.id.value_text);
		final CheckBox checkBox = (CheckBox) view.findViewById(R.id.check_box);

		// An id the thermostat does not know leaves the row's views untouched.
		final Thermostat.PresetField presetField = getThermostat().getPresetFieldWithId(fieldId);

		if (presetField != null)
		{
			nameText.setText(((ThermostatActivity) context).getThermostat().gettext(presetField.label));

			boolean isFieldSelected = binding.getSelectedPresetFields().contains(presetField.id);

			// The old listener is removed first. Otherwise restoring the checked state on a reused
			// row would fire it, adding or removing ids and notifying the toggle listener as if
			// the user had clicked.
			checkBox.setOnCheckedChangeListener(null);
			checkBox.setChecked(isFieldSelected);
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override public void onCheckedChanged(CompoundButton compoundButton, boolean checked)
				{
					if (checked)
					{
						binding.getSelectedPresetFields().add(presetField.id);
					}
					else
					{
						binding.getSelectedPresetFields().remove(presetField.id);
					}

					// Refreshing the row re-reads the checkbox, so the value and buttons are
					// enabled or disabled to match the new state. A field that is neither a list
					// nor a number just stores "1", on both check and uncheck.
					if (presetField instanceof Thermostat.PresetListField)
					{
						updatePresetListFieldView(view, (Thermostat.PresetListField) presetField);
					}
					else if (presetField instanceof Thermostat.PresetNumberField)
					{
						updatePresetNumberFieldView(view, (Thermostat.PresetNumberField) presetField);
					}
					else
					{
						binding.getPresetFieldsValues().put(presetField.id, "1");
					}

					// Tells the listener whether at least one field is now selected.
					binding.getEnableToggleListener().onEnablePresetSettingsToggled(binding.getSelectedPresetFields().size() > 0);
				}
			});

			if (presetField instanceof Thermostat.PresetListField)
			{
				final Thermostat.PresetListField presetListField = (Thermostat.PresetListField) presetField;
				populatePresetListFieldView(view, presetListField);
			}
			else if (presetField instanceof Thermostat.PresetNumberField)
			{
				final Thermostat.PresetNumberField presetNumberField = (Thermostat.PresetNumberField) presetField;
				populatePresetNumberFieldView(view, presetNumberField);
			}
			else
			{
				// These fields have no value to step, so the controls are hidden; INVISIBLE keeps
				// their layout space.
				downButton.setVisibility(View.INVISIBLE);
				upButton.setVisibility(View.INVISIBLE);
				valueText.setVisibility(View.INVISIBLE);
			}
		}
	}

	private void populatePresetListFieldView(final View view, final Thermostat.PresetListField presetField)
	{
		final ImageButton downButton = (ImageButton) view.findViewById(R.id.down_button);
		final ImageButton upButton = (ImageButton) view.findViewById(R.id.up_button);
		final TextView valueTextView = (TextView) view.findViewById(R.id.value_text);
		final int numListItems = presetField.listItems.size();
		downButton.setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View clickedView)
			{
				// With no tag, starting from numListItems makes the decrement land on the last
				// item. Decrementing below zero wraps to the end; for example, with 3 items, index
				// 0 becomes -1 and then 2.
				int index = (valueTextView.getTag() != null) ? ((Integer) valueTextView.getTag()) : numListItems;
				--index;
				if (index < 0)
				{
					index = numListItems - 1;
				}

				valueTextView.setTag(Integer.valueOf(index));
				binding.getPresetFieldsValues().put(presetField.id, presetField.listItems.get(index).second);
				updatePresetListFieldView(view, presetField);
			}
		});
		upButton.setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View clickedView)
			{
				// With no tag, stepping up starts at item 0. Stepping past the end wraps to 0; for
				// example, with 3 items, index 2 becomes 3 and then 0.
				int index = (valueTextView.getTag() != null) ? (((Integer) valueTextView.getTag()) + 1) : 0;
				if (index >= numListItems)
				{
					index = 0;
				}

				valueTextView.setTag(Integer.valueOf(index));
				binding.getPresetFieldsValues().put(presetField.id, presetField.listItems.get(index).second);
				updatePresetListFieldView(view, presetField);
			}
		});

		// An empty or absent stored value falls back to the field's default value.
		String value = binding.getPresetFieldsValues().get(presetField.id);
		if ((value == null) || (value.length() <= 0))
		{
			value = presetField.defaultValue;
		}

		int valueIndex = 0;
		// Finds the first item whose value matches. If none matches, index 0 is used.
		for (int i = 0; i < numListItems; ++i)
		{
			Pair<String, String> listItem = presetField.listItems.get(i);
			if (listItem.second.contentEquals(value))
			{
				valueIndex = i;
				break;
			}
		}
		valueTextView.setTag(Integer.valueOf(valueIndex));
		// Writes the chosen item's value back, so the binding holds a list value even when the
		// stored or default value matched no item.
		binding.getPresetFieldsValues().put(presetField.id, presetField.listItems.get(valueIndex).second);
		updatePresetListFieldView(view, presetField);
	}

	private void populatePresetNumberFieldView(final View view, final Thermostat.PresetNumberField presetField)
	{
		final ImageButton downButton = (ImageButton) view.findViewById(R.id.down_button);
		final ImageButton upButton = (ImageButton) view.findViewById(R.id.up_button);
		final TextView valueText = (TextView) view.findViewById(R.id.value_text);
		// Identity comparison with the binding's heat and cool fields selects the coupled setters.
		// Any other number field is clamped only to its own range.
		if (presetField == binding.getHeatField())
		{
			valueText.setTextColor(context.getResources().getColorStateList(R.color.preset_field_setpoint_heat));
			downButton.setOnClickListener(new View.OnClickListener()
			{
				@Override public void onClick(View clickedView)
				{
					// Steps from the current rounded value; the setter then clamps the result to
					// the allowed range.
					double value = getPresetNumberFieldValue(presetField) - presetField.resolution;
					setHeatPresetNumberFieldValue(value);
					updateHeatPresetNumberFieldView(view);
				}
			});
			upButton.setOnClickListener(new View.OnClickListener()
			{
				@Override public void onClick(View clickedView)
				{
					double value = getPresetNumberFieldValue(presetField) + presetField.resolution;
					setHeatPresetNumberFieldValue(value);
					updateHeatPresetNumberFieldView(view);
				}
			});

			// Normalises the stored value at bind time: it is clamped and rewritten as a Double
			// string before any click.
			setHeatPresetNumberFieldValue(getPresetNumberFieldValue(presetField));
			updateHeatPresetNumberFieldView(view);
		}
		else if (presetField == binding.getCoolField())
		{
			valueText.setTextColor(context.getResources().getColorStateList(R.color.preset_field_setpoint_cool));
			downButton.setOnClickListener(new View.OnClickListener()
			{
				@Override public void onClick(View clickedView)
				{
					double value = getPresetNumberFieldValue(presetField) - presetField.resolution;
					setCoolPresetNumberFieldValue(value);
					updateCoolPresetNumberFieldView(view);
				}
			});
			upButton.setOnClickListener(new View.OnClickListener()
			{
				@Override public void onClick(View clickedView)
				{
					double value = getPresetNumberFieldValue(presetField) + presetField.resolution;
					setCoolPresetNumberFieldValue(value);
					updateCoolPresetNumberFieldView(view);
				}
			});

			setCoolPresetNumberFieldValue(getPresetNumberFieldValue(presetField));
			updateCoolPresetNumberFieldView(view);
		}
		else
		{
			valueText.setTextColor(context.getResources().getColorStateList(R.color.schedule_entry_text_dim_default));
			downButton.setOnClickListener(new View.OnClickListener()
			{
				@Override public void onClick(View clickedView)
				{
					double value = getPresetNumberFieldValue(presetField) - presetField.resolution;
					setPresetNumberFieldValue(value, presetField);
					updatePresetNumberFieldView(view, presetField);
				}
			});
			upButton.setOnClickListener(new View.OnClickListener()
			{
				@Override public void onClick(View clickedView)
				{
					double value = getPresetNumberFieldValue(presetField) + presetField.resolution;
					setPresetNumberFieldValue(value, presetField);
					updatePresetNumberFieldView(view, presetField);
				}
			});

			setPresetNumberFieldValue(getPresetNumberFieldValue(presetField), presetField);
			updatePresetNumberFieldView(view, presetField);
		}
	}

	/**
	 * Cool's lower limit is the larger of heat's minimum plus the deadband and cool's own minimum;
	 * for example, heat minimum 10, deadband 2 and cool minimum 11 give 12. After storing, heat is
	 * lowered if it would sit closer than the deadband; for example, cool 20, deadband 2 and heat
	 * 19 move heat to 18.
	 */
	private void setCoolPresetNumberFieldValue(double value)
	{
		if (binding.getCoolField() != null)
		{
			Thermostat thermostat = getThermostat();
			double rangeMin = binding.getCoolField().rangeMin;
			if (binding.getHeatField() != null)
			{
				rangeMin = binding.getHeatField().rangeMin;
				rangeMin = Math.max(rangeMin + thermostat.getSetpointDeadband(), binding.getCoolField().rangeMin);
			}
			double rangeMax = binding.getCoolField().rangeMax;
			setPresetNumberFieldValue(value, binding.getCoolField().id, rangeMin, rangeMax);
			if (binding.getHeatField() != null)
			{
				double cool = getPresetNumberFieldValue(binding.getCoolField());
				double heat = cool - thermostat.getSetpointDeadband();
				double currentHeat = getPresetNumberFieldValue(binding.getHeatField());
				if (heat < currentHeat)
				{
					setHeatPresetNumberFieldValue(heat);
				}
			}
		}
	}

	/**
	 * Heat's upper limit is the smaller of cool's maximum minus the deadband and heat's own
	 * maximum. After storing, cool is raised if needed; for example, heat 25, deadband 2 and cool
	 * 26 move cool to 27.
	 */
	private void setHeatPresetNumberFieldValue(double value)
	{
		if (binding.getHeatField() != null)
		{
			Thermostat thermostat = getThermostat();
			double rangeMin = binding.getHeatField().rangeMin;
			double rangeMax;
			if (binding.getCoolField() != null)
			{
				rangeMax = binding.getCoolField().rangeMax - thermostat.getSetpointDeadband();
				rangeMax = Math.min(rangeMax, binding.getHeatField().rangeMax);
			}
			else
			{
				rangeMax = binding.getHeatField().rangeMax;
			}
			setPresetNumberFieldValue(value, binding.getHeatField().id, rangeMin, rangeMax);
			if (binding.getCoolField() != null)
			{
				double heat = getPresetNumberFieldValue(binding.getHeatField());
				double cool = heat + thermostat.getSetpointDeadband();
				double currentCool = getPresetNumberFieldValue(binding.getCoolField());
				if (cool > currentCool)
				{
					setCoolPresetNumberFieldValue(cool);
				}
			}
		}
	}

	private void setPresetNumberFieldValue(double value, Thermostat.PresetNumberField presetField)
	{
		setPresetNumberFieldValue(value, presetField.id, presetField.rangeMin, presetField.rangeMax);
	}

	/**
	 * Clamps to the inclusive range and stores the value as Double.toString text; for example, 35
	 * with a range of 10..30 is stored as "30.0".
	 */
	private void setPresetNumberFieldValue(double value, String fieldId, double rangeMin, double rangeMax)
	{
		if (value < rangeMin)
		{
			value = rangeMin;
		}
		else if (value > rangeMax)
		{
			value = rangeMax;
		}

		binding.getPresetFieldsValues().put(fieldId, Double.toString(value));
	}

	/**
	 * Uses the same limits as setCoolPresetNumberFieldValue, so the buttons disable exactly where
	 * the setter would clamp. The two must be changed together.
	 */
	private void updateCoolPresetNumberFieldView(View view)
	{
		if (binding.getCoolField() != null && view != null)
		{
			Thermostat thermostat = getThermostat();
			double rangeMin = binding.getCoolField().rangeMin;
			if (binding.getHeatField() != null)
			{
				rangeMin = binding.getHeatField().rangeMin;
				rangeMin = Math.max(rangeMin + thermostat.getSetpointDeadband(), binding.getCoolField().rangeMin);
			}
			double rangeMax = binding.getCoolField().rangeMax;
			updatePresetNumberFieldView(view, binding.getCoolField(), rangeMin, rangeMax);
		}
	}

	/**
	 * Mirrors the limits of setHeatPresetNumberFieldValue for the same reason.
	 */
	private void updateHeatPresetNumberFieldView(View view)
	{
		if ((binding.getHeatField() != null && view != null))
		{
			Thermostat thermostat = getThermostat();
			double rangeMin = binding.getHeatField().rangeMin;
			double rangeMax;
			if (binding.getCoolField() != null)
			{
				rangeMax = binding.getCoolField().rangeMax - thermostat.getSetpointDeadband();
				rangeMax = Math.min(rangeMax, binding.getHeatField().rangeMax);
			}
			else
			{
				rangeMax = binding.getHeatField().rangeMax;
			}
			updatePresetNumberFieldView(view, binding.getHeatField(), rangeMin, rangeMax);
		}
	}

	private void updatePresetListFieldView(View view, Thermostat.PresetListField presetField)
	{
		final ImageButton downButton = (ImageButton) view.findViewById(R.id.down_button);
		final ImageButton upButton = (ImageButton) view.findViewById(R.id.up_button);
		final TextView valueText = (TextView) view.findViewById(R.id.value_text);
		final CheckBox checkBox = (CheckBox) view.findViewById(R.id.check_box);

		// The value and both buttons are usable only while the row's checkbox is checked.
		boolean enabled = checkBox.isChecked();
		valueText.setEnabled(enabled);

		// The tag must already hold an index, set by populatePresetListFieldView, before this
		// runs.
		final int index = ((Integer) valueText.getTag()).intValue();
		final Pair<String, String> listItem = presetField.listItems.get(index);

		final DirectorDevice thermostat = getThermostat();
		// The label is passed through the device's gettext when a thermostat is available;
		// otherwise the raw label is shown.
		valueText.setText((thermostat != null) ? thermostat.gettext(listItem.first) : listItem.first);

		downButton.setEnabled(enabled);
		upButton.setEnabled(enabled);
	}

	private void updatePresetNumberFieldView(View view, Thermostat.PresetNumberField presetField)
	{
		updatePresetNumberFieldView(view, presetField, presetField.rangeMin, presetField.rangeMax);
	}

	private void updatePresetNumberFieldView(View view, Thermostat.PresetNumberField presetField, double rangeMin, double rangeMax)
	{
		final ImageButton downButton = (ImageButton) view.findViewById(R.id.down_button);
		final ImageButton upButton = (ImageButton) view.findViewById(R.id.up_button);
		final TextView valueText = (TextView) view.findViewById(R.id.value_text);
		final CheckBox checkBox = (CheckBox) view.findViewById(R.id.check_box);

		boolean enabled = checkBox.isChecked();
		valueText.setEnabled(enabled);

		double value = getPresetNumberFieldValue(presetField);
		// At or beyond a limit, that button is disabled whatever the checkbox says; otherwise it
		// follows the checkbox. For example, a value of 30 with a maximum of 30 disables up.
		if (value <= rangeMin)
		{
			downButton.setEnabled(false);
		}
		else
		{
			downButton.setEnabled(enabled);
		}

		if (value >= rangeMax)
		{
			upButton.setEnabled(false);
		}
		else
		{
			upButton.setEnabled(enabled);
		}

		// Displays the value formatted to the field's resolution.
		valueText.setText(ThermostatUtil.getResFormattedValue(value, presetField.resolution));
	}

	/**
	 * Used for colour resources and cast to ThermostatActivity to reach the thermostat.
	 */
	private final Context context;
	/**
	 * Selects which branch bind takes.
	 */
	private final EditPresetDetailsBinding.TYPE type;
	/**
	 * Shared state across rows: field values, selected ids, the heat and cool fields, and the
	 * toggle listener.
	 */
	private final EditPresetDetailsBinding binding;
}
