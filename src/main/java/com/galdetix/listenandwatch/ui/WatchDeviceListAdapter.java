/*
 * Lists a room's watch devices for a grid or list, leaving out proxies not marked displayable, and
 * when the director version check holds, puts movie and TV channel entries built by injected
 * providers at the head. updateDevices rebuilds the list in one pass and notifies once; getView
 * adjusts the image of media service cells after the base adapter has bound them.
 */
package com.galdetix.listenandwatch.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.galdetix.commonui.adapter.DeviceListAdapter;
import com.galdetix.commonui.adapter.UIButtonProxyNotifyingListAdapter;
import com.galdetix.director.Control4;
import com.galdetix.director.Control4Director;
import com.galdetix.director.data.Room;
import com.galdetix.director.device.Device;
import com.galdetix.director.device.MyMoviesDevice;
import com.galdetix.director.device.TVChannelsDevice;
import com.galdetix.director.device.UIButtonProxy;
import com.galdetix.director.device.iPod;
import com.galdetix.director.device.mediaservice.MediaServiceDevice;
import com.galdetix.listenandwatch.R;
import com.galdetix.util.Ln;
import com.galdetix.util.SystemVersion;
import com.google.inject.Inject;

import javax.inject.Provider;

import roboguice.RoboGuice;

public class WatchDeviceListAdapter extends UIButtonProxyNotifyingListAdapter {
   public static final String TAG = "WatchDeviceListAdapter";

   @Inject
   public WatchDeviceListAdapter(final Context context, final Room room) {
      super(context, Control4.watchDeviceCategory);
      // Members have to be injected before updateDevices, which reads _director and both
      // providers.
      RoboGuice.getInjector(context).injectMembers(this);
      updateDevices(room);
   }

   @Override
   public View getView(final int i, final View convertView, final ViewGroup parent) {
      final View list = super.getView(i, convertView, parent);
      final Device d = getItem(i);
      final DeviceListAdapter.Holder holder = (DeviceListAdapter.Holder) list.getTag();

      if ((d instanceof MediaServiceDevice)) {
         // Media service device images get even padding on all sides from an integer resource;
         // other devices keep the base adapter's padding.
         final int padding = getContext().getResources().getInteger(R.integer.com_device_list_item_image_padding);
         holder.deviceImage.setPadding(padding, padding, padding, padding);
      } else if (d instanceof iPod && !((iPod) d).hasIconGroup()) {
         _holder.deviceImage.setImageResource(R.drawable.watch_btnico_ipod);
      }
      return list;
   }

   @Inject
   private Provider<MyMoviesDevice> _moviesDeviceProvider;
   @Inject
   private Provider<TVChannelsDevice> _tvChannelsDeviceProvider;

   @Inject
   private Control4Director _director;

   @Override
   public void updateDevices(final Room room) {
      if (room == null) {
         return;
      }
      // With notify-on-change off, clear, add and insert don't each redraw; the single
      // notifyDataSetChanged at the end publishes the result.
      setNotifyOnChange(false);
      clear();
      for (int i = 0, size = room.numWatchDevices();i < size; ++i) {
         final Device device = room.watchDeviceAt(i);
         // Devices that are not UIButtonProxy are always added; proxies only when isDisplayable is
         // true.
         if (!(device instanceof UIButtonProxy) || ((UIButtonProxy) device).isDisplayable()) {
            add(device);
         }
      }
      try {
         // Extra entries are added only when connected and VERSION_2_7.isGreaterThan(_director)
         // holds. insertedDevicesCount keeps them at the head in order: movies at index 0, then TV
         // channels at 1, or at 0 when the room has no movies.
         if (_director.isConnected() && SystemVersion.VERSION_2_7.isGreaterThan(_director)) {
            int insertedDevicesCount = 0;
            if (room.hasMovies()) {
               insert(_moviesDeviceProvider.get(), insertedDevicesCount++);
            }
            if (room.hasTVChannels() && room.numWatchDevices() > 0) {
               insert(_tvChannelsDeviceProvider.get(), insertedDevicesCount++);
            }
         }
      } catch (final IllegalStateException ise) {
         // An IllegalStateException from the version check is logged, and the room's own devices
         // are still published below.
         Ln.e(TAG, "Director version was in an unexpected form");
      }
      notifyDataSetChanged();
   }
}
