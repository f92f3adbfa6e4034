/*
 * Supplies the rows for editing presets by creating EditPresetsViewHolder rows from
 * list_item_edit_preset and binding each to a string item. At construction it scans the
 * thermostat's preset fields and keeps the heat, cool and single setpoint number fields whose ids
 * match the thermostat's current unit, Celsius or Fahrenheit. It also holds name-text sizing
 * values that the rows share and can overwrite through the setters.
 */
package com.galdetix.lightingandcomfort.recycler;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.galdetix.android.ui.recycler.binding.DefaultBinding;
import com.galdetix.director.device.Thermostat;
import com.galdetix.lightingandcomfort.R;

public class EditPresetsBinding extends DefaultBinding<String, EditPresetsViewHolder>
{
	public EditPresetsBinding(Context context, Thermostat thermostat)
	{
		super(context);

		this.context = context;
		this.thermostat = thermostat;

		int numPresetFields = thermostat.getNumPresetFields();

		// The padded width starts at -1 until a row sets it; the text size starts from a dimension
		// resource.
		nameTextPaddedWidth = -1;
		originalNameTextSize = context.getResources().getDimensionPixelSize(R.dimen.lac_edit_preset_text_size);

		for (int i = 0; i < numPresetFields; ++i)
		{
			Thermostat.PresetField presetField = thermostat.getPresetFieldAt(i);
			final String fieldId = presetField.id;
			// The null check keeps only the first match for each role. Each id must match the
			// active unit. The field is looked up again by id and kept only if it is a number
			// field. The else-if chain assigns at most one role per field.
			if ((heatField == null) && ((thermostat.isCelsius() && fieldId.contentEquals("heat_setpoint_c")) || (thermostat.isFahrenheit() && fieldId.contentEquals("heat_setpoint_f"))))
			{
				presetField = thermostat.getPresetFieldWithId(fieldId);
				if (presetField instanceof Thermostat.PresetNumberField)
				{
					heatField = (Thermostat.PresetNumberField) presetField;
				}
			}
			else if ((coolField == null) && ((thermostat.isCelsius() && fieldId.contentEquals("cool_setpoint_c")) || (thermostat.isFahrenheit() && fieldId.contentEquals("cool_setpoint_f"))))
			{
				presetField = thermostat.getPresetFieldWithId(fieldId);
				if (presetField instanceof Thermostat.PresetNumberField)
				{
					coolField = (Thermostat.PresetNumberField) presetField;
				}
			}
			else if ((setPointField == null) && ((thermostat.isCelsius() && fieldId.contentEquals("single_setpoint_c")) || (thermostat.isFahrenheit() && fieldId.contentEquals("single_setpoint_f"))))
			{
				presetField = thermostat.getPresetFieldWithId(fieldId);
				if (presetField instanceof Thermostat.PresetNumberField)
				{
					setPointField = (Thermostat.PresetNumberField) presetField;
				}
			}
		}
	}

	@Override
	public EditPresetsViewHolder bindContentViewHolder(EditPresetsViewHolder holder, String position)
	{
		// A null item is logged, and the holder is returned without rebinding, so it keeps its
		// previous content.
		if (position == null)
		{
			Log.e(TAG, "PresetDetail is null!");
		}
		else
		{
			holder.bind(position);
		}
		return holder;
	}

	@Override
	public EditPresetsViewHolder createContentViewHolder(ViewGroup parent, int viewType)
	{
		View view = inflate(R.layout.list_item_edit_preset, parent);
		// Each holder receives this binding, so every row sees the same setpoint fields and sizing
		// values.
		return new EditPresetsViewHolder(view, context, thermostat, this);
	}

	public Thermostat.PresetNumberField getCoolField()
	{
		return coolField;
	}

	public Thermostat.PresetNumberField getHeatField()
	{
		return heatField;
	}

	public int getNameTextPaddedWidth()
	{
		return nameTextPaddedWidth;
	}

	public float getOriginalNameTextSize()
	{
		return originalNameTextSize;
	}

	public Thermostat.PresetNumberField getSetPointField()
	{
		return setPointField;
	}

	public void setCoolField(Thermostat.PresetNumberField coolField)
	{
		this.coolField = coolField;
	}

	public void setHeatField(Thermostat.PresetNumberField heatField)
	{
		this.heatField = heatField;
	}

	public void setNameTextPaddedWidth(int width)
	{
		nameTextPaddedWidth = width;
	}

	public void setOriginalNameTextSize(float size)
	{
		originalNameTextSize = size;
	}

	public void setSetPointField(Thermostat.PresetNumberField setPointField)
	{
		this.setPointField = setPointField;
	}

	private final Context context;
	private Thermostat.PresetNumberField heatField;
	private Thermostat.PresetNumberField coolField;
	private Thermostat.PresetNumberField setPointField;
	private float originalNameTextSize;
	private int nameTextPaddedWidth;
	private final Thermostat thermostat;

	/**
	 * Log tag used when a null item is bound.
	 */
	static final String TAG = "EditPresetsBinding";
}
