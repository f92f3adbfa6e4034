/*
 * Static helpers that find which MediaServiceDevice a Room is using, keep one dashboard listener
 * attached to that device as the room's selection changes, and read attributed XML elements for
 * the media-service parsers. The room's previous device id, with -1 meaning none, records where
 * the listener was last attached, and setupListeners and removeListener read and reset it.
 */
package com.galdetix.director.device.mediaservice;

import android.util.Log;

import com.galdetix.director.data.Room;
import com.galdetix.director.device.Device;
import com.galdetix.director.device.DirectorDigitalAudio;
import com.galdetix.util.UrlUtil;
import com.galdetix.util.XmlParserUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MediaServiceHelper {

    /**
     * Resolves the room's current device, going through a digital audio source when there is one.
     */
    public static MediaServiceDevice getActiveMediaServiceDevice(Room room) {
        if(room == null)
            return null;


        return getActiveMediaServiceDevice(room, room.getCurrentDeviceID());
    }

    /**
     * Unlike the active lookup, this casts the current device directly without following a digital
     * audio source.
     */
    public static MediaServiceDevice getMediaServiceDevice(Room room) {
        if(room == null)
            return null;
        return getMediaServiceDevice(room, room.getCurrentDeviceID());
    }

    public static void removeListener(OnDashboardChangedListener dashboardChangedListener, Room room) {

        if(room == null)
            return;

        // Only positive ids refer to a device, so zero or negative ids leave the listener and
        // previous id alone.
        if(room.getCurrentDeviceID() > 0) {

            MediaServiceDevice device = MediaServiceHelper.getActiveMediaServiceDevice(room);

            if(device != null) {
                device.unregisterDashboardChangedListener(dashboardChangedListener);
                // Resetting to -1 makes the next setupListeners call register the listener again;
                // the stored dashboard event is cleared with it.
                room.setPreviousDeviceID(-1);
                if(room.getCurrentMediaInfo() != null) {
                    room.getCurrentMediaInfo().setDashboardEvent(null);
                }
            }

        }
    }

    /**
     * Moves the listener to the room's active device. For example, with previous 5 and current 7
     * resolving to device 7, it is added to 7, removed from 5, and previous becomes 7; calling
     * again with the same room changes nothing.
     */
    public static void setupListeners(OnDashboardChangedListener dashboardChangedListener, Room room) {

        if(room == null)
            return;

        if(room.getCurrentDeviceID() > 0) {

            MediaServiceDevice device = MediaServiceHelper.getActiveMediaServiceDevice(room);

            // The current device is not a media service, so the listener is detached from the
            // previous device.
            if(device == null) {
                if(room.getPreviousDeviceID() != -1) {
                    device = MediaServiceHelper.getActiveMediaServiceDevice(room, room.getPreviousDeviceID());
                    if(device != null) {
                        device.unregisterDashboardChangedListener(dashboardChangedListener);
                        room.setPreviousDeviceID(-1);
                        if(room.getCurrentMediaInfo() != null) {
                            room.getCurrentMediaInfo().setDashboardEvent(null);
                        }
                    }
                }
                return;
            }

            int cDeviceId = device.getId();

            if(room.getPreviousDeviceID() != cDeviceId)
            {
                Log.d("MediaServiceHelper", "registerDashboardChangedLister");
                device.registerDashboardChangedListener(dashboardChangedListener);

                // With previous -1 this lookup returns null, because only positive ids are looked
                // up.
                device = MediaServiceHelper.getActiveMediaServiceDevice(room, room.getPreviousDeviceID());
                if(device != null) {
                    device.unregisterDashboardChangedListener(dashboardChangedListener);
                }

                room.setPreviousDeviceID(cDeviceId);
            }
        } else if(room.getCurrentDeviceID() == 0) {
            // Current id 0 means no device is selected, so the listener and dashboard event from
            // the previous device are dropped.
            if(room.getPreviousDeviceID() != -1)
            {
                MediaServiceDevice device = MediaServiceHelper.getActiveMediaServiceDevice(room, room.getPreviousDeviceID());
                if(device != null) {
                    device.unregisterDashboardChangedListener(dashboardChangedListener);
                }
                room.setPreviousDeviceID(-1);
                if(room.getCurrentMediaInfo() != null) {
                    room.getCurrentMediaInfo().setDashboardEvent(null);
                }
            }
        }
    }

    public static MediaServiceDevice getActiveMediaServiceDevice(Room room, int deviceId)
    {
        if (room == null)
            return null;

        // Zero or negative ids return null.
        if(deviceId > 0) {

            Device cDevice = room.deviceWithID(deviceId);

            // A digital audio device stands in front of the real source: the room's media info
            // holds the source device id as a string, which is parsed and looked up, and a
            // non-numeric id throws NumberFormatException.
            if(cDevice instanceof DirectorDigitalAudio) {
                //found digital audio
                Room.MediaInfo mediaInfo = room.getCurrentMediaInfo();
                if (mediaInfo != null) {

                    String mDeviceId = mediaInfo.getDigitalAudioSourceDeviceId();
                    if (mDeviceId != null) {
                        //found media service device
                        cDevice = room.deviceWithID(Integer.parseInt(mDeviceId));
                        return (MediaServiceDevice) cDevice;
                    }
                }

            } else if(cDevice instanceof MediaServiceDevice) {
                return (MediaServiceDevice) cDevice;
            }
        }

        return null;
    }

    public static MediaServiceDevice getMediaServiceDevice(Room room, int deviceId)
    {
        if (room == null)
            return null;

        // Casts whatever device has this id, with no id range check; a room with no such device
        // gives null.
        return (MediaServiceDevice) room.deviceWithID(deviceId);
    }


    /*
    example:
      <track status="available">
       <Name>Workin Over Time</Name>
    </track>
     */
    public static ValueWithAttributes parseAttributes(String elementName, XmlPullParser parser) throws IOException, XmlPullParserException
    {
        return parseAttributes(elementName, parser, null);
    }

    /*
    example:
      <track status="available">
       <Name>Workin Over Time</Name>
    </track>
     */
    public static ValueWithAttributes parseAttributes(String elementName, XmlPullParser parser, String directorURL) throws IOException, XmlPullParserException
    {
        // Returns null without reading the element when it has no attributes; otherwise it copies
        // every attribute, reads the element text with readTag, and, given a director URL,
        // rewrites that text as a media-service image URL.
        int attrCount = parser.getAttributeCount();
        if(attrCount > 0)
        {
            ValueWithAttributes value = new ValueWithAttributes();
            for(int i = 0; i < attrCount; i++)
            {
                value.addAttribute(parser.getAttributeName(i), parser.getAttributeValue(i));
            }
            String v = XmlParserUtils.readTag(parser, elementName);
            if(directorURL != null) {
                v = UrlUtil.formatImageUrlForMediaService(directorURL, v);
            }
            value.setValue(v);
            return value;
        }
        return null;
    }


}
