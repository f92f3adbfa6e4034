/*
 * Mirrors a tuner's band, channel, station name (PSN) and radio text from four device variables,
 * and sends preset and band commands. getUpdatedInfo requests all four after the base refresh.
 * Each reply passes through onVariableChanged, which stores one field and then notifies the update
 * listener; ids it doesn't know return without notifying. The control flags and the preset count
 * are read from the capabilities on every call, not cached.
 */
package com.galdetix.director.device;

import com.galdetix.director.data.Variable;
import com.galdetix.util.BooleanUtil;
import com.galdetix.util.IntegerUtil;

/**
 * An AM/FM tuner. What it plays comes from its variables (band, channel, station name, radio
 * text); which controls it has from its capabilities. Presets are selected by number.
 */
public class DirectorTuner extends DirectorDevice implements Tuner {
    private static final int BAND_VARIABLE_ID = 1000;
    private static final int CHANNEL_VARIABLE_ID = 1001;
    private static final int PSN_VARIABLE_ID = 1003;
    private static final int RADIO_TEXT_VARIABLE_ID = 1004;

    /**
     * Stays unknownBand until a band variable reads AM or FM.
     */
    protected TunerBand _currentBand = TunerBand.unknownBand;
    protected String _channelName;
    protected String _currentArtist;
    protected String _lastChannel;
    protected String _psn;
    protected String _radioText;

    @Override
    public DeviceType getDeviceType() {
        return DeviceType.tunerDeviceType;
    }

    @Override
    public String getDefaultDisplayIconName() {
        return "listen_btnico_receiver";
    }

    @Override
    public void getUpdatedInfo() {
        super.getUpdatedInfo();
        getVariable(BAND_VARIABLE_ID);
        getVariable(CHANNEL_VARIABLE_ID);
        getVariable(PSN_VARIABLE_ID);
        getVariable(RADIO_TEXT_VARIABLE_ID);
    }

    @Override
    public void onVariableChanged(Variable var, boolean isValRetrieval) {
        switch (var.getId()) {
            case BAND_VARIABLE_ID:
                // The match ignores case, so "am" gives AM. Any other text, null included, resets
                // the band to unknownBand instead of keeping the previous band.
                _currentBand = "AM".equalsIgnoreCase(var.getValue()) ? TunerBand.AM
                        : "FM".equalsIgnoreCase(var.getValue()) ? TunerBand.FM : TunerBand.unknownBand;
                break;
            case CHANNEL_VARIABLE_ID:
                // A channel update sets both the last channel and the channel name to the same
                // value.
                _lastChannel = var.getValue();
                _channelName = var.getValue();
                break;
            case PSN_VARIABLE_ID:
                _psn = var.getValue();
                break;
            case RADIO_TEXT_VARIABLE_ID:
                _radioText = var.getValue();
                break;
            default:
                // It returns instead of breaking, so variables this class doesn't track never
                // trigger a listener update.
                return;
        }
        if (_onUpdateListener != null) {
            _onUpdateListener.onDeviceUpdated(this);
        }
    }

    @Override
    public TunerBand getCurrentBand() {
        return _currentBand;
    }

    @Override
    public String getChannelName() {
        return _channelName;
    }

    @Override
    public String getArtist() {
        return _currentArtist;
    }

    @Override
    public String getPSN() {
        return _psn;
    }

    @Override
    public String getLastChannel() {
        return _lastChannel;
    }

    @Override
    public String getRadioText() {
        return _radioText;
    }

    @Override
    public boolean getHasDiscreetChannelControl() {
        // Each capability flag is parsed again on every call, so a capability change shows up at
        // once.
        return BooleanUtil.parseBoolean(getCapability("has_discrete_channel_select"));
    }

    @Override
    public boolean getHasDiscreetBandControl() {
        return BooleanUtil.parseBoolean(getCapability("has_discrete_band_select"));
    }

    @Override
    public boolean getHasPresetUpDownControl() {
        return BooleanUtil.parseBoolean(getCapability("has_preset_up_down"));
    }

    @Override
    public boolean getHasFeedback() {
        return BooleanUtil.parseBoolean(getCapability("has_feedback"));
    }

    @Override
    public int numPresets() {
        // The count falls back to 0 when the capability is missing or not a number, so the UI then
        // offers no presets.
        return IntegerUtil.parseInt(getCapability("num_presets"), 0);
    }

    @Override
    public boolean selectPreset(int i) {
        // The preset number goes in an INT param as given; nothing checks it against numPresets.
        return sendCommand("SET_PRESET", true, true,
                "<param><name>PRESET</name><value type=\"INT\"><static>" + i + "</static></value></param>");
    }

    @Override
    public boolean presetUp() {
        return sendCommand("PRESET_UP", true, true);
    }

    @Override
    public boolean presetDown() {
        return sendCommand("PRESET_DOWN", true, true);
    }

    @Override
    public boolean toggleBand() {
        // TOGGLE_BAND lets the device choose, whereas selectAMBand and selectFMBand send the band
        // itself as the command name.
        return sendCommand("TOGGLE_BAND", true, true);
    }

    @Override
    public boolean selectAMBand() {
        return sendCommand("AM", true, true);
    }

    @Override
    public boolean selectFMBand() {
        return sendCommand("FM", true, true);
    }
}
