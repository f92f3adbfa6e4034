/*
 * Drives a shared settings screen for wake-up and goodnight scenes, with one row each for media,
 * lights, blinds and temperature, plus an on/off switch. Subclasses supply the background and the
 * settings object; onCreate finds the views, wires each row's checkbox straight into that settings
 * object, and leaves every row disabled. Later calls to setupSwitch and updateSettings sync the
 * switch, each row's visibility and checked state, and the temperature text from the settings.
 * Temperatures are stored in Fahrenheit and converted to the room's scale only for display and
 * picking. Tag clicks open pickers, and onPositiveClick writes the chosen values back and
 * refreshes the temperature row.
 */
package com.galdetix.hospitality.activity;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.galdetix.commonui.activity.NavigationActivity;
import com.galdetix.commonui.util.UiUtils;
import com.galdetix.director.data.Room;
import com.galdetix.director.device.Thermostat;
import com.galdetix.hospitality.R;
import com.galdetix.hospitality.dialog.DialogClickListener;
import com.galdetix.hospitality.dialog.NumberPickerDialogFragment;
import com.galdetix.hospitality.dialog.ThermostatModePickerDialog;
import com.galdetix.hospitality.event.ThermostatScaleChangedEvent;
import com.galdetix.hospitality.manager.WakeupGoodnightSettingsManager;
import com.galdetix.hospitality.manager.settings.WakeupGoodnightBaseSettings;
import com.galdetix.hospitality.util.BackgroundUtil;
import com.galdetix.hospitality.view.ClickableTagTextView;
import com.galdetix.hospitality.view.ClickableTagTextView.Tag;
import com.galdetix.hospitality.view.WakeupSettingView;

import java.util.ArrayList;
import java.util.List;

public abstract class WakeupGoodnightBaseActivity extends NavigationActivity implements DialogClickListener, ClickableTagTextView.TagClickListener {

    /**
     * Ids for clickable tags and picker types; onClick and onPositiveClick switch on them, so the
     * same id must be used when a tag is created and when its picker result is read.
     */
    public static final int CHANNEL = 0;
    public static final int LIGHT = 1;
    public static final int LIGHT_RAMP_SECONDS = 2;
    public static final int BLIND = 3;
    public static final int TEMPERATURE = 4;
    public static final int TEMPERATURE_MODE = 5;
    public static final int TIME = 6;
    public static final int TIMER = 7;
    public static final int MEDIA_SOURCE = 8;
    public static final int MEDIA_ITEM = 9;

    /**
     * Values compared against getTempMode(); any mode other than cool or single is treated like
     * heat when choosing setpoint limits.
     */
    public static final String MODE_SINGLE = "single";
    public static final String MODE_COOL = "cool";
    public static final String MODE_HEAT = "heat";

    static final String PICKER_FRAGMENT = "picker";
    static final String TIME_PICKER_FRAGMENT = "time_picker";

    WakeupGoodnightSettingsManager wakeupSettingsManager;
    WakeupSettingView mediaSetting;
    WakeupSettingView lightsSetting;
    WakeupSettingView blindsSetting;
    WakeupSettingView temperatureSetting;
    private ViewGroup settingsPanel;
    private ImageView enableSwitch;
    Room currentRoom;

    /**
     * Views toggled together by enableViews; kept free of duplicates by addViewToEnableList.
     */
    private final List<View> enableViews = new ArrayList<>();
    private final List<View> focusableViews = new ArrayList<>();

    @Override
    public boolean activityHasCustomWindowBackground() {
        return true;
    }

    protected abstract Drawable getBackgroundDrawable();

    abstract WakeupGoodnightBaseSettings getWakeupGoodnightSettings();

    /**
     * Returns an empty string for single or any unknown mode, so only heat and cool get a visible
     * mode label.
     */
    private String getDisplayMode(String mode) {
        String modeString = "";

        if (mode.equals(MODE_HEAT)) {
            modeString = getString(R.string.hos_mode_heat);
        } else if (mode.equals(MODE_COOL)) {
            modeString = getString(R.string.hos_mode_cool);
        }

        return modeString;
    }

    // Returns an integer temperature based on whether or not the thermostat is in celsius.
    // As the temperature is stored in fahrenheit this returns a whole number fahrenheit
    // temperature for if the project is fahrenheit or a whole number celsius temperature
    // if the project is celsius.
    private int getDisplayTemperatureFromFahrenheit(int temperatureFahrenheit) {
        if (isTemperatureScaleCelcius()) {
            // Example: 72 °F gives (72 - 32) / 1.8 = 22.2, rounded to 22.
            double celsius = ((double) (temperatureFahrenheit - 32)) / 1.8;
            temperatureFahrenheit = (int) Math.round(celsius);
        }

        return temperatureFahrenheit;
    }

    private int getFahrenheitFromDisplayTemperature(int displayTemperature) {
        if (isTemperatureScaleCelcius()) {
            // Example: 22 °C gives 22 * 1.8 + 32 = 71.6, rounded to 72. A round trip can move the
            // value: 71 °F shows as 22 and is stored back as 72.
            double fahrenheit = (((double) displayTemperature) * 1.8) + 32;
            displayTemperature = (int) Math.round(fahrenheit);
        }

        return displayTemperature;
    }

    /**
     * Picks the upper limit for the temperature picker from the thermostat's limit for the current
     * mode, truncated to an int; without a thermostat it falls back to 32 on a Celsius scale or 88
     * otherwise.
     */
    private int getTemperatureMax() {
        String mode = getWakeupGoodnightSettings().getTempMode();

        Thermostat thermostat = currentRoom.controlTemperatureDevice();
        if (thermostat != null) {
            double maxTemp;
            switch (mode) {
                case MODE_SINGLE:
                    maxTemp = thermostat.getSingleSetPointMax();
                    break;
                case MODE_COOL:
                    maxTemp = thermostat.getMaxCoolSetpointTemp();
                    break;
                case MODE_HEAT:
                default:
                    maxTemp = thermostat.getMaxHeatSetpointTemp();
            }

            return (int) maxTemp;
        } else {
            return isTemperatureScaleCelcius() ? 32 : 88;
        }
    }

    /**
     * Lower-limit counterpart of getTemperatureMax, with fallbacks of 10 on a Celsius scale or 59
     * otherwise.
     */
    private int getTemperatureMin() {
        String mode = getWakeupGoodnightSettings().getTempMode();

        Thermostat thermostat = currentRoom.controlTemperatureDevice();
        if (thermostat != null) {
            double minTemp;
            switch (mode) {
                case MODE_SINGLE:
                    minTemp = thermostat.getSingleSetPointMin();
                    break;
                case MODE_COOL:
                    minTemp = thermostat.getMinCoolSetpointTemp();
                    break;
                case MODE_HEAT:
                default:
                    minTemp = thermostat.getMinHeatSetpointTemp();
            }

            return (int) minTemp;
        } else {
            return isTemperatureScaleCelcius() ? 10 : 59;
        }
    }

    private void initializeBlindsSetting() {
        blindsSetting = (WakeupSettingView) findViewById(R.id.blinds_setting);
        // The null check lets a toggle do nothing when the subclass has no settings object yet.
        blindsSetting.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (getWakeupGoodnightSettings() != null) {
                    getWakeupGoodnightSettings().setBlindsEnabled(isChecked);
                }
            }
        });
        // Registering the row means enableViews controls its enabled and focusable state together
        // with the scene switch.
        addViewToEnableList(blindsSetting);
        blindsSetting.setLabel(getString(R.string.com_shades));
        // Called last, so an overriding subclass sees a fully set-up row.
        initializeBlindsText();
    }

    private void initializeLightsSetting() {
        lightsSetting = (WakeupSettingView) findViewById(R.id.lights_setting);
        lightsSetting.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (getWakeupGoodnightSettings() != null) {
                    getWakeupGoodnightSettings().setLightsEnabled(isChecked);
                }
            }
        });
        addViewToEnableList(lightsSetting);
        lightsSetting.setLabel(getString(R.string.com_lights));
        initializeLightsText();
    }

    private void initializeMediaSetting() {
        mediaSetting = (WakeupSettingView) findViewById(R.id.media_setting);
        mediaSetting.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (getWakeupGoodnightSettings() != null) {
                    getWakeupGoodnightSettings().setMediaEnabled(isChecked);
                }
            }
        });
        addViewToEnableList(mediaSetting);
        mediaSetting.setLabel(getString(R.string.hos_media_title));
        initializeMediaText();
    }

    private void initializeTemperatureSetting() {
        temperatureSetting = (WakeupSettingView) findViewById(R.id.temperature_setting);
        temperatureSetting.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (getWakeupGoodnightSettings() != null) {
                    getWakeupGoodnightSettings().setTemperatureEnabled(isChecked);
                }
            }
        });
        addViewToEnableList(temperatureSetting);
        temperatureSetting.setLabel(getString(R.string.com_comfort));
        initializeTemperatureText();
    }

    private boolean isSwitchEnabled() {
        // The switch state lives only in the image's drawable level: 1 means on, and any other
        // level means off.
        return enableSwitch.getDrawable().getLevel() == 1;
    }

    private boolean isTemperatureScaleCelcius() {
        Thermostat thermostat = currentRoom.controlTemperatureDevice();
        if (thermostat != null) {
            return thermostat.getTemperatureScale() == Thermostat.Scale.celsius;

        } else { // If there is no thermostat in the room, use the project scale
            // Any project scale whose first letter is C or c counts as Celsius.
            String temperatureScale = _director.getProject().getDefaultTempScale();
            return temperatureScale.startsWith("C") || temperatureScale.startsWith("c");
        }
    }

    /**
     * Rebuilds the row's text template: single mode shows only a temperature tag, and other modes
     * show a mode tag followed by a temperature tag. The mode is saved as the view's tag so
     * temperatureModeChanged can compare it later.
     */
    private void reinitializeTemperatureTextView(WakeupGoodnightBaseSettings settings) {
        int stringId;
        Tag[] tags;
        String currentMode = String.valueOf(settings.getTempMode());
        if (currentMode.equals(MODE_SINGLE)) {
            stringId = R.string.hos_set_temperature;
            tags = new Tag[]{Tag.newInstance(TEMPERATURE, this)};
        } else {
            stringId = R.string.hos_set_mode_and_temperature;
            tags = new Tag[]{
                    Tag.newInstance(TEMPERATURE_MODE, this),
                    Tag.newInstance(TEMPERATURE, this)
            };
        }
        temperatureSetting.setTextAndTags(stringId, tags);
        temperatureSetting.setTag(currentMode);
    }

    /**
     * Sends focus to the first visible row in top-to-bottom order, or to the enable switch if no
     * row is visible; when there are no settings yet, focus is left unchanged.
     */
    private void requestFocusOnFirstVisibleSetting() {

        WakeupGoodnightBaseSettings settings = getWakeupGoodnightSettings();
        if (settings == null) {
            return;
        }

        if (settings.isMediaVisible()) {
            mediaSetting.requestFocus();
        } else if (settings.isLightsVisible()) {
            lightsSetting.requestFocus();
        } else if (settings.isBlindsVisible()) {
            blindsSetting.requestFocus();
        } else if (settings.isTempVisible()) {
            temperatureSetting.requestFocus();
        } else {
            enableSwitch.requestFocus();
        }
    }

    private void setSwitchEnabled(boolean enabled) {
        int level = enabled ? 1 : 0;
        enableSwitch.getDrawable().setLevel(level);
    }

    /**
     * True when there is no stored mode yet, or when the stored and new modes differ in being
     * single. A change between heat and cool returns false, because both use the same two-tag
     * template.
     */
    private boolean temperatureModeChanged(WakeupGoodnightBaseSettings settings) {
        Object tag = temperatureSetting.getTag();
        if (tag == null) {
            return true;
        }

        Object oldMode = temperatureSetting.getTag();
        String newMode = settings.getTempMode();
        // Examples: old single and new cool gives !true == false, which is true; old heat and new
        // cool gives !false == false, which is false.
        return !oldMode.equals(MODE_SINGLE) == newMode.equals(MODE_SINGLE);
    }

    /**
     * Links the visible rows into an up/down focus chain so that D-pad navigation skips hidden
     * rows; the first row gets no up link and the last gets no down link.
     */
    private void updateCustomFocusNavigation() {
        List<WakeupSettingView> visibleSettings = new ArrayList<>();
        WakeupGoodnightBaseSettings settings = getWakeupGoodnightSettings();

        if (settings.isMediaVisible()) {
            visibleSettings.add(mediaSetting);
        }

        if (settings.isLightsVisible()) {
            visibleSettings.add(lightsSetting);
        }

        if (settings.isBlindsVisible()) {
            visibleSettings.add(blindsSetting);
        }

        if (settings.isTempVisible()) {
            visibleSettings.add(temperatureSetting);
        }

        int size = visibleSettings.size();
        for (int i = 0; i < size; ++i) {
            WakeupSettingView currentSetting = visibleSettings.get(i);

            if (i < size - 1) {
                WakeupSettingView settingBeneath = visibleSettings.get(i + 1);
                currentSetting.setNextFocusDownId(settingBeneath.getId());
            }

            if (i > 0) {
                WakeupSettingView settingAbove = visibleSettings.get(i - 1);
                currentSetting.setNextFocusUpId(settingAbove.getId());
            }
        }
    }

    protected void addViewToEnableList(View view) {
        addViewToEnableList(view, true);
    }

    /**
     * Applies the scene state to every registered view. Off screen, the panel's descendants are
     * blocked from focus even when enabled; on screen, the panel itself takes focus and
     * setupCustomFocusNavigation forwards it to a row.
     */
    protected void enableViews(boolean enabled) {
        for (View view : enableViews) {
            view.setEnabled(enabled);
        }

        for (View view : focusableViews) {
            view.setFocusable(enabled);
        }

        if (UiUtils.isOnScreen()) {
            settingsPanel.setFocusable(enabled);
            settingsPanel.setDescendantFocusability(enabled ? ViewGroup.FOCUS_BEFORE_DESCENDANTS
                    : ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        } else {
            settingsPanel.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        }
    }

    void initializeBlindsText() {
        // No-op; subclasses may override.
    }

    void initializeLightsText() {
        // No-op; subclasses may override.
    }

    void initializeMediaText() {
        // No-op; subclasses may override.
    }

    void initializeTemperatureText() {
        // Placeholder template with a single temperature tag and no click listener;
        // updateTemperatureText replaces it with clickable tags once a mode is known.
        temperatureSetting.setTextAndTags(R.string.hos_set_temperature,
                Tag.newInstance(TEMPERATURE, null));
    }

    @Override
    public void onClick(Tag tag) {
        // Opens a picker for the clicked tag; tag ids other than the two temperature ones open
        // nothing.
        WakeupGoodnightBaseSettings settings = getWakeupGoodnightSettings();
        FragmentManager fm = getFragmentManager();
        DialogFragment picker = null;
        switch (tag.getId()) {
            case TEMPERATURE:
                // The picker works in display units, so the stored Fahrenheit setpoint is
                // converted first, and the min and max limits come from the room's thermostat or
                // the defaults.
                int selectedTemperature = getDisplayTemperatureFromFahrenheit(
                        settings.getTempSetpoint());
                picker = NumberPickerDialogFragment.newInstance(
                        getString(R.string.hos_select_temperature),
                        selectedTemperature,
                        getTemperatureMin(),
                        getTemperatureMax());
                break;
            case TEMPERATURE_MODE:
                picker = ThermostatModePickerDialog.newInstance(
                        getWakeupGoodnightSettings().getTempMode());
                break;
        }

        if (picker != null) {
            // Records which tag opened the picker in the dialog's arguments, so onPositiveClick
            // can tell the result types apart after the dialog is shown.
            picker.getArguments().putInt("pickerType", tag.getId());
            picker.show(fm, PICKER_FRAGMENT);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BackgroundUtil.setActivityBackground(this, getBackgroundDrawable());

        // Without a current room, the activity leaves before any view is looked up, so the view
        // and manager fields stay null.
        currentRoom = _navigator.getCurrentRoom();
        if (currentRoom == null) {
            onGoHome();
            return;
        }

        wakeupSettingsManager = WakeupGoodnightSettingsManager.getInstance(_director.getProject(),
                currentRoom);

        settingsPanel = (ViewGroup) findViewById(R.id.settings_panel);
        enableSwitch = (ImageView) findViewById(R.id.wg_enable_switch);
        // The switch gets the initial focus, which suits screens where no row is shown yet.
        enableSwitch.requestFocus();

        initializeMediaSetting();
        initializeLightsSetting();
        initializeBlindsSetting();
        initializeTemperatureSetting();

        // Every row starts disabled; setupSwitch enables them only if the scene is on.
        enableViews(false);
    }

    @Override
    public void onNegativeClick(DialogFragment dialog) {
    }

    @Override
    public void onPositiveClick(DialogFragment dialog) {
        WakeupGoodnightBaseSettings settings = getWakeupGoodnightSettings();

        // Missing arguments give -1, which falls to the default branch and changes nothing.
        int pickerType = dialog.getArguments().getInt("pickerType", -1);
        switch (pickerType) {
            case TEMPERATURE:
                NumberPickerDialogFragment temperaturePicker = (NumberPickerDialogFragment) dialog;
                // Converts the picked display value back to Fahrenheit, because settings always
                // hold Fahrenheit.
                int newTemperature = getFahrenheitFromDisplayTemperature(
                        temperaturePicker.getSelectedNumber());
                settings.setTempSetpoint(newTemperature);
                updateTemperatureSetting();
                break;
            case TEMPERATURE_MODE:
                ThermostatModePickerDialog modePicker = (ThermostatModePickerDialog) dialog;
                String newMode = modePicker.getMode();
                // A mode change can switch between one tag and two, which updateTemperatureText
                // detects and handles by rebuilding the template.
                settings.setTempMode(newMode);
                updateTemperatureSetting();
                break;
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (UiUtils.isOnScreen()) {
            setupCustomFocusNavigation();
        }
    }

    public void onThermostatScaleChanged(ThermostatScaleChangedEvent thermostatScaleChangedEvent) {
        // Posted to the UI thread because the event may be delivered from another thread and the
        // update touches views.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateTemperatureText();
            }
        });
    }

    void retrieveMediaItems() {
        wakeupSettingsManager.loadItems();
    }

    /**
     * Updates the views before storing the flag, and skips storing it when the subclass has no
     * settings object.
     */
    void sceneEnabled(boolean enabled) {
        enableViews(enabled);

        WakeupGoodnightBaseSettings settings = getWakeupGoodnightSettings();
        if (settings != null) {
            settings.setSceneEnabled(enabled);
        }
    }

    /**
     * Makes the settings panel and the enable panel focusable containers that hand focus to their
     * first useful child, so D-pad moves between the switch and the first visible row.
     */
    void setupCustomFocusNavigation() {
        settingsPanel.setFocusable(true);
        settingsPanel.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);

        settingsPanel.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    requestFocusOnFirstVisibleSetting();
                }
            }
        });

        ViewGroup enablePanel = (ViewGroup) findViewById(R.id.wakesleep_enable_panel);
        enablePanel.setFocusable(true);
        enablePanel.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);

        enablePanel.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    enableSwitch.requestFocus();
                }
            }
        });

        // Pressing right on the switch moves focus to the settings panel, whose focus listener
        // sends it on to the first visible row.
        enableSwitch.setNextFocusRightId(R.id.settings_panel);
    }

    protected void setupSwitch() {
        WakeupGoodnightBaseSettings settings = getWakeupGoodnightSettings();
        // Reads the drawable level before overwriting it, to see whether the views already match
        // the stored scene state. Example: at level 0 with the scene on, the state differs, so
        // sceneEnabled(true) runs; with the scene off, nothing further happens and the rows stay
        // disabled from onCreate.
        boolean wasSceneEnabled = settings.isSceneEnabled();
        boolean initialSwitchState = enableSwitch.getDrawable().getLevel() == 1;
        boolean enabledStateChanged = initialSwitchState != wasSceneEnabled;
        setSwitchEnabled(wasSceneEnabled);

        enableSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggle the switch
                setSwitchEnabled(!isSwitchEnabled());
                sceneEnabled(isSwitchEnabled());
            }
        });

        enableSwitch.setNextFocusRightId(R.id.settings_panel);

        // Only pushes the state when it differs, which avoids writing the same value back to the
        // settings each time this runs.
        if (enabledStateChanged) {
            sceneEnabled(wasSceneEnabled);
        }
    }

    void updateBlindsSetting() {
        WakeupGoodnightBaseSettings settings = getWakeupGoodnightSettings();
        blindsSetting.setVisible(settings.isBlindsVisible());
        blindsSetting.setSwitchEnabled(settings.isBlindsEnabled());
        updateBlindsText();
    }

    void updateBlindsText() {
        // No-op; subclasses may override.
    }

    void updateLightsSetting() {
        WakeupGoodnightBaseSettings settings = getWakeupGoodnightSettings();
        lightsSetting.setVisible(settings.isLightsVisible());
        lightsSetting.setSwitchEnabled(settings.isLightsEnabled());
        updateLightsText();
    }

    void updateLightsText() {
        // No-op; subclasses may override.
    }

    void updateMediaSetting() {
        WakeupGoodnightBaseSettings settings = getWakeupGoodnightSettings();
        mediaSetting.setVisible(settings.isMediaVisible());
        mediaSetting.setSwitchEnabled(settings.isMediaEnabled());
        updateMediaText();
    }

    void updateMediaText() {
        // No-op; subclasses may override.
    }

    /**
     * Refreshes all four rows from the settings; the focus chain is rebuilt afterwards because
     * visibility may have changed.
     */
    void updateSettings() {
        updateMediaSetting();
        updateLightsSetting();
        updateBlindsSetting();
        updateTemperatureSetting();

        if (UiUtils.isOnScreen()) {
            updateCustomFocusNavigation();
        }
    }

    void updateTemperatureSetting() {
        WakeupGoodnightBaseSettings settings = getWakeupGoodnightSettings();
        temperatureSetting.setVisible(settings.isTempVisible());
        temperatureSetting.setSwitchEnabled(settings.isTempEnabled());

        updateTemperatureText();
    }

    /**
     * Rebuilds the template only when the mode's kind changed, then refreshes the tag values and
     * redraws the text.
     */
    void updateTemperatureText() {
        WakeupGoodnightBaseSettings settings = getWakeupGoodnightSettings();

        if (temperatureModeChanged(settings)) {
            reinitializeTemperatureTextView(settings);
            String currentMode = settings.getTempMode();
            temperatureSetting.setTag(currentMode);
        }

        int temperature = getDisplayTemperatureFromFahrenheit(settings.getTempSetpoint());

        // Update temperature tag
        temperatureSetting.updateTag(TEMPERATURE, String.valueOf(temperature));

        String currentMode = String.valueOf(settings.getTempMode());
        // Single mode has no mode tag in its template, so no mode label is set.
        if (!currentMode.equals(MODE_SINGLE)) {
            String modeDisplayName = getDisplayMode(currentMode);
            temperatureSetting.updateTag(TEMPERATURE_MODE, modeDisplayName);
        }

        temperatureSetting.updateText();
    }

    /**
     * Each view is added at most once to each list; passing false lets a view be enabled and
     * disabled with the scene without having its focusability changed.
     */
    protected void addViewToEnableList(View view, boolean addToFocusables) {
        if (!enableViews.contains(view)) {
            enableViews.add(view);
        }

        if (addToFocusables) {
            if (!focusableViews.contains(view)) {
                focusableViews.add(view);
            }
        }
    }
}
