/*
 * Decides whether lighting controls apply to the project's current room: yes if that room has
 * lights, otherwise yes only if some room in the same building does. The building is found by
 * following the room's parent ID to a floor and the floor's parent ID to a building, then that
 * building's location tree is searched depth first.
 */
package com.galdetix.director.data;

import com.galdetix.util.Ln;

public class LightsHelper {

    private static final String TAG = "LightsHelper";

    /**
     * Returns false when given a Room directly; rooms are checked only as children, and the search
     * stops at the first room with lights.
     */
    private static boolean doesLocationHaveLights(Location loc) {
        Ln.d(TAG, "Checking location: " + loc.getName() + " for lights");
        if (loc instanceof Room) return false;
        for (int i = 0; i < loc.numChildren(); i++) {
            Location child = loc.childAt(i);
            if (!(child instanceof Room)) {
                if (doesLocationHaveLights(child)) {
                    return true;
                }
            } else {
                if (doesRoomHaveLights((Room) child)) {
                    Ln.d(TAG, "At least one room has lights");
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean doesRoomHaveLights(Room room) {
        Ln.d(TAG, "Room " + room.getName() + " has lights: " + room.hasLights());
        return room.hasLights();
    }

    public static boolean shouldShowLights(Project project) {
        // A project with neither lights nor lighting scenes returns false before any location
        // lookup.
        if (project == null || (project.numLights() == 0 && project.numLightingScenes() == 0)) {
            Ln.i(TAG, "There is no lights or lighting scenes in the project");
            return false;
        }
        Room currentRoom = project.getCurrentRoom();
        if (currentRoom == null) return false;
        if (currentRoom.hasLights()) {
            Ln.d(TAG, "Current room has lights");
            return true;
        } else {
            Location currentFloor = project.floorWithID(currentRoom.getParentID());
            if (currentFloor == null) {
                Ln.i(TAG, "Current project has no floors");
                return false;
            }
            Building currentBuilding = project.buildingWithID(currentFloor.getParentID());
            if (currentBuilding == null) {
                Ln.i(TAG, "Current floor has no building");
                return false;
            }
            boolean result = doesLocationHaveLights(currentBuilding);
            Ln.d(TAG, "Does building have lights " + result);
            return result;
        }
    }

}
