/*
 * Read and control contract for a radio tuner: current band and now-playing text, flags for which
 * discrete controls and feedback it supports, and preset and band commands that return a boolean.
 */
package com.galdetix.director.device;

public interface Tuner extends Device {
    // enumeration of possible bands
    public enum TunerBand {
        unknownBand, AM,
        FM,
        XM
    }

    TunerBand getCurrentBand();

    String getChannelName();

    String getArtist();

    String getPSN();

    String getLastChannel();

    String getRadioText();

    boolean getHasDiscreetChannelControl();

    boolean getHasDiscreetBandControl();

    boolean getHasPresetUpDownControl();

    boolean getHasFeedback();

    int numPresets();

    boolean selectPreset(int i);

    boolean presetUp();

    boolean presetDown();

    boolean toggleBand();

    boolean selectAMBand();

    boolean selectFMBand();

}
