/*
 * A TV device that tracks its power state from variable 1000 and toggles it with ON and OFF
 * commands. getUpdatedInfo requests that variable, onVariableChanged takes it to update _isPowerOn
 * and passes every other variable to the base class, and togglePower picks its command from the
 * stored state.
 */
package com.galdetix.director.device;

import com.galdetix.director.data.Variable;
import com.galdetix.util.BooleanUtil;
import com.galdetix.util.Ln;

import java.util.ArrayList;

public class TV extends DirectorAVDevice implements TransportDevice {
    // CLASS CONSTANTS
    private static final int VARIABLE_POWER = 1000;
    // private PROPERTIES
    private boolean _isPowerOn = false;

    @Override
    public ArrayList<String> getDefaultDashboardTransports() {
        // List order is display order: channel down, channel label, channel up.
        ArrayList<String> transports = new ArrayList<>();
        transports.add(TransportDevice.TRANSPORT_BUTTON_DOWN);
        transports.add(TransportDevice.TRANSPORT_LABEL_CHANNEL);
        transports.add(TransportDevice.TRANSPORT_BUTTON_UP);
        return transports;
    }

    // OVERRIDDEN PROPERTIES
    @Override
    public DeviceType getDeviceType() {
        return DeviceType.tvDeviceType;
    }

    @Override
    public void getUpdatedInfo() {
        super.getUpdatedInfo();
        getVariable(VARIABLE_POWER);
    }

    public boolean isPowerOn() {
        return _isPowerOn;
    }

    @Override
    public void onVariableChanged(Variable variable, boolean sendToUI) {
        if (variable == null) {
            return;
        }

        try {
            if (variable.getId() == VARIABLE_POWER) {
                // The power variable is handled here only and is not passed to super.
                _isPowerOn = BooleanUtil.parseBoolean(variable.getValue());
            } else {
                super.onVariableChanged(variable, sendToUI);
            }
        } catch (Exception e) {
            Ln.e(e);
        }
    }

    /**
     * Decides from the last reported state: on sends OFF, otherwise ON, which includes the time
     * before any power variable arrives, since _isPowerOn starts false.
     */
    public boolean togglePower() {
        try {
            if (isPowerOn()) {
                return sendCommand("OFF", true, false);
            } else {
                return sendCommand("ON", true, false);
            }
        } catch (Exception e) {
            Ln.e(e);
        }

        return false;
    }

    @Override
    public String getDefaultDisplayIconName() {
        return "watch_btnico_tv";
    }

}
