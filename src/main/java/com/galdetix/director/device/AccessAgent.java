/*
 * Keeps the lock and hide flags of the access agent and asks the controller for them.
 * getUpdatedInfo and verifyCode both go through sendAccessInfo, which builds a command for this
 * device's id, adds a CODE parameter when a code is given, and hands the command and the listener
 * to the director. Each lock or hide getter reports its flag only while the agent is active: with
 * the active flag false every lock reads off and rooms read enabled, whatever the stored flags
 * are.
 */
package com.galdetix.director.device;

import com.galdetix.director.command.CommandFactory;
import com.galdetix.director.command.GetAccessInfoCommand;

/**
 * The controller's access agent: which parts of the app are locked behind a code or hidden. Its
 * state comes in GET_ACCESS_INFO replies (AccessAgentParser sets it); a code is checked by
 * sending it along, and the reply's is_valid grants or refuses access.
 */
public class AccessAgent extends DirectorDevice {

    /**
     * This is the callback passed to verifyCode; it hears the outcome of one code check.
     */
    public interface AccessAgentListener {
        void onAccessGranted(AccessAgent agent);

        void onAccessRefused(AccessAgent agent);
    }

    private boolean _hideDigits;
    private boolean _isActive;
    private boolean _homeLocked;
    private boolean _backLocked;
    /**
     * Rooms start enabled, while every other flag starts false, so before any reply arrives
     * nothing is locked or hidden.
     */
    private boolean _roomsEnabled = true;
    private boolean _roomsLocked;
    private boolean _intercomLocked;
    private boolean _settingsLocked;
    private boolean _moreHidden;
    private boolean _moreLocked;
    private boolean _editLightScenesHidden;
    private boolean _editLightScenesLocked;
    private boolean _favoritesHidden;
    private boolean _favoritesLocked;

    @Override
    public DeviceType getDeviceType() {
        return DeviceType.accessAgentDeviceType;
    }

    @Override
    public void getUpdatedInfo() {
        super.getUpdatedInfo();
        // A null code and listener make this a plain request for the agent's state, not a code
        // check.
        sendAccessInfo(null, null);
    }

    /**
     * Asks the agent whether the code opens what is locked; the listener hears the answer.
     */
    public boolean verifyCode(String code, AccessAgentListener listener) {
        return sendAccessInfo(code, listener);
    }

    private boolean sendAccessInfo(String code, AccessAgentListener listener) {
        // Without a director, nothing is sent and false is returned.
        if (_director == null) {
            return false;
        }
        GetAccessInfoCommand command = CommandFactory.GetAccessInfoProvider.get();
        command.setCommand("GET_ACCESS_INFO");
        command.setDeviceOrRoomID(getId());
        if (code != null) {
            // The code goes as a static STRING parameter named CODE.
            command.setExtraParameters("<param><name>CODE</name><value type=\"STRING\"><static>" + code + "</static></value></param>");
        }
        command.setListener(listener);
        // The result is what the director's sendCommand returns; whether the code is valid is not
        // known here and comes through the listener.
        return _director.sendCommand(command);
    }

    /**
     * Unlike the lock and hide getters, this one does not depend on the active flag.
     */
    public boolean getHideDigits() {
        return _hideDigits;
    }

    public void setHideDigits(boolean hideDigits) {
        _hideDigits = hideDigits;
    }

    public void setIsActive(boolean isActive) {
        _isActive = isActive;
    }

    /**
     * Both flags must be true for this to read locked; a stored true on an inactive agent reads
     * false.
     */
    public boolean getHomeLocked() {
        return _isActive && _homeLocked;
    }

    public void setHomeLocked(boolean locked) {
        _homeLocked = locked;
    }

    public boolean getBackLocked() {
        return _isActive && _backLocked;
    }

    public void setBackLocked(boolean locked) {
        _backLocked = locked;
    }

    /**
     * The logic is inverted here: this reads true whenever the agent is inactive, and false only
     * when an active agent has rooms disabled.
     */
    public boolean getRoomsEnabled() {
        return !_isActive || _roomsEnabled;
    }

    public void setRoomsEnabled(boolean enabled) {
        _roomsEnabled = enabled;
    }

    public boolean getRoomsLocked() {
        return _isActive && _roomsLocked;
    }

    public void setRoomsLocked(boolean locked) {
        _roomsLocked = locked;
    }

    public void setIntercomLocked(boolean locked) {
        _intercomLocked = locked;
    }

    public boolean getSettingsLocked() {
        return _isActive && _settingsLocked;
    }

    public void setSettingsLocked(boolean locked) {
        _settingsLocked = locked;
    }

    public boolean getMoreHidden() {
        return _isActive && _moreHidden;
    }

    public void setMoreHidden(boolean hidden) {
        _moreHidden = hidden;
    }

    public void setMoreLocked(boolean locked) {
        _moreLocked = locked;
    }

    public boolean getEditLightScenesHidden() {
        return _isActive && _editLightScenesHidden;
    }

    public void setEditLightScenesHidden(boolean hidden) {
        _editLightScenesHidden = hidden;
    }

    public boolean getEditLightScenesLocked() {
        return _isActive && _editLightScenesLocked;
    }

    public void setEditLightScenesLocked(boolean locked) {
        _editLightScenesLocked = locked;
    }

    public void setFavoritesHidden(boolean hidden) {
        _favoritesHidden = hidden;
    }

    public void setFavoritesLocked(boolean locked) {
        _favoritesLocked = locked;
    }
}
