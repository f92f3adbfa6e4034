/*
 * Handles a user's choice of a device in the watch or listen category. It first applies side
 * effects for the device type, such as selecting the device in the room, registering for events or
 * fetching updated info. It then decides whether to open a screen, gets the intent from
 * DeviceActivityFactory.createDeviceIntent, adds the category extra, starts it and logs the launch
 * to Analytics. A second method reopens the screen for the room's current device, unless the
 * calling activity already shows that device.
 */
package com.galdetix.listenandwatch.util;

import android.content.Context;
import android.content.Intent;

import com.galdetix.commonui.activity.ContactDevicesActivity;
import com.galdetix.commonui.activity.DeviceActivity;
import com.galdetix.commonui.util.UiUtils;
import com.galdetix.director.Control4;
import com.galdetix.director.Director;
import com.galdetix.director.data.Project;
import com.galdetix.director.data.Room;
import com.galdetix.director.device.Device;
import com.galdetix.director.device.UIButtonProxy;
import com.galdetix.director.device.iPod;
import com.galdetix.director.device.mediaservice.MediaServiceDevice;
import com.galdetix.util.Analytics;

public class MediaActivityHelper 
{
   // deviceSelectedCategory: 5 is watch, 4 is listen
   public static void launchActivityForDevice(Context context, Device device, Director director, Room room, int deviceSelectedCategory)
   {
      boolean launchActivity = true;

      // device must be non-null. The type is captured before the now-playing branch may swap
      // device, so the on-screen filter below always judges the type the user picked.
      final Device.DeviceType deviceType = device.getDeviceType();
      switch (deviceType)
      {
      case uiButtonDeviceType:
         UIButtonProxy uiButton = (UIButtonProxy)device;
         // Any category value other than the watch constant is sent as listen.
         uiButton.select((deviceSelectedCategory == Control4.watchDeviceCategory) ? "watch" : "listen");
         if (director != null)
         {
            // The method then carries on, but the factory has no case for this type, so no second
            // activity starts.
            UiUtils.launchModuleActivity(context, uiButton, director.getLocalAddress());
         }
         break;

      case mediaServiceDeviceType:
         if (!device.isRegisteredForEvents()) { device.registerForEvents(); }
         //make sure the device has all its properties
         device.getUpdatedInfo();
         
    	MediaServiceDevice mediaService = (MediaServiceDevice)device;
        // room must be non-null here. The room switches to the service only if the service asks
        // for UI selection and isn't already the current device.
        if(mediaService.getUISelectsDevice() && (room.getCurrentDeviceID() != device.getId()))
        {
           room.selectDevice(device, deviceSelectedCategory);
        }
        mediaService.setUIMenuType((deviceSelectedCategory == Control4.watchDeviceCategory) ? MediaServiceDevice.MediaServiceMenuType.WATCH : MediaServiceDevice.MediaServiceMenuType.LISTEN);
        
        break;

      case tvChannelsDeviceType:
      case radioStationsDeviceType:
      case myMoviesDeviceType:
      case digitalAudioDeviceType:
      case zonesDeviceType:
         // These list-style types need no selection or registration and go straight to the launch
         // step.
         break;

      case contactDeviceType:
         Intent securityIntent = new Intent(context, ContactDevicesActivity.class);
         securityIntent.putExtra("com.galdetix.security.FilterExtra", 2);
         context.startActivity(securityIntent);
         // Returns early, so no factory intent, category extra or analytics event follows.
         return;

      case nowPlayingDeviceType:
         // If the currently selected device is a disc player or tuner, use it instead to access now playing
         final int currentDeviceId = room.getCurrentDeviceID();
         // Example: current id 12 is a cdPlayerDeviceType and the now-playing entry is 30. device
         // becomes device 12, and the factory opens DVDActivity for it when isOnScreen() is false.
         // Ids of zero or below, or equal to the entry's own id, keep the entry.
         if (currentDeviceId > 0 && currentDeviceId != device.getId())
         {
             final Project project = director == null ? null : director.getProject();
             if (project != null)
             {
                 Device currentDevice = project.deviceWithID(currentDeviceId, false, null);
                 if (currentDevice != null && (currentDevice.getDeviceType() == Device.DeviceType.dvdPlayerDeviceType ||
                         currentDevice.getDeviceType() == Device.DeviceType.discChangerDeviceType ||
                         currentDevice.getDeviceType() == Device.DeviceType.cdPlayerDeviceType ||
                         currentDevice.getDeviceType() == Device.DeviceType.tunerDeviceType ||
                         currentDevice.getDeviceType() == Device.DeviceType.xmTunerDeviceType))
                 {
                     device = currentDevice;
                 }
             }
         }
         break;

      default:
        // room must be non-null for every type except the iPod type and receivers, which never
        // read it here.
        if (!device.isRegisteredForEvents()) { device.registerForEvents(); }
        //make sure the device has all its properties
        device.getUpdatedInfo();
        if (device.getDeviceType() == Device.DeviceType.iPodDeviceType)
        {
           iPod ipod = (iPod)device;
           ipod.setState(deviceSelectedCategory == Control4.watchDeviceCategory ? iPod.iPodState.watch : iPod.iPodState.listen);
           // The iPod type gets a state and a reset instead of a room selection. Receivers get
           // neither.
           ipod.reset();
        }
        else if (device.getDeviceType() != Device.DeviceType.receiverDeviceType)
        {
           // a current device is only selected again when it is current for the other category
           boolean isCurrentDevice = room.getCurrentDeviceID() == device.getId();
           // Example with the watch category: device 7 is current and is also the current listen
           // device, so it is selected again for watching. If 7 is current only for watching,
           // selectDevice is skipped.
           if (deviceSelectedCategory == Control4.watchDeviceCategory)
           {
              if (!isCurrentDevice || room.getCurrentListenDeviceID() == device.getId())
              {
                 room.selectDevice(device, deviceSelectedCategory);
              }
           }
           else
           {
              if (!isCurrentDevice || room.getCurrentWatchDeviceID() == device.getId())
              {
                 room.selectDevice(device, deviceSelectedCategory);
              }
           }
        }
        break;
      }
      
      
      // on screen, only some device types open an activity
      if ( UiUtils.isOnScreen() )
      {
    	  // Example: with isOnScreen() true, a vcrDeviceType keeps the selection side effects
    	  // above but opens nothing.
    	  switch(deviceType) {
          case digitalAudioDeviceType:
          case iPodDeviceType:
    	  case mediaServiceDeviceType:
    	  case browseCDsDeviceType:
    	  case myMoviesDeviceType:
          case tvChannelsDeviceType:
          case radioStationsDeviceType:
    	  case tunerDeviceType:
          case xmTunerDeviceType:
          case receiverDeviceType:
          case zonesDeviceType:
          case nowPlayingDeviceType:
            break;
          default:
            launchActivity = false;
            break;
          }
      }

      if (launchActivity)
      {
         // A null intent skips both the start and the analytics event.
         Intent i = DeviceActivityFactory.createDeviceIntent(context, device, room);
         if (i != null)
         {
            i.putExtra("com.galdetix.ui.DeviceCategory", deviceSelectedCategory);
            context.startActivity(i);
            // Logs after starting, using the name of device, which may have been swapped above.
            Analytics.getInstance().logEvent(context, (deviceSelectedCategory == Control4.watchDeviceCategory ? "Watch - " : "Listen - ") + device.getName());
         }
      }
   }

   public static void startDeviceActivityForRoom(Context context, Room room)
   {
      if (room != null)
      {
         // If no device is found, createDeviceIntent receives null and returns null, so nothing
         // starts.
         Device deviceToLaunch = room.deviceWithID(room.getCurrentDeviceID());
         boolean startActivity = true;
         
         // if this activity already shows the current device, don't start it again
         if (context instanceof DeviceActivity)
         {
            int deviceId = ((DeviceActivity)context).getDeviceId();
            // A null device still leaves startActivity true, but the factory then gives no intent.
            startActivity = (null == deviceToLaunch || deviceToLaunch.getId() != deviceId);
         }
            
         if (startActivity)
         {
            Intent i = DeviceActivityFactory.createDeviceIntent(context, deviceToLaunch, room);
            if (i != null)
            {
               // Listening wins if both checks hold. If neither holds, no category extra is added.
               if(room.isListening()) { i.putExtra("com.galdetix.ui.DeviceCategory", Control4.listenDeviceCategory); }
               else if(room.isWatching()) { i.putExtra("com.galdetix.ui.DeviceCategory", Control4.watchDeviceCategory); }
               // Sets the same flag the factory already set.
               i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
               context.startActivity(i);
            }
         }
      }
   }
}
