/*
 * Describes an audio or video zone: its active and potential rooms, media info, devices, and its
 * volume, mute and power controls. Rooms are reached by index through roomAt and potentialRoomAt,
 * bounded by numActiveRooms and numPotentialRooms, or by id through roomWithId.
 */
package com.galdetix.director.audio;

import com.galdetix.director.data.Room;
import com.galdetix.director.device.Device;

public interface Zone {
    public enum ZoneType {
        audioZone,
        videoZone
    }

    public AudioQueue getAudioQueue();
    public Device getDevice();
    public int getDeviceId();
    public Device getDigitalAudioSourceDevice();
    public int getId();
    public String getPotentialRoomIds();
    public String getRoomIds();
    public ZoneType getZoneType();

    public Room.MediaInfo getZoneMediaInfo();

    public boolean hasDiscreetMute();
    public boolean isMuted();
    public boolean mute(boolean mute);
    public boolean muteToggle();
    public int numActiveRooms();
    public int numPotentialRooms();

    public Room potentialRoomAt(int index);
    public boolean pulseVolumeDown();
    public boolean pulseVolumeUp();
    public Room roomAt(int index);
    public Room roomWithId(int id);

    public boolean startChangingVolume(boolean up);
    public boolean stopChangingVolume(boolean up);
    public boolean turnOff();
}
