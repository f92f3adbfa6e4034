/*
 * Builds the lights under a location as one section per room, wrapping each light in its shared
 * LightBridge. The tree walk sets the current room, records in a RoomIndexer where that room
 * starts in the flat light order, then lists its lights, registering each for events and
 * requesting fresh data when needed. mCurrentIndex counts lights across all rooms, so indexer
 * positions match the flattened list. Indexer room labels get a floor prefix only when the root is
 * a building with more than one floor.
 */
package com.galdetix.lightingandcomfort.data;

import android.content.Context;

import com.galdetix.android.ui.recycler.object.RvSection;
import com.galdetix.director.data.Building;
import com.galdetix.director.data.Location;
import com.galdetix.director.data.Room;
import com.galdetix.lightingandcomfort.widget.RoomIndexer;

import java.util.ArrayList;
import java.util.List;

public class LightsLoader extends SupportLoaderBase<List<RvSection<LightBridge>>>
{
    private final Location mLocation;
    private final RoomIndexer mIndexer;

    private final boolean mShowFloorName;

    /**
     * Position of the next light in the flattened order of all sections, reset at the start of
     * each load.
     */
    private int mCurrentIndex;
    private int mCurrentRoomId;

    public LightsLoader(Context context, Location location)
    {
        super(context);

        mLocation = location;
        mIndexer = new RoomIndexer();
        mShowFloorName = showFloorNames(location);
        mIndexer.reset();
        mCurrentIndex = 0;
    }

    /** Add a light to appropriate data structures. */
    private void addLight(LightBridge light)
    {
        // Record the current room for this light's position in the complete list.
        mIndexer.setRoomByDevicePosition(mCurrentRoomId, mCurrentIndex);

        // Advancing after recording means a room's first light and the room itself share the start
        // index passed to addRoom.
        mCurrentIndex++;
    }

    private String getRoomName(Room room, Location parentLocation)
    {
        String roomLabel = room.getName();
        if (mShowFloorName)
        {
            // For example, a room named Kitchen under a location named Main becomes Main -
            // Kitchen.
            roomLabel = parentLocation.getName() + " - " + roomLabel;
        }
        return roomLabel;
    }

    /** Get the list of lights in a location into the list. */
    private void loadLightsFromLocation(Location location, Location parentLocation, ArrayList<RvSection<LightBridge>> result)
    {
        if (location instanceof Room)
        {
            Room room = (Room) location;
            mCurrentRoomId = room.getId();
            mIndexer.addRoom(room, mCurrentIndex, getRoomName(room, parentLocation));
            loadLightsFromRoom(room, result);
        }
        else
        {
            int count = location.numChildren();
            for (int i = 0; i < count; i++)
            {
                // The current node is passed as the parent, so a room's label uses its direct
                // parent's name.
                loadLightsFromLocation(location.childAt(i), location, result);
            }
        }
    }

    /** Get the list of lights in a room into the list. */
    private void loadLightsFromRoom(Room room, ArrayList<RvSection<LightBridge>> result)
    {
        if (room != null)
        {
            RvSection<LightBridge> roomLights = new RvSection<LightBridge>(room.getName());
            int numLights = room.numLights();
            // A room with no lights still gets an indexer entry but no section.
            if (numLights > 0)
            {
                for (int j = 0; j < numLights; j++)
                {
                    final LightBridge light = LightBridge.getLightBridge(room.lightAt(j));

                    setupLight(light);
                    addLight(light);
                    roomLights.add(light);
                }
                result.add(roomLights);
            }
        }
    }

    /** Setup a light for functioning properly. */
    private void setupLight(LightBridge light)
    {
        if (light == null)
            return;

        // A light not yet registered is also marked dirty, so the check below requests its current
        // state.
        if (!light.isRegisteredForEvents())
        {
            light.registerForEvents();
            light.setIsDirty(true);
        }

        if (light.isDirty())
        {
            light.getUpdatedInfo();
        }
    }

    // STATIC METHODS
    private static boolean showFloorNames(Location location)
    {
        return (location instanceof Building && location.numChildren() > 1);
    }

    // LOADER CALLBACKS
    @Override
    public List<RvSection<LightBridge>> loadInBackground()
    {
        ArrayList<RvSection<LightBridge>> result = new ArrayList<RvSection<LightBridge>>();
        mCurrentIndex = 0;

        loadLightsFromLocation(mLocation, mLocation, result);
        return result;
    }

    @Override
    protected void onReleaseData(List<RvSection<LightBridge>> data)
    {
    }
}
