/*
 * A debug screen built as one grid, filled in sections. It holds network settings (environment and
 * log level spinners stored in shared preferences), build details, device details and live
 * Director connection and project status. Preference-backed spinners push changes to the web
 * services instance and, for environment, to a subclass hook. The status rows are refreshed when
 * the fragment resumes and again on each Director listener event, which is registered in onResume
 * and removed in onPause. Those refreshes can arrive on any thread, so only the TextView writes
 * are posted to the UI thread, and they are dropped once the view is gone.
 */
package com.galdetix.commonui.fragment;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.GridLayout;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import com.galdetix.commonui.BuildConfig;
import com.galdetix.commonui.R;
import com.galdetix.commonui.adapter.EnumAdapter;
import com.galdetix.commonui.preference.IntPreference;
import com.galdetix.commonui.util.UiUtils;
import com.galdetix.corelib.log.Log;
import com.galdetix.director.Control4Director;
import com.galdetix.director.Director;
import com.galdetix.director.data.DirectorProject;
import com.galdetix.net.C4V1Environment;
import com.galdetix.net.C4WebServicesFactory;
import com.galdetix.net.WebServices;
import com.galdetix.net.data.C4Error;
import com.galdetix.net.log.LogLevel;
import com.google.inject.Inject;

import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import roboguice.fragment.RoboFragment;

public class C4DebugSettingsFragment extends RoboFragment
{
    /**
     * Shows times on a 12-hour clock with an AM/PM marker, in the device's default time zone.
     */
    private static final DateFormat DATE_DISPLAY_FORMAT = new SimpleDateFormat("yyyy-MM-dd hh:mm a");

    /* Director connection fields */
    private TextView mProjectModeTextView;
    private TextView mDirectorTextView;

    @Inject
    private Control4Director mDirector;

    private SharedPreferences mSharedPreferences;
    private IntPreference mSelectedEnvironment; // position in C4V1Environment.ENVIRONMENTS


    private IntPreference mSelectedLogLevel; // position in LogLevel.LOG_LEVELS

    public C4V1Environment getSelectedEnvironment()
    {
        // The stored position is used directly as an index, so it must stay within ENVIRONMENTS;
        // this relies on array index, enum ordinal and spinner position all matching.
        return C4V1Environment.ENVIRONMENTS[mSelectedEnvironment.get()];
    }

    public SharedPreferences getSharedPreferences()
    {
        return mSharedPreferences;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // On first run the default is the environment C4V1Environment already reports as selected,
        // so the spinner starts on the active one.
        mSelectedEnvironment = new IntPreference(mSharedPreferences, "_debug_environment",
                C4V1Environment.getSelectedEnvironment(getActivity()).ordinal());
        mSelectedLogLevel = new IntPreference(mSharedPreferences, "_debug_log_level", LogLevel.FULL.ordinal());

        // Retained, so the preferences and the Director listener field survive rotation without
        // onCreate running again.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        GridLayout debugSettingsLayout =
                (GridLayout) inflater.inflate(R.layout.com_fragment_debug_settings, container, false);

        // Add rows to settings grid
        setupNetworkSection(debugSettingsLayout);
        setupBuildSection(debugSettingsLayout);
        setupDeviceSection(debugSettingsLayout);
        // Runs last among the built-in sections and only captures the two status TextViews; their
        // text is filled in later by onResume and listener events.
        setupProjectSection(debugSettingsLayout);

        // Allow child classes to add additional sections
        addAdditionalSettings(debugSettingsLayout);

        return debugSettingsLayout;
    }

    @Override
    public void onDestroyView()
    {
        // The retained fragment outlives its views, so these are cleared; posted status updates
        // check for null and do nothing until onCreateView sets them again.
        mProjectModeTextView = null;
        mDirectorTextView = null;

        super.onDestroyView();
    }


    @Override
    public void onPause()
    {
        // Pairs with the registration in onResume, so events are only handled while the fragment
        // is resumed.
        if (mDirector != null && mDirectorListener != null)
        {
            mDirector.removeDirectorListener(mDirectorListener);
        }
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        setDirectorStatus();
        setProjectStatus();

        // Registered after the two direct refreshes, so the rows show current status even if no
        // event ever fires.
        mDirector.addDirectorListener(mDirectorListener);

    }

    /**
     * Every connection-related event re-reads the Director status, onItemsRetrieved re-reads only
     * the project mode, and onDisconnectDirectorEvents is ignored.
     */
    private Director.DirectorListener mDirectorListener = new Director.DirectorListener()
    {

        @Override
        public void onAuthenticateFailure(String message)
        {
            setDirectorStatus();
        }

        @Override
        public void onAuthenticateSuccess()
        {
            setDirectorStatus();
        }

        @Override
        public void onConnected()
        {
            setDirectorStatus();
        }

        @Override
        public void onDirectorEnabled()
        {
            setDirectorStatus();
        }

        @Override
        public void onDirectorDisabled()
        {
            setDirectorStatus();
        }

        @Override
        public void onDisconnected(boolean authenticationRejected, C4Error error)
        {
            setDirectorStatus();
        }

        @Override
        public void onItemsRetrieved()
        {
            setProjectStatus();
        }

        @Override
        public void onDisconnectDirectorEvents()
        {
        }

    };;


    /**
     * The attach and finishing checks run when the posted work executes, not when it is posted,
     * because the fragment can be detached in between.
     */
    private void runOnUIThread(Runnable runner)
    {
        getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Activity activity = getActivity();
                if (isAdded() && activity != null && !activity.isFinishing())
                {
                    runner.run();
                }
            }
        });
    }

    private void setDirectorStatus()
    {
        // Status is worked out on the calling thread, and only the text write is posted. Connected
        // takes precedence over connecting, and while connected an ongoing project update hides
        // the version.
        final String status;
        if(mDirector == null)
        {
            status = "Unknown";
        }
        else if(mDirector.isConnected())
        {
           status = mDirector.isUpdatingProject() ? "Updating Project" : mDirector.getVersion();
        }
        else if (mDirector.isConnecting())
        {
            status = "Connecting";
        }
        else
        {
            status = "Disconnected";
        }

        runOnUIThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (mDirectorTextView != null)
                    mDirectorTextView.setText(status);
            }
        });
    }

    private void setProjectStatus()
    {
        final String modeText;
        if(mDirector == null)
        {
            modeText = "No Director";
        }
        else
        {
            // With no project yet the row reads "No Project"; otherwise the hospitality flag alone
            // picks between the two mode labels.
            DirectorProject proj = mDirector.getProject();
            if(proj == null)
            {
                modeText = "No Project";
            }
            else
            {
                modeText = proj.isHospitalityEnabled() ? "Hospitality" : "Residential";
            }
        }

        runOnUIThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (mProjectModeTextView != null)
                    mProjectModeTextView.setText(modeText);
            }
        });
    }

    private void setupProjectSection(GridLayout debugSettingsLayout)
    {
        mProjectModeTextView = (TextView) debugSettingsLayout.findViewById(R.id.debug_project_mode); 
        mDirectorTextView = (TextView) debugSettingsLayout.findViewById(R.id.debug_project_director);
    }

    private void setupBuildSection(GridLayout debugSettingsLayout)
    {
        TextView buildName = (TextView) debugSettingsLayout.findViewById(R.id.debug_build_name);
        TextView buildNumber = (TextView) debugSettingsLayout.findViewById(R.id.debug_build_code);
        TextView gitSha = (TextView) debugSettingsLayout.findViewById(R.id.debug_build_sha);
        TextView buildDate = (TextView) debugSettingsLayout.findViewById(R.id.debug_build_date);

        // Build name, number and hash are filled from literal values, not read from the build
        // configuration.
        buildName.setText("");
        buildNumber.setText(String.valueOf(-1));
        gitSha.setText("c231788");
        try
        {
            // Reflection lets this compile even when BuildConfig has no BUILD_TIME. A missing
            // field, a non-String value, null or an unparseable string all land in the catch block
            // and show "Not set".
            Field buildTimeField = BuildConfig.class.getDeclaredField("BUILD_TIME");
            String compileTimestampStr = (String) buildTimeField.get(null);

            // Expects a UTC value with minute precision, a literal T between date and time and a
            // trailing Z. It is parsed as UTC and then shown in local time by DATE_DISPLAY_FORMAT.
            DateFormat utcDateParser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'");
            utcDateParser.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date compileTime = utcDateParser.parse(compileTimestampStr);

            buildDate.setText(DATE_DISPLAY_FORMAT.format(compileTime));
        }
        catch (Exception e)
        {
            Log.warnS("Unable to decode BuildConfig field BUILD_TIME");
            buildDate.setText("Not set");
        }
    }

    private void setupDeviceSection(GridLayout debugSettingsLayout)
    {
        // Get screen density
        DisplayMetrics dm = getActivity().getResources().getDisplayMetrics();
        String density = UiUtils.getDensityString(dm);

        // Set labels
        TextView deviceMake = (TextView) debugSettingsLayout.findViewById(R.id.debug_device_make);
        TextView deviceModel = (TextView) debugSettingsLayout.findViewById(R.id.debug_device_model);
        TextView deviceResolution = (TextView) debugSettingsLayout.findViewById(R.id.debug_device_resolution);
        TextView deviceDensity = (TextView) debugSettingsLayout.findViewById(R.id.debug_device_density);
        TextView deviceRelease = (TextView) debugSettingsLayout.findViewById(R.id.debug_device_release);
        TextView deviceApi = (TextView) debugSettingsLayout.findViewById(R.id.debug_device_api);

        deviceMake.setText(Build.MANUFACTURER);
        deviceModel.setText(Build.MODEL);
        // Height comes first, so a portrait phone with heightPixels 1920 and widthPixels 1080
        // shows "1920x1080".
        deviceResolution.setText(dm.heightPixels + "x" + dm.widthPixels);
        // For example, densityDpi 480 shows as "480dpi (" followed by UiUtils' name for that
        // density and ")".
        deviceDensity.setText(dm.densityDpi + "dpi (" + density + ")");
        deviceRelease.setText(Build.VERSION.RELEASE);
        deviceApi.setText(String.valueOf(Build.VERSION.SDK_INT));
    }

    /**
     * Hook for subclasses, called after all built-in sections are in place; the default adds
     * nothing.
     */
    protected void addAdditionalSettings(GridLayout debugSettingsLayout)
    {

    }

    private void setupNetworkSection(GridLayout debugSettingsLayout)
    {
        final WebServices webServices = C4WebServicesFactory.getService(getActivity());

        // Configure environment spinner
        Spinner environmentSpinner = (Spinner) debugSettingsLayout.findViewById(R.id.debug_environment);
        C4V1Environment env = C4V1Environment.ENVIRONMENTS[mSelectedEnvironment.get()];
        final EnumAdapter<C4V1Environment> environmentEnumAdapter =
                new EnumAdapter<C4V1Environment>(getActivity(), C4V1Environment.class);
        environmentSpinner.setAdapter(environmentEnumAdapter);
        // The selection is set before the listener is attached. Any later callback for this same
        // position is then ignored by the ordinal check below.
        environmentSpinner.setSelection(env.ordinal());
        environmentSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
            {
                final C4V1Environment selected = environmentEnumAdapter.getItem(pos);
                // Acts only on a real change: it stores the new position, switches the web
                // services environment, then calls the subclass hook, in that order.
                if (selected.ordinal() != mSelectedEnvironment.get())
                {
                    mSelectedEnvironment.set(pos);
                    webServices.setEnvironment(selected);
                    onEnvironmentChange(selected);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });

        // Configure log level spinner
        LogLevel selectedLogLevel = LogLevel.LOG_LEVELS[mSelectedLogLevel.get()];
        Spinner logLevelSpinner = (Spinner) debugSettingsLayout.findViewById(R.id.debug_log_level);
        final EnumAdapter<LogLevel> logLevelEnumAdapter = new EnumAdapter<LogLevel>(getActivity(), LogLevel.class);
        logLevelSpinner.setAdapter(logLevelEnumAdapter);
        logLevelSpinner.setSelection(selectedLogLevel.ordinal());
        logLevelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
            {
                // Unlike environment, there is no change check, so every callback, including one
                // for the initial selection, re-stores and re-applies the level.
                LogLevel selectedLogLevel = LogLevel.LOG_LEVELS[pos];
                mSelectedLogLevel.set(selectedLogLevel.ordinal());
                webServices.setLogLevel(selectedLogLevel);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });
    }

    /**
     * Called after the preference and web services already use the new environment.
     */
    protected void onEnvironmentChange(C4V1Environment newEnv)
    {
        // No-op; optionally configured by subclasses
    }

}
