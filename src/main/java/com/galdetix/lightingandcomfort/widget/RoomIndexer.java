/*
 * Maps list positions to room sections for a SectionIndexer. Each added room becomes a section in
 * insertion order, together with its first list position. A separate position-to-room table
 * answers the reverse lookup, and reset clears all four collections before a rebuild.
 */
package com.galdetix.lightingandcomfort.widget;

import android.widget.SectionIndexer;

import com.galdetix.director.data.Room;
import com.galdetix.util.Ln;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RoomIndexer implements SectionIndexer
{
    private static final String TAG = "RoomIndexer";
    
    // Multiple Sections by Room
    private final List<Room> mRooms = new ArrayList<Room>();
    /**
     * Keyed by room id, so adding the same id again overwrites its name and position but still
     * adds a second section entry.
     */
    private final HashMap<Integer, String> mRoomNames = new HashMap<Integer, String>();
    private final HashMap<Integer, Integer> mRoomPositions = new HashMap<Integer, Integer>();
    private final HashMap<Integer, Integer> mRoomByDevicePosition = new HashMap<Integer, Integer>();

    public void addRoom(Room room, int position, String name)
    {
        mRooms.add(room);
        mRoomNames.put(room.getId(), name);
        mRoomPositions.put(room.getId(), position);
        Ln.d(TAG, "Adding Room, " + room.getName() + ":" + room.getId() + " at " + position);
    }
    
    @Override
    public int getPositionForSection(int sectionIndex)
    {
        // Any index at or past the section count yields -1.
        if (sectionIndex >= mRooms.size())
        {   // At the end of the list?
            return -1;
        }

        Room room = mRooms.get(sectionIndex);
        return mRoomPositions.get(room.getId());
    }

    public String getRoomName(int roomId)
    {
        return mRoomNames.get(roomId);
    }

    @Override
    public int getSectionForPosition(int position)
    {
        // Expects the position to have been recorded with setRoomByDevicePosition; a room id not
        // found among the sections falls back to section 0.
        int roomId = mRoomByDevicePosition.get(position);
        int count = mRooms.size();
        for (int i = 0 ; i < count ; i++)
        {
            if (mRooms.get(i).getId() == roomId) return i;
        }
        return 0;
    }

    @Override
    public Object[] getSections()
    {
        return mRooms.toArray();
    }
    
    public void reset()
    {
        mRooms.clear();
        mRoomNames.clear();
        mRoomPositions.clear();
        mRoomByDevicePosition.clear();
    }
    
    public void setRoomByDevicePosition(int roomId, int position)
    {
    	// Keyed by position, so a later call for the same position replaces the room id.
    	mRoomByDevicePosition.put(position, roomId);
    	Ln.d(TAG, "Setting position for room , " +roomId + " at " + position);
    }
}
