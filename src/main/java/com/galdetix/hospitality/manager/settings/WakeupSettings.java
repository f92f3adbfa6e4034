/*
 * Wake-up scene settings on top of the shared base: which blind, light and media device take part,
 * the light ramp rate, the media source, a per-weekday schedule and the wake-up hour and minute.
 * The media source id and type are set together through a single method.
 */
package com.galdetix.hospitality.manager.settings;

public interface WakeupSettings extends WakeupGoodnightBaseSettings
{
    int getBlindId();

    boolean[] getDaysOfTheWeek();

    int getLightId();

    int getLightRampRate();

    int getMediaId();

    int getMediaSourceId();

    String getMediaType();

    int getWakeupHour();

    int getWakeupMin();

    boolean isEnhancedMedia();

    void setBlindId( int id );

    void setDaysOfTheWeek( boolean[] days );

    void setLightId( int id );

    void setLightRampRate( int rampRate );

    void setMediaId( int id );

    void setMediaSource( int id, String type );

    void setWakeupHour( int hour );

    void setWakeupMin( int minute );
}
