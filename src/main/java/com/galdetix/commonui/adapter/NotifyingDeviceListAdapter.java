/*
 * Adds paired calls that attach and detach a device update listener on every item currently in the
 * adapter. Each device is registered for events if needed and refreshed if dirty. Devices added
 * later are not affected until addListeners runs again.
 */
package com.galdetix.commonui.adapter;

import android.content.Context;

import com.galdetix.director.device.Device;

public abstract class NotifyingDeviceListAdapter extends DeviceListAdapter {

  public NotifyingDeviceListAdapter(Context context, int deviceCategory) {
    super(context, deviceCategory);
  }
  
  /** sets up listeners for devices
   * @param listener
   */
  public void addListeners(Device.OnDeviceUpdateListener listener) {
    for (int i = 0; i < this.getCount(); i ++){
      Device device = this.getItem(i);
      if(!device.isRegisteredForEvents()) {
        device.registerForEvents();
      }
      if (device.isDirty()) {
        device.getUpdatedInfo();
      }
      device.setOnUpdateListener(listener);
    }

  }

  /**Removes listeners from adapter
   */
  public void removeListeners() {
    for (int i = 0; i < this.getCount(); i ++){
      Device device = this.getItem(i);
      device.setOnUpdateListener(null);
      device.unRegisterForEvents();
    }
  }
  
}
