/*
 * Shows a cancellable themed dialog that lists two thermostat modes and preselects the mode passed
 * to newInstance. A tap writes the chosen mode key back into the fragment's arguments. It then
 * tells the hosting activity through its DialogClickListener positive callback and dismisses the
 * dialog. The host reads the choice through getMode.
 */
package com.galdetix.hospitality.dialog;

import android.os.Bundle;
import android.view.View;

import com.galdetix.android.ui.dialog.C4Dialog;
import com.galdetix.android.ui.dialog.C4ThemedDialogFragment;
import com.galdetix.android.ui.recycler.RvAdapter;
import com.galdetix.android.ui.recycler.SimpleRvAdapter;
import com.galdetix.android.ui.recycler.view.RvWidget;
import com.galdetix.android.ui.recycler.view.RvWidgetView;
import com.galdetix.hospitality.R;

import java.util.Arrays;
import java.util.List;

/**
 * Use {@link #newInstance(String)} to create an instance of this dialog.
 */
public class ThermostatModePickerDialog extends C4ThemedDialogFragment {

    public static final String ARG_MODE = "mode";

    /**
     * The order must match the display strings built in setupRvWidget, because the adapter index
     * of a tapped row is used directly as an index into this array.
     */
    private static final String MODES[] = {
            "heat",
            "cool",
    };

    public ThermostatModePickerDialog() {
    }

    /**
     * The match ignores case, so "HEAT" selects row 0. A null or unknown mode also falls back to
     * 0, because equalsIgnoreCase(null) returns false.
     */
    private int getSelectedIndex() {
        String mode = getArguments().getString(ARG_MODE);
        for (int i = 0; i < MODES.length; i++) {
            if (MODES[i].equalsIgnoreCase(mode)) {
                return i;
            }
        }
        return 0;
    }

    public static ThermostatModePickerDialog newInstance(String mode) {
        Bundle bundle = new Bundle();
        bundle.putString(ARG_MODE, mode);
        ThermostatModePickerDialog dialog = new ThermostatModePickerDialog();
        dialog.setArguments(bundle);
        return dialog;
    }

    private RvWidget setupRvWidget() {

        List<String> modeStrings = Arrays.asList(
                getString(R.string.hos_mode_heat),
                getString(R.string.hos_mode_cool));

        RvWidgetView view = new RvWidgetView(getActivity());
        final RvWidget rvWidget = new SimpleRvAdapter
                .Builder(view).withData(modeStrings).withItemSelected(getSelectedIndex()).build();
        rvWidget.setOnItemClickListener(new RvAdapter.OnItemClickListener<String>() {
            @Override
            public void onItemClicked(View view, String item) {
                int i = rvWidget.getAdapterIndex(view);
                // The arguments bundle is where getMode reads the choice. The hosting activity
                // must implement DialogClickListener, or this cast throws ClassCastException.
                getArguments().putString(ARG_MODE, MODES[i]);
                ((DialogClickListener)getActivity()).onPositiveClick(ThermostatModePickerDialog.this);
                dismiss();
            }
        });
        return rvWidget;
    }

    /**
     * Before any tap, this returns the string passed to newInstance unchanged, including its
     * original case or null.
     */
    public String getMode() {
        return getArguments().getString(ARG_MODE);
    }

    @Override
    public void initializeBuilder() {

        builder = new C4Dialog.C4DialogBuilder(getActivity(), setupRvWidget());
        builder.setTitle(R.string.hos_select_mode)
                .setCancellable(true)
                .setIsWindowResize(true);
    }
}
