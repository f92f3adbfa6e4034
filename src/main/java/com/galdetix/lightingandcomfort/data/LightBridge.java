package com.galdetix.lightingandcomfort.data;

import com.galdetix.director.device.Device;
import com.galdetix.director.device.LightBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Wraps a LightBase and keeps a local intensity so a requested change shows at once. It then waits
 * up to 5 seconds for the device to report the same value before rereading it from the proxy.
 */
public class LightBridge implements Device.OnDeviceUpdateListener
{
    /** 
     * Classes that implement this interface can register with a LightBridge
     * to receive events when the light state changes. onLightUpdate provides
     * an extra parameter so the listener knows if the change originated on
     * the director or locally.
     */
    public interface LightUpdateListener
    {
        public void onLightUpdate(boolean fromDirector);
    }

    /** Do not allow instantiation outside of class. */
    private LightBridge(LightBase light)
    {
        setLightInstance(light);
    }

    /**
     * One bridge per light id, shared by all callers; access goes through a lock on this map.
     */
    private static final HashMap<Integer, LightBridge> lightBridgeHashMap = new HashMap<Integer, LightBridge>();

    /** Clear all cached light data structures. */
    public static void clearMap()
    {
        synchronized (lightBridgeHashMap)
        {
            // Detach each bridge from its light before dropping the bridges.
            Iterator<LightBridge> it = lightBridgeHashMap.values().iterator();
            while (it.hasNext())
            {
                final LightBridge bridge = it.next();
                if (bridge.mLight != null)
                {
                    // Only clear the listener if it still points at this bridge, leaving one set
                    // by anyone else in place.
                    if (bridge.mLight.getOnUpdateListener() == bridge)
                    {
                        bridge.mLight.setOnUpdateListener(null);
                    }
                }
            }
            lightBridgeHashMap.clear();
        }
    }

    /** Get a LightBridge instance for this given LightBase. */
    public static LightBridge getLightBridge(final LightBase light)
    {
        // Null for a null light. An existing bridge for the same id is kept, so its listeners
        // survive, and it just takes the new LightBase instance.
        LightBridge result = null;
        synchronized (lightBridgeHashMap)
        {
            if (light != null)
            {
                int key = light.getId();
                if (lightBridgeHashMap.containsKey(key))
                {
                    result = lightBridgeHashMap.get(key);
                    result.setLightInstance(light);
                }
                else
                {
                    result = new LightBridge(light);
                    lightBridgeHashMap.put(key, result);
                }
            }
        }
        return result;
    }

    /** Call all the clients listeners with an onLightUpdate. */
    private void notifyLightUpdateListeners(boolean fromDirector)
    {
        for (LightUpdateListener l : mLightUpdateListeners)
        {
            l.onLightUpdate(fromDirector);
        }
    }

    //==============================================================================

    private LightBase mLight;
    private int mCurrentIntensity;
    private boolean mWaitingForUpdate = false;
    private Timer mUpdateTimer;
    private TimerTask mUpdateTimerTask;
    private final ArrayList<LightUpdateListener> mLightUpdateListeners = new ArrayList<LightUpdateListener>();

    /** Activate the timer that will call changeTimerExpired. */
    protected void activateChangeTimer()
    {
        // Only one timeout is pending at a time. A TimerTask can be scheduled only once, so a new
        // one is built for every restart while the Timer is reused.
        cancelChangeTimer();
        mUpdateTimerTask = new TimerTask()
        {
            @Override
            public void run()
            {
                changeTimerExpired();
            }
        };
        if (mUpdateTimer == null)
        {
            mUpdateTimer = new Timer();
        }
        // java.util.Timer runs tasks on its own thread, so changeTimerExpired and its listeners
        // run off the caller's thread.
        mUpdateTimer.schedule(mUpdateTimerTask, 5000);
        mWaitingForUpdate = true;
    }

    /** Add a LightUpdateListener to the list. */
    public void addUpdateListener(LightUpdateListener listener)
    {
        mLightUpdateListeners.add(listener);
    }

    /** Cancel the timer needed when waiting for the director to agree. */
    protected void cancelChangeTimer()
    {
        if (mUpdateTimerTask != null)
        {
            mUpdateTimerTask.cancel();
        }
        mWaitingForUpdate = false;
    }

    /** Change the light intensity. */
    public boolean changeIntensity(int newIntensity)
    {
        // Store the requested value and arm the timer before sending, so an update arriving from
        // the device is compared against it.
        mCurrentIntensity = newIntensity;
        activateChangeTimer();
        if (mLight.changeIntensity(mCurrentIntensity))
        {
            notifyLightUpdateListeners(false);
            return true;
        }
        return false;
    }

    /**
     * If we did not receive an update from the director claiming we were successfully changed.
     * Get the real values from the proxy.
     */
    protected void changeTimerExpired()
    {
        mCurrentIntensity = mLight.getIntensity();
        notifyLightUpdateListeners(false);
        mWaitingForUpdate = false;
    }

    /** Get the device type of the light instance. */
    public Device.DeviceType getDeviceType()
    {
        return mLight.getDeviceType();
    }

    /** Get the current internal intensity. */
    public int getIntensity()
    {
        return mCurrentIntensity;
    }

    /** Get the name of the light. */
    public String getName()
    {
        return mLight.getName();
    }

    /** Get the current state of all the light properties from the proxy. */
    public void getUpdatedInfo()
    {
        mLight.getUpdatedInfo();
    }

    /** True if the light's intensity can be dimmed. */
    public boolean isDimmable()
    {
        return mLight.isDimmable();
    }

    /** True if the information that the light holds internally differs from that of the proxy. */
    public boolean isDirty()
    {
        return mLight.isDirty();
    }

    /** True if the light has an internal intensity greater than 0. */
    public boolean isOn()
    {
        return mCurrentIntensity > 0;
    }

    /** True if the light property is registered for events with the proxy. */
    public boolean isRegisteredForEvents()
    {
        return mLight.isRegisteredForEvents();
    }

    @Override
    public void onDeviceUpdated(Device device)
    {
        // While waiting, a matching value ends the wait and is reported as local, and a different
        // value restarts the 5 second wait without touching the local value. Otherwise the proxy
        // value is taken and reported as coming from the director.
        final int proxyIntensity = mLight.getIntensity();
        if (mWaitingForUpdate)
        {
            if (proxyIntensity == mCurrentIntensity)
            {
                cancelChangeTimer();
                notifyLightUpdateListeners(false);
            }
            else
            {
                // keep waiting for director to agree with us
                activateChangeTimer();
            }
        }
        else
        {
            // update from director
            mCurrentIntensity = proxyIntensity;
            notifyLightUpdateListeners(true);
        }
    }

    /** Register the proxy for events on this property. */
    public boolean registerForEvents()
    {
        return mLight.registerForEvents();
    }

    /** Remove a LightUpdateListener from the list. */
    public void removeUpdateListener(LightUpdateListener listener)
    {
        mLightUpdateListeners.remove(listener);
    }

    /** Set whether the light's data is dirty. */
    public void setIsDirty(boolean isDirty)
    {
        mLight.setIsDirty(isDirty);
    }

    /** Replace the light instance in this bridge with the one that was passed as a parameter, and register the bridge as a listener. */
    public void setLightInstance(final LightBase light)
    {
        // Passing the current instance does nothing, so a pending local intensity is not
        // overwritten.
        if (light != null && light != mLight)
        {
            mLight = light;
            mCurrentIntensity = mLight.getIntensity();
            mLight.setOnUpdateListener(this);
        }
    }

    /** Switch the light on or off. */
    public boolean switchLight()
    {
        // On goes to the light's preset and off goes to 0; e.g. 40 becomes 0, and 0 becomes the
        // preset.
        mCurrentIntensity = (mCurrentIntensity > 0 ? 0 : mLight.getPreset());
        activateChangeTimer();
        if (mLight.switchLight())
        {
            notifyLightUpdateListeners(true);
            return true;
        }
        return false;
    }

    /** Toggle the light on or off. */
    public boolean toggleLight()
    {
        // The local intensity is left alone; with the wait cancelled, the next device update sets
        // it and is reported as from the director.
        cancelChangeTimer();
        return mLight.toggleLight();
    }
}
