/*
 * Implements the shared wake-up/goodnight settings by forwarding every getter and setter
 * one-to-one to a WakeupGoodnightSceneBase. No value is cached, so each read reflects the scene's
 * current state and each write goes straight to the scene. Subclasses pass their concrete scene to
 * the constructor and add their own forwarding methods on top.
 */
package com.galdetix.hospitality.manager.settings;

import com.galdetix.director.device.hospitality.WakeupGoodnightSceneBase;

public class WakeupGoodnightBaseSettingsImpl implements WakeupGoodnightBaseSettings
{
    /**
     * The only state; all reads and writes go through it, so two settings objects built on the
     * same scene see each other's changes.
     */
    private WakeupGoodnightSceneBase scene;

    /**
     * Package-private, so instances come only from the subclasses or this package, each of which
     * supplies the scene.
     */
    WakeupGoodnightBaseSettingsImpl( WakeupGoodnightSceneBase scene )
    {
        this.scene = scene;
    }

    @Override
    public int getId()
    {
        return scene.getId();
    }

    @Override
    public String getTempMode()
    {
        return scene.getTempMode();
    }

    @Override
    public int getTempSetpoint()
    {
        return scene.getTempSetpoint();
    }

    @Override
    public boolean isBlindsEnabled()
    {
        return scene.isBlindsEnabled();
    }

    @Override
    public boolean isBlindsVisible()
    {
        return scene.isBlindsVisible();
    }

    @Override
    public boolean isLightsEnabled()
    {
        return scene.isLightsEnabled();
    }

    @Override
    public boolean isLightsVisible()
    {
        return scene.isLightsVisible();
    }

    @Override
    public boolean isMediaEnabled()
    {
        return scene.isMediaEnabled();
    }

    @Override
    public boolean isMediaVisible()
    {
        return scene.isMediaVisible();
    }

    @Override
    public boolean isSceneEnabled()
    {
        return scene.isSceneEnabled();
    }

    @Override
    public boolean isTempEnabled()
    {
        return scene.isTempEnabled();
    }

    @Override
    public boolean isTempVisible()
    {
        return scene.isTempVisible();
    }

    @Override
    public void setBlindsEnabled( boolean enabled )
    {
        scene.setBlindsEnabled( enabled );
    }

    @Override
    public void setLightsEnabled( boolean enabled )
    {
        scene.setLightsEnabled( enabled );
    }

    @Override
    public void setMediaEnabled( boolean enabled )
    {
        scene.setMediaEnabled( enabled );
    }

    @Override
    public void setSceneEnabled( boolean enabled )
    {
        scene.setSceneEnabled( enabled );
    }

    @Override
    public void setTempMode( String mode )
    {
        scene.setTempMode( mode );
    }

    @Override
    public void setTempSetpoint( int degrees )
    {
        scene.setTempSetpoint( degrees );
    }

    /**
     * Forwards to the scene's temperature enable; its counterpart getter is isTempEnabled.
     */
    @Override
    public void setTemperatureEnabled( boolean enabled )
    {
        scene.setTemperatureEnabled( enabled );
    }
}
