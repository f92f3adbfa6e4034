package com.galdetix.app.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.TextView;

import com.galdetix.app.R;
import com.galdetix.service.PreferenceService;
import com.google.inject.Inject;

import roboguice.RoboGuice;

/**
 * Settings screen for the frequent turn on/off mode. It extends a plain Fragment, so injection is
 * done by hand in onCreate and onViewCreated.
 */
public class SettingsAdvancedFragment extends Fragment {

    @Inject protected PreferenceService mPreferences;

    /** Fires when the frequent turn on/off mode is changed in the UI */
    private final OnCheckedChangeListener mFrequentModeChangedListener = new OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The preference is written on every toggle, so there is no separate save step.
            mPreferences.setInTurnPermissionMode(isChecked);
        }
    };

    /**
     * Binds a setting to the given view
     *
     * @param view
     *            The setting view
     * @param title
     *            The setting title
     * @param description
     *            The setting description
     * @param listener
     *            The change listener for the setting's check box
     * @param value
     *            The current value of the setting
     */
    private void bindSwitchSetting(View view, int title, int description, OnCheckedChangeListener listener, boolean value) {
        TextView titleView = (TextView) view.findViewById(R.id.title);
        TextView descriptionView = (TextView) view.findViewById(R.id.description);
        CompoundButton check = (CompoundButton) view.findViewById(R.id.check);

        // Every setting row reuses R.id.check, so the container id is added to give each switch
        // its own id. After this runs, R.id.check no longer finds the switch.
        check.setId(check.getId() + view.getId());

        titleView.setText(title);

        // -1 means the row has no description, and the description view is collapsed.
        if (description != -1) {
            descriptionView.setText(description);
        }
        else {
            descriptionView.setVisibility(View.GONE);
        }

        // The value is set before the listener is attached, so showing the stored value does not
        // write it back.
        check.setChecked(value);
        check.setOnCheckedChangeListener(listener);
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only non-view members can be injected here. View members wait for onViewCreated, after
        // the view exists.
        RoboGuice.getInjector(getActivity()).injectMembersWithoutViews(this);
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.home_fragment_advanced_settings, container, false);

        // Frequent Turn On/Off Mode
        bindSwitchSetting(root.findViewById(R.id.turn_permission), R.string.home_turn_permission_title,
                R.string.home_turn_permission_desc, mFrequentModeChangedListener, mPreferences.isInTurnPermissionMode());

        return root;
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onViewCreated(android.view.View, android.os.Bundle)
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RoboGuice.getInjector(getActivity()).injectViewMembers(this);
    }
}
