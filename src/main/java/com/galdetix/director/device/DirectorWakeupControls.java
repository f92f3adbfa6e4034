/*
 * Front end for the controller's wakeup agent: keeps the scenes it offers and each room's setting,
 * and sends schedule changes. Requests go through send, which marks them either asynchronous or
 * expecting a response of a given type. The "getting" marks are set before a request is sent and
 * cleared either at once when the send fails or later through the setters, which then notify a
 * copy of the listener list. The collections are guarded by this object's monitor; the two scene
 * flags are plain fields.
 */
package com.galdetix.director.device;

import com.galdetix.director.Control4;
import com.galdetix.director.command.CommandFactory;
import com.galdetix.director.command.SendToDeviceCommand;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * The controller's wakeup agent: the wakeup scenes it offers and each room's wakeup setting.
 * Requests go to the agent; GetWakeupScenesParser and GetWakeupSettingsParser fill the replies in
 * and end them with setIsGettingScenes / setIsGettingSettingsForRoom(false), which tells the
 * listeners.
 */
public class DirectorWakeupControls extends DirectorDevice implements WakeupControls {
    private final List<WakeupScene> _scenes = new ArrayList<WakeupScene>();
    private final HashMap<Integer, WakeupSetting> _settings = new HashMap<Integer, WakeupSetting>();
    /**
     * Rooms with a settings request in flight; a room is added before sending and removed on
     * failure or when its reply ends.
     */
    private final HashSet<Integer> _roomsGettingSettings = new HashSet<Integer>();
    /**
     * Rooms whose settings are current; any room missing from this set counts as dirty.
     */
    private final HashSet<Integer> _roomsWithSettings = new HashSet<Integer>();
    private final List<OnWakeupControlsUpdateListener> _listeners = new ArrayList<OnWakeupControlsUpdateListener>();
    private boolean _isGettingScenes = false;
    /**
     * Starts true, so the first getUpdatedInfo fetches the scenes.
     */
    private boolean _isScenesDirty = true;


    @Override
    public DeviceType getDeviceType() {
        return DeviceType.wakeupControlsAgentDeviceType;
    }

    /**
     * A negative responseType means fire-and-forget: the command is async and expects no reply.
     * Zero or more marks the command as expecting that response type. With no director it returns
     * false and nothing is sent.
     */
    private boolean send(String name, String params, int responseType) {
        if (_director == null) {
            return false;
        }
        SendToDeviceCommand command = CommandFactory.SendToDeviceProvider.get();
        command.setCommand(name);
        command.setExtraParameters(params);
        command.setDeviceOrRoomID(getId());
        command.setAsync(responseType < 0);
        if (responseType >= 0) {
            command.setExpectsResponse(true);
            command.setResponseType(responseType);
        }
        return _director.sendCommand(command);
    }

    /**
     * Builds one param element by string concatenation; for example, param("ROOM_ID", "INT", 5)
     * gives a ROOM_ID param of type INT whose static value is 5.
     */
    private static String param(String name, String type, Object value) {
        return "<param><name>" + name + "</name><value type=\"" + type + "\"><static>" + value + "</static></value></param>";
    }

    /**
     * Listeners are called on a copy taken under the lock. A listener can then add or remove
     * itself during notification, and it runs without holding this object's monitor.
     */
    private synchronized List<OnWakeupControlsUpdateListener> listeners() {
        return new ArrayList<OnWakeupControlsUpdateListener>(_listeners);
    }

    @Override
    public synchronized void addOnUpdateListener(OnWakeupControlsUpdateListener listener) {
        if (listener != null && !_listeners.contains(listener)) {
            _listeners.add(listener);
        }
    }

    @Override
    public synchronized void removeOnUpdateListener(OnWakeupControlsUpdateListener listener) {
        _listeners.remove(listener);
    }

    /**
     * Fetches the scenes while they are not known; rooms call this when they register the agent.
     */
    @Override
    public void getUpdatedInfo() {
        super.getUpdatedInfo();
        if (_isScenesDirty) {
            retrieveScenes();
        }
    }

    // Scenes

    @Override
    public boolean retrieveScenes() {
        // A request already in flight counts as sent, so repeated calls don't queue duplicates.
        if (_isGettingScenes) {
            return true;
        }
        _isGettingScenes = true;
        boolean sent = send("GET_SCENARIOS", "", Control4.GetWakeupScenesResponseType);
        // Only a failed send clears it here: the answer may already have cleared it.
        if (!sent) {
            _isGettingScenes = false;
        }
        return sent;
    }

    public synchronized void clearScenes() {
        _scenes.clear();
    }

    public synchronized void addScene(WakeupScene scene) {
        _scenes.add(scene);
    }

    @Override
    public boolean isGettingScenes() {
        return _isGettingScenes;
    }

    /**
     * Only clearing the flag notifies listeners; setting it to true is silent.
     */
    public void setIsGettingScenes(boolean isGetting) {
        _isGettingScenes = isGetting;
        if (!isGetting) {
            for (OnWakeupControlsUpdateListener listener : listeners()) {
                listener.onScenesRetrieved(this);
            }
        }
    }

    @Override
    public boolean isScenesDirty() {
        return _isScenesDirty;
    }

    public void setIsScenesDirty(boolean isDirty) {
        _isScenesDirty = isDirty;
    }

    @Override
    public synchronized int getNumScenes() {
        return _scenes.size();
    }

    @Override
    public synchronized WakeupScene getSceneAt(int index) {
        // An out-of-range index returns null instead of throwing, so the -1 "not found" from
        // getIndexForScene becomes null in getSceneWithId.
        return index >= 0 && index < _scenes.size() ? _scenes.get(index) : null;
    }

    @Override
    public synchronized int getIndexForScene(String sceneId) {
        for (int i = 0; i < _scenes.size(); i++) {
            // Scenes with a null id never match, so a null sceneId finds nothing and gives -1.
            if (_scenes.get(i).id != null && _scenes.get(i).id.equals(sceneId)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public WakeupScene getSceneWithId(String sceneId) {
        return getSceneAt(getIndexForScene(sceneId));
    }

    // Room settings

    @Override
    public boolean retrieveSettingsForRoom(int roomId) {
        synchronized (this) {
            // The check and the mark happen together under the lock. Set.add returns false when
            // the room is already pending, and that second request is skipped but reported as
            // sent.
            if (!_roomsGettingSettings.add(roomId)) {
                return true;
            }
        }
        // Sent outside the lock, so the reply path can take the monitor while the send is under
        // way.
        boolean sent = send("GET_ROOM_SETTINGS", param("ROOM_ID", "INT", roomId), Control4.GetRoomWakeupSettingsResponseType);
        if (!sent) {
            synchronized (this) {
                _roomsGettingSettings.remove(roomId);
            }
        }
        return sent;
    }

    public synchronized void addSettingsForRoom(WakeupSetting settings, int roomId) {
        _settings.put(roomId, settings);
    }

    @Override
    public synchronized WakeupSetting getSettingsForRoom(int roomId) {
        return _settings.get(roomId);
    }

    @Override
    public synchronized boolean isGettingSettingsForRoom(int roomId) {
        return _roomsGettingSettings.contains(roomId);
    }

    /**
     * Setting the flag only records the room. Clearing it removes the room and then notifies
     * listeners outside the lock, with the room id, even if the room wasn't pending.
     */
    public void setIsGettingSettingsForRoom(int roomId, boolean isGetting) {
        synchronized (this) {
            if (isGetting) {
                _roomsGettingSettings.add(roomId);
                return;
            }
            _roomsGettingSettings.remove(roomId);
        }
        for (OnWakeupControlsUpdateListener listener : listeners()) {
            listener.onRoomSettingsRetrieved(this, roomId);
        }
    }

    @Override
    public synchronized boolean isSettingsForRoomDirty(int roomId) {
        // A room stays dirty until setIsSettingsForRoomDirty(roomId, false) records it; clearing
        // the getting flag alone doesn't make it clean.
        return !_roomsWithSettings.contains(roomId);
    }

    public synchronized void setIsSettingsForRoomDirty(int roomId, boolean isDirty) {
        if (isDirty) {
            _roomsWithSettings.remove(roomId);
        } else {
            _roomsWithSettings.add(roomId);
        }
    }

    // Changes

    /**
     * Its caller, WakeupControlsActivity, passes the time, the scene id, the room id and whether
     * the room's wakeup is on, in that order.
     */
    @Override
    public boolean scheduleWakeup(String time, String sceneId, int roomId, boolean isEnabled) {
        // The params are sent as room, scenario, time, enabled; the boolean becomes 1 or 0 in a
        // BOOL param. A response type of -1 makes this and the other changes async with no reply.
        return send("SCHEDULE_WAKEUP", param("ROOM_ID", "INT", roomId) + param("SCENARIO_ID", "STRING", sceneId)
                + param("TIME", "STRING", time) + param("ENABLED", "BOOL", isEnabled ? 1 : 0), -1);
    }

    @Override
    public boolean unscheduleWakeup(int repeatMode) {
        return send("UNSCHEDULE_WAKEUP", param("REPEAT", "INT", repeatMode), -1);
    }

    @Override
    public boolean enableWakeupForRoom(int roomId) {
        return send("ENABLE_WAKEUP", param("ROOM_ID", "INT", roomId), -1);
    }

    @Override
    public boolean disableWakeupForRoom(int roomId) {
        return send("DISABLE_WAKEUP", param("ROOM_ID", "INT", roomId), -1);
    }
}
