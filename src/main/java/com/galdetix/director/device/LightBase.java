/*
 * Base for light devices: holds an intensity and a preset level, reports the light device type,
 * treats any intensity above zero as on, and leaves the control actions and creation XML to
 * subclasses.
 */
package com.galdetix.director.device;

public abstract class LightBase extends DirectorDevice
{
    protected int mIntensity;
    /**
     * Starts at 100 until changed.
     */
    protected int mPreset = 100;

    @Override
    public DeviceType getDeviceType() {
        return DeviceType.lightDeviceType;
    }

    public int getIntensity() {
        return mIntensity;
    }

    public int getPreset() {
        return mPreset;
    }

    public boolean isOn() {
        return mIntensity > 0;
    }

    public void setIntensity(int intensity) {
        mIntensity = intensity;
    }

    public abstract boolean changeIntensity(int level);

    public abstract String getDefaultCreateXML();

    /**
     * Lights are not dimmable unless a subclass overrides this.
     */
    public boolean isDimmable() {
        return false;
    }

    public abstract boolean switchLight();

    public abstract boolean toggleLight();
}
