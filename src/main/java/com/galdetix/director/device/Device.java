/*
 * Declares the contract that every Director device meets: identity, type, room, images, event
 * registration, refresh requests, a dirty flag and a single update listener slot. Navigator code
 * uses getDeviceType to check a device's kind before casting it, and calls the update listener
 * after it handles new data.
 */
package com.galdetix.director.device;

import android.graphics.drawable.Drawable;

public interface Device {

    /**
     * Each implementation returns exactly one of these constants from getDeviceType. Callers
     * compare against the constant before casting to a concrete device class, as the security
     * partition check does.
     */
    enum DeviceType {
        unknownDeviceType,
        thermostatDeviceType,
        lightDeviceType,
        tvDeviceType,
        cableBoxDeviceType,
        securitySystemDeviceType,
        webCamDeviceType,
        digitalAudioDeviceType,
        iPodDeviceType,
        poolControlDeviceType,
        dvdPlayerDeviceType,
        contactDeviceType,
        vcrDeviceType,
        discChangerDeviceType,
        cdPlayerDeviceType,
        myMoviesDeviceType,
        tvChannelsDeviceType,
        radioStationsDeviceType,
        mediaPlayerDeviceType,
        ipCamerasDeviceType,
        satelliteTVDeviceType,
        tunerDeviceType,
        xmTunerDeviceType,
        receiverDeviceType,
        zonesDeviceType,
        nowPlayingDeviceType,
        wakeupControlsAgentDeviceType,
        roomDeviceType,
        projectorDeviceType,
        lightingScenesAgentDeviceType,
        customButtonsAgentDeviceType,
        screensaverAgentDeviceType,
        remoteAccessAgentDeviceType,
        relayDeviceType,
        navigatorDeviceType,
        macrosAgentDeviceType,
        intercomDeviceType,
        intercomAgentDeviceType,
        mediaStorageDeviceType,
        blindsDeviceType,
        mediaServiceDeviceType,
        fanDeviceType,
        keypadDeviceType,
        tvStationsDeviceType,
        accessAgentDeviceType,
        browseCDsDeviceType,
        historyAgentDeviceType,
        doorLockDeviceType,
        announcementsAgentDeviceType,
        c4controllerDeviceType,
        hospitalityAgentDeviceType,
        guestServicesAgentDeviceType,
        wakeupGoodnightAgentDeviceType,
        WMBAgentDeviceType,
        advancedLightingScenesAgentDeviceType,
        uiButtonDeviceType
    }

    int getId();

    String getName();

    DeviceType getDeviceType();

    String getDeviceImage(int size);

    Drawable getDeviceImageDrawable();

    int getRoomId();

    /**
     * Implementations may do more than register. The navigator also requests its current state
     * right after registering.
     */
    boolean registerForEvents();

    boolean unRegisterForEvents();

    boolean isRegisteredForEvents();

    void getUpdatedInfo();

    String getDefaultDisplayIconName();

    OnDeviceUpdateListener getOnUpdateListener();

    void setOnUpdateListener(OnDeviceUpdateListener onUpdateListener);

    boolean isDirty();

    /**
     * Holds one listener per device, set through setOnUpdateListener. The navigator calls it after
     * each non-null variable update and after each command reply.
     */
    public interface OnDeviceUpdateListener {
        public void onDeviceUpdated(Device dev);
    }
}
