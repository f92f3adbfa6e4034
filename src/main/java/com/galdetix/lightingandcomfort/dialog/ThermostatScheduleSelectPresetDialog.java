/*
 * Lists the thermostat's presets and acts on the one the user taps. With a day set (0 or more),
 * the tap adds a schedule event for that preset at the stored hour and minute. Without a day, it
 * calls onPresetClick instead, and the dialog closes in both cases. The list widget and builder
 * are created before the base setup runs, and an edit action opens the preset editing dialog.
 */
package com.galdetix.lightingandcomfort.dialog;

import android.app.Dialog;
import android.content.Loader;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.galdetix.android.ui.dialog.C4Dialog;
import com.galdetix.android.ui.recycler.RvAdapter;
import com.galdetix.android.ui.recycler.view.RvWidget;
import com.galdetix.android.ui.recycler.view.RvWidgetView;
import com.galdetix.director.device.Thermostat;
import com.galdetix.lightingandcomfort.R;
import com.galdetix.lightingandcomfort.activity.ThermostatActivity;
import com.galdetix.lightingandcomfort.data.PresetsLoader;
import com.galdetix.lightingandcomfort.recycler.PresetsBinding;
import com.galdetix.lightingandcomfort.util.AnalyticalUtil;

import java.util.List;

public class ThermostatScheduleSelectPresetDialog extends ThermostatScheduleSelectDialogBase {
    public static final String TAG = "ThermostatScheduleSelectPresetDialog";
    private String currentSelectedItem = "";

    @Override
    protected void createWidget(RvAdapter.OnItemClickListener itemClickListener) {
        // The listener passed in is not used; this one serves both the binding and the widget.
        RvAdapter.OnItemClickListener presetClickListener = new RvAdapter.OnItemClickListener<String>() {
            @Override
            public void onItemClicked(View view, String presetName) {
                // A negative day means the dialog was not opened for a schedule day.
                if (mDayOfWeek < 0) {
                    onPresetClick(presetName);
                } else {
                    addScheduleEvent(presetName, mDayOfWeek, mHour, mMinute);
                }
                dismiss();
            }
        };
        ThermostatActivity activity = (ThermostatActivity) getActivity();
        Thermostat thermostat = activity.getThermostat();
        // With neither a day nor a selected preset name, binding keeps whatever value it held
        // before.
        if (mDayOfWeek > -1) {
            binding = new PresetsBinding(activity, thermostat, presetClickListener, mDayOfWeek, false);
        } else if (mCurrentlySelectedPresetName != null) {
            binding = new PresetsBinding(activity, thermostat, presetClickListener, mCurrentlySelectedPresetName);
        }

        rvWidget = new RvWidget<>(new RvWidgetView(getActivity()), binding);
        rvWidget.setNoResultsText(R.string.lac_thermostat_preset_list_empty);
        // The widget starts in its loading state, and the no-results text is ready for an empty
        // list.
        rvWidget.showLoadingView(true);
        rvWidget.setOnItemClickListener(presetClickListener);
    }

    @Override
    public void initializeBuilder() {
        // null is passed because createWidget builds its own click listener.
        createWidget(null);
        builder = new C4Dialog.C4DialogBuilder(getActivity(), rvWidget);
        builder.setTitle(R.string.lac_thermostat_preset_title);
        // The builder already exists with the list as its content, so the base works on it.
        super.initializeBuilder();
    }

    @Override
    protected void addScheduleEvent(String selectedItem, int dayOfWeek, int hour, int minute) {
        ThermostatActivity activity = (ThermostatActivity) getActivity();
        Thermostat thermostat = activity.getThermostat();
        // The event is created from the preset name and the picked day and time.
        thermostat.addScheduleEvent(selectedItem, dayOfWeek, hour, minute);
    }

    @Override
    public Loader<List<String>> onCreateLoader(int id, Bundle args) {
        ThermostatActivity activity = (ThermostatActivity) getActivity();
        // This loader covers the whole thermostat rather than one day.
        return new PresetsLoader(activity, activity.getThermostat());
    }

    @Override
    protected void populateEditButton() {
        ((C4Dialog.C4DialogBuilder) builder)
                .setActionButton(R.drawable.act_ico_edit, new C4Dialog.C4DialogListener() {
                    @Override
                    public void onClick(Dialog dialog, View view) {
                        ThermostatActivity activity = (ThermostatActivity) getActivity();
                        // The edit-presets dialog opens on top, and the analytics event is logged
                        // after it is shown.
                        activity.showDialogFragment(new ThermostatScheduleEditPresetsDialog(), "ThermostatScheduleEditPresetsDialog");
                        AnalyticalUtil.logThermostatPresetIntermediateEditEvent(activity);
                    }
                });
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The selected position is mapped to the widget's item, and that name is kept as the
        // current preset.
        mCurrentlySelectedPresetName = (String) rvWidget.getItemAt(position);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
}
