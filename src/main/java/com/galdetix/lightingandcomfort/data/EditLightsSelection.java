package com.galdetix.lightingandcomfort.data;

import android.content.Context;

import com.galdetix.director.data.Building;
import com.galdetix.director.data.DirectorLocation;
import com.galdetix.director.data.Floor;
import com.galdetix.director.data.Location;
import com.galdetix.director.data.Room;
import com.galdetix.director.device.LightBase;
import com.galdetix.lightingandcomfort.R;
import com.galdetix.lightingandcomfort.widget.RoomIndexer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Handles the selection state of lights grouped by floor and room. This class builds an array of SelectionInfo objects and
 * recursively iterates all children for requested states (such as initialization and setSelected) This class also
 * helps advancing the select state when clicking on a section, ensuring all the children are set accordingly.
 */
public class EditLightsSelection {
    public static final String TAG = "EditLightsSelection";
    
    /**
     * Base class for LocationSelectionInfo and LightSelectionInfo.
     * Largely here just to offer the convenience of mainting one list (EditLightSelection.allSelectionList)
     */
    public abstract class SelectionInfo {
        /**
         * wasSelected is the baseline saved by the last clearDirtyState. isSelected is the current
         * state.
         */
        LocationSelectionInfo parent       = null;
        public boolean        wasSelected  = false;
        public boolean        isSelected   = false;
    }

    /**
     * Holds the information for multi-element sections (Floors & Rooms)
     */
    public class LocationSelectionInfo extends SelectionInfo {
        public final Location          location;
        public final List<SelectionInfo> children = new ArrayList<SelectionInfo>();

        public LocationSelectionInfo(LocationSelectionInfo parent, Location location) {
            this.parent = parent;
            this.location = location;
        }

    }

    /**
     * Holds the information for leaf elements (a LightBase).
     */
    public class LightSelectionInfo extends SelectionInfo {
        public final LightBase            light;
        public int intensity     = -1;
        public int prevIntensity = 0;

        LightSelectionInfo(LocationSelectionInfo parent, LightBase light) {
            this.parent = parent;
            this.light = light;
            
            int intensityToUse;
            // Reads the outer originalLights, so it must be filled before any LightSelectionInfo
            // is built.
            if(originalLights.containsKey(light)) {
                // intensity should match whatever they created this scene with
                intensityToUse = originalLights.get(light);
            } else {
                // they are adding this light to an existing scene, so use the value it's currently at
                intensityToUse = light.getIntensity();
            }
            intensity     = intensityToUse;
            prevIntensity = intensityToUse;
        }
    }

    /**
     * Holds light ids whose selection, or whose intensity while selected, differs from the
     * baseline.
     */
    private final HashSet<Integer> dirtySet = new HashSet<Integer>(); //keeps track of objects that have changed
    private HashMap<LightBase, Integer> originalLights = new HashMap<LightBase, Integer>();  // original scene lights
    private final List<SelectionInfo>   allSelectionList;
    private final HashMap<Integer, LightSelectionInfo> lightSelectionMap;
    private final SelectionInfo allSelectionInfo;
    /**
     * Light ids whose prevIntensity was captured on their first setLightIntensity. It is emptied
     * only by initializeSelection.
     */
    private Set<Integer> hasBeenSetSet;
    

    public EditLightsSelection(Context activityContext) {
        allSelectionList = new ArrayList<SelectionInfo>();
        lightSelectionMap = new HashMap<Integer, LightSelectionInfo>();
        hasBeenSetSet = new HashSet<Integer>();
        
        // The "All lights" row, always at index 0 of allSelectionList. Its children list is never
        // filled, so setSelected on it changes only this row.
        allSelectionInfo = new LocationSelectionInfo(null,
                new DirectorLocation(0, activityContext.getString(R.string.lac_all_lights), -1));
    }

    /**
     * Returns true only when every light of the room is in originalLights. A room with no lights
     * returns true.
     */
    private boolean addLights(Floor floor, HashSet<Integer> selectedRoomSet, LocationSelectionInfo parentSelInfo) {
        boolean roomHadAllLightsSelected;
        Room room = (Room) parentSelInfo.location;
        roomHadAllLightsSelected = true;

        if(room == null) {
            return roomHadAllLightsSelected;
        }
        
        int n = room.numLights();

        for(int i = 0; i < n; ++i) {
            LightBase light = room.lightAt(i);

            LightSelectionInfo info = new LightSelectionInfo(parentSelInfo, light);
            
            if(originalLights.containsKey(light)) {
                // light is already in the scene
                info.isSelected = true;
            } else {
                // Lights outside the scene start at 0. prevIntensity keeps the constructor's value
                // until clearDirtyState at the end of initializeSelection makes them equal.
                info.intensity = 0;
                roomHadAllLightsSelected = false;
            }

            Room lightRoom = (Room)floor.childWithID(light.getRoomId());
            
            // A light listed under another room on this floor, whose own room lists it and is in
            // selectedRoomSet, is skipped here. It is added under its own room instead.
            if ((light.getRoomId() != room.getId()) && lightRoom != null
                    && lightRoom.lightWithID(light.getId()) != null && selectedRoomSet != null
                    && selectedRoomSet.contains(light.getRoomId()))
            {
                // We have a light that is assigned to a room that has already been processed,
                // so don't add it too because we already have it
                continue;
            }

            // Keyed by light id. If an id is added twice, the map keeps the later info while both
            // stay in allSelectionList.
            lightSelectionMap.put(light.getId(), info);
            allSelectionList.add(info);
            parentSelInfo.children.add(info);
        }

        return roomHadAllLightsSelected;
    }

    /**
     * Every child of a floor is cast to Room. Returns true only if every visited room had all its
     * lights selected. A floor with no visited rooms returns true.
     */
    private boolean addRoomsFromFloor(LocationSelectionInfo floorSelInfo, HashSet<Integer> selectedRoomSet) {

        boolean allRoomsHaveAllLightsSelected = true;

        Floor floor = (Floor) floorSelInfo.location;
        int n = floor.numChildren();

        for(int i = 0; i < n; ++i) {
            Room room = (Room) floor.childAt(i);
            // A null selectedRoomSet means every room is processed.
            if (selectedRoomSet != null && !selectedRoomSet.contains(room.getId())) {
                // The current scene does not have any lights assigned to the rooms in the selectedRoomSet,
                // so skip the room that we are about to process.
                continue;
            }
            LocationSelectionInfo roomSelInfo = new LocationSelectionInfo(floorSelInfo, room);
           
            int startCount = allSelectionList.size();

            roomSelInfo.isSelected = addLights(floor, selectedRoomSet, roomSelInfo);
            if(allRoomsHaveAllLightsSelected && roomSelInfo.isSelected)
                allRoomsHaveAllLightsSelected = true;
            else
                allRoomsHaveAllLightsSelected = false;

            int endCount = allSelectionList.size();

            if (startCount != endCount){
                // Inserts the room row before the lights just appended. For example, with a list
                // size of 5 and three lights added at 5..7, the room goes to 5 and the lights
                // shift to 6..8. A room that added no lights gets no row.
                allSelectionList.add(startCount, roomSelInfo);
                floorSelInfo.children.add(roomSelInfo);
            }
        }
        
        return allRoomsHaveAllLightsSelected;
    }

    private void checkAllSelect() {
        // Relies on initializeSelection having put the All row at index 0.
        LocationSelectionInfo allElem = (LocationSelectionInfo) allSelectionList.get(0);

        if(allElem != null) {
            int n = getNumLightsSelected();

            // With no lights at all, 0 equals 0 and the All row shows as selected.
            setSelected(allElem, n == lightSelectionMap.size());
        }
    }

    /**
     * Propagates only downward. Parents are updated separately by verifyParentState and
     * checkAllSelect.
     */
    private void setSelected(SelectionInfo info, boolean selected) {
        info.isSelected = selected;

        if(info instanceof LocationSelectionInfo) {

            LocationSelectionInfo locSelInfo = (LocationSelectionInfo) info;

            for(SelectionInfo i : locSelInfo.children) {
                setSelected(i, selected);
            }
        } else {
            updateDirtyList((LightSelectionInfo)info);
        }
    }

    /**
     * add/remove this light from the dirty list
     * @param info
     */
    private void updateDirtyList(LightSelectionInfo info) {
        // update the dirty map as needed
        int lightId = info.light.getId();
        // A change in intensity counts only while the light is selected. Any change of selection
        // from the baseline counts.
        if ( (info.isSelected && (info.intensity != info.prevIntensity)) || (info.isSelected != info.wasSelected) ){
            // this light is dirty so add it the list
            dirtySet.add(lightId);
        } else {
            // clean so remove from dirty list
            dirtySet.remove(lightId);
        }
    }
    
    /**
     * Will propagate up the parentElem chain to ensure that when we add children to a group if all the children 
     * are selected the parentElem is set accordingly.
     * @param parentElem
     */
    private void verifyParentState(LocationSelectionInfo parentElem) {
        // Marks each ancestor selected when all its children are selected, and clears it
        // otherwise.
        if(parentElem == null) {
            return;
        } 
        
        for(SelectionInfo info : parentElem.children) {
            if(!info.isSelected) {
                parentElem.isSelected = false;
                verifyParentState(parentElem.parent);
                return;
            }
        }
        
        parentElem.isSelected = true;
        verifyParentState(parentElem.parent);
    }

    /**
     * Used when the editor applies a Map of lights to select
     * @param lights
     */
    public void applyLightsSelectionMap(HashMap<Integer, LightSelectionInfo> lights) {
        // Iterates this object's own map. Ids missing from the argument become unselected.
        for(int id : lightSelectionMap.keySet()) {
            LightSelectionInfo lightInfo = lightSelectionMap.get(id);
            boolean isSelected = lights.containsKey(id) && lights.get(id).isSelected;
            
            setSelected(lightInfo, isSelected);
            verifyParentState(lightInfo.parent);
        }
    }

    /**
     * Call this function after calling to getAddedLights and getRemovedLights to reset the state.  Set the current state to
     * as 'was' state.
     */
    public void clearDirtyState(){
        for (LightSelectionInfo info: lightSelectionMap.values()){
            info.wasSelected = info.isSelected;
            info.prevIntensity = info.intensity;
        }
        dirtySet.clear();
    }
    
    /**
     * Gets the lights that are selected now but were not selected before.
     */
    public HashSet<LightBase> getAddedLights() {
        HashSet<LightBase> addedLightIds = new HashSet<LightBase>();
        
        for (LightSelectionInfo info : lightSelectionMap.values()) {
            if(info.wasSelected == false && info.isSelected) {
                addedLightIds.add(info.light);
            }
        }
        
       return addedLightIds;
    }

    public List<SelectionInfo> getAllSelectionList() {
        return allSelectionList;
    }
    
    /**
     *  Gets the intensity for lights that are selected and changed.
     * @return  a map of light Ids (key) and intensities (value)
     */
    public HashMap<Integer,Integer> getChangedIntensities() {
        HashMap<Integer,Integer> lightIntensities = new HashMap<Integer,Integer>();
        
        for(LightSelectionInfo info : lightSelectionMap.values()){
            if (info.isSelected && (info.intensity != info.prevIntensity || info.wasSelected == false)){
                lightIntensities.put(info.light.getId(), info.intensity);
            }
        }
        
        return lightIntensities;
    }
    
    public String getItemName(int position) {
        String name = null;

        SelectionInfo info = allSelectionList.get(position);
        if(info instanceof LocationSelectionInfo) {
            Location location = ((LocationSelectionInfo) info).location;
            name = location.getName();
        } else {
            name = ((LightSelectionInfo) info).light.getName();
        }

        return name;
    }
    
    /**
     * Returns 0 when no selected entry matches. Among duplicate entries, it returns the first
     * whose intensity changed, otherwise the last selected match.
     */
    public int getLightIntensity(int lightId) {
        int intensity = 0;
        for (SelectionInfo info: allSelectionList){
            if (info instanceof LightSelectionInfo){
                LightSelectionInfo lInfo = (LightSelectionInfo) info;
                if (lInfo.light.getId() == lightId){
                    if (lInfo.isSelected){
                        intensity = lInfo.intensity;
                        if (lInfo.intensity != lInfo.prevIntensity){
                            break;
                        }
                    }
                }
            }
        }
        
        return intensity;
    }
    
    public HashMap<Integer, LightSelectionInfo> getLightsSelectionMap(){
        return lightSelectionMap;
    }

    public int getNumLightsSelected() {
        int n = 0;
        
        for(LightSelectionInfo info : lightSelectionMap.values()) {
            if(info.isSelected) {
                ++n;
            }
        }

        return n;
    }

    /**
     * Gets the lights that were selected before but are not selected now.
     */
    public HashSet<LightBase> getRemovedLightIds() {
        HashSet<LightBase> removedLights = new HashSet<LightBase>();
        
        for (LightSelectionInfo info : lightSelectionMap.values()){
            if(info.wasSelected && !info.isSelected) {
                removedLights.add(info.light);
            }
        }
        
        return removedLights;
    }

    /**
     * Generate a RoomIndexer object from the lights in the selection map
     */
    public RoomIndexer getRoomIndexerForSelectedLights() {
        RoomIndexer rooms = new RoomIndexer(); // The ordered list of rooms we are to cycle through.
        HashSet<Integer> roomIds = new HashSet<Integer>();
        int position = 0;
        
        for (LightSelectionInfo info : lightSelectionMap.values()){
            LocationSelectionInfo parentInfo = info.parent;
            
            // Assumes every light's parent is a room info whose parent is a floor info. Position
            // follows HashMap iteration order, which is unspecified.
            Room room = (Room) parentInfo.location;
            
            roomIds.add(room.getId());
            
            Location floor = parentInfo.parent.location;
        
            rooms.addRoom(room, position, floor.getName() + " - " + room.getName());
            rooms.setRoomByDevicePosition(room.getId(), position);
            ++position;
        }
        
        return rooms;
    }

    /**
     * Retrieve the current list of lights selected.
     * @return  a HashMap of <Device, Integer> with intensities for added devices.
     */
    public HashMap<LightBase, Integer> getSelectedLights(){
        HashMap<LightBase, Integer> lights = new HashMap<LightBase, Integer>();
        
        for (LightSelectionInfo info : lightSelectionMap.values()){
            if (info.isSelected){
                lights.put(info.light, info.intensity);
            }
        }
        return lights;
    }
    
    public List<Integer> getSelectedLightsOrdered() {
        List<Integer> orderedLightIds = new ArrayList<Integer>();

        for(SelectionInfo info : allSelectionList) {
            if(info instanceof LightSelectionInfo) {
                if(info.isSelected) {
                    int lightId = ((LightSelectionInfo) info).light.getId();
                    // Drops the second copy of a light id that appears in allSelectionList twice.
                    if(orderedLightIds.contains(lightId) == false) {
                        orderedLightIds.add(lightId);
                    }
                }
            }
        }

        return orderedLightIds;
    }
    
    public HashSet<Integer> getSelectedRoomIds(){
        HashSet<Integer> roomIds = new HashSet<Integer>();

        for (LightSelectionInfo info : lightSelectionMap.values()){
            if (info.isSelected){
                LocationSelectionInfo parentInfo = info.parent;
                
                Location room = parentInfo.location;
                
                roomIds.add(room.getId());
            }
        }
        return roomIds;
    }
    
    /**
     * Given a building, initialize the selection data; lights already in the scene start selected.
     * @param lights Devices that are already contained in this scene
     * @param building  the Building containing the lights
     */
    public void initializeSelection(HashMap<LightBase, Integer> lights,Building building) {
        initializeSelection(null, lights, building);
    }
    
    public boolean isDirty() {
        return (dirtySet.size() > 0) ? true : false;
    }
    
    public boolean isItemSelected(int position) {
        boolean isSelected = false;
        
        if(position >= 0 && position < allSelectionList.size()) {
            SelectionInfo info = allSelectionList.get(position);
            isSelected = info.isSelected;
        }
        
        return isSelected;
    }

    public boolean isRampLevelsDirty() {
        boolean dirty = false;
        for (SelectionInfo info: allSelectionList){
            if (info instanceof LightSelectionInfo){
                LightSelectionInfo lInfo = (LightSelectionInfo) info;
                if (lInfo.isSelected){
                    if (lInfo.intensity != lInfo.prevIntensity){
                        dirty = true;
                        break;
                    }
                }
            }
        }
        return dirty;
    }
    
    /**
     * lightId must be in lightSelectionMap. Only the first call per id saves the prior intensity
     * as prevIntensity, and later calls keep that value.
     */
    public void setLightIntensity(int lightId, int newIntensity) {
        LightSelectionInfo info = lightSelectionMap.get(lightId);
        
        if(!hasBeenSetSet.contains(lightId)) {
            info.prevIntensity = info.intensity;
            hasBeenSetSet.add(lightId);
        }
        
        info.intensity = newIntensity;
        updateDirtyList(info);        
    }
    
    public void toggleItemSelected(int position) {
        if(position >= 0 && position < allSelectionList.size()) {
            SelectionInfo info = allSelectionList.get(position);

            // Toggling the All row sets every row to the same state. Other rows toggle their
            // subtree, then update ancestors and the All row.
            if(position == 0) {
                boolean select = !info.isSelected;
                setSelected(info, select);

                for(int i = 1; i < allSelectionList.size(); ++i) {
                    SelectionInfo elem = allSelectionList.get(i);

                    if(elem != null) {
                        setSelected(elem, select);
                    }
                }
            } else {
                setSelected(info, !info.isSelected);
                verifyParentState(info.parent);
                checkAllSelect();
            }
        }
    }
    
    /**
     * Given a building, initialize the selection data; lights already in the scene start selected.
     * @param selectedRoomSet  Lights that do not have a room in this set are omitted
     * @param lights Devices that are already contained in this scene
     * @param building  The Building containing the data
     */
    public void initializeSelection(HashSet<Integer> selectedRoomSet, HashMap<LightBase, Integer> lights, Building building) {
        // The old state must be cleared and originalLights refilled before addRoomsFromFloor
        // builds any LightSelectionInfo.
        hasBeenSetSet.clear();
        dirtySet.clear();
        originalLights.clear();
        allSelectionList.clear();
        lightSelectionMap.clear();
        
        allSelectionList.add(allSelectionInfo);
        if (lights != null){
            originalLights.putAll(lights);
        }

        int n = building.numChildren();
        
        for(int i = 0; i < n; ++i) {
            Floor floor = (Floor) building.childAt(i);

            // Floor infos have a null parent, so verifyParentState stops at the floor. The All row
            // changes only through checkAllSelect.
            LocationSelectionInfo info = new LocationSelectionInfo(null, floor);

            int startCount = allSelectionList.size();
            
            info.isSelected = addRoomsFromFloor(info, selectedRoomSet);

            int endCount = allSelectionList.size();

            // The startCount != endCount check is in place so that we don't add floors that contain no lights
            // to the selectionList array.
            if(n > 1 && startCount != endCount) {
                allSelectionList.add(startCount, info);
            }
        }
        
        checkAllSelect();
        // Makes the initial state the baseline, so isDirty is false right after initialization.
        clearDirtyState();
    }
    
}
