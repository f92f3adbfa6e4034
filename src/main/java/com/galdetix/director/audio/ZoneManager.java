/*
 * Contract for keeping the zone list: fetching it, joining rooms to or removing them from a zone,
 * turning all zones off, and looking zones up by index, id or room, with
 * OnZoneManagerUpdateListener told when the list updates.
 */
package com.galdetix.director.audio;

import java.util.ArrayList;
import java.util.Vector;

public interface ZoneManager {
    public ArrayList<OnZoneManagerUpdateListener> getOnUpdateListeners();
    public boolean getZones();
    public boolean isZoneListDirty();
    public boolean joinRooms(Vector<Integer> roomIds, Zone zone);
    public int numZones();
    public boolean removeRooms(Vector<Integer> roomIds, Zone zone);
    public boolean turnAllZonesOff();
    public Zone zoneAt(int index);
    public Zone zoneWithId(int id);
    public Zone zoneForRoom(int roomId);

    public void addOnUpdateListener(OnZoneManagerUpdateListener listener);
    public void removeOnUpdateListener(OnZoneManagerUpdateListener listener);

    public static interface OnZoneManagerUpdateListener {
        public void onZonesUpdated(ZoneManager zoneManager);
    }
}
