/*
 * Lists a room's pool devices: on construction and on each updateDevices call, it replaces its
 * contents with the room's pool devices in order and asks each device marked dirty for updated
 * info.
 */
package com.galdetix.lightingandcomfort.adapter;

import android.content.Context;

import com.galdetix.commonui.adapter.DeviceListAdapter;
import com.galdetix.director.Director;
import com.galdetix.director.data.Room;
import com.galdetix.director.device.Device;
import com.google.inject.Inject;

public class PoolDeviceListAdapter extends DeviceListAdapter {

    public interface CapabilityListener {
    	void onResult(Device mDevice, String mCapability);
    }

    @Inject
    public PoolDeviceListAdapter(Context context, Room rooms, Director director) {
        super(context, 3);
        updateDevices(rooms);
    }
    
    @Override
    public void updateDevices(Room room) {
        // Notifications are off during the refill, and one notifyDataSetChanged is sent at the
        // end.
        setNotifyOnChange(false);
        clear();
        int nDevices = room.numPoolDevices();
        for (int i = 0; i < nDevices; ++i) {
            final Device device = room.poolDeviceAt(i);
            add(device);
            // Only devices flagged dirty are asked for updated info, and this happens while the
            // list is being built.
            if (device.isDirty()) {
                device.getUpdatedInfo();
            }
        }
        notifyDataSetChanged();
    }
            
}
