/*
 * Builds the main settings screen: onCreateView inflates the layout, reads each current value from
 * PreferenceService, binds it to a switch, spinner, text field or button, and attaches listeners
 * that write changes back to the preferences or open other settings and log activities. The view
 * fields are assigned only in onCreateView and are then shared by the listeners, onPause and
 * onResume, so those callbacks rely on the view having been built first. The device name is saved
 * when the keyboard's Done action is used and again on every pause. When the open system is
 * connected over a RAS connection, the dedicated mode and stay connected rows are greyed out
 * without changing their stored values.
 */
package com.galdetix.app.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.galdetix.app.R;
import com.galdetix.app.activity.ScreensaverActivity;
import com.galdetix.app.activity.SettingsAdvancedActivity;
import com.galdetix.app.activity.SettingsPinCodeActivity;
import com.galdetix.app.activity.SettingsViewLogsActivity;
import com.galdetix.commonui.navigator.Navigator;
import com.galdetix.commonui.util.ApplicationUtil;
import com.galdetix.commonui.util.UiUtils;
import com.galdetix.director.Control4System;
import com.galdetix.director.Director;
import com.galdetix.service.DeviceUpdateService;
import com.galdetix.service.PreferenceService;
import com.galdetix.util.Installation;
import com.galdetix.util.Ln;
import com.google.inject.Inject;

import java.io.File;
import java.util.ArrayList;

import roboguice.fragment.RoboFragment;

public class SettingsFragment extends RoboFragment {

    @Inject private PreferenceService mPrefs;
    @Inject private Director mDirector;
    @Inject private Navigator mNavigator;

    /**
     * These view references are null until onCreateView runs; onResume dereferences
     * mPinCodeStatus, and the logging and dedicated mode handlers dereference mEmailLogs,
     * mScreenSaver and mPreview.
     */
    private Spinner mHomeLayout;
    private Button mScreenSaver;
    private Button mPreview;
    private EditText mDeviceName;
    private Button mEmailLogs;
    private TextView mPinCodeStatus;
    private RelativeLayout mPinCodeSettings;
    private Button mViewLogs;


    /** Launches Settings->Display to allow the user to set the screen off delay timeout */
    private final View.OnClickListener mSetTimeoutClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onSetTimeoutClicked();
        }
    };

    /** Launches the screen saver from within MyHome */
    private final View.OnClickListener mPreviewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onPreviewClicked();
        }
    };

    /** Sends debug logs to support */
    private final View.OnClickListener mEmailLogClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onEmailLogsClicked();
        }
    };

    /** Advanced settings button has been pressed */
    private final View.OnClickListener mAdvancedClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onAdvancedClicked();
        }
    };

    /** PinCode settings has been selected */
    private final View.OnClickListener mPinCodeSettingsListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // onResume refreshes the PIN status text, so returning from this activity shows any
            // change made there.
            startActivity(new Intent(getActivity(), SettingsPinCodeActivity.class));
        }
    };

    /** View logs has been selected */
    private final View.OnClickListener mViewLogsListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            startActivity(new Intent(getActivity(), SettingsViewLogsActivity.class));
        }
    };

    /** Fires when the stay connected mode is changed in the UI */
    private final OnCheckedChangeListener mStayConnectedChangedListener = new OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            mPrefs.setStayConnected(isChecked);
        }
    };

    /** Fires when the dedicated mode is changed in the UI */
    private final OnCheckedChangeListener mDedicatedModeChangedListener = new OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            onDedicatedModeChange(isChecked);
        }
    };

    /** Fires when the room off after confirmation mode is changed in the UI */
    private final OnCheckedChangeListener mRoomOffConfirmationChangedListener = new OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            mPrefs.setConfirmRoomOff(isChecked);
        }
    };

    /** Fires when text logging is changed in the UI */
    private final OnCheckedChangeListener mLogChangedListener = new OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            onDebugLoggingChanged(isChecked);
        }
    };

    private final OnItemSelectedListener mHomeLayoutModeChangedListener = new OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Spinner positions start at 0 but the stored layout mode starts at 1, so position 0
            // is saved as mode 1 and position 1 as mode 2; onCreateView applies the reverse
            // mapping with mode minus 1.
            mPrefs.setHomeLayoutMode(position+1);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    /**
     * Binds a setting to the given view
     *
     * @param view
     *            The setting view
     * @param title
     *            The setting title
     * @param listener
     *            The change listener for the setting's check box
     * @param value
     *            The current value of the setting
     */
    private void bindSwitchSetting(View view, int title, OnCheckedChangeListener listener, boolean value) {
        // Passing -1 as the description tells the full overload to hide the description view
        // instead of setting text.
        bindSwitchSetting(view, title, -1, listener, value);
    }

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

        // Each switch row contains a check box with the same R.id.check id, so the row's own id is
        // added to make the ids differ between rows that have different ids, which keeps their
        // saved checked states apart. After this call, findViewById(R.id.check) on the row no
        // longer finds the box, which is why onCreateView looks up the dedicated mode and stay
        // connected checks before binding them.
        check.setId(check.getId() + view.getId());

        titleView.setText(title);

        // -1 is the sentinel for no description; any other value is treated as a string resource
        // id.
        if (description != -1) {
            descriptionView.setText(description);
        }
        else {
            descriptionView.setVisibility(View.GONE);
        }

        // The stored value is applied before the listener is attached, so setting the initial
        // state does not fire the listener or write the preference back.
        check.setChecked(value);
        check.setOnCheckedChangeListener(listener);
    }

    /** Launches the advanced setting activity */
    private void onAdvancedClicked() {
        startActivity(new Intent(getActivity(), SettingsAdvancedActivity.class));
    }

    /**
     * Called when debug logging settings have changed
     *
     * @param enabled
     *            True to enable debug logging, false otherwise
     */
    private void onDebugLoggingChanged(boolean enabled) {
        // Also called once from onCreateView with the stored value, so the logger configuration
        // and the email button always match the saved setting when the screen opens.
        mPrefs.setDebugLogging(enabled);
        // Update the logging configuration
        Ln.configureLog(getActivity(), enabled);
        // Enable/disable email logs
        mEmailLogs.setEnabled(enabled);
    }

    /**
     * Called when dedicated mode is enabled or disabled through the UI
     *
     * @param enabled
     *            True to enable dedicated mode, false otherwise
     */
    private void onDedicatedModeChange(boolean enabled) {
        // The screen saver timeout and preview buttons are usable only in dedicated mode;
        // onCreateView applies the same rule to the initial button states.
        mScreenSaver.setEnabled(enabled);
        mPreview.setEnabled(enabled);
        mPrefs.setInDedicatedMode(enabled);
    }

    /**
     * Called when display charges settings have changed
     */
    private void onDisplayChargesChanged(final boolean display) {
        // The value is stored inverted under the "do_not_show_again" key, so display true writes
        // false. commit() writes synchronously, which is why it runs on a background thread here.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(getActivity());
                p.edit().putBoolean("do_not_show_again", !display).commit();
                return null;
            }
        }.execute();
    }

    /** Email the debug logs to support */
    private void onEmailLogsClicked() {
        // ACTION_SEND_MULTIPLE is used because the attachment is supplied as a list of URIs under
        // EXTRA_STREAM. The body puts the log description in front of the app, OS, device and
        // Director version details.
        Intent evernoteIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        evernoteIntent.setType("plain/text");
        evernoteIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { getString(R.string.myhome_contact_support_email) });
        evernoteIntent.putExtra(Intent.EXTRA_SUBJECT, getText(R.string.myhome_contact_support_email_subject));
        evernoteIntent.putExtra(
                Intent.EXTRA_TEXT,
                getString(
                        R.string.myhome_contact_support_email_text,
                        getString(R.string.home_log_message_desc) + "\n\n" +
                                "MyHome Version: " + ApplicationUtil.getApplicationVersionName(getActivity()) + "\n" +
                                "Installation ID: " + Installation.id(getActivity()) + "\n" +
                                "OS Version: " + Build.VERSION.RELEASE + "\n" +
                                "Device Model: " + Build.MODEL + "\n" +
                                "Director Version: " + mDirector.getVersion() + "\n" +
                                "Media Version: " + mDirector.getMediaVersion() + "\n" +
                                "Director: " + mDirector.getCommonName() + "\n"
                ));
        // The log is attached only if its file exists, so a missing file still sends the email
        // without an attachment.
        File dumpFile = Ln.getLogFile();
        if (dumpFile.exists()) {
            ArrayList<Uri> logUris = new ArrayList<Uri>();
            try {
                // FileProvider builds a content URI under this authority, and that authority has
                // to match a provider declared for the app. Any failure here is logged and the
                // email goes out without the log.
                Uri uri = FileProvider.getUriForFile(getActivity(), "com.galdetix.app.fileprovider", dumpFile);
                logUris.add(uri);
                evernoteIntent.putExtra(Intent.EXTRA_STREAM, logUris);
                // Lets the app that receives the intent read the content URI of the log file.
                evernoteIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            catch (Exception e) {
                // just in case...
                Ln.e(e, "Unable to attach logs to email");
            }
        }

        // Both checks are case-insensitive substring matches, so the device needs a manufacturer
        // containing "motorola" and a model containing "droid". Every other device is shown a
        // chooser with its own title.
        if (Build.MANUFACTURER.toLowerCase().contains("motorola") && Build.MODEL.toLowerCase().contains("droid")) {
            // Motorola Droid devices get the intent directly, without a chooser
            startActivity(evernoteIntent);
        }
        else {
            startActivity(Intent.createChooser(evernoteIntent, getString(R.string.home_contact_support_chooser)));
        }
    }

    /** Launches controller to display a screen saver */
    private void onPreviewClicked() {
        startActivity(new Intent(getActivity(), ScreensaverActivity.class));
    }

    /** Sets the screen saver timeout */
    private void onSetTimeoutClicked() {
        // Opens the system display settings, where the screen off timeout is set; request code 0
        // is passed with it.
        startActivityForResult(new Intent(Settings.ACTION_DISPLAY_SETTINGS), 0);
    }

    /** Updates the tablet's display name with the contents of the device name UI view */
    private void updateDeviceName() {
        // The name is saved and sent to DeviceUpdateService only when it is non-empty and differs
        // from the stored name. For example, clearing the field or leaving it unchanged writes
        // nothing, and both the Done action and onPause reach this method.
        String deviceName = mDeviceName.getText().toString();
        boolean hasChanged = !TextUtils.equals(mPrefs.getDeviceName(getActivity()), deviceName);
        if (!TextUtils.isEmpty(deviceName) && hasChanged) {
            mPrefs.setDeviceName(deviceName);
            DeviceUpdateService.startDeviceUpdate(getActivity(), deviceName);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.home_fragment_settings, container, false);

        // Device name
        mDeviceName = (EditText) root.findViewById(R.id.device_name);
        // append() inserts the stored name and leaves the cursor at its end, ready for editing.
        mDeviceName.append(mPrefs.getDeviceName(getActivity()));
        mDeviceName.setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // On Done with an empty field, an error is shown and true is returned to consume
                // the action. A non-empty name is saved and false is returned, so the default Done
                // handling still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (TextUtils.isEmpty(mDeviceName.getText())) {
                        mDeviceName.setError(getString(R.string.home_error_no_device_name));
                        return true;
                    }
                    else {
                        updateDeviceName();
                    }
                }
                return false;
            }
        });
        
        // Both rows and their check boxes are fetched here, before bindSwitchSetting changes the
        // check ids, because the RAS block near the end still needs these check references.
        View dedicatedModeView = root.findViewById(R.id.dedicated_mode);
        View stayConnectedView = root.findViewById(R.id.stay_connected);
        
        CompoundButton dedicatedModeCheck = (CompoundButton) dedicatedModeView.findViewById(R.id.check);
        CompoundButton stayConnectedCheck = (CompoundButton) stayConnectedView.findViewById(R.id.check);        

        // Without the keyguard permission, disable the dedicated mode switch and turn the mode off
        if (!UiUtils.hasDisableKeygaurdPermission(getActivity())) {
            // The preference is forced off before the switch is bound, so the disabled switch
            // shows off and the screen saver buttons below start disabled.
            dedicatedModeView.findViewById(R.id.check).setEnabled(false);
            mPrefs.setInDedicatedMode(false);
        }
        // Dedicated mode
        bindSwitchSetting(dedicatedModeView, R.string.home_dedicated_mode, R.string.home_dedicated_mode_desc, mDedicatedModeChangedListener,
                mPrefs.isInDedicatedMode());

        // Stay connected
        bindSwitchSetting(stayConnectedView, R.string.home_stay_connected, R.string.home_stay_connected_desc, mStayConnectedChangedListener,
                mPrefs.shouldStayConnected());

        // Screen Saver timeout
        mScreenSaver = (Button) root.findViewById(R.id.screen_saver);
        // This reads the preference after the keyguard check above may have cleared it, so the
        // buttons follow the effective dedicated mode state.
        mScreenSaver.setEnabled(mPrefs.isInDedicatedMode());
        mScreenSaver.setOnClickListener(mSetTimeoutClickListener);

        // Preview screen saver
        mPreview = (Button) root.findViewById(R.id.preview);
        mPreview.setEnabled(mPrefs.isInDedicatedMode());
        mPreview.setOnClickListener(mPreviewClickListener);

        // Advanced settings
        root.findViewById(R.id.advanced_settings).setOnClickListener(mAdvancedClickListener);
        
        mViewLogs = (Button)root.findViewById(R.id.view_logs);
        mViewLogs.setOnClickListener(mViewLogsListener);

        // Room off without confirmation
        bindSwitchSetting(root.findViewById(R.id.room_off_configuration), R.string.home_room_off_label, mRoomOffConfirmationChangedListener,
                mPrefs.shouldConfirmRoomOff());

        // Layout (Grid/List)
        int homeLayoutMode = mPrefs.getHomeLayoutMode(getActivity());
        // The stored 1-based mode is turned into a 0-based spinner index, so mode 1 selects the
        // first entry.
        mHomeLayout = (Spinner)root.findViewById(R.id.layout_spinner);
        mHomeLayout.setSelection(homeLayoutMode - 1);
        mHomeLayout.setOnItemSelectedListener(mHomeLayoutModeChangedListener);
        
        // Logging
        boolean isLogging = mPrefs.isLoggingEnabled();
        // Populate our log views
        mEmailLogs = (Button) root.findViewById(R.id.email_logs);
        mEmailLogs.setOnClickListener(mEmailLogClickListener);
        // Logging
        bindSwitchSetting(root.findViewById(R.id.logging), R.string.home_logging, mLogChangedListener, isLogging);
        // Applies the stored logging state at startup: it configures Ln, enables or disables the
        // email button and writes the same value back to the preferences.
        onDebugLoggingChanged(isLogging);

        mPinCodeSettings = (RelativeLayout) root.findViewById(R.id.pin_code_settings);
        mPinCodeStatus = (TextView) root.findViewById(R.id.pin_code_status);
        mPinCodeSettings.setOnClickListener(mPinCodeSettingsListener);

        // A null or disconnected system skips this block. With a connected RAS connection, only
        // the switches and their labels are disabled; the stored dedicated mode and stay connected
        // values are left as they are.
        Control4System system = mDirector.getOpenSystem();
        if (system != null && system.isConnected() && mDirector.isRASConnection()) {
            dedicatedModeCheck.setEnabled(false);
            stayConnectedCheck.setEnabled(false);
            
            ((TextView)dedicatedModeView.findViewById(R.id.title)).setEnabled(false);
            ((TextView)dedicatedModeView.findViewById(R.id.description)).setEnabled(false);
            
            ((TextView)stayConnectedView.findViewById(R.id.title)).setEnabled(false);
            ((TextView)stayConnectedView.findViewById(R.id.description)).setEnabled(false);            
        }

        return root;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves any device name typed without pressing Done when the user leaves the screen;
        // unchanged or empty names are ignored by updateDeviceName.
        updateDeviceName();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.support.v4.app.Fragment#onResume()
     */
    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume rather than only in onCreateView, so the status text matches the
        // current PIN setting after the PIN code activity has changed it.
        mPinCodeStatus.setText(SettingsPinCodeFragment.getIsEnabled(getActivity()) ? R.string.com_enabled : R.string.com_disabled);
    }
}
