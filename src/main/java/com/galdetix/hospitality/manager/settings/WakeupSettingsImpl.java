/*
 * Adapts a WakeupScene to WakeupSettings. Shared members come from the base class over the same
 * scene object, and every wake-up member here forwards one call to the scene. Nothing is cached or
 * validated, so ranges for hours, minutes, ramp rate and the day array are whatever the scene
 * accepts.
 */
package com.galdetix.hospitality.manager.settings;

import com.galdetix.director.device.hospitality.WakeupScene;

public class WakeupSettingsImpl extends WakeupGoodnightBaseSettingsImpl implements WakeupSettings
{
    /**
     * Same object the base class holds, kept typed as WakeupScene for the wake-up specific calls.
     */
    private WakeupScene wakeupScene;
    
    public WakeupSettingsImpl( WakeupScene wakeupScene )
    {
        super( wakeupScene );
        this.wakeupScene = wakeupScene;
    }

    @Override
    public int getBlindId()
    {
        return wakeupScene.getBlindId();
    }

    @Override
    public boolean[] getDaysOfTheWeek()
    {
        // Returns the array the scene returns; the interface name says DaysOfTheWeek while the
        // scene getter is getDaysOfWeek.
        return wakeupScene.getDaysOfWeek();
    }

    @Override
    public int getLightId()
    {
        return wakeupScene.getLightId();
    }

    @Override
    public int getLightRampRate()
    {
        return wakeupScene.getLightRampRate();
    }

    @Override
    public int getMediaId()
    {
        return wakeupScene.getMediaId();
    }

    @Override
    public int getMediaSourceId()
    {
        return wakeupScene.getMediaSourceId();
    }

    @Override
    public String getMediaType()
    {
        return wakeupScene.getMediaType();
    }

    @Override
    public int getWakeupHour()
    {
        return wakeupScene.getWakeupHour();
    }

    @Override
    public int getWakeupMin()
    {
        return wakeupScene.getWakeupMin();
    }

    @Override
    public boolean isEnhancedMedia()
    {
        return wakeupScene.isEnhancedMedia();
    }

    @Override
    public void setBlindId( int id )
    {
        wakeupScene.setBlindId( id );
    }

    @Override
    public void setDaysOfTheWeek( boolean[] days )
    {
        wakeupScene.setDaysOfTheWeek( days );
    }

    @Override
    public void setLightId( int id )
    {
        wakeupScene.setLightId( id );
    }

    @Override
    public void setLightRampRate( int rampRate )
    {
        wakeupScene.setLightRampRate( rampRate );
    }

    @Override
    public void setMediaId( int id )
    {
        wakeupScene.setMediaId( id );
    }

    @Override
    public void setMediaSource( int id, String type )
    {
        // Id and type go to the scene in one call, so the two are updated together rather than by
        // separate setters.
        wakeupScene.setMediaSource( id, type );
    }

    @Override
    public void setWakeupHour( int hour )
    {
        wakeupScene.setWakeupHour( hour );
    }

    @Override
    public void setWakeupMin( int minute )
    {
        wakeupScene.setWakeupMin( minute );
    }
}
