package com.galdetix.lightingandcomfort.data;

import android.util.Pair;

import com.galdetix.director.device.Thermostat;
import com.galdetix.lightingandcomfort.activity.ThermostatActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists (field id, value) pairs of one thermostat preset for fields of type list or number, hiding
 * setpoint fields in the temperature unit not in use.
 */
public class PresetDetailsLoader extends LoaderBase<List<Pair<String, String>>>
{
    private final Thermostat mThermostat;
    private final String mPresetName;

    public PresetDetailsLoader(ThermostatActivity context, String presetName)
    {
        super(context);
        // The thermostat is taken once here, so the loader keeps using it even if the activity's
        // thermostat changes later.
        mThermostat = context.getThermostat();
        mPresetName = presetName;
    }

    /**
     * @param fieldId
     *            The id of the preset field.
     * @return True if the field is a setpoint in the temperature unit not currently in use
     */
    private boolean isInvalidSetpointField(String fieldId)
    {
        // Don't show the fahrenheit values when in celsius mode and vice versa..
        return (mThermostat.isCelsius() && (fieldId.contentEquals("heat_setpoint_f") || fieldId
                .contentEquals("cool_setpoint_f") || fieldId
                .contentEquals("single_setpoint_f")))
                || (mThermostat.isFahrenheit() && (fieldId.contentEquals("heat_setpoint_c")
                        || fieldId.contentEquals("cool_setpoint_c") || fieldId
                            .contentEquals("single_setpoint_c")));
    }

    /**
     * @param fieldType
     *            The type of the preset field.
     * @return True if the field type is a list or a number
     */
    private boolean isValidFieldType(String fieldType)
    {
        return fieldType.contentEquals("list")
                || fieldType.contentEquals("number");
    }

    @Override
    protected void onReleaseData(List<Pair<String, String>> data)
    {
    }

    @Override
    public List<Pair<String, String>> loadInBackground()
    {
        List<Pair<String, String>> details = new ArrayList<Pair<String, String>>();
        int numFields = mThermostat.getNumPresetFields();
        for (int i = 0; i < numFields; i++)
        {
            Thermostat.PresetField field = mThermostat.getPresetFieldAt(i);
            // field.type and field.id must not be null. In Celsius mode, e.g., "cool_setpoint_f"
            // is dropped; if the thermostat reports neither unit, no setpoint is dropped.
            if (isValidFieldType(field.type) && !isInvalidSetpointField(field.id))
            {
                Thermostat.SchedulePreset preset = mThermostat.getPreset(mPresetName);
                // A missing preset or field still adds the row, with a null value.
                String val = (preset != null ? preset.fields.get(field.id) : null);
                details.add(new Pair<String, String>(field.id, val));
            }
        }
        return details;
    }
}
