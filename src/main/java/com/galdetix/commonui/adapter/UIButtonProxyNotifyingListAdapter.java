/*
 * Limits the device list's listener hookup to UIButtonProxy items and leaves other devices
 * untouched. addListeners registers each such device for events if needed, asks a dirty one for
 * fresh info, and then attaches the listener. removeListeners detaches the listener before
 * unregistering. Both walk the items present at call time.
 */
package com.galdetix.commonui.adapter;

import android.content.Context;

import com.galdetix.director.device.Device;
import com.galdetix.director.device.UIButtonProxy;

public abstract class UIButtonProxyNotifyingListAdapter extends NotifyingDeviceListAdapter
{
    public UIButtonProxyNotifyingListAdapter(Context context, int deviceCategory)
    {
        super(context, deviceCategory);
    }

    @Override
    public void addListeners(Device.OnDeviceUpdateListener listener)
    {
        for (int i = 0; i < getCount(); i++)
        {
            Device device = getItem(i);
            if (device instanceof UIButtonProxy)
            {
                if (!device.isRegisteredForEvents())
                {
                    device.registerForEvents();
                }

                if (device.isDirty())
                {
                    device.getUpdatedInfo();
                }

                device.setOnUpdateListener(listener);
            }
        }
    }

    @Override
    public void removeListeners()
    {
        for (int i = 0; i < getCount(); i++)
        {
            Device device = getItem(i);

            if (device instanceof UIButtonProxy)
            {
                device.setOnUpdateListener(null);
                device.unRegisterForEvents();
            }
        }
    }
}
