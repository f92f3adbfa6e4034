/*
 * Builds and tracks a checkable list of locations: an all-rooms entry with id 0, then each floor
 * followed by the rooms kept from it, with any floor that keeps no rooms dropped. The flat list
 * gives display order, the id-keyed map holds each entry's current and baseline selection, and a
 * set mirrors only the selected room ids, so counts and results come from it. Selecting a location
 * pushes the value down to its children, after which parents and the all-rooms entry are
 * recomputed from their children. Call initializeSelection first: it resets all state, and the
 * other methods expect the all-rooms entry at index 0.
 */
package com.galdetix.lightingandcomfort.data;

import android.content.Context;
import android.util.SparseArray;

import com.galdetix.director.data.Building;
import com.galdetix.director.data.DirectorLocation;
import com.galdetix.director.data.Floor;
import com.galdetix.director.data.Location;
import com.galdetix.director.data.Room;
import com.galdetix.lightingandcomfort.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class EditLocationsSelection
{
    public static final String TAG = "EditLocationsSelection";

    /**
     * Display order: the all-rooms entry first, then each kept floor followed by its kept rooms.
     */
    private final List<Location> mLocations = new ArrayList<Location>();
    private final SparseArray<LocationSelectionInfo> mLocationSelectionMap = new SparseArray<LocationSelectionInfo>();
    /**
     * Holds ids of selected Room entries only, kept in step by LocationSelectionInfo.setSelected,
     * so floors and the all-rooms entry never appear here.
     */
    private final HashSet<Integer> mSelectedLocations = new HashSet<Integer>();
    /**
     * Counts the rooms that passed the filter, and is compared with the selected-room count to
     * decide the all-rooms state.
     */
    private int mTotalNumRooms = 0;

    /**
     * Holds one entry's current selection and the baseline captured by clearDirtyState, which
     * isDirty compares against and undoSelection restores.
     */
    private class LocationSelectionInfo
    {
        Location location;
        private boolean mSelected = false;
        private boolean mOriginalSelection = false;

        public void clearDirtyState()
        {
            mOriginalSelection = mSelected;            
        }
        
        public boolean getSelected()
        {
            return mSelected;
        }

        public boolean isDirty()
        {
            return mOriginalSelection != mSelected;
        }

        public void setSelected(boolean selected)
        {
            if (location instanceof Room)
            {
                if (selected)
                {
                    mSelectedLocations.add(location.getId());
                }
                else
                {
                    mSelectedLocations.remove(location.getId());
                }
            }
            mSelected = selected;
        }
        
        public void undoSelection()
        {
            // Goes through setSelected rather than assigning the flag, so a restored room is also
            // added to or removed from the selected-room set.
            setSelected(mOriginalSelection);
        }
    }

    /**
     * Drops the location only if it is still the last list entry, meaning no room was added after
     * it. The list is never empty here because the all-rooms entry is added first.
     */
    private void removeLastIndex(Location location)
    {
        final int lastTop = mLocations.size() - 1;
        if (mLocations.get(lastTop) == location)
        {
            mLocations.remove(lastTop);
            mLocationSelectionMap.remove(location.getId());
        }
    }

    private void selectAllRoomsItemIfAllRoomsSelected()
    {
        // Index 0 of the list is the all-rooms entry. With 3 of 3 rooms selected it becomes
        // selected and with 2 of 3 it is cleared; with no kept rooms 0 equals 0, so it is
        // selected.
        int allRoomsId = mLocations.get(0).getId();
        LocationSelectionInfo allRoomsInfo = mLocationSelectionMap.get(allRoomsId);
        if (allRoomsInfo != null)
        {
            setLocationSelected(allRoomsId, getNumRoomsSelected() == mTotalNumRooms);
        }
    }

    protected void addLocation(Location location)
    {
        // A repeated id replaces the map entry while the list keeps both copies.
        mLocations.add(location);
        LocationSelectionInfo info = new LocationSelectionInfo();
        info.location = location;
        mLocationSelectionMap.put(location.getId(), info);
    }

    /**
     * Makes exactly the ids in the given set selected. Clearing comes first because clearing a
     * floor also clears its rooms; the second pass then reselects the listed ids and recomputes
     * each entry's parent from its children, so a floor ends selected only when all its kept rooms
     * are.
     */
    public void applyLocationsSelectionMap(HashSet<Integer> selectedLocations)
    {
        int mapSize = mLocationSelectionMap.size();
        for (int i = 0; i < mapSize; i++)
        {
            int key = mLocationSelectionMap.keyAt(i);
            if (!selectedLocations.contains(key))
            {
                setLocationSelected(key, false);
            }
        }
        for (int i = 0; i < mapSize; i++)
        {
            int key = mLocationSelectionMap.keyAt(i);
            LocationSelectionInfo locInfo = mLocationSelectionMap.get(key);
            if (selectedLocations.contains(key))
            {
                setLocationSelected(key, true);
            }
            setLocationParentSelected(locInfo.location.getParentID());
        }
    }

    /**
     * Makes the current selection the baseline for isDirty and undoChanges.
     */
    public void clearDirtyState()
    {
        int mapSize = mLocationSelectionMap.size();
        for (int i = 0; i < mapSize; i++)
        {
            int key = mLocationSelectionMap.keyAt(i);
            LocationSelectionInfo locInfo = mLocationSelectionMap.get(key);
            locInfo.clearDirtyState();
        }
    }

    public List<Location> getLocations()
    {
        // Returns the live list, so changes made by the caller alter this selection's contents.
        return mLocations;
    }

    public int getNumRoomsSelected()
    {
        return mSelectedLocations.size();
    }

    public int getRoomsAvailable()
    {
        return mTotalNumRooms;
    }

    public HashSet<Integer> getSelectedRoomIds()
    {
        // Returns a copy, so the caller can change it without touching the tracked selection.
        return new HashSet<Integer>(mSelectedLocations);
    }

    public void initializeSelection(Context context, Set<Integer> alreadySelectedRoomIds, int roomIdToRemove,
            Building building, boolean selectAllWhenNoneSelected)
    {
        mTotalNumRooms = 0;
        mSelectedLocations.clear();
        mLocations.clear();
        mLocationSelectionMap.clear();
        
        // This entry has id 0 and parent -1; toggleLocationSelected and the all-rooms check rely
        // on it holding id 0 at index 0.
        Location allRoomsLoc = new DirectorLocation(0, context.getString(R.string.com_all_rooms), -1);
        addLocation(allRoomsLoc);

        int numFloors = building.numChildren();
        for (int i = 0; i < numFloors; ++i)
        {
            final Floor floor = (Floor) building.childAt(i);
            addLocation(floor);
            
            int numRooms = floor.numChildren();
            for (int j = 0; j < numRooms; ++j)
            {
                final Room room = (Room) floor.childAt(j);
                if (room != null)
                {
                    if (!selectAllWhenNoneSelected && room.numLights() > 0 || selectAllWhenNoneSelected && !room.isHidden()) // With the flag set every visible room is listed, otherwise only rooms with lights.
                    {
                        addLocation(room);
                        mTotalNumRooms++;
                    }
                }
            }
            // Removes the floor again when none of its rooms passed the filter.
            removeLastIndex(floor);
        }
        if (alreadySelectedRoomIds != null)
        {
            for (int id : alreadySelectedRoomIds)
            {
                // Each preselected room is marked, then its floor and the all-rooms entry are
                // recomputed; ids not in the map change no entry.
                setLocationParentSelected(id);
            }
            // The preselection becomes the baseline, so isDirty reports false and undoChanges
            // returns to it.
            clearDirtyState();
        }
    }

    public boolean isDirty()
    {
        int mapSize = mLocationSelectionMap.size();
        for (int i = 0; i < mapSize; i++)
        {
            int key = mLocationSelectionMap.keyAt(i);
            LocationSelectionInfo locInfo = mLocationSelectionMap.get(key);
            if (locInfo.isDirty())
            {
                return true;
            }
        }
        return false;
    }

    public boolean isLocationSelected(int locationId)
    {
        // The id must be in the map; for any other id get returns null.
        return mLocationSelectionMap.get(locationId).getSelected();
    }

    /**
     * Adds the floor's rooms that have an actual light, without adding the floor entry itself, and
     * counts each toward the all-rooms total.
     */
    protected void loadRoomsFromFloor(Floor floor)
    {
        int numRooms = floor.numChildren();
        for (int i = 0; i < numRooms; i++)
        {
            Room room = (Room) floor.childAt(i);
            if (room.hasAtLeastOneActualLightInRoom(room.getId()))
            {
                addLocation(room);
                mTotalNumRooms += 1;
            }
        }
    }

    /**
     * Recomputes a location from its children: it is marked selected, then cleared if any child
     * tracked in the map is unselected, and the same is done for its parent until an id is not in
     * the map. A location with no tracked children stays selected, which is how a room id passed
     * here becomes selected. For a floor with kept rooms 11 and 12 where only 11 is selected, the
     * floor ends unselected.
     */
    protected void setLocationParentSelected(int locationId)
    {
        LocationSelectionInfo locInfo = mLocationSelectionMap.get(locationId);
        if (locInfo != null)
        {
            locInfo.setSelected(true);
            int numRooms = locInfo.location.numChildren();
            for (int i = 0; i < numRooms; i++)
            {
                Location roomLoc = locInfo.location.childAt(i);
                LocationSelectionInfo roomInfo = mLocationSelectionMap.get(roomLoc.getId());
                if (roomInfo != null && !roomInfo.getSelected())
                {
                    locInfo.setSelected(false);
                    break;
                }
            }
            setLocationParentSelected(locInfo.location.getParentID());
        }
        selectAllRoomsItemIfAllRoomsSelected();
    }

    /**
     * Sets the location and, recursively, every descendant that is in the map; the walk stops at
     * any child id that is not in the map.
     */
    protected void setLocationSelected(int locationId, boolean isSelected)
    {
        LocationSelectionInfo locInfo = mLocationSelectionMap.get(locationId);
        if (locInfo != null)
        {
            locInfo.setSelected(isSelected);
            int numChildren = locInfo.location.numChildren();
            for (int i = 0; i < numChildren; i++)
            {
                Location location = locInfo.location.childAt(i);
                setLocationSelected(location.getId(), locInfo.getSelected());
            }
        }
    }

    public void toggleLocationSelected(int locationId)
    {
        LocationSelectionInfo locInfo = mLocationSelectionMap.get(locationId);
        if (locInfo != null)
        {
            boolean newValue = !locInfo.getSelected();
            setLocationSelected(locationId, newValue);
            // For the all-rooms entry every other entry is set straight to the new value. The loop
            // starts at index 1 because SparseArray keeps keys in ascending order, so key 0 sits
            // at index 0 as long as no id is negative.
            if (locationId == 0)
            {
                newValue = locInfo.getSelected();
                for (int i = 1; i < mLocationSelectionMap.size(); i++)
                {
                    final int key = mLocationSelectionMap.keyAt(i);
                    LocationSelectionInfo locationInfo = mLocationSelectionMap.get(key);
                    if (locationInfo != null)
                    {
                        locationInfo.setSelected(newValue);
                    }
                }
            }
            else
            {
                // For any other entry the parents are recomputed, so a floor follows its rooms.
                setLocationParentSelected(locInfo.location.getParentID());
            }
        }
        if (locationId != 0)
        {
            selectAllRoomsItemIfAllRoomsSelected();
        }
    }
    
    /**
     * Restores every entry's baseline through setSelected, which keeps the selected-room set in
     * step.
     */
    public void undoChanges()
    {
        int mapSize = mLocationSelectionMap.size();
        for (int i = 0; i < mapSize; i++)
        {
            int key = mLocationSelectionMap.keyAt(i);
            LocationSelectionInfo locInfo = mLocationSelectionMap.get(key);
            locInfo.undoSelection();
        }
    }
}
