/*
 * Holds the goodnight minute for a hospitality scene, along with a saved "initial" copy of it and
 * the time it last changed. Enabling the scene and setting the minute both refresh the copy and
 * the timestamp from the current minute.
 */
package com.galdetix.director.device.hospitality;

import com.galdetix.director.Control4Director;

public class GoodnightScene extends WakeupGoodnightSceneBase {

    private int             _initialMinute;
    private long            _lastMinuteUpdateTimeMillis;

    public GoodnightScene(int time, boolean enabled, Control4Director director) {
        super(time, enabled, director);
    }

    /**
     * Runs before the superclass call in setSceneEnabled, so isSceneEnabled still gives the state
     * from before the call. Only a change from disabled to enabled copies _min and stamps the
     * time.
     */
    private void ifSceneToggledOnUpdateInitialMinute(boolean charging) {
        if (charging && !isSceneEnabled()) {
            _lastMinuteUpdateTimeMillis = System.currentTimeMillis();
            _initialMinute = _min;
        }
    }

    public int getGoodnightMin() {
        return _min;
    }

    public int getInitialGoodnightMin() {
        return _initialMinute;
    }

    public long getLastGoodnightMinUpdateTime() {
        return _lastMinuteUpdateTimeMillis;
    }

    /**
     * Accepts 0 to 60 inclusive and ignores a value equal to the current one. For example, with
     * _min at 30, 45 updates both minutes and the timestamp and calls sendUpdate, while 30, -1 or
     * 61 leave everything as it was.
     */
    public void setGoodnightMin(int minute) {
        if ((minute != _min) && (minute >= 0) && (minute <= 60)) {
            _initialMinute = minute;
            _min = minute;
            _lastMinuteUpdateTimeMillis = System.currentTimeMillis();
            // inform controller
            sendUpdate();
        }
    }

    /**
     * Unlike setGoodnightMin, this setter and the timestamp setter below do no range check and do
     * not call sendUpdate.
     */
    public void setInitialGoodnightMin(int minute) {
        _initialMinute = minute;
    }

    public void setLastGoodnightMinUpdateTime(long time) {
        _lastMinuteUpdateTimeMillis = time;
    }

    @Override
    public void setSceneEnabled(boolean enabled, boolean force) {
        ifSceneToggledOnUpdateInitialMinute(enabled);
        super.setSceneEnabled(enabled, force);
    }

}
