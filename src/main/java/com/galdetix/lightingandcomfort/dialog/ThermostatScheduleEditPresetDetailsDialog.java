package com.galdetix.lightingandcomfort.dialog;

import android.app.Dialog;
import android.app.LoaderManager;
import android.content.Loader;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.View;

import com.galdetix.android.ui.dialog.C4Dialog;
import com.galdetix.android.ui.dialog.C4ThemedDialogFragment;
import com.galdetix.android.ui.recycler.RvAdapter;
import com.galdetix.android.ui.recycler.object.RvSection;
import com.galdetix.android.ui.recycler.view.RvWidget;
import com.galdetix.android.ui.recycler.view.RvWidgetView;
import com.galdetix.director.device.Thermostat;
import com.galdetix.lightingandcomfort.R;
import com.galdetix.lightingandcomfort.activity.ThermostatActivity;
import com.galdetix.lightingandcomfort.data.PresetDetailsLoader;
import com.galdetix.lightingandcomfort.recycler.EditPresetDetailsBinding;
import com.galdetix.lightingandcomfort.recycler.EditPresetDetailsViewHolder;
import com.galdetix.lightingandcomfort.util.AnalyticalUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Dialog for adding a new thermostat preset or editing / deleting an existing one.
 */

public class ThermostatScheduleEditPresetDetailsDialog extends C4ThemedDialogFragment
        implements DeleteConfirmationDialog.DeleteConfirmationListener,
        EditPresetDetailsBinding.EnableToggleListener,
        LoaderManager.LoaderCallbacks<List<Pair<String, String>>> {

    private static final String PRESET_NAME_TAG = "ThermostatPresetName";

    private static final String ORIGINAL_PRESET_NAME_TAG = "ThermostatOriginalPresetName";

    private EditPresetDetailsBinding binding;

    // the activity containing this dialog
    private ThermostatActivity mThermostatActivity;

    // used to access R.? things
    private Resources mResources;

    // cache the thermostat since we access it a lot
    // use 'getThermostat()' to ensure the thermostat is set
    private Thermostat thermostat;

    private RvWidget<Pair<String, String>, EditPresetDetailsViewHolder> rvWidget;

    // true if editing a new preset, false if changing an exiting preset's values
    private boolean mIsNew;

    // the name of the preset before it was changed
    private String mOriginalPresetName;

    // the name of the preset
    private String mPresetName;

    private boolean mAreAnyPresetSettingsEnabled = false;

    /**
     * Lazily fills the activity, resources and thermostat caches on first call, so it works even
     * when onCreate's activity reference is not yet available.
     */
    private Thermostat getThermostat() {
        if (thermostat == null) {
            mThermostatActivity = (ThermostatActivity) getActivity();
            mResources = mThermostatActivity.getResources();
            thermostat = mThermostatActivity.getThermostat();
        }

        return thermostat;
    }

    /**
     * Handler for DeleteConfirmationListener.onYes(). Process the preset delete request
     * as the user confirmed this action.
     */
    @Override
    public void onYes() {
        // Deletes by the name the dialog was opened with, not the edited name, since the preset is
        // still stored under the original name.
        mThermostatActivity.getThermostat().deletePreset(mOriginalPresetName);
        super.dismiss();
    }

    /**
     * Handler for DeleteConfirmationListener.onNo(). No-op.
     */
    @Override
    public void onNo() {

    }

    /**
     * Callback from the toggle field to indicate its current state.
     *
     * @param areAnyPresetSettingsEnabled true if any of the preset values are enabled, false otherwise
     */
    @Override
    public void onEnablePresetSettingsToggled(boolean areAnyPresetSettingsEnabled) {
        mAreAnyPresetSettingsEnabled = areAnyPresetSettingsEnabled;
    }

    /**
     * Create the loader for the field id / value pairs of the original preset.
     */
    @Override
    public Loader<List<Pair<String, String>>> onCreateLoader(int id, Bundle args) {
        return new PresetDetailsLoader((ThermostatActivity) getActivity(), mOriginalPresetName);
    }

    /**
     * Builds the list rows from the loaded id/value pairs and records each value in the binding;
     * the heat and cool fields are kept for validation.
     */
    @Override
    public void onLoadFinished(Loader<List<Pair<String, String>>> presetDetailsLoader, List<Pair<String, String>> presetDetails) {
        List<RvSection<Pair<String, String>>> rvSection = new ArrayList<RvSection<Pair<String, String>>>();
        Thermostat thermostat = ((ThermostatActivity) getActivity()).getThermostat();

        for (Pair<String, String> detail : presetDetails) {
            String detailId = detail.first;
            String detailValue = detail.second;

            binding.getPresetFieldsValues().put(detailId, detailValue);

            // A null value means the field is not part of the preset, so only fields with a value
            // start out selected.
            if (detail.second != null) {
                binding.getSelectedPresetFields().add(detailId);
            }

            // collect the heat/cool field values for validation
            if (binding.getHeatField() == null && (thermostat.isCelsius() && detailId.contentEquals("heat_setpoint_c") || thermostat.isFahrenheit() && detailId.contentEquals("heat_setpoint_f"))) {
                // Only the setpoint in the thermostat's current unit is used, and only the first
                // match is kept because the null check guards it.
                Thermostat.PresetField presetField = thermostat.getPresetFieldWithId(detailId);
                if (presetField instanceof Thermostat.PresetNumberField) {
                    binding.setHeatField((Thermostat.PresetNumberField) presetField);
                }
            } else if (binding.getCoolField() == null && (thermostat.isCelsius() && detailId.contentEquals("cool_setpoint_c") || thermostat.isFahrenheit() && detailId.contentEquals("cool_setpoint_f"))) {
                Thermostat.PresetField presetField = thermostat.getPresetFieldWithId(detailId);
                if (presetField instanceof Thermostat.PresetNumberField) {
                    binding.setCoolField((Thermostat.PresetNumberField) presetField);
                }
            }

        }

        // add name view
        presetDetails.add(0, new Pair(null, "name"));

        // if deleting is allowed, add a delete item after all other items
        if (binding != null && binding.getDeleteListener() != null) {
            // The delete listener is only set for existing presets, so new presets never get a
            // delete row.
            presetDetails.add(new Pair(null, "delete"));
        }

        rvSection.add(new RvSection<Pair<String, String>>(presetDetails));

        rvWidget.setData(rvSection);
        rvWidget.notifyDataSetChanged();
    }

    @Override
    public void onLoaderReset(Loader<List<Pair<String, String>>> presetDetailsLoader) {

    }

    /**
     * Prompt the user for confirmation to delete the preset.
     */
    private void showConfirmationDialog() {
        DeleteConfirmationDialog.show(getActivity(), this, "Are you sure you want to delete the Preset \"" + mOriginalPresetName + "\"?");
    }

    /**
     * Display a dialog indicating the preset is not valid and a reason for this.
     *
     * @param errorMessage the reason for the preset being invalid
     */
    private void showErrorMessageDialog(Integer errorMessage) {
        // A null resource id means there is no error to show.
        if (errorMessage == null) {
            return;
        }
        C4Dialog.C4SimpleDialogBuilder errorBuilder = new C4Dialog.C4SimpleDialogBuilder(getActivity());
        // wrap the message with new lines so the app is more visually balanced
        String message = "\n" + getResources().getString(errorMessage) + "\n";
        // The message may contain a format placeholder filled with the preset name, or with an
        // empty string when no name has been entered.
        errorBuilder
                .setMessage(String.format(message, mPresetName == null ? "" : mPresetName))
                .setCancellable(false)
                .setPositiveTitle(R.string.com_ok)
                .create()
                .show();

    }

    @Override
    protected void initializeBuilder() {

        // mIsNew must already be set here, because it decides once whether a delete listener is
        // passed to the binding.
        binding = new EditPresetDetailsBinding(getActivity(),
                mPresetName,
                new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                        // Keeps mPresetName in step with the name field, so validation and saved
                        // state always see the latest text.
                        mPresetName = s.toString();

                    }
                },
                // if editing an existing preset, allow delete
                mIsNew ? null : new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // prompt the user to confirm the delete request
                        showConfirmationDialog();
                    }
                }, this);

        rvWidget = new RvWidget<Pair<String, String>, EditPresetDetailsViewHolder>(new RvWidgetView(getActivity()), binding);

        builder = new C4Dialog.C4DialogBuilder(getActivity(), rvWidget);

        rvWidget.setOnItemClickListener(new RvAdapter.OnItemClickListener<Pair<String, String>>() {
            @Override
            public void onItemClicked(View view, Pair<String, String> item) {
                // user want to delete the preset - prompt to confirm before processing the delete
                if (item.second != null && item.second.equals("delete")) {
                    // user clicked the delete item
                    showConfirmationDialog();
                }
            }
        });

        // Loader id 0 matches the destroyLoader(0) call in onStop.
        getLoaderManager().restartLoader(0, null, this);

        builder.setCancellable(true)
                .setTitle(R.string.lac_thermostat_preset_title)
                .setPositiveTitle(R.string.com_done)
                .setNegativeTitle(R.string.com_cancel)
                .setPositiveListener(new C4Dialog.C4DialogListener() {
                    @Override
                    public void onClick(Dialog dialog, View which) {
                        // at least one preset setting must be enabled and a name must be supplied
                        HashMap<String, String> presetValues = binding.getSelectedPresetValues();
                        // The checks run in order (an enabled or selected setting, then a
                        // non-empty name, then a unique name), so only the first failure is
                        // reported.
                        if (!mAreAnyPresetSettingsEnabled && binding.getSelectedPresetFields().size() == 0) {
                            showErrorMessageDialog(R.string.lac_thermostat_preset_no_settings_enabled);
                        } else if ((mPresetName == null) || (mPresetName.length() == 0)) {
                            // a name must be provided with any preset value
                            showErrorMessageDialog(R.string.lac_thermostat_preset_no_name_provided);
                        } else {

                            // process valid change
                            if (mIsNew) {
                                // the preset name cannot exist as it's a unique field
                                if (getThermostat().getPreset(mPresetName) == null) {
                                    // The preset is added only when no preset with this name
                                    // exists yet.
                                    getThermostat().addPreset(mPresetName, presetValues);
                                    dismiss();
                                } else {
                                    // preset name already exists - prompt the user for an additional preset name
                                    showErrorMessageDialog(R.string.lac_thermostat_preset_name_already_exists);
                                }
                            } else {

                                // verify a preset with the same name doesn't exist already

                                // if the preset name hasn't changed, no need to verify for duplicates
                                // else the name has changed, check it for duplicates
                                if ((getThermostat().getPreset(mPresetName) == null) || mPresetName.equalsIgnoreCase(mOriginalPresetName)) {
                                    // Allowed when the new name is unused or differs from the
                                    // original only by letter case. The original name identifies
                                    // which preset to change.
                                    getThermostat().changePreset(mOriginalPresetName, mPresetName, presetValues);
                                    dismiss();
                                } else {
                                    showErrorMessageDialog(R.string.lac_thermostat_preset_name_already_exists);
                                }
                            }
                        }
                    }
                })
                .setNegativeListener(new C4Dialog.C4DialogListener() {
                    @Override
                    public void onClick(Dialog dialog, View which) {
                        // Cancelling asks for confirmation first. Choosing no only closes the
                        // confirmation and keeps the edit dialog open.
                        new C4Dialog.C4SimpleDialogBuilder(getActivity())
                                .setTitle(R.string.lac_thermostat_preset_confirm_cancel_title)
                                .setMessage(getString(R.string.lac_thermostat_preset_confirm_cancel_message))
                                .setPositiveTitle(android.R.string.yes)
                                .setPositiveListener(new C4Dialog.C4DialogListener() {
                                    @Override
                                    public void onClick(Dialog dialog, View which) {
                                        // The confirmation closes first, then the edit dialog
                                        // itself.
                                        dialog.dismiss();
                                        dismiss();
                                    }
                                })
                                .setNegativeTitle(android.R.string.no)
                                .create()
                                .show();
                    }
                });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle bundle = getArguments();

        mThermostatActivity = (ThermostatActivity) getActivity();

        // a pre-existing preset name was provided - store it so we have a value to
        // fall back to in case the user cancels the operation
        if (bundle != null) {
            // Arguments without a "preset" entry leave both names null. mIsNew stays false,
            // because it is set true only when there are no arguments at all.
            final String presetName = bundle.getString("preset");
            if (presetName != null) {
                setCurrentPreset(presetName);
            }
        } else {
            // no preset details were provided - this must be a new preset
            mIsNew = true;
        }
    }

    /**
     * Sets the original and working names to the same value. The original is used later to find
     * the preset to change or delete.
     */
    public void setCurrentPreset(String presetName) {
        mOriginalPresetName = presetName;
        mPresetName = mOriginalPresetName;
    }

    @Override
    public void onStart() {
        super.onStart();
        // A null name counts as adding a preset. onStop uses the same test to end the matching
        // analytics event.
        if (mPresetName == null) {
            // start timing the analytics event
            AnalyticalUtil.startThermostatPresetAddTimedEvent(getActivity());
        } else {
            // start timing the analytics event
            AnalyticalUtil.startThermostatPresetEditTimedEvent(getActivity());
        }

    }

    @Override
    public void onStop() {
        super.onStop();
        if (mPresetName == null) {
            // stop timing the analytics event
            AnalyticalUtil.endThermostatPresetAddTimedEvent(getActivity());
        } else {
            // stop timing the analytics event
            AnalyticalUtil.endThermostatPresetEditTimedEvent(getActivity());
        }

        // destroy the preset details loader
        getLoaderManager().destroyLoader(0);

    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {

        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            // Restores the working name, which may hold unsaved edits.
            mPresetName = savedInstanceState.getString(PRESET_NAME_TAG);
            mOriginalPresetName = savedInstanceState.getString(ORIGINAL_PRESET_NAME_TAG, mOriginalPresetName);

            // mIsNew is worked out again from whether the preset the dialog was opened with
            // currently exists on the thermostat.
            if ((mOriginalPresetName != null) && (getThermostat().getPreset(mOriginalPresetName) != null)) {
                mIsNew = false;
            } else {
                mIsNew = true;
            }
        }
    }

    /**
     * Store the name of the preset being changed to restore it later in onViewStateRestored().
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the edited name, and the original one separately.
        outState.putString(PRESET_NAME_TAG, mPresetName);
        outState.putString(ORIGINAL_PRESET_NAME_TAG, mOriginalPresetName);
    }
}
