/*
 * Models a zone as a set of active rooms and a set of potential rooms, each held in a lazily
 * created index keyed by room id, plus an optional device and audio queue. Zone-wide queries such
 * as mute state, discreet mute, media info and digital source read through roomAt and
 * numActiveRooms. Zone-wide commands for mute, volume and power are sent to every active room in
 * index order. Rooms must be added through addRoom before these methods see them; with no rooms
 * added, counts are zero and lookups return null. The id strings and device fields are only stored
 * and returned here, after callers set them through the setters.
 */
package com.galdetix.director.audio;

import android.app.Application;
import android.text.TextUtils;

import com.galdetix.director.data.DirectorRoom;
import com.galdetix.director.data.HashIndex;
import com.galdetix.director.data.Room;
import com.galdetix.director.device.Device;
import com.galdetix.director.device.DirectorDevice;
import com.google.inject.Inject;

/**
 * Object for representation of an audio zone
 */
public class DirectorZone implements Zone {
    protected int                   _id;
    protected int                   _deviceId;
    /**
     * Room id lists kept as raw strings; nothing in this class parses them or keeps them in step
     * with the room indexes.
     */
    protected String                _roomIds;
    protected String                _potentialRoomIds;
    protected Device                _device;
    protected AudioQueue            _audioQueue;
    /**
     * Both indexes stay null until the first add, so every reader checks for null before using
     * them.
     */
    HashIndex<Integer, Room> _rooms;
    HashIndex<Integer, Room> _potentialRooms;

    @Inject
    private Application             _context;

    public void addPotentialRoom(final Room room)
    {
        // A null room is ignored rather than stored, so this path never puts a null value into the
        // index.
        if (room == null) {
            return;
        }

        if (_potentialRooms == null) {
            _potentialRooms = new HashIndex<Integer, Room>();
        }
        
        _potentialRooms.put(room.getId(), room);
    }
    
    public void addRoom(final Room room) 
    {
        if (room == null) {
            return;
        }

        if (_rooms == null) {
            _rooms = new HashIndex<Integer, Room>();
        }
        
        _rooms.put(room.getId(), room);
    }
    
    @Override
    public AudioQueue getAudioQueue()
    {
        return _audioQueue;
    }
    
    @Override
    public Device getDevice() {
        return _device;
    }

    @Override
    public int getDeviceId() {
        return _deviceId;
    }
    
    /**
     * Get the device that is selected as the digital audio source on this zone
     * @return the audio source device, or null if none is found
     */
    @Override
    public Device getDigitalAudioSourceDevice() {
        
        DirectorDevice sourceDevice = null;
        String sourceDeviceId = null;
        
        // Walks active rooms in index order and stops at the first one whose media info names a
        // source id that resolves to a device. Rooms with no media info, an empty id, or an id the
        // project cannot resolve are skipped.
        for (int i = 0, nRooms = numActiveRooms(); i < nRooms; i++) 
        {
            // The cast requires every active room to be a DirectorRoom, since project() and
            // projectDatabase() are only reached through it.
            DirectorRoom room = (DirectorRoom) this.roomAt(i);
        
            if ( room != null) 
    		{
                Room.MediaInfo mediaInfo = room.getCurrentMediaInfo();
                
                if ( mediaInfo != null ) {
                    sourceDeviceId = mediaInfo.getDigitalAudioSourceDeviceId();
                    
                    if ( !TextUtils.isEmpty(sourceDeviceId) ) {
                        // The stored id is a string parsed as a decimal int, so "42" becomes 42;
                        // Integer.parseInt throws NumberFormatException for text that is not a
                        // number.
                        sourceDevice = room.project().deviceWithID(Integer.parseInt(sourceDeviceId), true, room.projectDatabase());
                        if ( sourceDevice != null )
                            break;
                    }
                }
    		}
        } 

        
        return sourceDevice;
    }
    
    @Override
    public int getId() {
        return _id;
    }
    
    @Override
    public String getPotentialRoomIds() {
        return _potentialRoomIds;
    }
    
    @Override
    public String getRoomIds() {
        return _roomIds;
    }
    
    /**
     * Returns current media info of the first room in the zone (most of the time this will be
     * the only room in the zone anyway).  
     * @return current media info (can contain null values)
     */
    @Override
    public Room.MediaInfo getZoneMediaInfo()
    {
        // Only index 0 is consulted; with no rooms, roomAt returns null and so does this method.
        Room room = this.roomAt(0);
        
        if (room != null)
        {
            return room.getCurrentMediaInfo();
        }
        
        return null;
    }
    
    @Override
    public Zone.ZoneType getZoneType() 
    {
    	// A zone holding an audio queue is an audio zone regardless of its device.
    	if (_audioQueue != null)
    	{
    		return Zone.ZoneType.audioZone;	
    	}
    	
        if (_device != null)
        {
            // let's see which device this zone is watching
            Room room = roomAt(0);
            if ( room != null) 
            {
                // If the first room is watching the zone's device, for example device id 7 and
                // watch id 7, the zone is a video zone; any other watch id makes it an audio zone.
                int watchDeviceID = room.getCurrentWatchDeviceID();
                if (_device.getId() == watchDeviceID) 
                    return ZoneType.videoZone;
                else
                    return ZoneType.audioZone;
            }
        }
        return ZoneType.audioZone;        
    }

    @Override
    public boolean hasDiscreetMute()
    {
        // Starts false, so a zone with no rooms reports no discreet mute.
        boolean hasDiscreetMute = false;
        
        for (int i = 0, nRooms = numActiveRooms(); i < nRooms; i++)
        {
            Room room = roomAt(i);
            if ( room != null) 
            {
                // A null room leaves the previous value in place; the result is true only if every
                // room checked reports discreet mute, and the loop stops at the first false.
                hasDiscreetMute = room.hasDiscreetMute();
            }

            if (hasDiscreetMute == false) break;
        }
        
        return hasDiscreetMute;
    }
    
    @Override
    public boolean isMuted()
    {
        boolean isMuted = false;
        
        for (int i = 0, nRooms = numActiveRooms(); i < nRooms; i++)
        {
            Room room = roomAt(i);

            if ( room != null) 
            {
                // A room without discreet mute counts as unmuted, so the zone reads as muted only
                // when every room checked supports discreet mute and reports muted.
                if (room.hasDiscreetMute())
                    isMuted = room.isMuted();
                else 
                    isMuted = false;
            }

            if (isMuted == false) break;
        }
        
        return isMuted;
    }
    
    @Override
    public boolean mute(boolean mute)
    {
        boolean success = false;
        
        for (int i = 0, nRooms = numActiveRooms(); i < nRooms; i++)
        {
            Room room = roomAt(i);
            
            // Rooms lacking discreet mute get a toggle instead, which flips their state rather
            // than setting it to the requested value.
            if (room.hasDiscreetMute())
            {
                success = room.mute(mute);
            }
            else
            {
                success = room.muteToggle();
            }
        }
        
        // The returned flag is the result from the last room processed; results from earlier rooms
        // are overwritten.
        return success;
    }
    
    @Override
    public boolean muteToggle()
    {
        boolean success = false;
        
        for (int i = 0, nRooms = numActiveRooms(); i < nRooms; i++)
        {
            Room room = roomAt(i);
            
            success = room.muteToggle();
        }
        
        return success;
    }
    
    @Override
    public int numActiveRooms() 
    {
        // This count is the bound every per-room loop in the class uses.
        if (_rooms != null) {
            return _rooms.size();
        }
        
        return 0;
    }
    
    @Override
    public int numPotentialRooms()
    {
        if (_potentialRooms != null) {
            return _potentialRooms.size();
        }
        
        return 0;
    }
    
    @Override
    public Room potentialRoomAt(int index)
    {
        if (_potentialRooms != null) {
            return _potentialRooms.elementAt(index);
        }
        
        return null;
    }
    
    @Override
    public boolean pulseVolumeDown()
    {
        boolean success = false;
        
        for (int i = 0, nRooms = numActiveRooms(); i < nRooms; i++)
        {
            Room room = roomAt(i);
            // Each room pulses once; as in the other per-room commands, the returned flag reflects
            // the final room only.
            success = room.pulseVolumeDown();
        }
        
        return success;
    }
    
    @Override
    public boolean pulseVolumeUp()
    {
        
        boolean success = false;
        
        for (int i = 0, nRooms = numActiveRooms(); i < nRooms; i++)
        {
            Room room = roomAt(i);
            
            success = room.pulseVolumeUp();

        }
        
        return success;
    }
    
    @Override
    public Room roomAt(int index) 
    {
        if (_rooms != null) {
            return _rooms.elementAt(index);
        }
        
        return null;
    }
    
    @Override
    public Room roomWithId(int roomId) 
    {
        if (_rooms != null) {
            // Looks up by room id key, unlike roomAt, which goes by position in the index.
            return _rooms.get(roomId);
        }
        
        return null;
    }

    public void setAudioQueue( final AudioQueue audioQueue)
    {
    	_audioQueue = audioQueue;
    }
    
    /**
     * For video zones this would the video player that 
     * the rooms in zone are currently watching
     * @param device
     */
    public void setDevice(Device device) {
        // This is the device that getZoneType compares against the first room's watch device id.
        _device = device;
    }

    public void setDeviceId(int deviceId) {
        _deviceId = deviceId;
    }
    
    public void setId(int id) {
        _id = id;
    }
    
    public void setPotentialRoomIds(String roomIds) {
        _potentialRoomIds = roomIds;
    }
    
    public void setRoomIds(String roomIds) {
        _roomIds = roomIds;
    }
    
    @Override
    public boolean startChangingVolume(boolean increaseVolume)
    {
        boolean success = false;
        
        for (int i = 0, nRooms = numActiveRooms(); i < nRooms; i++)
        {
            Room room = roomAt(i);
            
            // startChangingVolume and stopChangingVolume go to the same rooms with the same
            // direction flag, so callers pair them to begin and end a continuous change.
            success = room.startChangingVolume(increaseVolume);
        }
        
        return success;
    }

    @Override
    public boolean stopChangingVolume(boolean increaseVolume)
    {
        boolean success = false;
        
        for (int i = 0, nRooms = numActiveRooms(); i < nRooms; i++)
        {
            Room room = roomAt(i);
            success = room.stopChangingVolume(increaseVolume);
        }
        
        return success;
    }
    
    @Override
    public boolean turnOff()
    {
        // Starts true, so a zone with no rooms reports success; afterwards it holds the result
        // from the last non-null room turned off.
        boolean success = true;
        
        for (int i = 0, nRooms = numActiveRooms(); i < nRooms; i++)
        {
            Room room = roomAt(i);
            
            if ( room != null) 
            {
                success = room.turnOffRoom();
            }
        }

        return success;
    }
}
