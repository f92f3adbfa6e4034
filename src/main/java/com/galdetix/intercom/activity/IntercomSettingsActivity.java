/*
 * Shows and edits the settings of one intercom device. onCreate reads the device id from the
 * launching intent, and init looks the device up in the director's project, hides the rows the
 * device or the call engine does not use, and registers for device updates. setAllSettings then
 * loads the device's values into the switches and sliders and attaches listeners that send user
 * changes back through the device's change* methods. onDeviceUpdated reloads the widgets on the UI
 * thread, and onDestroy removes the listener. init must run before setAllSettings, because
 * setAllSettings reads mIntercom and the widget fields that init fills.
 */
package com.galdetix.intercom.activity;

import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.galdetix.android.ui.slider.C4SliderView;
import com.galdetix.commonui.activity.DeviceActivity;
import com.galdetix.director.data.Project;
import com.galdetix.director.device.Device;
import com.galdetix.director.device.IntercomDevice;
import com.galdetix.intercom.R;
import com.galdetix.intercom.service.useragent.LinphoneUtils;
import com.galdetix.util.Analytics;

import java.text.DecimalFormat;

public class IntercomSettingsActivity extends DeviceActivity implements Device.OnDeviceUpdateListener
{
    /**
     * Device whose settings are shown. After init it is never null, because a blank IntercomDevice
     * is used when the project has no device with mIntercomId.
     */
    private IntercomDevice         mIntercom;
    /**
     * Device id taken from the "com.galdetix.ui.DeviceId" intent extra in onCreate.
     */
    private int                    mIntercomId;
    private Switch                 mDoNotDisturbSwitch;
    private Switch                 mAutoAnswerSwitch;
    private Switch                 mAutoVideoSwitch;
    private Switch                 mMonitorModeSwitch;
    private Switch                 mEchoCalibrationSwitch;
    private C4SliderView           mDefaultSpeakerVolumeSlider;
    private C4SliderView           mDefaultMicVolumeSlider;
    private C4SliderView           mDefaultRingerVolumeSlider;
    
    private View                   mCloseBox;
    private TextView               mTitleText;
    
    private Resources              mResources;

    /**
     * Looks up the widgets, picks the device and registers this activity for its updates; it does
     * not set any widget values.
     */
    private void init()
    {
        mTitleText                  = (TextView) findViewById(R.id.title_text);
        mCloseBox                   = findViewById(R.id.close_box);
        mDoNotDisturbSwitch         = (Switch) findViewById(R.id.do_not_disturb_switch);
        mAutoAnswerSwitch           = (Switch) findViewById(R.id.auto_answer_switch);
        mAutoVideoSwitch            = (Switch) findViewById(R.id.auto_video_switch);
        mMonitorModeSwitch          = (Switch) findViewById(R.id.monitor_mode_switch);
        mEchoCalibrationSwitch      = (Switch) findViewById(R.id.echo_calibration_switch);
        mDefaultSpeakerVolumeSlider = (C4SliderView) findViewById(R.id.default_speaker_volume_slider);
        mDefaultMicVolumeSlider     = (C4SliderView) findViewById(R.id.default_mic_volume_slider);
        mDefaultRingerVolumeSlider  = (C4SliderView) findViewById(R.id.default_ringer_volume_slider);
        
        mResources = getResources();

        // With no director or no project, the lookup is skipped and the fallback below is used.
        Project ddp = _director != null ? _director.getProject() : null;

        mIntercom = ddp != null ? (IntercomDevice) ddp.deviceWithID(mIntercomId, false, null) : null;

        // Falling back to a new device lets the rest of the class use mIntercom without null
        // checks; the widgets then show that object's values.
        if (mIntercom == null)
        {
            mIntercom = new IntercomDevice();
        }
        
        // The echo calibration row is shown only when echo cancellation is enabled in the Linphone
        // core.
        if (!LinphoneUtils.get_lc().isEchoCancellationEnabled())
        {
            // The surrounding row may be missing from the layout, so it is null-checked, and the
            // switch itself is hidden separately.
            View echoCalView = findViewById(R.id.echo_calibration_setting);
            if (echoCalView != null)
            {
                echoCalView.setVisibility(View.GONE);
            }
            mEchoCalibrationSwitch.setVisibility(View.GONE);
        }
        
        // The mic, speaker and ringer sliders are each hidden when the device reports that it does
        // not use that audio path.
        if (!mIntercom.getUseMicrophone())
        {
            View micGainView = findViewById(R.id.default_mic_volume_setting);
            if (micGainView != null)
            {
                micGainView.setVisibility(View.GONE);
            }
            mDefaultMicVolumeSlider.setVisibility(View.GONE);
        }
        
        if (!mIntercom.getUseSpeaker())
        {
            View speakerGainView = findViewById(R.id.default_speaker_volume_setting);
            if (speakerGainView != null)
            {
                speakerGainView.setVisibility(View.GONE);
            }
            mDefaultSpeakerVolumeSlider.setVisibility(View.GONE);
        }
        
        if (!mIntercom.getUseRinger())
        {
            View ringerGainView = findViewById(R.id.default_ringer_volume_setting);
            if (ringerGainView != null)
            {
                ringerGainView.setVisibility(View.GONE);
            }
            mDefaultRingerVolumeSlider.setVisibility(View.GONE);
        }

        // Matched by removeOnUpdateListener in onDestroy; updates arrive through onDeviceUpdated.
        mIntercom.addOnUpdateListener(this);
    }

    /**
     * Each widget is set to the device's value before its own listener is attached, so that first
     * setChecked call does not send a change back to the device.
     */
    private void setAllSettings()
    {
        if (mTitleText != null && mResources != null && mIntercom != null)
        {
            // The device name is inserted into the localized intercom_settings_for format string.
            String settingsFor = String.format(mResources.getText(R.string.intercom_settings_for).toString(), mIntercom.getName());
            mTitleText.setText(settingsFor);
        }
        
        if (mCloseBox != null)
        {
            mCloseBox.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    onNavBackClicked(true);
                }
            });
        }

        if (mDoNotDisturbSwitch != null)
        {
            // While Do Not Disturb is on, the auto-answer and monitor-mode switches are disabled.
            boolean inDnd = mIntercom.getInDnd();
            mDoNotDisturbSwitch.setChecked(inDnd);
            mAutoAnswerSwitch.setEnabled(!inDnd);
            mMonitorModeSwitch.setEnabled(!inDnd);
            mDoNotDisturbSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    // The device is changed only when the switch differs from it, so a setChecked
                    // from updateSettingsWithIntercom that matches the device sends nothing back.
                    if (isChecked != mIntercom.getInDnd())
                    {
                        mIntercom.changeDNDSetting(isChecked);
                    }
                    mAutoAnswerSwitch.setEnabled(!isChecked);
                    mMonitorModeSwitch.setEnabled(!isChecked);
                }
            });
        }

        if (mAutoAnswerSwitch != null)
        {
            boolean autoAnswer = mIntercom.getAutoAnswer();
            mAutoAnswerSwitch.setChecked(autoAnswer);
            // Monitor mode depends on auto answer: turning auto answer off also turns monitor mode
            // off, and turning monitor mode on also turns auto answer on. The monitor listener is
            // not attached yet at this point, so this call only changes the switch.
            if (!autoAnswer)
            {
                mMonitorModeSwitch.setChecked(false);
            }
            mAutoAnswerSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    if (isChecked != mIntercom.getAutoAnswer())
                    {
                        mIntercom.changeAutoAnswer(isChecked);
                    }
                    if (!isChecked)
                    {
                        // This fires the monitor-mode listener whenever the switch actually
                        // changes state. Example: with monitor mode on, the user turns auto answer
                        // off, so changeAutoAnswer(false) is sent and then
                        // changeMonitorMode(false) follows through the monitor listener.
                        mMonitorModeSwitch.setChecked(false);
                    }
                }
            });
        }

        if (mAutoVideoSwitch != null)
        {
            mAutoVideoSwitch.setChecked(mIntercom.getSendVideo());
            mAutoVideoSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    if (isChecked != mIntercom.getSendVideo())
                    {
                        mIntercom.changeSendVideo(isChecked);
                    }
                }
            });
        }

        if (mMonitorModeSwitch != null)
        {
            boolean monitorMode = mIntercom.getMonitorMode();
            mMonitorModeSwitch.setChecked(monitorMode);
            if (monitorMode)
            {
                // The auto-answer listener is already attached here. If the device reports monitor
                // mode on but auto answer off, this call sends changeAutoAnswer(true).
                mAutoAnswerSwitch.setChecked(true);
            }
            mMonitorModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    if (isChecked != mIntercom.getMonitorMode())
                    {
                        mIntercom.changeMonitorMode(isChecked);
                    }
                    if (isChecked)
                    {
                        // It fires the auto-answer listener, which sends changeAutoAnswer(true) if
                        // the device has it off. CompoundButton notifies only on a real change, so
                        // the two switches do not keep triggering each other.
                        mAutoAnswerSwitch.setChecked(true);
                    }
                }
            });
        }

        if (mEchoCalibrationSwitch != null)
        {
            mEchoCalibrationSwitch.setChecked(mIntercom.getEchoCalibration());
            mEchoCalibrationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    if (isChecked != mIntercom.getEchoCalibration())
                    {
                        mIntercom.changeEchoCalibration(isChecked);
                    }
                }
            });
        }

        if (mDefaultSpeakerVolumeSlider != null)
        {
            mDefaultSpeakerVolumeSlider.setValue(mIntercom.getSpeakerVol());
            // The speaker volume is sent only when the user releases the thumb. onValueChanged and
            // onStartTrackingTouch do nothing, so values passed during a drag never reach the
            // device.
            mDefaultSpeakerVolumeSlider.addThumbValueChangeListener(new C4SliderView.OnThumbValueChangeListener() {
                @Override
                public void onValueChanged(C4SliderView slider, C4SliderView.Thumb thumb, int value, boolean fromUser) {
                }

                @Override
                public void onStartTrackingTouch(C4SliderView view, C4SliderView.Thumb thumb, int value) {                
                }

                @Override
                public void onStopTrackingTouch(C4SliderView slider, C4SliderView.Thumb thumb, int value) {
                    // Releasing the thumb on the device's current value sends no change.
                    int current = mIntercom.getSpeakerVol();
                    if (value != current)
                    {
                        mIntercom.changeSpeakerVolume(value);
                    }
                }
            });
        }

        if (mDefaultMicVolumeSlider != null)
        {
            // The mic gain uses the same release-only commit as the speaker slider, compared
            // against getMicrophoneGain.
            mDefaultMicVolumeSlider.setValue(mIntercom.getMicrophoneGain());
            mDefaultMicVolumeSlider.addThumbValueChangeListener(new C4SliderView.OnThumbValueChangeListener() {
                @Override
                public void onValueChanged(C4SliderView slider, C4SliderView.Thumb thumb, int value, boolean fromUser) {
                }

                @Override
                public void onStartTrackingTouch(C4SliderView slider, C4SliderView.Thumb thumb, int value) {
                }

                @Override
                public void onStopTrackingTouch(C4SliderView slider, C4SliderView.Thumb thumb, int value) {
                    int current = mIntercom.getMicrophoneGain();
                    if (value != current)
                    {
                        mIntercom.changeMicrophoneGain(value);
                    }
                }
            });
        }

        if (mDefaultRingerVolumeSlider != null)
        {
            // The ringer volume uses the same release-only commit, compared against getRingerVol.
            mDefaultRingerVolumeSlider.setValue(mIntercom.getRingerVol());
            mDefaultRingerVolumeSlider.addThumbValueChangeListener(new C4SliderView.OnThumbValueChangeListener() {
                @Override
                public void onValueChanged(C4SliderView slider, C4SliderView.Thumb thumb, int value, boolean fromUser) {
                }

                @Override
                public void onStartTrackingTouch(C4SliderView slider, C4SliderView.Thumb thumb, int value) {
                }

                @Override
                public void onStopTrackingTouch(C4SliderView slider, C4SliderView.Thumb thumb, int value) {
                    int current = mIntercom.getRingerVol();
                    if (value != current)
                    {
                        mIntercom.changeRingerVolume(value);
                    }
                }
            });
        }
    }

    /**
     * Formats a 0–100 value as a percentage with two or three significant digits. Example: 50
     * becomes 0.5, which is written as "50%".
     */
    private void setPercentText(TextView view, int percent)
    {
        DecimalFormat df = new DecimalFormat("@@#%");
        String gainString = df.format(percent / 100.0f);
        view.setText(gainString);
    }

    /**
     * Copies the device's current values into every widget. The listeners stay attached, but each
     * one sends a change only when the value differs from the device's. The dependency between
     * auto answer and monitor mode still applies while the switches change.
     */
    private void updateSettingsWithIntercom()
    {
        if (mDoNotDisturbSwitch != null)
        {
            mDoNotDisturbSwitch.setChecked(mIntercom.getInDnd());
        }
        if (mAutoAnswerSwitch != null)
        {
            mAutoAnswerSwitch.setChecked(mIntercom.getAutoAnswer());
        }
        if (mAutoVideoSwitch != null)
        {
            mAutoVideoSwitch.setChecked(mIntercom.getSendVideo());
        }
        if (mMonitorModeSwitch != null)
        {
            mMonitorModeSwitch.setChecked(mIntercom.getMonitorMode());
        }
        if (mEchoCalibrationSwitch != null)
        {
            mEchoCalibrationSwitch.setChecked(mIntercom.getEchoCalibration());
        }
        if (mDefaultSpeakerVolumeSlider != null)
        {
            mDefaultSpeakerVolumeSlider.setValue(mIntercom.getSpeakerVol());
        }
        if (mDefaultMicVolumeSlider != null)
        {
            mDefaultMicVolumeSlider.setValue(mIntercom.getMicrophoneGain());
        }
        if (mDefaultRingerVolumeSlider != null)
        {
            mDefaultRingerVolumeSlider.setValue(mIntercom.getRingerVol());
        }
    }

    // ----------------------------------------------------
    // Activity Lifecycle Methods
    // ----------------------------------------------------
    @Override
    protected View getInnerContentView()
    {
        // The layout returned here is the content for DeviceActivity's frame; the widget ids used
        // in init come from it.
        return _layoutInflater.inflate(R.layout.intercom_settings, null);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // Each opening of this page is logged to analytics.
        Analytics.getInstance().logEvent(this, "Intercom Settings Page");

        Bundle params = getIntent().getExtras(); 
        
        // Without a device id there is nothing to show. finish() does not end onCreate, so the
        // return is what stops init from running.
        if (params == null || !params.containsKey("com.galdetix.ui.DeviceId"))
        {
            finish();
            Log.e(IntercomSettingsActivity.class.getSimpleName(), "Must pass ID in bundle to start class");
            return;
        }

        mIntercomId = params.getInt("com.galdetix.ui.DeviceId");

        // The order is required: init fills mIntercom and the widget fields that setAllSettings
        // reads.
        init();
        setAllSettings();
    }

    @Override
    public void onDestroy()
    {
        // mIntercom is still null if onCreate returned early because the device id was missing.
        if (mIntercom != null)
        {
            mIntercom.removeOnUpdateListener(this);
        }
        super.onDestroy();
    }

    // ----------------------------------------------------
    // OnDeviceUpdateListener Methods
    // ----------------------------------------------------    
    @Override
    public void onDeviceUpdated(Device device)
    {
        // Widgets may only be touched on the UI thread. runOnUiThread runs the update at once when
        // already on that thread, and posts it otherwise.
        runOnUiThread(new Runnable() {    
            @Override
            public void run()
            {
                updateSettingsWithIntercom();
            }
        });
    }
}
