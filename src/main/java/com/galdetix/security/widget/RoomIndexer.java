/*
 * Builds a section index over a list of devices grouped by room, for a scrolling list that can
 * jump by section. Callers add rooms in display order with addRoom, so each room's list index
 * becomes its section number and its first device position. They then map each device position
 * back to a room id with setRoomByDevicePosition. The two lookups read the list and the three maps
 * together. reset empties all four so the index can be rebuilt from scratch.
 */
package com.galdetix.security.widget;

import android.util.SparseIntArray;
import android.widget.SectionIndexer;

import com.galdetix.util.Ln;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RoomIndexer implements SectionIndexer{
	
	private static final String TAG = "RoomIndexer";
	
	/**
	 * Section order is insertion order; adding the same id twice adds a second entry, while the
	 * maps keep only the later values.
	 */
	private final List<RoomStorage> mRooms = new ArrayList<RoomStorage>();
	private final HashMap<Integer, String> mRoomNames = new HashMap<Integer, String>();
	private final SparseIntArray mRoomPositions = new SparseIntArray();
	private final SparseIntArray mRoomByDevicePosition = new SparseIntArray();
	
	public void addRoom(final RoomStorage room, final int deviceFirstIndex, final String name) {
		mRooms.add(room);
		mRoomNames.put(room.RoomId, name);
		mRoomPositions.put(room.RoomId, deviceFirstIndex);
		Ln.d(TAG, "Adding Room, "+ room.RoomName + ":" + room.RoomId + " at " + deviceFirstIndex);
	}
	
	/**
	 * For example, rooms with ids 5 and 9 added at positions 0 and 4 give section 1 → position 4.
	 * A section past the end returns -1.
	 */
	@Override
	public int getPositionForSection(final int section) {
		if(section >= mRooms.size()) {
			return -1;
		}

		final RoomStorage room = mRooms.get(section);
		return mRoomPositions.get(room.RoomId);
	}
	
	public String getRoomName(final int id) {
		return mRoomNames.get(id);
	}

	/**
	 * Unmapped positions read as room id 0, and a position whose room is not in the list falls
	 * through to section 0. For example, after setRoomByDevicePosition(9, 6), position 6 gives
	 * section 1.
	 */
	@Override
	public int getSectionForPosition(final int position) {
		final int roomId = mRoomByDevicePosition.get(position);
		final int count = mRooms.size();
		for(int i = 0; i < count; i++) {
			if(mRooms.get(i).RoomId == roomId) {
				return i;
			}
		}
		
		return 0;
	}

	@Override
	public Object[] getSections() {
		return mRooms.toArray();
	}
	
	public boolean hasRoom(final int roomId) {
		return mRoomNames.containsKey(roomId);
	}
	
	public void reset() {
		mRooms.clear();
		mRoomNames.clear();
		mRoomPositions.clear();
		mRoomByDevicePosition.clear();
	}
	
	/**
	 * The map is keyed by position even though roomId is the first parameter.
	 */
	public void setRoomByDevicePosition(final int roomId, final int position) {
		mRoomByDevicePosition.put(position, roomId); 
		Ln.d(TAG, "Setting position for room , " + roomId + " at " + position);
	}

}
