/*
 * Keeps the client-side list of audio zones reported by the director and sends the commands that
 * query, regroup or switch them off. Two indexes are kept in step: _zones maps zone id to zone,
 * and _zonesByRoom maps each active room id to the zone holding it, and addZone rebuilds a zone's
 * room mappings each time it sees that zone. getZones sends one query at a time, because the
 * _isGettingZones flag stays set until onZonesResponse or setZoneListDirty clears it. Registered
 * listeners are told when room mappings are dropped, when a zone is removed and when a zone
 * response finishes.
 */
package com.galdetix.director.audio;

import com.galdetix.director.Control4Director;
import com.galdetix.director.command.AllZonesOffCommand;
import com.galdetix.director.command.CommandFactory;
import com.galdetix.director.command.GetZonesCommand;
import com.galdetix.director.command.JoinRoomsToZoneCommand;
import com.galdetix.director.command.RemoveRoomsFromZoneCommand;
import com.galdetix.director.data.HashIndex;
import com.galdetix.director.data.Location;
import com.galdetix.director.data.Room;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.Set;
import java.util.Vector;

@Singleton
public class DirectorZoneManager implements ZoneManager {

    /**
     * Set when a zone query is sent; while it is set, further getZones calls return false without
     * sending anything.
     */
    private boolean _isGettingZones = false;
    /**
     * Starts true so a new manager reports its list as needing a fetch; only onZonesResponse sets
     * it back to false.
     */
    private boolean _isZoneListDirty = true;
    /**
     * Listeners are notified in registration order, and addOnUpdateListener keeps the entries
     * unique.
     */
    protected ArrayList<OnZoneManagerUpdateListener> _listeners = new ArrayList<ZoneManager.OnZoneManagerUpdateListener>();

    /**
     * addZone creates both indexes on first use, so every reader checks them for null first.
     */
    protected HashIndex<Integer, DirectorZone> _zones;
    protected HashIndex<Integer, DirectorZone> _zonesByRoom;

    /**
     * Injected by Guice; while it is null, every method that sends a command returns false.
     */
    @Inject protected Control4Director _director;

    public DirectorZoneManager() {
        super();
    }

    /**
     * Drops every room-to-zone mapping that points at zoneId, marks the list dirty and notifies
     * all listeners, even when nothing matched or the room index has not been created yet.
     */
    private void removeRoomZones(int zoneId) {
        Vector<Integer> deletedRoomIds = new Vector<Integer>();
        if (_zonesByRoom != null) {
            Set<Integer> roomIds = _zonesByRoom.keySet();

            // Matching keys are collected first and removed in a second pass, so the key set is
            // not changed while it is being iterated.
            for (Integer roomId : roomIds) {
                DirectorZone zone = _zonesByRoom.get(roomId);

                if (zone != null) {
                    if (zone.getId() == zoneId) {
                        deletedRoomIds.add(roomId);
                    }
                }
            }

            for (Integer id : deletedRoomIds) {
                _zonesByRoom.remove(id);
            }
        }

        _isZoneListDirty = true;

        for (OnZoneManagerUpdateListener listener : _listeners) {
            listener.onZonesUpdated(this);
        }
    }

    /* ******************************** */
    /* Public Interface for ZoneManager */
    /* ******************************** */

    @Override
    public void addOnUpdateListener(OnZoneManagerUpdateListener listener) {
        if (_listeners.contains(listener)) {
            return;
        }

        _listeners.add(listener);
    }

    public void addZone(DirectorZone zone) {
        if (null == zone) {
            return;
        }

        if (null == _zones) {
            _zones = new HashIndex<Integer, DirectorZone>();
        }

        // Putting by id replaces any earlier zone with the same id, and its old room mappings are
        // then cleared so rooms that left the zone stop pointing at it. Listeners are notified
        // inside removeRoomZones, before the new mappings below exist.
        _zones.put(zone.getId(),  zone);
        removeRoomZones(zone.getId());

        if (null == _zonesByRoom) {
            _zonesByRoom = new HashIndex<Integer,DirectorZone>();
        }

        // Only active rooms are indexed; a room found in two added zones maps to whichever zone
        // was added last.
        for (int roomIndex = 0; roomIndex < zone.numActiveRooms(); roomIndex++) {
            Location room = zone.roomAt(roomIndex);

            if (room != null) {
                _zonesByRoom.put(room.getId(), zone);
            }
        }

        _isZoneListDirty = true;
    }

    /**
     * Empties both indexes but leaves the dirty flag alone and sends no notification.
     */
    public void clearZones() {
        if (_zones != null) {
            _zones.clear();
        }

        if (_zonesByRoom != null) {
            _zonesByRoom.clear();
        }
    }

    @Override
    public ArrayList<OnZoneManagerUpdateListener> getOnUpdateListeners() {
        // Returns the live list, so changes made by a caller alter who gets notified.
        return _listeners;
    }

    @Override
    public boolean getZones() {
        if (_director == null) {
            return false;
        }

        if (_isGettingZones == true) {
            return false;
        }

        // Set before sending and not reset when sendCommand returns false, so later queries stay
        // blocked until setZoneListDirty or onZonesResponse runs.
        _isGettingZones = true;

        GetZonesCommand cmd = CommandFactory.GetZonesProvider.get();
        return _director.sendCommand(cmd);
    }

    @Override
    public boolean isZoneListDirty() {
        return _isZoneListDirty;
    }

    @Override
    public boolean joinRooms(Vector<Integer> roomIds, Zone zone) {
        if (_director == null) {
            return false;
        }

        if (zone == null || roomIds == null || roomIds.size() == 0) {
            return false;
        }

        StringBuilder commaSeparatedRoomIds = null;

        // Collects the ids not yet in the zone, comma separated; for ids 3, 5 and 7 where only 5
        // is already in the zone, the command gets "3,7".
        for (int currentRoomId : roomIds) {
            Room room = zone.roomWithId(currentRoomId);

            if (room == null) {
                if (commaSeparatedRoomIds == null) {
                    // The int passed to the constructor only sets the initial capacity; the id
                    // text comes from the append that follows.
                    commaSeparatedRoomIds = new StringBuilder(currentRoomId);
                    commaSeparatedRoomIds.append(currentRoomId);
                } else {
                    commaSeparatedRoomIds.append(",");
                    commaSeparatedRoomIds.append(currentRoomId);
                }
            }
        }

        if (commaSeparatedRoomIds == null) { // all rooms are already in zone
            return false;
        }

        // Marked dirty before sending, so the list reads as stale even if the send fails.
        _isZoneListDirty = true;

        JoinRoomsToZoneCommand cmd = CommandFactory.JoinRoomsToZoneProvider.get();
        cmd.setZoneId(zone.getId());
        cmd.setRoomIds(commaSeparatedRoomIds.toString());
        return _director.sendCommand(cmd);
    }

    @Override
    public int numZones() {
        if (_zones != null) {
            return _zones.size();
        } else {
            return 0;
        }
    }

    /**
     * Called when the zone query completes; it clears both flags so the next getZones can send,
     * then notifies listeners.
     */
    public void onZonesResponse() {
        _isZoneListDirty = false;
        _isGettingZones = false;

        for (OnZoneManagerUpdateListener listener : _listeners) {
            listener.onZonesUpdated(this);
        }
    }

    @Override
    public void removeOnUpdateListener(OnZoneManagerUpdateListener listener) {
        if (_listeners.contains(listener) == false) {
            return;
        }

        _listeners.remove(listener);
    }

    @Override
    public boolean removeRooms(Vector<Integer> roomIds, Zone zone) {
        if (_director == null) {
            return false;
        }

        if (zone == null || roomIds == null || roomIds.size() == 0) {
            return false;
        }

        StringBuilder commaSeparatedRoomIds = null;
        // The reverse of joinRooms: only ids already in the zone are kept, so ids 3, 5 and 7 with
        // only 5 present send "5".
        for (int currentRoomId : roomIds) {
            Room room = zone.roomWithId(currentRoomId);

            if (room == null) {
                continue;
            }

            if (commaSeparatedRoomIds == null) {
                commaSeparatedRoomIds = new StringBuilder();
                commaSeparatedRoomIds.append(currentRoomId);
            } else {
                commaSeparatedRoomIds.append(",");
                commaSeparatedRoomIds.append(currentRoomId);
            }
        }

        if (commaSeparatedRoomIds == null) { // none of the rooms are in the zone!
            return false;
        }

        _isZoneListDirty = true;

        RemoveRoomsFromZoneCommand cmd = CommandFactory.RemoveRoomsFromZoneProvider.get();
        cmd.setZoneId(zone.getId());
        cmd.setRoomIds(commaSeparatedRoomIds.toString());
        return _director.sendCommand(cmd);
    }

    public void removeZone(int zoneId) {
        if (_zones != null) {
            _zones.remove(zoneId);
        }

        removeRoomZones(zoneId);

        for (OnZoneManagerUpdateListener listener : _listeners) {
            listener.onZonesUpdated(this);
        }
    }

    /**
     * Lets the next getZones send even while an earlier query is still marked as in progress.
     */
    public void setZoneListDirty() {
        _isZoneListDirty = true;
        _isGettingZones = false;
    }

    @Override
    public boolean turnAllZonesOff() {
        if (_director == null) {
            return false;
        }

        AllZonesOffCommand cmd = CommandFactory.AllZonesOffProvider.get();
        return _director.sendCommand(cmd);
    }

    @Override
    public Zone zoneAt(int index) {
        if (_zones != null) {
            return _zones.elementAt(index);
        } else {
            return null;
        }
    }

    @Override
    public Zone zoneForRoom(int roomId) {
        if (_zonesByRoom != null) {
            // Reads the room index built by addZone, so only active rooms of added zones are
            // found.
            return _zonesByRoom.get(roomId);
        } else {
            return null;
        }
    }

    @Override
    public Zone zoneWithId(int zoneId) {
        if (_zones != null) {
            return _zones.get(zoneId);
        } else {
            return null;
        }
    }
}
