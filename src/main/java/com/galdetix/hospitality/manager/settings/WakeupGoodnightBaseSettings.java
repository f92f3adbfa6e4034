/*
 * Settings common to wake-up and goodnight scenes: an id, a scene-wide enabled flag, and
 * per-feature enabled/visible flags for blinds, lights, media and temperature. Temperature also
 * has a mode string and a setpoint. Only the enabled flags, mode and setpoint have setters;
 * visibility is read-only here.
 */
package com.galdetix.hospitality.manager.settings;

public interface WakeupGoodnightBaseSettings
{
    int getId();

    String getTempMode();

    int getTempSetpoint();

    boolean isBlindsEnabled();

    boolean isBlindsVisible();

    boolean isLightsEnabled();

    boolean isLightsVisible();

    boolean isMediaEnabled();

    boolean isMediaVisible();

    boolean isSceneEnabled();

    boolean isTempEnabled();

    boolean isTempVisible();

    void setBlindsEnabled( boolean enabled );

    void setLightsEnabled( boolean enabled );

    void setMediaEnabled( boolean enabled );

    void setSceneEnabled( boolean enabled );

    void setTempMode( String mode );

    void setTempSetpoint( int degrees );

    void setTemperatureEnabled( boolean enabled );
}
