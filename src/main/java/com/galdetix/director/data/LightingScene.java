/*
 * Holds one lighting scene's ID, name, version, state flags, member loads with their intensities,
 * per-device advanced member data and button colour and hold-rate settings, and turns activate,
 * deactivate and ramp requests into director commands. The version decides the command path:
 * version 1 scenes send asynchronous commands to a fixed scenes device ID, and every other version
 * goes through executeSceneCommand, which sends synchronously to a looked-up system component.
 * Incoming variable data flows through onDataToUI, which updates fields, fires the registered
 * listener with change-property bits and writes changed columns to the lighting_scenes row matched
 * by ID. toValues and toPartialValues build rows for that same table from the column-name
 * constants. Command methods return false when no director is injected, while getLoadAt and
 * getLoadWithId call the director directly and need it set.
 */
package com.galdetix.director.data;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.galdetix.director.Control4;
import com.galdetix.director.Control4Director;
import com.galdetix.director.command.CommandFactory;
import com.galdetix.director.command.SendToDeviceCommand;
import com.galdetix.director.device.LightBase;
import com.galdetix.util.Ln;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * This class contains data for a lighting scene, including its ID, Name, the
 * loads it includes, and their relative intensities.
 */
public class LightingScene {
   /**
    * Callback for property changes; the int argument is a bitmask of CHANGE_PROPERTY_* values, for
    * example 7 (1|2|4) from setProperties.
    */
   public interface OnSceneUpdateListener {
      void onSceneUpdated(LightingScene scene, int p2UpdateFlag);
   }

    /**
     * Table and column names shared by toValues, toPartialValues and the update in onDataToUI, so
     * renaming one changes every read and write of that column.
     */
    public static final String TABLE_NAME = "lighting_scenes";
    public static final String NAME = "name";
    public static final String LIGHTING_SCENE_ID = "lighting_scene_id";
    public static final String VERSION = "version";
    public static final String TOGGLE_ID = "toggle_id";
    public static final String IS_ACTIVE = "is_active";
    public static final String SCENE_RAMPABLE = "scene_rampable";

    /**
     * Only V1 is tested explicitly, so activateScene and deactivateScene send any value other than
     * 1, not just 2, down the newer command path.
     */
    public static final int LIGHTING_SCENE_V1 = 1;
    public static final int LIGHTING_SCENE_V2 = 2;

    /**
     * Each value is a separate bit so several can be OR-ed into one listener call; ALL sets the
     * low eight bits and so covers all five.
     */
    public static final int CHANGE_PROPERTY_NAME = 1;
    public static final int CHANGE_PROPERTY_ACTIVE = 2;
    public static final int CHANGE_PROPERTY_RAMP_CAPABLE = 4;
    public static final int CHANGE_PROPERTY_FULL_ON_STATE = 8;
    public static final int CHANGE_PROPERTY_FULL_OFF_STATE = 16;
    public static final int CHANGE_PROPERTY_ALL = 0xFF;

   /**
    * Single listener slot; setOnSceneUpdateListener replaces it, and null turns notifyChanged into
    * a no-op.
    */
   private OnSceneUpdateListener mListener;

    /**
     * Non-static inner class, so every instance needs an enclosing LightingScene, which is why the
     * static factory below creates a throwaway scene. Delay, rate and level all start at 0.
     */
    public class AdvancedSceneMemberElement {
        private Integer delay = 0;
        private Integer rate = 0;
        private Integer level = 0;

        public void setDelay(Integer value) {
           delay = value;
        }

        public void setRate(Integer value) {
           rate = value;
        }

        public void setLevel(Integer value) {
           level = value;
        }

        public Integer getDelay() {
           return delay;
        }

        public Integer getRate() {
           return rate;
        }

        public Integer getLevel() {
              return level;
        }
    }

    /**
     * One device entry of an advanced scene; the numeric fields start at -1 and the element list
     * is created in the constructor, so the list methods never meet a null list.
     */
    public class AdvancedSceneMember {
        private Integer deviceId = -1;
        private Integer trackMode = -1; 
        private Integer trackLevel = -1;
        private Boolean isFlash = false;
        private Boolean ignoreRamp = false;
        private ArrayList<AdvancedSceneMemberElement> allElements;

       public void setDeviceId(Integer value) {
           deviceId = value;
           }

        public void setTrackMode(Integer value) {
           trackMode = value;
        }
 
        public void setTrackLevel(Integer value) {
           trackLevel = value;
        }

        public void setIsFlash(Boolean value) {
           isFlash = value;
        }

        public void setIgnoreRamp(Boolean value) {
           ignoreRamp = value;
        }

        public Integer getDeviceId() {
           return deviceId;
        }

        public Integer getTrackMode() {
           return trackMode;
        }

        public Integer getTrackLevel() {
           return trackLevel;
        }
        
        public Boolean getIsFlash() {
         return isFlash;
        }

        public Boolean getIgnoreRamp() {
           return ignoreRamp;
        }

        public void addElement(AdvancedSceneMemberElement element) {
            allElements.add(element);
        }
    
        /**
         * An index at or past the end returns null instead of throwing.
         */
        public AdvancedSceneMemberElement getAtIndex(Integer index) {
            if(index < allElements.size()) {
               return allElements.get(index);
            }
            return null;
        }
    
        /**
         * Inserts at position when it lies inside the list, else appends; with three elements,
         * position 1 shifts the old items 1 and 2 to 2 and 3, while position 5 appends as item 3.
         */
        public void putElement(Integer index, AdvancedSceneMemberElement element, int position) {
            if(position < allElements.size()) {
                allElements.add(position,element);
            } else {
                allElements.add(element);
            }
        }
    
        public void removeElement(AdvancedSceneMemberElement element) {
            // The element class does not override equals, so this removes only the same object, at
            // its first occurrence.
            allElements.remove(element);
        }
    
        public void removeElementAtIndex(Integer index) {
         // Remove by position, not by object equality
         if (index != null && index >= 0 && index < allElements.size()) {
             // Unboxing selects ArrayList.remove(int); passing the Integer object would select
             // remove(Object) and match nothing, since the list holds elements, not Integers.
             allElements.remove(index.intValue());
         }
        }
    
        public void clearAllElements() {
          allElements.clear();
        }
    
        public Integer getTotalElements() {
        return allElements.size();
        }
    
        public AdvancedSceneMember() {
          allElements = new ArrayList<AdvancedSceneMemberElement>();
        }

    }
    
    
    /**
     * Advanced members stored by an Integer key and also reachable by position through elementAt.
     */
    private HashIndex<Integer, AdvancedSceneMember> allMembers = new HashIndex<Integer, AdvancedSceneMember>();
    
    public void addAdvancedSceneMember(Integer key, AdvancedSceneMember element) {
        allMembers.put(key, element);
    }
    
    public AdvancedSceneMember getElementAtIndex(Integer index) {
        return allMembers.elementAt(index);
    }
    
    public AdvancedSceneMember getElementByDeviceId(Integer index) {
        // Unboxes the argument before the lookup, so a null argument throws NullPointerException
        // here.
        return allMembers.get(index.intValue());
    }
    
    public void removeAdvancedSceneMember(Integer index) {
        allMembers.remove(index);
    }
    
    public void clearAllAdvancedSceneMembers() {
        allMembers.clear();
    }
    
    public Integer getTotalAdvancedSceneMembers() {
        return allMembers.size();
    }
    
    
    /**
     * Sentinel meaning no toggle ID; both constructors start with it and hasToggleId compares
     * against it.
     */
    private static final int DEFAULT_TOGGLE_ID = 0x10000;

    /**
     * Filled only by Guice member injection; until then command methods return false and the load
     * lookups that use the project throw.
     */
    @Inject
    protected Control4Director _director;
    protected String _name;
    protected int _id;

    private int _toggleId;

    private int _version;

    private boolean _active;

    private boolean _rampCapable;

    private boolean _fullOn;

    private boolean _fullOff;

    /**
     * Ordered load IDs without duplicates, created lazily by addLoad, clearLoads, getLoadIds and
     * getNumLoads.
     */
    private ArrayList<Integer> _loads;

    /**
     * Load ID to intensity; a load missing here reads as intensity 0.
     */
    private HashMap<Integer, Integer> _intensities;

    private Integer trackMode = 0;
    
    /**
     * Colour strings are stored and returned as given; null means none has been set.
     */
    private String topActiveColor = null;
    private String topInactiveColor = null;
    private String btmActiveColor = null;
    private String btmInactiveColor = null;
    private String toggleActiveColor = null;
    private String toggleInactiveColor = null;
    
    public void setTopActiveColor(String value) {
       topActiveColor = value;
    }
    
    public void setTopInactiveColor(String value) {
       topInactiveColor = value;
    }
    
    public void setBtmActiveColor(String value) {
       btmActiveColor = value;
    }
    
    public void setBtmInactiveColor(String value) {
       btmInactiveColor = value;
    }
    
    public void setToggleActiveColor(String value) {
       toggleActiveColor = value;
    }
    
    public void setToggleInactiveColor(String value) {
       toggleInactiveColor = value;
    }
    
    public String getTopActiveColor() {
      return topActiveColor;
   }
   
   public String getTopInactiveColor() {
      return topInactiveColor;
   }
   
   public String getBtmActiveColor() {
      return btmActiveColor;
   }
   
   public String getBtmInactiveColor() {
      return btmInactiveColor;
   }
   
   public String getToggleActiveColor() {
      return toggleActiveColor;
   }
   
   public String getToggleInactiveColor() {
      return toggleInactiveColor;
   }
    
    /**
     * Hold rates start at 0 and are only stored and returned.
     */
    private Integer holdRateUp = 0;
    private Integer holdRateDown = 0;
    
    public void setTrackMode(Integer value) {
       trackMode = value;
    }
    
    public void setHoldRateUp(Integer value) {
       holdRateUp = value;
    }
    
    public void setHoldRateDown(Integer value) {
       holdRateDown = value;
    }
    
    public Integer getTrackMode() {
       return trackMode;
    }
    
    public Integer getHoldRateUp() {
       return holdRateUp;
    }
    
    public Integer getHoldRateDown() {
       return holdRateDown;
    }

    /**
     * A default scene has ID -1, a null name, version 1 and the no-toggle sentinel; both load
     * collections stay null until first used.
     */
    public LightingScene() {
        _name = null;
        _id = -1;
        _version = LIGHTING_SCENE_V1;
        _toggleId = DEFAULT_TOGGLE_ID;
        _fullOn = false;
        _fullOff = false;
        _active = false;
        _rampCapable = false;
    }

    /**
     * Delegates with version 1.
     */
    public LightingScene(int id, String name) {
        this(id, name, LIGHTING_SCENE_V1);
    }

    public LightingScene(int id, String name, int version) {
        _id = id;
        _name = name;
        _version = version;
        _toggleId = DEFAULT_TOGGLE_ID;
        _fullOn = false;
        _fullOff = false;
        _active = false;
        _rampCapable = false;
    }

    /**
     * Shared by every non-V1 command: finds the system component by a fixed control name, wraps
     * the scene ID in an INT parameter block and sends it to that component's ID. Any exception,
     * such as a NullPointerException from a null project or component, is logged and reported as
     * false.
     */
    private boolean executeSceneCommand(String commandName) {
        try {
            if (_director != null) {
                String componentName = "control4_agent_adv_lighting";
                DirectorProject project = _director.getProject();
                SystemComponent component = project.systemComponentWithControl(componentName);
                // For scene 12 the parameter block carries 12 inside the static tag.
                String commandXml = "<param><name>SCENE_ID</name><value type=\"INT\"><static>" + getId()
                        + "</static></value></param>";

                SendToDeviceCommand command = CommandFactory.SendToDeviceProvider.get();
                command.setCommand(commandName);
                command.setExtraParameters(commandXml);
                command.setDeviceOrRoomID(component.getComponentId());
                // Sent with async false, unlike the V1 commands, which set it true.
                command.setAsync(false);
                return _director.sendCommand(command);
            }
        } catch (Exception e) {
            Ln.e(e);
        }
        return false;
    }

    /**
     * The inner class needs an enclosing instance, so a fresh scene supplies one; the new member
     * is not added to any scene's allMembers.
     */
    public static AdvancedSceneMember newAdvancedSceneMember() {
       LightingScene tmp = new LightingScene();
       return tmp.new AdvancedSceneMember();
    }
    
    public static AdvancedSceneMemberElement newAdvancedSceneMemberElement() {
         LightingScene tmp = new LightingScene();
         return tmp.new AdvancedSceneMemberElement();
      }
    
    
    /**
     * Any version other than V1, including unknown values, takes the V2 path.
     */
    public boolean activateScene() {

        if (getVersion() == LIGHTING_SCENE_V1) {
            return activateV1Scene();
        } else {
            return activateV2Scene();
        }
    }

    /**
     * Sends EXECUTE_SCENE asynchronously to the fixed scenes device ID rather than a looked-up
     * component; returns false with no director or on any exception.
     */
    protected boolean activateV1Scene() {
        try {
            if (_director != null) {
                String commandXml = "<param><name>SCENE_ID</name><value type=\"INT\"><static>" + getId()
                        + "</static></value></param>";

                SendToDeviceCommand command = CommandFactory.SendToDeviceProvider.get();
                command.setCommand("EXECUTE_SCENE");
                command.setExtraParameters(commandXml);
                command.setDeviceOrRoomID(Control4.LightingScenes_ID);
                command.setAsync(true);
                return _director.sendCommand(command);
            }
        } catch (Exception e) {
            Ln.e(e);
        }

        return false;
    }

    protected boolean activateV2Scene() {
        String activateCommand = "ACTIVATE_SCENE";

        // With a toggle ID set, activating an already active scene sends DEACTIVATE_SCENE, so
        // repeated calls toggle; without a toggle ID it always sends ACTIVATE_SCENE.
        if (_active && hasToggleId()) {
            activateCommand = "DEACTIVATE_SCENE";
        }

        return executeSceneCommand(activateCommand);
    }

    /**
     * Re-adding a load updates its intensity but keeps its first position; addLoad(5, 50) then
     * addLoad(5, 80) leaves one entry for 5 with intensity 80.
     */
    public void addLoad(int loadId, int intensity) {
        if (_intensities == null) {
            _intensities = new HashMap<Integer, Integer>();
        }
        if (_loads == null) {
            _loads = new ArrayList<Integer>();
        }
        _intensities.put(loadId, intensity);
        if (!_loads.contains(loadId)) {
            _loads.add(loadId);
        }
    }

    /**
     * Empties both collections, creating them when absent, so later reads find empty collections
     * rather than null.
     */
    public void clearLoads() {
        if (_intensities == null) {
            _intensities = new HashMap<Integer, Integer>();
        } else {
            _intensities.clear();
        }

        if (_loads == null) {
            _loads = new ArrayList<Integer>();
        } else {
            _loads.clear();
        }
    }

    /**
     * Same version split as activateScene.
     */
    public boolean deactivateScene() {

        if (getVersion() == LIGHTING_SCENE_V1) {
            return deactivateV1Scene();
        } else {
            return deactivateV2Scene();
        }
    }

    /**
     * Turn-off for V1 sends EXECUTE_OFF_SCENE asynchronously to the fixed scenes device ID.
     */
    protected boolean deactivateV1Scene() {

        try {
            if (_director != null) {
                String commandXml = "<param><name>SCENE_ID</name><value type=\"INT\"><static>" + getId()
                        + "</static></value></param>";

                SendToDeviceCommand command = CommandFactory.SendToDeviceProvider.get();
                command.setCommand("EXECUTE_OFF_SCENE");
                command.setExtraParameters(commandXml);
                command.setDeviceOrRoomID(Control4.LightingScenes_ID);
                command.setAsync(true);
                return _director.sendCommand(command);
            }
        } catch (Exception e) {
            Ln.e(e);
        }
        return false;
    }

    protected boolean deactivateV2Scene() {
        return executeSceneCommand("DEACTIVATE_SCENE");
    }

    public boolean getActive() {
        return _active;
    }

    public int getId() {
        return _id;
    }

    /**
     * Maps the position to an ID and asks the project for that light; an out-of-range index yields
     * ID -1, which is passed to lightWithID unchanged.
     */
    public LightBase getLoadAt(int index) {
        int id = getLoadIdAt(index);
        DirectorProject project = _director.getProject();
        return project.lightWithID(id);
    }

    public int getLoadIdAt(int index) {
        // An out-of-range index returns -1 rather than throwing.
        if ((index >= 0) && (index < _loads.size())) {
            return _loads.get(index);
        }
        return -1;
    }

    public ArrayList<Integer> getLoadIds() {
        if (_loads == null) {
            _loads = new ArrayList<Integer>();
        }
        // Returns a shallow copy, so callers can reorder or trim it without changing the scene's
        // own list.
        return (ArrayList<Integer>) _loads.clone();
    }

    public int getLoadIntensityAt(int index) {
        int id = getLoadIdAt(index);
        return getLoadIntensityWithId(id);
    }

    /**
     * A missing ID gives 0; getLoadIntensityAt with a bad index looks up -1 and so gets 0 unless
     * load -1 was added.
     */
    public int getLoadIntensityWithId(int id) {
        if (_intensities == null) {
            _intensities = new HashMap<Integer, Integer>();
        }

        if (_intensities.containsKey(id)) {
            return _intensities.get(id);
        }
        return 0;
    }

    /**
     * Loads not in this scene give null without a light lookup, but the project is fetched first,
     * so the director is needed even then.
     */
    public LightBase getLoadWithId(int id) {
        DirectorProject project = _director.getProject();
        LightBase value = null;

        if (hasLoadWithId(id)) {
            value = project.lightWithID(id);
        }
        return value;
    }

    public String getName() {
        return _name;
    }

    public int getNumLoads() {
        if (_loads == null) {
            _loads = new ArrayList<Integer>();
        }
        return _loads.size();
    }

    public boolean getRampCapable() {
        return _rampCapable;
    }

    public int getToggleId() {
        return _toggleId;
    }

    public int getVersion() {
        return _version;
    }

    public boolean hasLoadWithId(int id) {
        return _loads.contains(id);
    }

    /**
     * True once setToggleId or setProperties stores any value other than the sentinel.
     */
    public boolean hasToggleId() {
        return (_toggleId != DEFAULT_TOGGLE_ID);
    }

    public boolean isFullOff() {
        return _fullOff;
    }

    public boolean isFullOn() {
        return _fullOn;
    }

    public boolean isV2Scene() {
        return (_version == LIGHTING_SCENE_V2);
    }
    
   /**
    * The flag may combine several bits; with no listener nothing happens.
    */
   protected void notifyChanged(int flag) {
      if (mListener != null) {
         mListener.onSceneUpdated(this, flag);      
      }
   }
    
   /**
    * Reads five XML tags; a missing or empty tag leaves its field unchanged. Name, active and
    * ramp-capable also go to the database, while full on and full off only change memory and
    * notify. Any exception ends processing silently, leaving fields set before it changed.
    */
   public void onDataToUI(Variable dataItem, SQLiteDatabase db) {
      if (dataItem == null) {
          return;
      }

  try {
      String name = dataItem.getXMLTagValue("name");
      String active = dataItem.getXMLTagValue("active");
      String ramp_capable = dataItem.getXMLTagValue("ramp_capable");
      String full_on = dataItem.getXMLTagValue("full_on");
      String full_off = dataItem.getXMLTagValue("full_off");
      ContentValues valuesToUpdate = new ContentValues(5);

      if (!TextUtils.isEmpty(name)) {
          // Got new scene name
          setName(name);
          valuesToUpdate.put(LightingScene.NAME, name);
          // Notified here because setName itself does not notify, unlike the other setters used
          // below.
          notifyChanged(CHANGE_PROPERTY_NAME);
      }

      if (!TextUtils.isEmpty(active)) {
          // Boolean.valueOf gives true only for the text true in any letter case; any other text,
          // such as 1, becomes false.
          Boolean value = Boolean.valueOf(active);
          valuesToUpdate.put(LightingScene.IS_ACTIVE, value);
          setActive(value);
      }

      if (!TextUtils.isEmpty(ramp_capable)) {
          Boolean value = Boolean.valueOf(ramp_capable);
          valuesToUpdate.put(LightingScene.SCENE_RAMPABLE, value);
          setRampCapable(value);
      }

      if (!TextUtils.isEmpty(full_on)) {
          Boolean value = Boolean.valueOf(full_on);
          setIsFullOn(value);
      }

      if (!TextUtils.isEmpty(full_off)) {
          Boolean value = Boolean.valueOf(full_off);
          setIsFullOff(value);
      }

      // Writes only when a stored column changed; full on and full off never count toward this.
      if (valuesToUpdate.size() > 0) {
          // The row is matched by the scene's current ID.
          String whereClause = new String(LightingScene.LIGHTING_SCENE_ID + "=?");
          String[] whereArgs = { Integer.toString(getId()) };
          if (db != null) {
              // Locks on the database object so updates from scenes sharing one instance run one
              // at a time.
              synchronized (db) {
                  db.update(LightingScene.TABLE_NAME, valuesToUpdate, whereClause, whereArgs);
              }
          }
      }
  }
  catch (Exception e) {
  }
    }
    
    public void onVariableChanged(Variable variable, boolean activeRoom) {
    }
    
    /**
     * Ramp commands always use the component path, whatever the version.
     */
    public boolean rampSceneDown() {
        return executeSceneCommand("RAMP_SCENE_DOWN");
}

    public boolean rampSceneUp() {
        return executeSceneCommand("RAMP_SCENE_UP");
    }

    /**
     * Notifies on every call, even when the value is unchanged.
     */
    public void setActive(boolean active) {
        _active = active;
        notifyChanged(CHANGE_PROPERTY_ACTIVE);
    }

    public void setId(int id) {
        _id = id;
    }

    public void setIsFullOff(boolean fullOff) {
        _fullOff = fullOff;
        notifyChanged(CHANGE_PROPERTY_FULL_OFF_STATE);
    }

    public void setIsFullOn(boolean fullOn) {
        _fullOn = fullOn;
        notifyChanged(CHANGE_PROPERTY_FULL_ON_STATE);
    }

    /**
     * No notification here; onDataToUI sends the name notification itself.
     */
    public void setName(String name) {
        _name = name;
    }

    public void setOnSceneUpdateListener(OnSceneUpdateListener l) {
        mListener = l;
    }

    /**
     * One notification carries three bits, value 7; version and toggle ID change without any
     * notification.
     */
    public void setProperties(String name, int version, int toggleId, boolean active, boolean rampCapable) {
        _name = name;
        _version = version;
        _toggleId = toggleId;
        _active = active;
        _rampCapable = rampCapable;
        notifyChanged(CHANGE_PROPERTY_NAME | CHANGE_PROPERTY_ACTIVE | CHANGE_PROPERTY_RAMP_CAPABLE);
    }

    public void setRampCapable(boolean capable) {
        _rampCapable = capable;
        notifyChanged(CHANGE_PROPERTY_RAMP_CAPABLE);
    }

    public void setToggleId(int toggleId) {
        _toggleId = toggleId;
    }

    public void setVersion(int version) {
        _version = version;
    }

    public boolean stopRampScene() {
       return executeSceneCommand("STOP_RAMP_SCENE");
    }

    /**
     * Row holding only ID, name and version, leaving the toggle, active and ramp columns out.
     */
    public ContentValues toPartialValues() {
        ContentValues values = new ContentValues();
        values.put(LIGHTING_SCENE_ID, _id);
        values.put(NAME, _name);
        values.put(VERSION, _version);
        return values;
    }

    /**
     * Full six-column row; the booleans go through the Boolean put of ContentValues.
     */
    public ContentValues toValues() {
        ContentValues values = new ContentValues();
        values.put(LIGHTING_SCENE_ID, _id);
        values.put(NAME, _name);
        values.put(VERSION, _version);
        values.put(TOGGLE_ID, _toggleId);
        values.put(IS_ACTIVE, _active);
        values.put(SCENE_RAMPABLE, _rampCapable);
        return values;
    }
}
