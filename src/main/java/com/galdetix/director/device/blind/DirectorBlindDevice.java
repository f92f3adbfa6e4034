/*
 * Provides a basic open/close shade with no level support. Commands go out as named strings whose
 * form depends on whether the control is "blindv2", and the level, grouping and neighbour getters
 * return 0, false or null. Subclasses set the stop, level-support and moving flags through the
 * protected setters, and a can_stop capability sets the stop flag in the same way.
 */
package com.galdetix.director.device.blind;

import com.galdetix.director.device.Device;
import com.galdetix.director.device.DirectorDevice;
import com.galdetix.util.BooleanUtil;

import java.util.List;

public class DirectorBlindDevice extends DirectorDevice implements BlindDevice {
    private boolean _canStop = false;
    private boolean _hasLevelSupport = false;
    private boolean _isMoving = false;
    /**
     * Set by setControl; when true, it selects the BLINDS_* command names instead of UP, DOWN,
     * STOP and TOGGLE.
     */
    private boolean _isV2 = false;

    @Override
    public void addCapability(String name, String value) {
        // Passes every capability to the superclass first. Only can_stop or can_stop_blinds,
        // parsed with BooleanUtil, change _canStop, and a later value replaces an earlier one.
        super.addCapability(name, value);
        if (name.equals("can_stop") || name.equals("can_stop_blinds")) {
            _canStop = BooleanUtil.parseBoolean(value);
        }
    }

    @Override
    public boolean down() {
        return sendCommand(_isV2 ? "BLINDS_CLOSE" : "DOWN");
    }

    @Override
    public boolean getCanStop() {
        return _canStop;
    }

    @Override
    public List<BlindDevice> getBlindGroup() {
        return null;
    }

    @BlindDeviceType
    @Override
    public int getBlindType() {
        return SHADE_TYPE;
    }

    @Override
    public int getLevel() {
        return 0;
    }

    @Override
    public boolean getLevelDiscrete() {
        return false;
    }

    @Override
    public DeviceType getDeviceType() {
        return Device.DeviceType.blindsDeviceType;
    }

    @Override
    public boolean getHasLevelSupport() {
        return _hasLevelSupport;
    }

    @Override
    public int getLevelPrevious() {
        return 0;
    }

    @Override
    public int getLevelTarget() {
        return 0;
    }

    @Override
    public BlindLevels getLevels() {
        return null;
    }

    @Override
    public boolean getIsMoving() {
        return _isMoving;
    }

    @BlindMovementType
    @Override
    public int getMovementType() {
        return OPEN_CLOSE_MOVEMENT;
    }

    @Override
    public BlindDevice getNextBlind() {
        return null;
    }

    @Override
    public BlindDevice getPreviousBlind() {
        return null;
    }

    @Override
    public int getRampRate() {
        return 0;
    }

    @Override
    public BlindDevice getSecondaryBlind() {
        return null;
    }

    @Override
    public int getTimeElapsed() {
        return 0;
    }

    @Override
    public boolean isBlindType(@BlindDeviceType int type) {
        return type == SHADE_TYPE;
    }

    @Override
    public boolean isMovementType(@BlindMovementType int type) {
        return type == OPEN_CLOSE_MOVEMENT;
    }

    @Override
    public boolean registerForEvents() {
        return true;
    }

    @Override
    public boolean sendCommand(String command) {
        // Every command from this class goes through this overload, which fills the remaining
        // arguments with true, false and null.
        return sendCommand(command, true, false, null);
    }

    protected void setCanStop(boolean canStop) {
        _canStop = canStop;
    }

    @Override
    public void setControl(String feature) {
        super.setControl(feature);
        // The comparison is exact and case-sensitive, so any other control string keeps the older
        // command names.
        _isV2 = _control.equals("blindv2");
    }

    protected void setHasLevelSupport(boolean value) {
        _hasLevelSupport = value;
    }

    protected void setIsMoving(boolean value) {
        _isMoving = value;
    }

    @Override
    public boolean setLevelTarget(int level) {
        return false;
    }

    @Override
    public boolean stop() {
        return sendCommand(_isV2 ? "BLINDS_STOP" : "STOP");
    }

    @Override
    public boolean toggle() {
        return sendCommand(_isV2 ? "BLINDS_TOGGLE" : "TOGGLE");
    }

    @Override
    public boolean up() {
        return sendCommand(_isV2 ? "BLINDS_OPEN" : "UP");
    }
}
