/*
 * Binds one thermostat schedule preset row. It looks up the named preset, shows either heat and
 * cool values or a single setpoint, and wires up/down buttons that step the stored value by the
 * field's resolution. Every value change goes through applyNewValue, which rounds, clamps, writes
 * the formatted string back into preset.fields, updates the text and turns buttons on or off at
 * the limits. applyNewHeatValue and applyNewCoolValue push the other value so heat and cool stay
 * at least the thermostat's setpoint deadband apart. Click listeners read the current value back
 * from preset.fields each time, so that map is the state shared between clicks.
 */
package com.galdetix.lightingandcomfort.recycler;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galdetix.director.device.Thermostat;
import com.galdetix.lightingandcomfort.R;
import com.galdetix.lightingandcomfort.activity.ThermostatActivity;
import com.galdetix.lightingandcomfort.dialog.ThermostatScheduleEditPresetDetailsDialog;
import com.galdetix.lightingandcomfort.util.ThermostatUtil;
import com.galdetix.util.ArgumentsUtil;

public class EditPresetsViewHolder extends LACFocusableViewHolder {
    /**
     * Can be null, in which case no preset is found and only the name and details button are
     * bound.
     */
    private final Thermostat thermostat;
    private final Context context;

    /**
     * Supplies the heat, cool and setpoint field descriptors (id, rangeMin, rangeMax, resolution);
     * any of them may be null.
     */
    private final EditPresetsBinding binding;

    public EditPresetsViewHolder(View itemView, Context context, Thermostat thermostat, EditPresetsBinding binding) {
        super(itemView);
        this.thermostat = thermostat;
        this.context = context;
        this.binding = binding;
    }

    /**
     * Requires a non-null cool field. The cool lower limit is raised to heat rangeMin plus
     * deadband, so heat always has room below it: heat range 50–80, deadband 2 and cool range
     * 60–90 give minCool = max(52, 60) = 60.
     */
    private void applyNewCoolValue(final Thermostat.SchedulePreset preset, double newCoolValue, TextView cool_text_v, View cool_dwn_button,
                                   View cool_up_button, TextView heat_text_v, View heat_dwn_button,
                                   View heat_up_button) {
        final double minCool;

        if (binding.getHeatField() != null) {
            double minHeat = binding.getHeatField().rangeMin;
            minCool = Math.max(minHeat + thermostat.getSetpointDeadband(), binding.getCoolField().rangeMin);
        } else {
            minCool = binding.getCoolField().rangeMin;
        }
        // Keeps the rounded, clamped result so the heat adjustment below compares against the
        // value actually stored.
        newCoolValue = applyNewValue(binding.getCoolField(), preset, newCoolValue, minCool, binding.getCoolField().rangeMax, cool_text_v, cool_dwn_button, cool_up_button);

        // Heat is only adjusted when this preset stores a heat value.
        if (binding.getHeatField() != null && preset.fields.containsKey(binding.getHeatField().id)) {
            double maxHeat = binding.getHeatField().rangeMax;

            if (binding.getCoolField() != null) {
                // Heat may not go higher than the cool maximum minus the deadband, because cool
                // could not then fit above it.
                double maxPotentialHeat = binding.getCoolField().rangeMax - thermostat.getSetpointDeadband();
                maxHeat = Math.min(maxHeat, maxPotentialHeat);
            }

            double newHeatValue = getHeatValue(preset);

            // Pulls heat down when cool moves close: cool 75, heat 74, deadband 2 gives heat 73.
            // Heat is never raised here.
            newHeatValue = Math.min(newHeatValue, newCoolValue - thermostat.getSetpointDeadband());
            applyNewValue(binding.getHeatField(), preset, newHeatValue, binding.getHeatField().rangeMin, maxHeat, heat_text_v, heat_dwn_button, heat_up_button);
        }
    }

    /**
     * Mirror of applyNewCoolValue and requires a non-null heat field. Heat is capped at cool
     * rangeMax minus deadband, and then cool is pushed up if it sits too close.
     */
    private void applyNewHeatValue(final Thermostat.SchedulePreset preset, double newHeatValue, TextView heat_text_v, View heat_dwn_button,
                                   View heat_up_button, TextView cool_text_v, View cool_dwn_button,
                                   View cool_up_button) {
        final double maxHeat;
        if (binding.getCoolField() != null) {
            double maxCool = binding.getCoolField().rangeMax;
            maxHeat = Math.min(binding.getHeatField().rangeMax, maxCool - thermostat.getSetpointDeadband());
        } else {
            maxHeat = binding.getHeatField().rangeMax;
        }
        newHeatValue = applyNewValue(binding.getHeatField(), preset, newHeatValue, binding.getHeatField().rangeMin, maxHeat, heat_text_v, heat_dwn_button, heat_up_button);

        if (binding.getCoolField() != null && preset.fields.containsKey(binding.getCoolField().id)) {
            double minCool = binding.getCoolField().rangeMin;

            if (binding.getHeatField() != null) {
                double minPotentialCool = binding.getHeatField().rangeMin + thermostat.getSetpointDeadband();
                minCool = Math.max(minCool, minPotentialCool);
            }

            double newCoolValue = getCoolValue(preset);

            // Pushes cool up when heat moves close: heat 72, cool 73, deadband 2 gives cool 74.
            // Cool is never lowered here.
            newCoolValue = Math.max(newCoolValue, newHeatValue + thermostat.getSetpointDeadband());
            applyNewValue(binding.getCoolField(), preset, newCoolValue, minCool, binding.getCoolField().rangeMax, cool_text_v, cool_dwn_button, cool_up_button);
        }
    }

    /**
     * Parses the stored string. Any failure, such as a missing key (parseDouble(null) throws) or
     * text that is not a number, falls back to the range midpoint: range 60–90 gives 75.
     */
    private double getCoolValue(Thermostat.SchedulePreset preset) {
        double newCoolValue;
        try {
            newCoolValue = Double.parseDouble(preset.fields.get(binding.getCoolField().id));
        } catch (Exception e) {
            newCoolValue = 0.5 * (binding.getCoolField().rangeMin + binding.getCoolField().rangeMax);
        }
        return newCoolValue;
    }

    /**
     * Same as getCoolValue, but for the heat field.
     */
    private double getHeatValue(Thermostat.SchedulePreset preset) {
        double newHeatValue;
        try {
            newHeatValue = Double.parseDouble(preset.fields.get(binding.getHeatField().id));
        } catch (Exception e) {
            newHeatValue = 0.5 * (binding.getHeatField().rangeMin + binding.getHeatField().rangeMax);
        }
        return newHeatValue;
    }

    /**
     * Same as getCoolValue, but for the setpoint field. It requires a non-null setpoint field.
     */
    private double getSetpointValue(Thermostat.SchedulePreset preset) {
        double newSetpointValue;
        try {
            newSetpointValue = Double.parseDouble(preset.fields.get(binding.getSetPointField().id));
        } catch (Exception e) {
            newSetpointValue = 0.5 * (binding.getSetPointField().rangeMin + binding.getSetPointField().rangeMax);
        }
        return newSetpointValue;
    }

    /**
     * Single write path for a value. It rounds to the field's resolution through ThermostatUtil,
     * clamps into [min, max], stores the formatted string in the preset, shows it, and returns the
     * clamped number. With min 60 and max 90, a value of 91 becomes 90 and the up button is
     * disabled.
     */
    private double applyNewValue(Thermostat.PresetNumberField field, Thermostat.SchedulePreset preset, double newValue, double min,
                                 double max, TextView text_view, View down_button, View up_button) {
        double roundedValue = ThermostatUtil.getResRoundedValue(newValue, field.resolution);

        // The clamp runs after rounding, so rounding cannot move the stored value past a limit.
        if (roundedValue <= min) {
            roundedValue = min;
        } else if (roundedValue >= max) {
            roundedValue = max;
        }

        final String stringValue = ThermostatUtil.getResFormattedValue(roundedValue, field.resolution);
        text_view.setText(stringValue);
        // Writes into the preset's own map, which the click listeners and getters read on the next
        // step.
        preset.fields.put(field.id, stringValue);
        // The buttons are disabled exactly at the limits, so a value at min leaves only the up
        // button enabled.
        down_button.setEnabled(roundedValue > min);
        up_button.setEnabled(roundedValue < max);
        return roundedValue;
    }

    /**
     * Expects a single String, the preset name, and throws RuntimeException if verifyArgs rejects
     * the arguments. An empty name leaves the row as it was: no tag, no text and no listeners.
     */
    @Override
    public void bind(Object... args) {
        if (!ArgumentsUtil.verifyArgs(args, String.class)) {
            throw new RuntimeException(toString() + ": could not verify arguments");
        }

        final String presetName = (String) args[0];

        if (presetName.length() > 0) {
            // The tag lets the row be identified by preset name.
            itemView.setTag(presetName);

            Thermostat.SchedulePreset preset_temp = null;

            if (thermostat != null) {
                preset_temp = thermostat.getPreset(presetName);
            }

            if (preset_temp != null) {
                final Thermostat.SchedulePreset preset = preset_temp;

                RelativeLayout heatLayout = (RelativeLayout) itemView.findViewById(R.id.heat_layout);
                final TextView heatTextView = (TextView) itemView.findViewById(R.id.preset_heat_value);
                final View heat_dwn_button = itemView.findViewById(R.id.heat_down_button);
                final View heat_up_button = itemView.findViewById(R.id.heat_up_button);

                RelativeLayout coolLayout = (RelativeLayout) itemView.findViewById(R.id.cool_layout);
                final TextView coolTextView = (TextView) itemView.findViewById(R.id.preset_cool_value);
                final View cool_dwn_button = itemView.findViewById(R.id.cool_down_button);
                final View cool_up_button = itemView.findViewById(R.id.cool_up_button);
                RelativeLayout setpointLayout = (RelativeLayout) itemView.findViewById(R.id.setpoint_layout);
                final TextView setpointTextView = (TextView) itemView.findViewById(R.id.preset_setpoint_value);
                final View setpoint_dwn_button = itemView.findViewById(R.id.setpoint_down_button);
                final View setpoint_up_button = itemView.findViewById(R.id.setpoint_up_button);

                // Hide all layouts until a matching preset field is found
                heatLayout.setVisibility(View.INVISIBLE);
                // INVISIBLE keeps the heat and cool slots' space in the layout, while GONE removes
                // the setpoint slot entirely.
                coolLayout.setVisibility(View.INVISIBLE);
                setpointLayout.setVisibility(View.GONE);
                // The same object as preset; the listeners below capture it and change it in
                // place.
                final Thermostat.SchedulePreset checkedPreset = preset;

                // The heat controls are shown only when the preset stores a heat value. The
                // initial apply can also adjust the cool value shown.
                if (binding.getHeatField() != null && preset.fields.containsKey(binding.getHeatField().id)) {
                    double newHeatValue = getHeatValue(preset);
                    applyNewHeatValue(preset, newHeatValue, heatTextView, heat_dwn_button, heat_up_button, coolTextView, cool_dwn_button,
                            cool_up_button);

                    heat_dwn_button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The value is re-read from the preset on each click, so clicks
                            // accumulate: stored 70 with resolution 0.5 gives 69.5, then 69.
                            double newHeatValue = getHeatValue(checkedPreset) - binding.getHeatField().resolution;
                            applyNewHeatValue(checkedPreset, newHeatValue, heatTextView, heat_dwn_button, heat_up_button, coolTextView,
                                    cool_dwn_button,
                                    cool_up_button);
                        }

                    });

                    heat_up_button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            double newHeatValue = getHeatValue(checkedPreset) + binding.getHeatField().resolution;
                            applyNewHeatValue(checkedPreset, newHeatValue, heatTextView, heat_dwn_button, heat_up_button, coolTextView,
                                    cool_dwn_button,
                                    cool_up_button);
                        }
                    });

                    heatLayout.setVisibility(View.VISIBLE);
                }

                // Runs after the heat block, so applyNewCoolValue sees any cool value the heat
                // pass already adjusted.
                if (binding.getCoolField() != null && preset.fields.containsKey(binding.getCoolField().id)) {
                    double newCoolValue = getCoolValue(preset);
                    applyNewCoolValue(preset, newCoolValue, coolTextView, cool_dwn_button, cool_up_button, heatTextView, heat_dwn_button,
                            heat_up_button);

                    cool_dwn_button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            double newCoolValue = getCoolValue(checkedPreset) - binding.getCoolField().resolution;
                            applyNewCoolValue(checkedPreset, newCoolValue, coolTextView, cool_dwn_button, cool_up_button, heatTextView,
                                    heat_dwn_button,
                                    heat_up_button);
                        }

                    });

                    cool_up_button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            double newCoolValue = getCoolValue(checkedPreset) + binding.getCoolField().resolution;
                            applyNewCoolValue(checkedPreset, newCoolValue, coolTextView, cool_dwn_button, cool_up_button, heatTextView,
                                    heat_dwn_button,
                                    heat_up_button);

                        }
                    });

                    coolLayout.setVisibility(View.VISIBLE);
                }

                // Setpoint mode has no deadband and uses the field's own range. When the preset
                // has a setpoint, the heat and cool layouts are hidden below even if they were
                // shown above.
                if (binding.getSetPointField() != null && preset.fields.containsKey(binding.getSetPointField().id)) {
                    double newSetpointValue = getSetpointValue(preset);
                    applyNewValue(binding.getSetPointField(), preset, newSetpointValue, binding.getSetPointField().rangeMin, binding.getSetPointField().rangeMax, setpointTextView, setpoint_dwn_button,
                            setpoint_up_button);

                    setpoint_dwn_button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            double newSetpointValue = getSetpointValue(checkedPreset) - binding.getSetPointField().resolution;
                            applyNewValue(binding.getSetPointField(), checkedPreset, newSetpointValue, binding.getSetPointField().rangeMin, binding.getSetPointField().rangeMax, setpointTextView, setpoint_dwn_button,
                                    setpoint_up_button);
                        }

                    });

                    setpoint_up_button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            double newSetpointValue = getSetpointValue(checkedPreset) + binding.getSetPointField().resolution;
                            applyNewValue(binding.getSetPointField(), checkedPreset, newSetpointValue, binding.getSetPointField().rangeMin, binding.getSetPointField().rangeMax, setpointTextView, setpoint_dwn_button,
                                    setpoint_up_button);

                        }
                    });
                    // GONE here overrides the VISIBLE set in the heat and cool blocks.
                    heatLayout.setVisibility(View.GONE);
                    coolLayout.setVisibility(View.GONE);
                    setpointLayout.setVisibility(View.VISIBLE);
                }

            }

            // Shared by the name text and the details button. It reads the preset name from the
            // clicked view's tag, which is why both views are tagged below. The name is passed to
            // the dialog under "preset", and context must be a ThermostatActivity or the cast
            // fails.
            View.OnClickListener showDetailsOnClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String tag = (String) v.getTag();

                    ThermostatScheduleEditPresetDetailsDialog dialogFragment = new ThermostatScheduleEditPresetDetailsDialog();
                    Bundle bundle = new Bundle();
                    bundle.putString("preset", tag);
                    dialogFragment.setArguments(bundle);

                    ((ThermostatActivity) (context)).showDialogFragment(dialogFragment, "ThermostatScheduleEditPresetDetailsDialog");
                }
            };

            TextView presetNameView = (TextView) itemView.findViewById(R.id.preset_name);
            presetNameView.setTag(presetName);
            presetNameView.setText(presetName);
            presetNameView.setOnClickListener(showDetailsOnClickListener);

            View details_button = itemView.findViewById(R.id.details_button);
            details_button.setTag(presetName);
            details_button.setOnClickListener(showDetailsOnClickListener);
        }
    }
}
