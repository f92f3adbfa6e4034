/*
 * Connects one room's wakeup and goodnight scenes to an Otto event bus. start posts fresh settings
 * snapshots, hooks the room thermostat's scale listener, then registers. From then on, the
 * @Produce methods hand cached events to new subscribers. The @Subscribe handlers repost or cache
 * when the agent reports changes for this room. Channel and media data are fetched lazily: a
 * producer with nothing cached starts an async load and returns null, and the result comes back
 * over the bus to a subscribe handler that caches it. stop undoes start and can cancel a running
 * channel load.
 */
package com.galdetix.hospitality.manager;

import android.os.AsyncTask;

import com.squareup.otto.Bus;
import com.squareup.otto.Produce;
import com.squareup.otto.Subscribe;

import com.galdetix.bus.BusProvider;
import com.galdetix.director.data.DirectorProject;
import com.galdetix.director.data.Room;
import com.galdetix.director.device.FanSpeedController;
import com.galdetix.director.device.LightBase;
import com.galdetix.director.device.Thermostat;
import com.galdetix.director.device.blind.BlindDevice;
import com.galdetix.director.device.hospitality.GoodnightScene;
import com.galdetix.director.device.hospitality.WakeupGoodnightAgent;
import com.galdetix.director.device.hospitality.WakeupGoodnightSceneBase;
import com.galdetix.director.device.hospitality.WakeupScene;
import com.galdetix.hospitality.event.BlindsRetrievedEvent;
import com.galdetix.hospitality.event.ChannelsRetrievedEvent;
import com.galdetix.hospitality.event.GoodnightChangedEvent;
import com.galdetix.hospitality.event.GoodnightTimerUpdateEvent;
import com.galdetix.hospitality.event.LightsRetrievedEvent;
import com.galdetix.hospitality.event.ThermostatScaleChangedEvent;
import com.galdetix.hospitality.event.WakeupChangedEvent;
import com.galdetix.hospitality.manager.settings.GoodnightSettings;
import com.galdetix.hospitality.manager.settings.GoodnightSettingsImpl;
import com.galdetix.hospitality.manager.settings.WakeupSettings;
import com.galdetix.hospitality.manager.settings.WakeupSettingsImpl;
import com.galdetix.hospitality.task.ChannelLoadTask;
import com.galdetix.util.Ln;

import java.util.ArrayList;
import java.util.List;

public class WakeupGoodnightSettingsManager {

    private static final String TAG = WakeupGoodnightSettingsManager.class.getSimpleName();
    private final Room currentRoom;
    private final WakeupGoodnightAgent wakeupGoodnightAgent;
    private final Bus bus;

    /**
     * These three stay null until start or an agent event posts them, and the matching producers
     * return them as they are.
     */
    private GoodnightChangedEvent goodnightSettingsEvent;
    private WakeupChangedEvent wakeupSettingsEvent;
    private GoodnightTimerUpdateEvent goodnightTimerUpdateEvent;
    private BlindsRetrievedEvent lastBlindsRetrievedEvent;
    private LightsRetrievedEvent lastLightsRetrievedEvent;
    private ChannelsRetrievedEvent lastChannelsRetrievedEvent;
    private WakeupGoodnightAgent.MediaSourcesRetrievedEvent lastSourcesRetrievedEvent;
    private WakeupGoodnightAgent.MediaItemsRetrievedEvent lastItemsRetrievedEvent;
    /**
     * Only one channel load runs at a time, and stop may cancel it.
     */
    private ChannelLoadTask channelLoadTask;

    private Thermostat thermostat;
    /**
     * Kept in a field so that stop removes the same listener instance that start added.
     */
    private Thermostat.OnScaleUpdateListener scaleUpdateListener = new Thermostat.OnScaleUpdateListener() {
        @Override
        public void onScaleChanged(Thermostat.Scale scale) {
            postThermostatScaleChangedEvent(scale);
        }
    };

    /**
     * The agent can be null. start, stop, hasGoodnight and hasWakeup check for that, while the
     * other methods expect start to have run with a non-null agent.
     */
    public WakeupGoodnightSettingsManager(DirectorProject project, Room currentRoom) {
        this.wakeupGoodnightAgent = project.getWakeupGoodnightAgent();
        this.currentRoom = currentRoom;
        this.bus = BusProvider.getBus();
    }

    private GoodnightSettings createGoodnightSettingsInstance() {
        GoodnightScene s = wakeupGoodnightAgent.goodnightSceneByRoomId(currentRoom.getId());
        return new GoodnightSettingsImpl(s);
    }

    private WakeupSettings createWakeupSettingsInstance() {
        WakeupScene s = wakeupGoodnightAgent.wakeupSceneByRoomId(currentRoom.getId());
        return new WakeupSettingsImpl(s);
    }

    /**
     * Builds a new manager on each call; instances are not shared.
     */
    public static WakeupGoodnightSettingsManager getInstance(DirectorProject project, Room room) {
        return new WakeupGoodnightSettingsManager(project, room);
    }

    /**
     * Looks the scene up again on every call, so the answer follows the agent's current
     * room-to-scene mapping. It is false when the room has no goodnight scene.
     */
    private boolean isCurrentGoodnightScene(int id) {
        WakeupGoodnightSceneBase scene = wakeupGoodnightAgent.goodnightSceneByRoomId(currentRoom.getId());
        return scene != null && scene.getId() == id;
    }

    private boolean isCurrentWakeupScene(int id) {
        WakeupGoodnightSceneBase scene = wakeupGoodnightAgent.wakeupSceneByRoomId(currentRoom.getId());
        return scene != null && scene.getId() == id;
    }

    /**
     * A new task starts only when none exists or the last one finished or was cancelled. Repeated
     * producer calls during a load therefore do not start a second one.
     */
    private synchronized void loadChannels() {

        if (channelLoadTask == null || channelLoadTask.getStatus() == AsyncTask.Status.FINISHED || channelLoadTask.isCancelled()) {
            channelLoadTask = new ChannelLoadTask(currentRoom);
            channelLoadTask.execute();
        }
    }

    private void loadSources() {
        wakeupGoodnightAgent.getMediaSourcesAsync(currentRoom.getId());
    }

    private void postGoodnightTimerUpdate(int minutes) {
        goodnightTimerUpdateEvent = new GoodnightTimerUpdateEvent(minutes);
        bus.post(goodnightTimerUpdateEvent);
    }

    private void postNewGoodnightSettings() {
        goodnightSettingsEvent = new GoodnightChangedEvent(createGoodnightSettingsInstance());
        bus.post(goodnightSettingsEvent);
    }

    private void postNewWakeupSettings() {
        wakeupSettingsEvent = new WakeupChangedEvent(createWakeupSettingsInstance());
        bus.post(wakeupSettingsEvent);
    }

    private void postThermostatScaleChangedEvent(Thermostat.Scale scale) {
        bus.post(new ThermostatScaleChangedEvent(scale));
    }

    @Subscribe
    public void channelsRetrieved(ChannelsRetrievedEvent event) {
        lastChannelsRetrievedEvent = event;
    }

    /**
     * Throws NullPointerException if called before start has posted a settings snapshot.
     */
    public GoodnightSettings getGoodnightSettings() {
        return goodnightSettingsEvent.getGoodnightSettings();
    }

    public WakeupSettings getWakeupSettings() {
        return wakeupSettingsEvent.getWakeupSettings();
    }

    public boolean hasGoodnight() {
        return wakeupGoodnightAgent != null && wakeupGoodnightAgent.goodnightSceneByRoomId(currentRoom.getId()) != null;
    }

    public boolean hasWakeup() {
        return wakeupGoodnightAgent != null && wakeupGoodnightAgent.wakeupSceneByRoomId(currentRoom.getId()) != null;
    }

    @Subscribe
    public void itemsRetrieved(WakeupGoodnightAgent.MediaItemsRetrievedEvent event) {
        // Caches items only for the source chosen in the current wakeup settings. For example,
        // with source 5 selected, an event for source 3 is ignored.
        if (getWakeupSettings().getMediaSourceId() == event.sourceId) {
            lastItemsRetrievedEvent = event;
        }
    }

    /**
     * Does nothing when the room has no wakeup scene. Otherwise the items arrive later as a
     * MediaItemsRetrievedEvent, which itemsRetrieved caches.
     */
    public void loadItems() {
        WakeupScene scene = wakeupGoodnightAgent.wakeupSceneByRoomId(currentRoom.getId());
        if (scene == null) {
            return;
        }
        wakeupGoodnightAgent.getMediaItemsForSourceAsync(currentRoom.getId(), scene.getMediaSourceId());
    }

    @Subscribe
    public void onGoodnightSceneChanged(WakeupGoodnightAgent.GoodnightSceneChangedEvent event) {
        // Filters by this room's scene id, so changes to other rooms' scenes are not reposted
        // here.
        if (isCurrentGoodnightScene(event.sceneId)) {
            postNewGoodnightSettings();
        }
    }

    @Subscribe
    public void onGoodnightTimeChanged(WakeupGoodnightAgent.GoodnightTimeChangedEvent event) {
        if (isCurrentGoodnightScene(event.sceneId)) {
            postGoodnightTimerUpdate(event.minute);
        }
    }

    @Subscribe
    public void onWakeupSceneChanged(WakeupGoodnightAgent.WakeupSceneChangedEvent event) {
        if (isCurrentWakeupScene(event.sceneId)) {
            postNewWakeupSettings();
        }
    }

    @Produce
    public synchronized BlindsRetrievedEvent produceBlinds() {

        // The list is built once and then reused, so blinds added to the room later are not picked
        // up. The method is synchronized so concurrent producer calls build it only once.
        if (lastBlindsRetrievedEvent == null) {
            List<BlindDevice> blinds = new ArrayList<>();
            for (int i = 0; i < currentRoom.numBlindDevices(); i++) {
                BlindDevice bd = currentRoom.blindDeviceAt(i);
                blinds.add(bd);
            }
            lastBlindsRetrievedEvent = new BlindsRetrievedEvent(blinds);
        }

        return lastBlindsRetrievedEvent;
    }

    @Produce
    public ChannelsRetrievedEvent produceChannels() {
        WakeupSettings settings = getWakeupSettings();
        // Channels belong to non-enhanced media. With enhanced media this producer returns null,
        // and Otto delivers nothing for a null producer result.
        if (settings != null && settings.isEnhancedMedia()) {
            return null;
        }
        // A missing or empty cache starts a load but still returns the current cached event, which
        // may be null or empty. Loaded channels come back through channelsRetrieved.
        if (lastChannelsRetrievedEvent == null || lastChannelsRetrievedEvent.getChannels() == null ||
                lastChannelsRetrievedEvent.getChannels().numBroadcasts() == 0) {
            loadChannels();
        }
        return lastChannelsRetrievedEvent;
    }

    @Produce
    public GoodnightChangedEvent produceCurrentGoodnightSettings() {
        return goodnightSettingsEvent;
    }

    @Produce
    public GoodnightTimerUpdateEvent produceCurrentGoodnightTimer() {
        return goodnightTimerUpdateEvent;
    }

    @Produce
    public WakeupChangedEvent produceCurrentWakeupSettings() {
        return wakeupSettingsEvent;
    }

    @Produce
    public WakeupGoodnightAgent.MediaItemsRetrievedEvent produceItems() {
        WakeupSettings settings = getWakeupSettings();
        // This is the reverse of produceChannels: media items are produced only when enhanced
        // media is on.
        if (settings != null && !settings.isEnhancedMedia()) {
            return null;
        }
        // A cache for another source counts as stale. For example, items cached for source 3 while
        // settings now select 5 trigger loadItems, and the method returns null until the new items
        // arrive.
        if (lastItemsRetrievedEvent == null ||
                lastItemsRetrievedEvent.sourceId != getWakeupSettings().getMediaSourceId()) {
            loadItems();
            return null;
        }
        return lastItemsRetrievedEvent;
    }

    @Produce
    public synchronized LightsRetrievedEvent produceLights() {
        if (lastLightsRetrievedEvent == null) {
            List<LightBase> lights = new ArrayList<>();
            for (int i = 0; i < currentRoom.numLights(); i++) {
                // Fan speed controllers are counted among the room's lights but are kept out of
                // this list.
                if (!(currentRoom.lightAt(i) instanceof FanSpeedController)) {
                    lights.add(currentRoom.lightAt(i));
                }
            }
            lastLightsRetrievedEvent = new LightsRetrievedEvent(lights);
        }
        return lastLightsRetrievedEvent;
    }

    @Produce
    public WakeupGoodnightAgent.MediaSourcesRetrievedEvent produceSources() {
        WakeupSettings settings = getWakeupSettings();
        if (settings != null && !settings.isEnhancedMedia()) {
            return null;
        }
        // A cache for another room counts as stale, which triggers loadSources and a null result
        // until sourcesRetrieved caches the new list.
        if (lastSourcesRetrievedEvent == null ||
                lastSourcesRetrievedEvent.roomId != currentRoom.getId()) {
            loadSources();
            return null;
        }
        return lastSourcesRetrievedEvent;
    }

    @Subscribe
    public void sourcesRetrieved(WakeupGoodnightAgent.MediaSourcesRetrievedEvent event) {
        // The agent's results can be for any room, so only events for this room are kept.
        if (event.roomId == currentRoom.getId()) {
            lastSourcesRetrievedEvent = event;
        }
    }

    public void start() {

        // Without an agent, nothing is posted and the manager is not registered. stop uses the
        // same check to skip unregistering.
        if (wakeupGoodnightAgent == null) {
            Ln.e(TAG, "WakeupAgent is null. Failed to start settings manager.");
            return;
        }

        // The settings must be posted before registering, because registration runs the producers.
        // produceChannels, produceItems and produceSources call getWakeupSettings, which would
        // fail with no snapshot.
        postNewWakeupSettings();
        postNewGoodnightSettings();
        thermostat = currentRoom.controlTemperatureDevice();
        if (thermostat != null) {
            thermostat.addOnScaleUpdateListener(scaleUpdateListener);
        }
        bus.register(this);
    }

    public void stop(boolean shouldCancelTask) {

        // cancel(false) does not interrupt the running work but marks the task cancelled, so the
        // next loadChannels starts a fresh one. Passing false for shouldCancelTask leaves the load
        // running.
        if (channelLoadTask != null && shouldCancelTask) {
            channelLoadTask.cancel(false);
        }
        if (thermostat != null) {
            thermostat.removeOnScaleUpdateListener(scaleUpdateListener);
        }
        // Registration happened only when the agent was non-null, and Otto throws
        // IllegalArgumentException when unregistering an object it does not hold.
        if (wakeupGoodnightAgent != null) {
            bus.unregister(this);
        }
    }
}
