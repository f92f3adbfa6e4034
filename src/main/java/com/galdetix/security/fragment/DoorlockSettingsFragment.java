/*
 * Builds a settings screen for the activity's DoorLock and sends each edit back to the lock.
 * onCreateView shows a row only for each feature the lock reports, seeds it from the lock's
 * values, and wires a listener that starts a DeviceSettingTask before calling the matching
 * setDevice method. The task disables the controls and waits on a background thread until
 * updateView marks it complete, or until 10 seconds pass; updateView runs after the lock reports
 * an update. updateView copies the lock's values back into the rows, adds rows for custom settings
 * and, once the lock is initialized, sets mIsInitComplete, which every listener checks before
 * sending anything.
 */
package com.galdetix.security.fragment;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.galdetix.android.ui.dialog.C4Dialog;
import com.galdetix.android.ui.slider.C4SliderView;
import com.galdetix.android.ui.slider.C4SliderView.OnThumbValueChangeListener;
import com.galdetix.android.ui.slider.C4SliderView.Thumb;
import com.galdetix.commonui.util.UiUtils;
import com.galdetix.director.device.Device;
import com.galdetix.director.device.DoorLock;
import com.galdetix.director.device.DoorLock.CustomSetting;
import com.galdetix.director.device.DoorLock.CustomSettingMode;
import com.galdetix.director.device.DoorLock.CustomSettingType;
import com.galdetix.director.device.DoorLock.LockMode;
import com.galdetix.director.device.DoorLock.LockVolume;
import com.galdetix.security.R;
import com.galdetix.security.activity.LockActivity;
import com.galdetix.security.component.CustomC4SliderView;
import com.galdetix.security.dialog.LockPasscodeDialog;
import com.galdetix.util.Ln;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import roboguice.fragment.RoboFragment;

/**
 * Registered as the lock's update listener from onCreateView until onDestroyView. It is also the
 * passcode dialog's callback when the admin code button is pressed.
 */
public class DoorlockSettingsFragment extends RoboFragment implements Device.OnDeviceUpdateListener,
        LockPasscodeDialog.OnPasscodeChangedListener
{
    private static final String TAG = "DoorlockSettingsFragment";
    /**
     * Taken in onCreateView. The task also uses it to show its progress indicator and to check
     * that this fragment is active before moving focus.
     */
    private LockActivity mActivity = null;
    /**
     * Taken from the activity in onCreateView; every read of current values and every setDevice
     * call goes through it.
     */
    private DoorLock mDoorLock = null;

    /**
     * The settings view is hidden while data loads and shown again in onPostExecute. The slider
     * key handler casts it to ScrollView, so the layout must keep that type.
     */
    private View mSettingsView = null;
    private View mProgressView = null;
    /**
     * The first control added, as chosen by setFocus; onPostExecute requests focus on it. Slider
     * key handling sets it to null so that a later task end does not pull focus back.
     */
    private View mFocus = null;
    /**
     * Custom setting rows are appended here, after the built-in rows.
     */
    private ViewGroup mScrollLayoutContainer = null;

    private Button mAdminCodeButton = null;
    private Switch mLockoutSwitch = null;
    private Switch mLogFailedSwitch = null;
    private Switch mOneTouchLockingSwitch = null;
    private Switch mPrivacySwitch = null;
    private Switch mIndicatorLedSwitch = null;
    private Spinner mAutoLockTimeoutSpinner = null;;
    private Spinner mNumberLogItemsSpinner = null;;
    private Spinner mLockModesSpinner = null;;
    private Spinner mWrongCodeAttemptsSpinner = null;;
    private Spinner mShutoutTimerSpinner = null;
    private Spinner mLanguageSpinner = null;
    private Spinner mVolumeSpinner = null;
    /**
     * The last known position of each built-in spinner, or -1 until one is known. Each listener
     * skips a callback whose position equals the stored one, and code that selects a position
     * stores it first, so only a user's pick sends a command.
     */
    private int mLastSelectedAutoLockTimeoutIndex = -1;
    private int mLastSelectedNumberLogItemsIndex = -1;
    private int mLastSelectedLockModeIndex = -1;
    private int mLastSelectedWrongCodeAttemptsIndex = -1;
    private int mLastSelectedShutoutTimerIndex = -1;
    private int mLastSelectedLanguageIndex = -1;
    private int mLastSelectedVolumeIndex = -1;

    /**
     * The task for the most recent change or load. It is replaced on each change, and updateView
     * and onPause call setComplete on whichever task is stored here.
     */
    private DeviceSettingTask mPendingDeviceSettingTask = null;
    /**
     * The code sent from the passcode dialog, kept until the next updateView compares it with the
     * lock's admin code. It is cleared after each comparison and when the edit button is pressed
     * again.
     */
    private String mPendingAdminCode = null;

    /**
     * Becomes true in updateView once the lock reports it is initialized, and nothing here resets
     * it. Until then listeners send nothing, and setControlsEnabled(true) leaves the controls
     * disabled.
     */
    private boolean mIsInitComplete = false;
    /**
     * True from onStart until a task's onPostExecute; while it is set, loadData does nothing.
     */
    private boolean mIsLoadingData = false;
    private boolean mHasFocus = false;

    /**
     * Names of the custom rows already added. isNameInExistingView compares against them, ignoring
     * case, so repeated updates don't add a row twice; entries are only ever added.
     */
    private ArrayList<String> mCustomNameList = new ArrayList<String>();

    /**
     * Kept from onCreateView so that custom rows can be inflated later, during updateView.
     */
    private LayoutInflater mInflater = null;

    public DoorlockSettingsFragment()
    {
        // Creates a task up front so onPause can call setComplete even before any task has
        // started; this one is not executed, and onStart replaces it.
        mPendingDeviceSettingTask = new DeviceSettingTask();
    }

    /**
     * Sends a new admin code chosen in the passcode dialog; a null code sends nothing. The code is
     * stored first so the next updateView can compare it with what the lock reports. The task
     * starts before the command so the controls are already disabled when it goes out.
     */
    @Override
    public void OnPasscodeChanged(String code)
    {
        if (code == null)
        {
            return;
        }

        mPendingAdminCode = code;
        mPendingDeviceSettingTask = new DeviceSettingTask();
        mPendingDeviceSettingTask.execute();
        mDoorLock.setDeviceAdminCode(code);
    }

    /**
     * Reloads settings on demand. It acts only when the fragment is attached, no load started by
     * onStart is still running, and both the activity and the lock are set. It swaps in the
     * progress view, starts a task without the activity's progress indicator, and then asks the
     * lock for its settings; the settings view returns when the task ends.
     */
    public void loadData()
    {
        if (isAdded() && !mIsLoadingData && mActivity != null && mDoorLock != null)
        {
            mProgressView.setVisibility(View.VISIBLE);
            mSettingsView.setVisibility(View.GONE);
            mPendingDeviceSettingTask = new DeviceSettingTask();
            mPendingDeviceSettingTask.setShowProgress(false);
            mPendingDeviceSettingTask.execute();

            mDoorLock.requestLockSettings(true);
        }
    }

    /**
     * Builds one row for each built-in setting the lock reports having. A missing feature hides
     * its container and leaves its control field null, which every later null check relies on.
     * Each row is seeded from the lock before its listener is attached, and setFocus makes the
     * first row built the focus target.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState)
    {

        // The cast requires the host to be a LockActivity. The lock's update listener is set to
        // this fragment here and cleared in onDestroyView.
        mActivity = (LockActivity)getActivity();
        mInflater = inflater;
        mDoorLock = mActivity.getDoorLock();
        mDoorLock.setOnUpdateListener(this);

        // Inflated without a parent; the returned view becomes the fragment's root.
        final View v = inflater.inflate(R.layout.doorlock_fragment_settings, null);

        mSettingsView = v.findViewById(R.id.settings_container);
        // Stays hidden until the first task's onPostExecute shows it.
        mSettingsView.setVisibility(View.GONE);
        mScrollLayoutContainer = (ViewGroup)mSettingsView.findViewById(R.id.lockScrollLayoutContainer);
        mProgressView = v.findViewById(R.id.progress_container);

        final View adminCodeContainer = v.findViewById(R.id.appAdminCodeContainer);
        // This row holds a button rather than a value; the chosen code comes back through
        // OnPasscodeChanged.
        if (mDoorLock.hasAppAdminCode())
        {
            adminCodeContainer.setVisibility(View.VISIBLE);
            mAdminCodeButton = (Button)adminCodeContainer.findViewById(R.id.editAdminCodeButton);
            mAdminCodeButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Drops any earlier code that updateView has not yet compared.
                    mPendingAdminCode = null;
                    LockPasscodeDialog.show(DoorlockSettingsFragment.this.getActivity().getFragmentManager(), true,
                                            DoorlockSettingsFragment.this);
                }
            });
            setFocus(mAdminCodeButton);
        }
        else
        {
            adminCodeContainer.setVisibility(View.GONE);
        }

        final View lockoutContainer = v.findViewById(R.id.scheduleLockoutContainer);
        if (mDoorLock.hasScheduleLockOut())
        {
            lockoutContainer.setVisibility(View.VISIBLE);
            mLockoutSwitch = (Switch)lockoutContainer.findViewById(R.id.scheduleLockOutSwitch);
            // Seeded before the listener is set, so this setChecked sends no command.
            mLockoutSwitch.setChecked(mDoorLock.isScheduleLockoutEnabled());
            mLockoutSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton b, boolean isChecked)
                {
                    // Changes before initialization come from seeding or from updateView, and they
                    // are not sent.
                    if (!mIsInitComplete)
                    {
                        return;
                    }
                    // Every built-in listener uses this order. The task starts first, so
                    // onPreExecute disables the controls and stamps the start time before the
                    // command goes out.
                    mPendingDeviceSettingTask = new DeviceSettingTask();
                    mPendingDeviceSettingTask.execute();
                    mDoorLock.setDeviceScheduleLockoutEnabled(mLockoutSwitch.isChecked());
                }
            });
            setFocus(mLockoutSwitch);
        }
        else
        {
            lockoutContainer.setVisibility(View.GONE);
        }

        final View autoRelockContainer = v.findViewById(R.id.autoRelockContainer);
        if (mDoorLock.hasAutoLockTime())
        {
            autoRelockContainer.setVisibility(View.VISIBLE);
            mAutoLockTimeoutSpinner = (Spinner)autoRelockContainer.findViewById(R.id.autoRelockSpinner);
            // The labels come from the lock's display strings, while positions map into
            // getAutoLockTimeValues(). Both lists must therefore have the same order and length.
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item,
                    getStringsfromAutoLockTimeDisplayValues(mDoorLock.getAutoLockTimeDisplayValues()));
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mAutoLockTimeoutSpinner.setAdapter(adapter);
            // Picks the position from the lock's current time and stores it in
            // mLastSelectedAutoLockTimeoutIndex, so the selection callback that follows is
            // skipped.
            setAutoLockTimeout(mAutoLockTimeoutSpinner, mDoorLock.getAutoLockTime());
            mAutoLockTimeoutSpinner.setOnItemSelectedListener(new OnItemSelectedListener()
            {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                {
                    // A position equal to the stored one is the echo of a programmatic selection
                    // or a repeated pick; in either case nothing is sent.
                    if (position == mLastSelectedAutoLockTimeoutIndex || !mIsInitComplete)
                    {
                        return;
                    }
                    mLastSelectedAutoLockTimeoutIndex = position;
                    mPendingDeviceSettingTask = new DeviceSettingTask();
                    mPendingDeviceSettingTask.execute();
                    // The position indexes the value list, not the labels, to get the number sent
                    // to the lock.
                    mDoorLock.setDeviceAutoLockTime(mDoorLock.getAutoLockTimeValues().get(position));
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent)
                {

                }
            });
            setFocus(mAutoLockTimeoutSpinner);
        }
        else
        {
            autoRelockContainer.setVisibility(View.GONE);
        }

        final View numberLogItemsContainer = v.findViewById(R.id.numberLogItemsContainer);
        if (mDoorLock.hasNumberLogItems())
        {
            mNumberLogItemsSpinner = (Spinner)numberLogItemsContainer.findViewById(R.id.numberLogItemsSpinner);
            // The labels are the values themselves, formatted for the locale, so positions in the
            // labels and in getLogItemCountValues() line up.
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item,
                    getStringsFromIntegerValues(mDoorLock.getLogItemCountValues()));
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mNumberLogItemsSpinner.setAdapter(adapter);
            // As with auto-relock, the index is stored here, so the callback that follows is a
            // no-op.
            setNumberLogItems(mNumberLogItemsSpinner, mDoorLock.getNumberLogItems());
            mNumberLogItemsSpinner.setOnItemSelectedListener(new OnItemSelectedListener()
            {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                {
                    if (position == mLastSelectedNumberLogItemsIndex || !mIsInitComplete)
                    {
                        return;
                    }
                    mLastSelectedNumberLogItemsIndex = position;
                    mPendingDeviceSettingTask = new DeviceSettingTask();
                    mPendingDeviceSettingTask.execute();
                    mDoorLock.setDeviceNumberLogItems(mDoorLock.getLogItemCountValues().get(position));
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent)
                {

                }
            });
            setFocus(mNumberLogItemsSpinner);
        }
        else
        {
            numberLogItemsContainer.setVisibility(View.GONE);
        }

        final View lockModesContainer = v.findViewById(R.id.lockModesContainer);
        if (mDoorLock.hasLockModes())
        {
            lockModesContainer.setVisibility(View.VISIBLE);
            mLockModesSpinner = (Spinner)lockModesContainer.findViewById(R.id.lockModesSpinner);
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item,
                    getStringsFromModesValues(mDoorLock.getLockModeValues()));
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mLockModesSpinner.setAdapter(adapter);
            // The spinner position is the LockMode's index in getLockModeValues(), the same list
            // the handler maps a position through. The index is stored before setSelection so the
            // resulting callback matches it and is skipped.
            mLastSelectedLockModeIndex = mDoorLock.getLockModeValues().indexOf(mDoorLock.getLockMode());
            mLockModesSpinner.setSelection(mLastSelectedLockModeIndex);
            mLockModesSpinner.setOnItemSelectedListener(new OnItemSelectedListener()
            {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                {
                    if (position == mLastSelectedLockModeIndex || !mIsInitComplete)
                    {
                        return;
                    }
                    mLastSelectedLockModeIndex = position;
                    mPendingDeviceSettingTask = new DeviceSettingTask();
                    mPendingDeviceSettingTask.execute();
                    // The position maps back through the same getLockModeValues() list that was
                    // used to choose the selection.
                    mDoorLock.setDeviceLockMode(mDoorLock.getLockModeValues().get(position));
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent)
                {

                }
            });
            setFocus(mLockModesSpinner);
        }
        else
        {
            lockModesContainer.setVisibility(View.GONE);
        }

        final View logFailedContainer = v.findViewById(R.id.logFailedAttemptsContainer);
        if (mDoorLock.hasLogFailedAttempts())
        {
            logFailedContainer.setVisibility(View.VISIBLE);
            mLogFailedSwitch = (Switch)logFailedContainer.findViewById(R.id.logFailedSwitch);
            mLogFailedSwitch.setChecked(mDoorLock.isLogFailedAttempts());
            mLogFailedSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton b, boolean isChecked)
                {
                    if (!mIsInitComplete)
                    {
                        return;
                    }
                    mPendingDeviceSettingTask = new DeviceSettingTask();
                    mPendingDeviceSettingTask.execute();
                    mDoorLock.setDeviceLogFailedAttempts(mLogFailedSwitch.isChecked());
                }
            });
            setFocus(mLogFailedSwitch);
        }
        else
        {
            logFailedContainer.setVisibility(View.GONE);
        }

        final View wrongCodeContainer = v.findViewById(R.id.wrongCodeAttemptsContainer);
        if (mDoorLock.hasWrongCodeAttempts())
        {
            wrongCodeContainer.setVisibility(View.VISIBLE);
            mWrongCodeAttemptsSpinner = (Spinner)wrongCodeContainer.findViewById(R.id.wrongCodeSpinner);
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item,
                    getStringsFromIntegerValues(mDoorLock.getWrongCodeAttemptsValues()));
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mWrongCodeAttemptsSpinner.setAdapter(adapter);
            // The nearest allowed count is picked and stored before the listener is attached.
            setWrongCodeAttempts(mWrongCodeAttemptsSpinner, mDoorLock.getWrongCodeAttempts());
            mWrongCodeAttemptsSpinner.setOnItemSelectedListener(new OnItemSelectedListener()
            {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                {
                    if (position == mLastSelectedWrongCodeAttemptsIndex || !mIsInitComplete)
                    {
                        return;
                    }
                    mLastSelectedWrongCodeAttemptsIndex = position;
                    mPendingDeviceSettingTask = new DeviceSettingTask();
                    mPendingDeviceSettingTask.execute();
                    mDoorLock.setDeviceWrongCodeAttempts(mDoorLock.getWrongCodeAttemptsValues().get(position));
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent)
                {

                }
            });
            setFocus(mWrongCodeAttemptsSpinner);
        }
        else
        {
            wrongCodeContainer.setVisibility(View.GONE);
        }

        final View shutoutContainer = v.findViewById(R.id.shutoutTimerContainer);
        if (mDoorLock.hasShutoutTimer())
        {
            shutoutContainer.setVisibility(View.VISIBLE);
            mShutoutTimerSpinner = (Spinner)shutoutContainer.findViewById(R.id.shutoutTimerSpinner);
            // The labels come from the lock's shutout display strings; when a choice is sent, its
            // position maps into getShutoutTimerValues().
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item,
                    getStringsFromShutoutTimerDisplayValues(mDoorLock.getShutoutTimerDisplayValues()));
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mShutoutTimerSpinner.setAdapter(adapter);
            setShutoutTimer(mShutoutTimerSpinner, mDoorLock.getShutoutTimer());
            mShutoutTimerSpinner.setOnItemSelectedListener(new OnItemSelectedListener()
            {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                {
                    if (position == mLastSelectedShutoutTimerIndex || !mIsInitComplete)
                    {
                        return;
                    }
                    mLastSelectedShutoutTimerIndex = position;
                    mPendingDeviceSettingTask = new DeviceSettingTask();
                    mPendingDeviceSettingTask.execute();
                    mDoorLock.setDeviceShutoutTimer(mDoorLock.getShutoutTimerValues().get(position));
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent)
                {

                }
            });
            setFocus(mShutoutTimerSpinner);
        }
        else
        {
            shutoutContainer.setVisibility(View.GONE);
        }

        final View languageContainer = v.findViewById(R.id.languageContainer);
        if (mDoorLock.hasLanguage())
        {
            languageContainer.setVisibility(View.VISIBLE);
            mLanguageSpinner = (Spinner)languageContainer.findViewById(R.id.languageSpinner);
            ArrayAdapter<String> adapter =
                new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item,
                        getStringsFromLanguageValues(mDoorLock.getLanguageValues()));
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mLanguageSpinner.setAdapter(adapter);
            // Follows the lock-mode pattern: the index of the current language in
            // getLanguageValues() is stored before setSelection, so the callback is skipped.
            mLastSelectedLanguageIndex = mDoorLock.getLanguageValues().indexOf(mDoorLock.getLanguage());
            mLanguageSpinner.setSelection(mLastSelectedLanguageIndex);
            mLanguageSpinner.setOnItemSelectedListener(new OnItemSelectedListener()
            {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                {
                    if (position == mLastSelectedLanguageIndex || !mIsInitComplete)
                    {
                        return;
                    }
                    mLastSelectedLanguageIndex = position;
                    mPendingDeviceSettingTask = new DeviceSettingTask();
                    mPendingDeviceSettingTask.execute();
                    mDoorLock.setDeviceLanguage(mDoorLock.getLanguageValues().get(position));
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent)
                {

                }
            });
            setFocus(mLanguageSpinner);
        }
        else
        {
            languageContainer.setVisibility(View.GONE);
        }

        final View volumeContainer = v.findViewById(R.id.volumeContainer);
        if (mDoorLock.hasVolume())
        {
            volumeContainer.setVisibility(View.VISIBLE);
            mVolumeSpinner = (Spinner)volumeContainer.findViewById(R.id.volumeSpinner);
            // The labels come from a fixed resource array and the selection is the LockVolume
            // ordinal, so the array entries must follow the enum's order.
            ArrayAdapter<CharSequence> adapter =
                ArrayAdapter.createFromResource(getActivity(), R.array.sec_doorlock_volume_array,
                        android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mVolumeSpinner.setAdapter(adapter);
            mLastSelectedVolumeIndex = mDoorLock.getVolume().ordinal();
            mVolumeSpinner.setSelection(mLastSelectedVolumeIndex);
            mVolumeSpinner.setOnItemSelectedListener(new OnItemSelectedListener()
            {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                {
                    if (position == mLastSelectedVolumeIndex || !mIsInitComplete)
                    {
                        return;
                    }
                    mLastSelectedVolumeIndex = position;
                    mPendingDeviceSettingTask = new DeviceSettingTask();
                    mPendingDeviceSettingTask.execute();
                    // The position is handed to LockVolume.valueOf to get the volume to send.
                    mDoorLock.setDeviceVolume(LockVolume.valueOf(position));
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent)
                {

                }
            });
            setFocus(mVolumeSpinner);
        }
        else
        {
            volumeContainer.setVisibility(View.GONE);
        }

        final View oneTouchContainer = v.findViewById(R.id.oneTouchLockingContainer);
        if (mDoorLock.hasOneTouchLocking())
        {
            oneTouchContainer.setVisibility(View.VISIBLE);
            mOneTouchLockingSwitch = (Switch)oneTouchContainer.findViewById(R.id.oneTouchSwitch);
            mOneTouchLockingSwitch.setChecked(mDoorLock.isOneTouchLocking());
            mOneTouchLockingSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton b, boolean isChecked)
                {
                    if (!mIsInitComplete)
                    {
                        return;
                    }
                    mPendingDeviceSettingTask = new DeviceSettingTask();
                    mPendingDeviceSettingTask.execute();
                    mDoorLock.setDeviceOneTouchLocking(mOneTouchLockingSwitch.isChecked());
                }
            });
            setFocus(mOneTouchLockingSwitch);
        }
        else
        {
            oneTouchContainer.setVisibility(View.GONE);
        }

        final View privacyContainer = v.findViewById(R.id.privacyContainer);
        if (mDoorLock.hasPrivacyButton())
        {
            privacyContainer.setVisibility(View.VISIBLE);
            mPrivacySwitch = (Switch)privacyContainer.findViewById(R.id.privacySwitch);
            mPrivacySwitch.setChecked(mDoorLock.isPrivacyButton());
            mPrivacySwitch.setOnCheckedChangeListener(new OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton b, boolean isChecked)
                {
                    if (!mIsInitComplete)
                    {
                        return;
                    }
                    mPendingDeviceSettingTask = new DeviceSettingTask();
                    mPendingDeviceSettingTask.execute();
                    mDoorLock.setDevicePrivacyButton(mPrivacySwitch.isChecked());
                }
            });
            setFocus(mPrivacySwitch);
        }
        else
        {
            privacyContainer.setVisibility(View.GONE);
        }

        final View indicatorLedContainer = v.findViewById(R.id.indicatorLedContainer);
        if (mDoorLock.hasIndicatorLed())
        {
            indicatorLedContainer.setVisibility(View.VISIBLE);
            mIndicatorLedSwitch = (Switch)indicatorLedContainer.findViewById(R.id.indicatorLedSwitch);
            mIndicatorLedSwitch.setChecked(mDoorLock.isIndicatorLed());
            mIndicatorLedSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton b, boolean isChecked)
                {
                    if (!mIsInitComplete)
                    {
                        return;
                    }
                    mPendingDeviceSettingTask = new DeviceSettingTask();
                    mPendingDeviceSettingTask.execute();
                    mDoorLock.setDeviceIndicatorLed(mIndicatorLedSwitch.isChecked());
                }
            });
            setFocus(mIndicatorLedSwitch);
        }
        else
        {
            indicatorLedContainer.setVisibility(View.GONE);
        }

        return v;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Stops updates from reaching this fragment once its views are gone, since updateView
        // writes into those views.
        mDoorLock.setOnUpdateListener(null);
    }

    @Override
    public void onDeviceUpdated(Device device)
    {
        try
        {
            // updateView touches views, so it is posted to the UI thread. If the fragment is
            // detached, getActivity() returns null; the resulting NullPointerException is caught
            // and logged rather than thrown.
            getActivity().runOnUiThread(_notifyDataSetChanged);
        }
        catch (Exception e)
        {
            Ln.e(e);
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Marks the running task complete, so its background wait ends and onPostExecute
        // re-enables the controls instead of holding them for up to 10 seconds.
        mPendingDeviceSettingTask.setComplete(true);
    }

    @Override
    public void onResume()
    {
        super.onResume();

    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Marks a load in progress, so loadData does nothing until this task ends. The task runs
        // without the activity's progress indicator. The settings request follows it, so the
        // controls are disabled before the lock answers.
        mIsLoadingData = true;
        mPendingDeviceSettingTask = new DeviceSettingTask();
        mPendingDeviceSettingTask.setShowProgress(false);
        mPendingDeviceSettingTask.execute();

        mDoorLock.requestLockSettings(true);
    }

    /** Refreshes the view from the door lock's current settings on the UI thread */
    private final Runnable _notifyDataSetChanged = new Runnable()
    {
        @Override
        public void run()
        {
            updateView();
        }
    };

    /**
     * Method updates the view fields with the current settings values.
     * 
     */
    private void updateView()
    {
        // admin code
        if (mPendingAdminCode != null)
        {
            // The code from the passcode dialog is compared with the lock's admin code after the
            // update, and a mismatch shows a warning. The pending code is cleared either way, so
            // the warning appears at most once per change.
            if (!mDoorLock.getAdminCode().equals(mPendingAdminCode))
            {
                new C4Dialog.C4SimpleDialogBuilder(mActivity).setTitle(R.string.com_warning)
                    .setMessage(R.string.sec_doorlock_edit_setting_warning)
                    .setPositiveTitle(R.string.sec_doorlock_CANCEL).setIcon(R.drawable.act_ico_warning_on).create()
                    .show();
            }
            mPendingAdminCode = null;
        }

        // lockout switch
        if (mLockoutSwitch != null && mLockoutSwitch.isChecked() != mDoorLock.isScheduleLockoutEnabled())
        {
            // Only a switch that differs from the lock is set, so matching rows stay untouched.
            mLockoutSwitch.setChecked(mDoorLock.isScheduleLockoutEnabled());
        }

        // log failed attempts switch
        if (mLogFailedSwitch != null && mLogFailedSwitch.isChecked() != mDoorLock.isLogFailedAttempts())
        {
            mLogFailedSwitch.setChecked(mDoorLock.isLogFailedAttempts());
        }

        // auto lock timeout spinner
        if (mAutoLockTimeoutSpinner != null)
        {
            // setAutoLockTimeout calls setSelection only when the chosen index changed, so an
            // unchanged value leaves the spinner alone.
            setAutoLockTimeout(mAutoLockTimeoutSpinner, mDoorLock.getAutoLockTime());
        }

        // number log items spinner
        if (mNumberLogItemsSpinner != null)
        {
            setNumberLogItems(mNumberLogItemsSpinner, mDoorLock.getNumberLogItems());
        }

        // lock modes spinner
        if (mLockModesSpinner != null)
        {
            // The new index is stored before setSelection, so the listener sees its own value and
            // sends nothing back to the lock.
            final int previous = mLastSelectedLockModeIndex;
            mLastSelectedLockModeIndex = mDoorLock.getLockModeValues().indexOf(mDoorLock.getLockMode());
            if (previous != mLastSelectedLockModeIndex)
            {
                mLockModesSpinner.setSelection(mLastSelectedLockModeIndex);
            }
        }

        // one touch locking switch
        if (mOneTouchLockingSwitch != null && mOneTouchLockingSwitch.isChecked() != mDoorLock.isOneTouchLocking())
        {
            mOneTouchLockingSwitch.setChecked(mDoorLock.isOneTouchLocking());
        }

        // privacy button switch
        if (mPrivacySwitch != null && mPrivacySwitch.isChecked() != mDoorLock.isPrivacyButton())
        {
            mPrivacySwitch.setChecked(mDoorLock.isPrivacyButton());
        }

        // LED indicator switch
        if (mIndicatorLedSwitch != null && mIndicatorLedSwitch.isChecked() != mDoorLock.isIndicatorLed())
        {
            mIndicatorLedSwitch.setChecked(mDoorLock.isIndicatorLed());
        }

        // wrong code attempts spinner
        if (mWrongCodeAttemptsSpinner != null)
        {
            setWrongCodeAttempts(mWrongCodeAttemptsSpinner, mDoorLock.getWrongCodeAttempts());
        }

        // shutout timer spinner
        if (mShutoutTimerSpinner != null)
        {
            setShutoutTimer(mShutoutTimerSpinner, mDoorLock.getShutoutTimer());
        }

        // language spinner
        if (mLanguageSpinner != null)
        {
            int previous = mLastSelectedLanguageIndex;
            mLastSelectedLanguageIndex = mDoorLock.getLanguageValues().indexOf(mDoorLock.getLanguage());
            if (previous != mLastSelectedLanguageIndex)
            {
                mLanguageSpinner.setSelection(mLastSelectedLanguageIndex);
            }
        }

        // volume spinner
        if (mVolumeSpinner != null)
        {
            final int previous = mLastSelectedVolumeIndex;
            mLastSelectedVolumeIndex = mDoorLock.getVolume().ordinal();
            if (previous != mLastSelectedVolumeIndex)
            {
                mVolumeSpinner.setSelection(mLastSelectedVolumeIndex);
            }
        }

        // Runs on every update, but isNameInExistingView skips names already shown, so only new
        // settings get rows. Custom rows that already exist are not refreshed from the lock here.
        addCustomSettings();

        // Initialization is only ever turned on; from this point on, changes made in the controls
        // send commands.
        if (mDoorLock.isInitialized())
        {
            mIsInitComplete = true;
        }

        // Releases the task waiting in the background, which ends its wait and lets onPostExecute
        // re-enable the controls. This also runs for refreshes posted by a task that timed out.
        mPendingDeviceSettingTask.setComplete(true);
    }

    /**
     * Method builds and adds all the extra settings
     */
    private void addCustomSettings()
    {
        // Values arrive as strings and are parsed by type. Boolean.valueOf yields true only for
        // "true" in any case, while Float.valueOf and Integer.valueOf throw NumberFormatException
        // on text they can't parse. A type other than the five handled adds no row and records no
        // name.
        if (mDoorLock.hasCustomSettings())
        {
            List<CustomSetting> settings = mDoorLock.getCustomSettings();
            if (settings != null)
            {
                for (CustomSetting setting : settings)
                {
                    // Empty or null names never match, so such a setting gets a new row on every
                    // update.
                    boolean bAlreadyThere = isNameInExistingView(setting.name);
                    if (!bAlreadyThere)
                    {
                        if (setting.type == CustomSettingType.LIST)
                        {
                            addSpinner(setting.name, setting.value, setting.items);
                        }
                        else if (setting.type == CustomSettingType.BOOLEAN)
                        {
                            addSwitch(setting.name, Boolean.valueOf(setting.value));
                        }
                        else if (setting.type == CustomSettingType.RANGED_FLOAT)
                        {
                            addSlider(setting.name, Float.valueOf(setting.value), Float.valueOf(setting.minimum),
                                      Float.valueOf(setting.maximum), Float.valueOf(setting.resolution));
                        }
                        else if (setting.type == CustomSettingType.RANGED_INTEGER)
                        {
                            // Integer settings pass their own resolution to the slider with a unit
                            // of one, so the slider's value is the setting's value.
                            addSlider(setting.name, Integer.valueOf(setting.value), Integer.valueOf(setting.minimum),
                                      Integer.valueOf(setting.maximum), Integer.valueOf(setting.resolution), BigDecimal.ONE);
                        }
                        else if (setting.type == CustomSettingType.STRING)
                        {
                            addTextField(setting.name, setting.value, setting.mode, setting.password);
                        }
                    }
                }
            }
        }
    }

    /**
     * Float ranges are rescaled to whole steps and passed to the integer overload. Each number is
     * divided by the resolution and rounded; for example, value 1.24 with resolution 0.5 gives
     * round(2.48) = 2. The step is built from Float.toString, so it holds the short decimal form
     * such as 0.1 rather than the float's full binary expansion, which keeps the sent text short.
     */
    private void addSlider(String name, float value, float min, float max, float
            resolution)
    {
        // The slider counts in steps of resolution, and a step count is sent back times the
        // resolution. For example, min 0.5, max 3 and resolution 0.5 become 1, 6 and 1, and
        // step 3 is sent as "1.5".
        addSlider(name, Math.round(value / resolution), Math.round(min / resolution), Math.round(max / resolution), 1,
                  new BigDecimal(Float.toString(resolution)));
    }

    /**
     * Helper method for adding a custom integer slider setting to the view; one slider unit is
     * step in the setting's value
     */
    private void addSlider(String name, int value, int min, int max, int resolution, final BigDecimal step)
    {
        // Inflated against the container so it gets layout params, but attached only at the end,
        // after its listener is set.
        View sliderCont = mInflater.inflate(R.layout.doorlock_settings_slider, mScrollLayoutContainer, false);
        TextView textView = (TextView)sliderCont.findViewById(R.id.sliderTextId);
        textView.setText(name);
        // The name is recorded as soon as the row is built, so the next update will not build it
        // again.
        mCustomNameList.add(name);
        CustomC4SliderView seekbar = (CustomC4SliderView)sliderCont.findViewById(R.id.sliderId);
        // The range, value and resolution are in slider units; step converts one unit back into
        // the setting's value when sending.
        seekbar.setRange(min, max);
        seekbar.setValue(value);
        seekbar.setAllowPopup(false);
        seekbar.setResolution(resolution);
        // The thumb's number is the setting's value only where a unit is 1.
        seekbar.setTextVisible(step.compareTo(BigDecimal.ONE) == 0);

        // When UiUtils.isOnScreen() is true, the slider is driven by key events; otherwise it is
        // driven by touch tracking. Only one of the two listeners is installed.
        if (UiUtils.isOnScreen()) {
            seekbar.setOnKeyDownChangeListener(new CustomC4SliderView.OnKeyDownChangeListener() {
                // The value last sent, starting at the seeded value; a key that doesn't move the
                // slider sends nothing.
                int initValue = seekbar.getValue();

                @Override
                public boolean onKeyDownChanged(C4SliderView view, int keyCode, KeyEvent event) {
                    int newValue = view.getValue();
                    if (newValue != initValue) {
                        String label = textView.getText().toString();
                        // The sent value is step times the slider value. stripTrailingZeros turns
                        // 20 into 2E+1, and toPlainString turns that back into "20"; 0.5 times 3
                        // becomes "1.5".
                        updateCustomSetting(label, step.multiply(BigDecimal.valueOf(view.getValue())).stripTrailingZeros().toPlainString());
                        initValue = newValue;
                    }
                    // Select keys are consumed, so they don't move focus off the slider.
                    if (keyCode == KeyEvent.KEYCODE_ENTER ||
                            keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
                            keyCode == KeyEvent.KEYCODE_BUTTON_SELECT) {
                        return true;
                    }
                    // Any other key clears mFocus, so a later onPostExecute leaves the user's
                    // position alone, and then passes to the scroll view. DPAD_UP scrolls up and
                    // every other key scrolls down.
                    mFocus = null;
                    int direction = (keyCode == KeyEvent.KEYCODE_DPAD_UP) ? View.FOCUS_UP : View.FOCUS_DOWN;
                    return ((ScrollView) mSettingsView).arrowScroll(direction);
                }
            });
        }
        else
        {
            seekbar.addThumbValueChangeListener(new OnThumbValueChangeListener()
            {
                int progressChanged = 0;

                // Value changes during a drag send nothing; the command goes out from
                // onStopTrackingTouch when the touch ends.
                @Override
                public void onValueChanged(C4SliderView seekBar, Thumb thumb, int progress, boolean fromUser)
                {
                }

                @Override
                public void onStartTrackingTouch(C4SliderView seekBar, Thumb thumb, int progress)
                {
                    progressChanged = progress;
                }

                @Override
                public void onStopTrackingTouch(C4SliderView seekBar, Thumb thumb, int progress)
                {
                    // The row's label was set to the setting's name, so it serves as the key for
                    // the update.
                    String label = textView.getText().toString();
                    updateCustomSetting(label, step.multiply(BigDecimal.valueOf(progress)).stripTrailingZeros().toPlainString());
                }
            });
        }

        mScrollLayoutContainer.addView(sliderCont);
        setFocus(sliderCont);
    }

    /**
     * Helper method for adding a custom pulldown setting to the view
     */
    private void addSpinner(final String name, String curValue, final List<String> items)
    {
        // With no items, the row is not built and the name is not recorded, so the setting is
        // tried again on the next update.
        if (items != null && !items.isEmpty())
        {
            // Inflated unattached so the lookups below find this row's views, then added.
            View spinnerCont = mInflater.inflate(R.layout.doorlock_settings_spinner, mScrollLayoutContainer, false);
            mScrollLayoutContainer.addView(spinnerCont);

            TextView spinnerText = (TextView)spinnerCont.findViewById(R.id.spinnerTextId);
            spinnerText.setText(name);
            mCustomNameList.add(name);
            spinnerCont.setVisibility(View.VISIBLE);

            final Spinner spinner = (Spinner)spinnerCont.findViewById(R.id.spinnerId);
            ArrayAdapter<String> adapter =
                    new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, items);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);
            // Selects the slot of the current value in items; items supplies both the labels and
            // the values that are sent.
            spinner.setSelection(items.indexOf(curValue));

            spinner.setOnItemSelectedListener(new OnItemSelectedListener()
            {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                {
                    // Sends the chosen item's text itself; updateCustomSetting drops it before
                    // initialization.
                    updateCustomSetting(name, items.get(position));
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent)
                {

                }
            });
        }
    }

    /**
     * Helper method for adding a custom switch setting to the view
     */
    private void addSwitch(String name, Boolean value)
    {
        // As in addSpinner, the new row is inflated unattached and then added.
        View rootContainer = mInflater.inflate(R.layout.doorlock_settings_switch, mScrollLayoutContainer, false);
        mScrollLayoutContainer.addView(rootContainer);
        TextView textView = (TextView)rootContainer.findViewById(R.id.switchTextId);
        textView.setText(name);
        mCustomNameList.add(name);
        rootContainer.setVisibility(View.VISIBLE);
        final Switch toggle = (Switch)rootContainer.findViewById(R.id.switchId);
        // Seeded before the listener is attached, so this sends no command.
        toggle.setChecked(value);
        final TextView tv = textView;
        toggle.setOnCheckedChangeListener(new OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // Sends "true" or "false" as the value.
                updateCustomSetting(tv.getText().toString(), String.valueOf(toggle.isChecked()));
            }
        });
    }

    /**
     * The shared sender for custom rows. Before initialization, changes are dropped, which covers
     * the callbacks caused by seeding the rows. After that it follows the built-in order: the task
     * first, then the command.
     */
    private void updateCustomSetting(String name, String value)
    {
        if (!mIsInitComplete)
        {
            return;
        }
        mPendingDeviceSettingTask = new DeviceSettingTask();
        mPendingDeviceSettingTask.execute();
        mDoorLock.setDeviceCustomSetting(name, value);
    }

    /**
     * Helper method for getting a custom edit field on the view
     */
    private void addTextField(final String name, String value, DoorLock.CustomSettingMode mode, boolean bPassword)
    {
        View v = mInflater.inflate(R.layout.doorlock_settings_textedit, mScrollLayoutContainer, false);
        mScrollLayoutContainer.addView(v);

        TextView labelText = (TextView)v.findViewById(R.id.editTextLabelId);
        labelText.setText(name);
        mCustomNameList.add(name);
        final EditText editText = ((EditText)v.findViewById(R.id.editTextId));
        // Starts with no transformation; a password setting gets masking below.
        editText.setTransformationMethod(null);
        editText.setText(value);
        // NUMERIC and ALPHA get a filter that checks each inserted character; any other mode only
        // sets plain text input, with no filter.
        if (mode == CustomSettingMode.NUMERIC)
        {
            editText.setFilters(new InputFilter[] {new InputFilter()
            {
                @Override
                public CharSequence filter(final CharSequence source, final int start, final int end,
                                           final Spanned dest, final int dstart, final int dend)
                {

                    // The whole inserted run is checked, and one bad character rejects all of it.
                    // Pasting "12a" inserts nothing and shows the numeric warning. Returning null
                    // keeps the input as typed.
                    for (int i = start; i < end; i++)
                    {
                        if (!Character.isDigit(source.charAt(i)))
                        {
                            showInvalidCharacterMessage(mode);
                            return "";
                        }
                    }

                    // no change
                    return null;
                }
            }});
        }
        else if (mode == CustomSettingMode.ALPHA)
        {
            editText.setFilters(new InputFilter[] {new InputFilter()
            {
                @Override
                public CharSequence filter(final CharSequence source, final int start, final int end,
                                           final Spanned dest, final int dstart, final int dend)
                {

                    // The same rule for letters: entering "ab1" in one step inserts nothing.
                    for (int i = start; i < end; i++)
                    {
                        if (!Character.isLetter(source.charAt(i)))
                        {
                            showInvalidCharacterMessage(mode);
                            return "";
                        }
                    }

                    // no change
                    return null;
                }
            }});
        }
        else
        {
            // Other modes, ALPHA_NUMERIC among them, accept any text here.
            editText.setInputType(InputType.TYPE_CLASS_TEXT);
        }

        if (bPassword)
        {
            editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }

        editText.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // A value is sent only on Done, Search or an Enter key press, not on every
                // keystroke. The Enter check needs a non-null event because editor actions can
                // arrive without one.
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEARCH || (event
                            != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent
                            .KEYCODE_ENTER))
                {
                    updateCustomSetting(name, editText.getText().toString());
                }
                return false; // no further action
            }
        });
    }

    /**
     * Called by the input filters when they reject text; it shows a short toast naming what the
     * field accepts. Modes other than the three listed show nothing.
     */
    public void showInvalidCharacterMessage(DoorLock.CustomSettingMode mode)
    {
        String msg = "";
        if (mode == DoorLock.CustomSettingMode.ALPHA)
        {
            msg = getResources().getString(R.string.sec_doorlock_invalid_alpha_input);
        }
        else if (mode == DoorLock.CustomSettingMode.NUMERIC)
        {
            msg = getResources().getString(R.string.sec_doorlock_invalid_numeric_input);
        }
        else if (mode == DoorLock.CustomSettingMode.ALPHA_NUMERIC)
        {
            msg = getResources().getString(R.string.sec_doorlock_invalid_alpha_numeric_input);
        }
        else
        {
            return;
        }
        Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Method iterates through all the view items and returns whether or not the name is already there
     */
    private boolean isNameInExistingView(String name)
    {
        // Null or empty names never count as present.
        if (TextUtils.isEmpty(name))
        {
            return false;
        }
        else
        {
            for (String curName : mCustomNameList)
            {
                // The match ignores case, so "Chime" and "chime" share one row.
                if (name.equalsIgnoreCase(curName))
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Turns the built-in controls on or off; custom rows are not touched. Enabling is refused
     * until initialization completes, so the controls stay disabled after a task ends if the lock
     * wasn't initialized yet. Disabling always applies.
     */
    private void setControlsEnabled(boolean enabled)
    {
        if (enabled && !mIsInitComplete)
        {
            return;
        }

        if (mAdminCodeButton != null)
        {
            mAdminCodeButton.setEnabled(enabled);
        }

        if (mLockoutSwitch != null)
        {
            mLockoutSwitch.setEnabled(enabled);
        }

        if (mLogFailedSwitch != null)
        {
            mLogFailedSwitch.setEnabled(enabled);
        }

        if (mOneTouchLockingSwitch != null)
        {
            mOneTouchLockingSwitch.setEnabled(enabled);
        }

        if (mPrivacySwitch != null)
        {
            mPrivacySwitch.setEnabled(enabled);
        }

        if (mIndicatorLedSwitch != null)
        {
            mIndicatorLedSwitch.setEnabled(enabled);
        }

        if (mAutoLockTimeoutSpinner != null)
        {
            mAutoLockTimeoutSpinner.setEnabled(enabled);
        }

        if (mNumberLogItemsSpinner != null)
        {
            mNumberLogItemsSpinner.setEnabled(enabled);
        }

        if (mLockModesSpinner != null)
        {
            mLockModesSpinner.setEnabled(enabled);
        }

        if (mWrongCodeAttemptsSpinner != null)
        {
            mWrongCodeAttemptsSpinner.setEnabled(enabled);
        }

        if (mShutoutTimerSpinner != null)
        {
            mShutoutTimerSpinner.setEnabled(enabled);
        }

        if (mLanguageSpinner != null)
        {
            mLanguageSpinner.setEnabled(enabled);
        }

        if (mVolumeSpinner != null)
        {
            mVolumeSpinner.setEnabled(enabled);
        }
    }

    /**
     * This method will set the parameter to mFocus only if it's currently null
     */
    private void setFocus(View view)
    {
        // Keeps only the first caller, so the earliest-built row gets focus after loading.
        if (mFocus == null)
        {
            mFocus = view;
        }
    }

    /**
     * Selects the first entry of getAutoLockTimeValues() that is not below timeout; with values 0,
     * 10, 30, 60 and timeout 20, index 2 (value 30) is chosen. If every entry is below timeout,
     * the stored index stays as it was. setSelection runs only when the index changed, and the
     * index is stored first so the listener skips the callback.
     */
    private void setAutoLockTimeout(Spinner spinner, int timeout)
    {
        int previous = mLastSelectedAutoLockTimeoutIndex;
        int index = 0;
        for (Integer value : mDoorLock.getAutoLockTimeValues())
        {
            if (timeout <= value)
            {
                mLastSelectedAutoLockTimeoutIndex = index;
                break;
            }
            index++;
        }
        if (previous != mLastSelectedAutoLockTimeoutIndex)
        {
            spinner.setSelection(mLastSelectedAutoLockTimeoutIndex);
        }
    }

    /**
     * Known codes, matched ignoring case, map by position into the auto-relock string array, so
     * that array needs its entries in this order. Any other code is shown through the lock's
     * getLocalizedText.
     */
    private List<String> getStringsfromAutoLockTimeDisplayValues(List<String> values)
    {
        List<String> displayValues = new ArrayList<String>();
        String[] displays = getResources().getStringArray(R.array.sec_doorlock_auto_relock_array);
        for (String value : values)
        {
            if (value.equalsIgnoreCase("OFF"))
            {
                displayValues.add(displays[0]);
            }
            else if (value.equalsIgnoreCase("10s"))
            {
                displayValues.add(displays[1]);
            }
            else if (value.equalsIgnoreCase("30s"))
            {
                displayValues.add(displays[2]);
            }
            else if (value.equalsIgnoreCase("1m"))
            {
                displayValues.add(displays[3]);
            }
            else if (value.equalsIgnoreCase("2m"))
            {
                displayValues.add(displays[4]);
            }
            else if (value.equalsIgnoreCase("5m"))
            {
                displayValues.add(displays[5]);
            }
            else if (value.equalsIgnoreCase("10m"))
            {
                displayValues.add(displays[6]);
            }
            else if (value.equalsIgnoreCase("30m"))
            {
                displayValues.add(displays[7]);
            }
            else if (value.equalsIgnoreCase("1h"))
            {
                displayValues.add(displays[8]);
            }
            else
            {
                displayValues.add(mDoorLock.getLocalizedText(value));
            }
        }
        return displayValues;
    }

    /**
     * Uses the same first-entry-not-below rule as setAutoLockTimeout, applied to log item counts.
     */
    private void setNumberLogItems(Spinner spinner, int logItems)
    {
        int previous = mLastSelectedNumberLogItemsIndex;
        int index = 0;
        for (Integer value : mDoorLock.getLogItemCountValues())
        {
            if (logItems <= value)
            {
                mLastSelectedNumberLogItemsIndex = index;
                break;
            }
            index++;
        }
        if (previous != mLastSelectedNumberLogItemsIndex)
        {
            spinner.setSelection(mLastSelectedNumberLogItemsIndex);
        }
    }

    /**
     * Formats with the default locale, so 1000 may show as "1,000"; each position still matches
     * the same index in the value list.
     */
    private List<String> getStringsFromIntegerValues(List<Integer> values)
    {
        List<String> stringValues = new ArrayList<String>();
        NumberFormat formatter = NumberFormat.getInstance();
        for (Integer value : values)
        {
            stringValues.add(formatter.format(value));
        }
        return stringValues;
    }

    /**
     * Each mode is looked up by position in the lock-mode string array; a mode other than these
     * three gets no label.
     */
    private List<String> getStringsFromModesValues(List<LockMode> values)
    {
        List<String> displayValues = new ArrayList<String>();
        String[] displays = getResources().getStringArray(R.array.sec_doorlock_lock_modes_array);
        for (LockMode value : values)
        {
            if (value == LockMode.NORMAL)
            {
                displayValues.add(displays[0]);
            }
            else if (value == LockMode.VACATION)
            {
                displayValues.add(displays[1]);
            }
            else if (value == LockMode.PRIVACY)
            {
                displayValues.add(displays[2]);
            }
        }
        return displayValues;
    }

    /**
     * The same rule for wrong-code attempts: with values 3, 5, 7 and 4 attempts, index 1 (value 5)
     * is chosen.
     */
    private void setWrongCodeAttempts(Spinner spinner, int attempts)
    {
        int previous = mLastSelectedWrongCodeAttemptsIndex;
        int index = 0;
        for (Integer value : mDoorLock.getWrongCodeAttemptsValues())
        {
            if (attempts <= value)
            {
                mLastSelectedWrongCodeAttemptsIndex = index;
                break;
            }
            index++;
        }
        if (previous != mLastSelectedWrongCodeAttemptsIndex)
        {
            spinner.setSelection(mLastSelectedWrongCodeAttemptsIndex);
        }
    }

    /**
     * The same rule for the shutout timer, over getShutoutTimerValues().
     */
    private void setShutoutTimer(Spinner spinner, int timer)
    {
        int previous = mLastSelectedShutoutTimerIndex;
        int index = 0;
        for (Integer value : mDoorLock.getShutoutTimerValues())
        {
            if (timer <= value)
            {
                mLastSelectedShutoutTimerIndex = index;
                break;
            }
            index++;
        }
        if (previous != mLastSelectedShutoutTimerIndex)
        {
            spinner.setSelection(mLastSelectedShutoutTimerIndex);
        }
    }

    /**
     * Six known codes map by position into the shutout string array; other codes go through
     * getLocalizedText.
     */
    private List<String> getStringsFromShutoutTimerDisplayValues(List<String> values)
    {
        List<String> displayValues = new ArrayList<String>();
        String[] displays = getResources().getStringArray(R.array.sec_doorlock_shutout_timer_array);
        for (String value : values)
        {
            if (value.equalsIgnoreCase("10s"))
            {
                displayValues.add(displays[0]);
            }
            else if (value.equalsIgnoreCase("20s"))
            {
                displayValues.add(displays[1]);
            }
            else if (value.equalsIgnoreCase("30s"))
            {
                displayValues.add(displays[2]);
            }
            else if (value.equalsIgnoreCase("1m"))
            {
                displayValues.add(displays[3]);
            }
            else if (value.equalsIgnoreCase("2m"))
            {
                displayValues.add(displays[4]);
            }
            else if (value.equalsIgnoreCase("4m"))
            {
                displayValues.add(displays[5]);
            }
            else
            {
                displayValues.add(mDoorLock.getLocalizedText(value));
            }
        }
        return displayValues;
    }

    /**
     * Three known languages map by position into the language string array; others go through
     * getLocalizedText.
     */
    private List<String> getStringsFromLanguageValues(List<String> values)
    {
        List<String> displayValues = new ArrayList<String>();
        String[] displays = getResources().getStringArray(R.array.sec_doorlock_language_array);
        for (String value : values)
        {
            if (value.equalsIgnoreCase("english"))
            {
                displayValues.add(displays[0]);
            }
            else if (value.equalsIgnoreCase("spanish"))
            {
                displayValues.add(displays[1]);
            }
            else if (value.equalsIgnoreCase("french"))
            {
                displayValues.add(displays[2]);
            }
            else
            {
                displayValues.add(mDoorLock.getLocalizedText(value));
            }
        }
        return displayValues;
    }

    /**
     * A background wait that brackets one change or load. onPreExecute disables the controls and
     * can show the activity's progress, doInBackground blocks until setComplete(true) or a
     * 10-second limit, and onPostExecute restores the settings view and the controls. The task
     * sends nothing itself; callers send the command after execute().
     */
    private class DeviceSettingTask extends AsyncTask<Void, Void, Void>
    {
        /**
         * Read and written under this task's monitor in setComplete and doInBackground.
         */
        boolean mIsComplete = false;
        /**
         * Set on the UI thread in onPreExecute; both the 500 ms check and the 10-second check
         * measure from it.
         */
        long mStartTs = 0;
        boolean mShowProgress = true;

        @Override
        protected void onPreExecute()
        {
            // Stamped first, so both time limits count from here.
            mStartTs = System.currentTimeMillis();
            setControlsEnabled(false);

            if (mShowProgress)
            {
                mActivity.showProgress(true);
            }

            super.onPreExecute();
        }

        /**
         * Called on the UI thread by updateView and onPause. The flag is always set, but notifyAll
         * runs only after 500 ms. An earlier completion is seen when the waiter's current 500 ms
         * wait times out, so a task lasts roughly that long at least.
         */
        public void setComplete(boolean bComplete)
        {
            synchronized (this)
            {
                mIsComplete = bComplete;

                if (System.currentTimeMillis() - mStartTs > 500)
                {
                    this.notifyAll();
                }
            }
        }

        public void setShowProgress(boolean bShowProgress)
        {
            mShowProgress = bShowProgress;
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            long curTs = System.currentTimeMillis();
            synchronized (this)
            {
                // Waits in 500 ms slices, so both the flag and the 10-second limit are checked
                // even without a notify. A completion at 1.2 s wakes the waiter at once and the
                // loop ends; with no completion, the loop ends once 10 s have passed. Interrupts
                // are swallowed and the loop simply checks again.
                while (!mIsComplete && (curTs - mStartTs < 10000))
                {
                    try
                    {
                        this.wait(500);
                    }
                    catch (Exception e)
                    {
                    }
                    curTs = System.currentTimeMillis();
                }

                try
                {
                    // On timeout, a refresh is posted so the view shows whatever the lock holds,
                    // and that updateView calls setComplete on the current task. A detached
                    // fragment has no activity, so the post is skipped.
                    if (!mIsComplete)
                    {
                        Activity activity = getActivity();
                        if (activity != null)
                        {
                            activity.runOnUiThread(_notifyDataSetChanged);
                        }
                    }
                }
                catch (Exception e)
                {
                    Ln.e(e);
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            if (mShowProgress)
            {
                mActivity.showProgress(false);
            }
            // Clears the loading flag set in onStart and re-enables the controls, which
            // setControlsEnabled refuses to do until initialization completes.
            mIsLoadingData = false;
            setControlsEnabled(true);
            mProgressView.setVisibility(View.GONE);
            mSettingsView.setVisibility(View.VISIBLE);

            // Focus goes to the first row only while the activity reports this fragment as active
            // and no slider key press has cleared mFocus.
            if (mFocus != null && mActivity != null && mActivity.isFragmentActive(DoorlockSettingsFragment.this))
            {
                mFocus.requestFocus();
            }

            super.onPostExecute(result);
        }
    }
}
