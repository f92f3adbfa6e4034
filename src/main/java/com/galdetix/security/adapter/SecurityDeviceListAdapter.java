/*
 * Builds the list of security devices shown for a room and rebuilds it when devices report
 * updates. updateDevices fills the list from the room's security devices and registers this
 * adapter as the update listener on cable boxes and on security systems still awaiting setup. When
 * the director check passes, it also adds NVR cable boxes from the room's watch devices and
 * reorders the list by category. onDeviceUpdated then redraws the list once a security system
 * finishes setup, and rebuilds it when an NVR cable box reports in.
 */
package com.galdetix.security.adapter;

import android.app.Activity;
import android.content.Context;

import com.galdetix.commonui.adapter.UIButtonProxyNotifyingListAdapter;
import com.galdetix.director.Director;
import com.galdetix.director.data.Room;
import com.galdetix.director.device.CableBox;
import com.galdetix.director.device.Device;
import com.galdetix.director.device.SecuritySystem;
import com.galdetix.director.device.UIButtonProxy;
import com.galdetix.util.SystemVersion;
import com.google.inject.Inject;

import java.util.ArrayList;

public class SecurityDeviceListAdapter extends UIButtonProxyNotifyingListAdapter implements Device.OnDeviceUpdateListener
{
	private Director _director;
	/**
	 * Room given to the constructor; it is kept so that an NVR cable-box update can rebuild the
	 * list for it.
	 */
	private Room room = null;
	
    public interface CapabilityListener
    {
        public void onResult(Device device, String capability);
    }
	
	@Inject
	public SecurityDeviceListAdapter(Context context, Room room, Director director)
	{
		super(context, 3);
		_director = director;
		this.room = room;
		updateDevices(this.room);	
	}
	
    /**
     * Copies the items, clears the list and re-adds them grouped in the fixed category order
     * below, keeping their relative order within each category. Devices of any other type are not
     * re-added.
     */
    private void sortDisplayCategories() {
        int count = this.getCount();

        // Copy the list
        ArrayList<Device> deviceList = new ArrayList<Device>();
        for (int i = 0; i < count; ++i) {
            deviceList.add(getItem(i));
        }

        clear();
        
        // Sort security devices by category
        for (Device.DeviceType category: new Device.DeviceType[] {
        		Device.DeviceType.securitySystemDeviceType,
        		Device.DeviceType.ipCamerasDeviceType,
        		Device.DeviceType.cableBoxDeviceType,
        		Device.DeviceType.contactDeviceType}) { 
        	for (int i = 0; i < count; ++i) {
	            Device device = deviceList.get(i);
	            if (category == device.getDeviceType()) {
	                add(device);
	            }
        	}
        }
    }

	@Override
	public void onDeviceUpdated(Device device) {
		// A security system that has finished initial setup refreshes the displayed list.
		// Updates come on the director's thread, so the refresh is posted to the UI thread.
		if (device instanceof SecuritySystem && ((SecuritySystem) device).haveInitialSetup()) {
			((Activity) getContext()).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					notifyDataSetChanged();
				}
			});
		}
		// Rebuilding from the stored room re-registers listeners and picks up NVR boxes found
		// since the last build; nothing happens when no room is stored.
		if (device.getDeviceType() == Device.DeviceType.cableBoxDeviceType
				&& device instanceof CableBox) {
			if (((CableBox) device).isNvr()) {
				if (room != null) {
					updateDevices(room);
				}
			}
		}

	}
	
	// Overridden from superclass
	@Override
	public void updateDevices(Room room)
	{
		// Notifications stay off while the list is cleared and refilled, so observers see one
		// change from the final notify.
		setNotifyOnChange(false);
		clear();
		int deviceCount = room.numSecurityDevices();
		for (int i=0; i<deviceCount; i++)
		{
            Device device = room.securityDeviceAt(i);
            // A device that is not a UIButtonProxy is always added; a proxy is added only when
            // isDisplayable() is true.
            if (!(device instanceof UIButtonProxy) || ((UIButtonProxy)device).isDisplayable()) {
                add(device);
                if (device instanceof SecuritySystem 
                		&& !((SecuritySystem)device).haveInitialSetup()) {
                		SecuritySystem ss = (SecuritySystem)device;
                		if (!ss.haveInitialSetup()) {
                			ss.getUpdatedInfo();
                		}
                		// The list is refreshed once the system reports that setup has completed.
                		ss.setOnUpdateListener(this);
                		// Security systems skip the step below.
                		continue;
                }
                
                // For cable boxes, set the onUpdateListener so we know when NVR
                // capability is found
                if (device instanceof CableBox)
                	device.setOnUpdateListener(this);
                else if ((device.isDirty())) {
                    // Only devices other than security systems and cable boxes get a refresh here,
                    // and only when they are marked dirty.
                    device.getUpdatedInfo();
                }
            }
		}
        
		// Add NVR cable boxes from the room's watch devices
        if (_director.isConnected() && SystemVersion.VERSION_2_9.isGreaterThan(_director)) {
            deviceCount = room.numWatchDevices();
            for (int i=0; i<deviceCount; i++)
            {
                Device device = room.watchDeviceAt(i);
                device.setOnUpdateListener(this);
                if (device.getDeviceType() == Device.DeviceType.cableBoxDeviceType
                        && device instanceof CableBox
                        && ((CableBox)device).isNvr()) {
                    add(device);
                }
            }
            sortDisplayCategories();
        }
		
		notifyDataSetChanged();
	}
}
