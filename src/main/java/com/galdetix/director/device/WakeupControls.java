/*
 * Contract for wakeup scheduling: retrieving the available scenes and each room's wakeup settings,
 * with in-progress and dirty checks for both, then scheduling, unscheduling, enabling or disabling
 * wakeups. Results of retrieval are reported through registered OnWakeupControlsUpdateListener
 * callbacks, one for scenes and one per room id.
 */
package com.galdetix.director.device;

public interface WakeupControls extends Device {
    public void addOnUpdateListener(WakeupControls.OnWakeupControlsUpdateListener inListener);

    public boolean isGettingScenes();

    public boolean isScenesDirty();

    public boolean retrieveScenes();

    public int getNumScenes();

    public WakeupControls.WakeupScene getSceneAt(int index);

    public int getIndexForScene(String inSceneId);

    public WakeupScene getSceneWithId(String inSceneId);

    public boolean isGettingSettingsForRoom(int inRoomId);

    public boolean isSettingsForRoomDirty(int inRoomId);

    public WakeupSetting getSettingsForRoom(int inRoomId);

    public boolean retrieveSettingsForRoom(int inRoomId);

    public boolean scheduleWakeup(String inSceneId, String inTime, int inRepeatMode, boolean inIsEnabled);

    public boolean unscheduleWakeup(int inRepeatMode);

    public boolean enableWakeupForRoom(int inRoomId);

    public boolean disableWakeupForRoom(int inRoomId);

    public void removeOnUpdateListener(WakeupControls.OnWakeupControlsUpdateListener inListener);

    static interface OnWakeupControlsUpdateListener {
        void onScenesRetrieved(WakeupControls inWakeupControls);

        void onRoomSettingsRetrieved(WakeupControls inWakeupControls, int inRoomId);
    }

    /**
     * Plain holder pairing the scene id used by scheduleWakeup with a display name.
     */
    static class WakeupScene {
        public String id;
        public String name;
    }

    static class WakeupSetting {
        public String sceneId;
        public String hour;
        public String minute;
        public boolean isEnabled;

        /**
         * Hour and minute are kept as strings and start at "0", so a setting that is never filled
         * reads as 0:0 rather than null.
         */
        public WakeupSetting() {
            this.hour = "0";
            this.minute = "0";
        }
    }
}
