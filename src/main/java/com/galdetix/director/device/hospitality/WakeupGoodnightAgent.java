/*
 * Keeps a local cache of wake-up and goodnight scene settings and of per-room media sources and
 * items. It fills this cache from XML replies to commands sent through DirectorDevice and from
 * pushed XML variables. getUpdatedInfo requests the default scene list and the scene list.
 * onDeviceCommandResult walks each reply, sets flags in a per-call parser state when a container
 * tag starts, and sends child elements to parse methods that rebuild or patch the maps. Media
 * sources and items are requested on demand and answered from the cache when it holds data.
 * Finished parses post events on the shared bus, and room lookups go through the room-to-scene map
 * built from the default scenes.
 */
package com.galdetix.director.device.hospitality;

import com.galdetix.bus.BusProvider;
import com.galdetix.director.command.Command;
import com.galdetix.director.command.Parameter;
import com.galdetix.director.data.Variable;
import com.galdetix.director.device.DirectorDevice;
import com.galdetix.util.BooleanUtil;
import com.galdetix.util.IntegerUtil;
import com.galdetix.util.Ln;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class WakeupGoodnightAgent extends DirectorDevice
{
    private static final String TAG = "WakeupGoodnightAgent";

    public static final String hvacStateHeat = "heat";
    public static final String hvacStateCool = "cool";
    public static final String hvacStateSingle = "single";

    private static final String WAKEUPGOODNIGHTSCENES_TAG = "wakeupgoodnightscenes";
    private static final String WAKEUPGOODNIGHTS_TAG = "wakeupgoodnights";
    private static final String WAKEUP_TAG = "wakeup";
    private static final String GOODNIGHT_TAG = "goodnight";
    private static final String WAKEUP_MODIFIED_TAG = "wakeup_modified";
    private static final String GOODNIGHT_MODIFIED_TAG = "goodnight_modified";
    private static final String SCENE_TAG = "scene";
    private static final String SOURCES_TAG = "media_sources";
    private static final String SOURCE_TAG = "source";
    private static final String ITEMS_TAG = "media_items";
    private static final String ITEM_TAG = "item";

    // ----------------------------------------------------------------------
    // -----------------------         Events           ---------------------
    // ----------------------------------------------------------------------

    public static class WakeupSceneChangedEvent
    {
        public final int sceneId;

        public WakeupSceneChangedEvent(final int sceneId)
        {
            this.sceneId = sceneId;
        }
    }

    public static class GoodnightSceneChangedEvent
    {
        public final int sceneId;

        public GoodnightSceneChangedEvent(final int sceneId)
        {
            this.sceneId = sceneId;
        }
    }

    public static class GoodnightTimeChangedEvent
    {
        public final int sceneId;
        public final int minute;

        public GoodnightTimeChangedEvent(final int sceneId, final int minute)
        {
            this.sceneId = sceneId;
            this.minute = minute;
        }
    }

    /**
     * Carries no data and is posted only after a full scene list has been read, so listeners have
     * to read the scenes back through the lookup methods.
     */
    public static class WakeupGoodnightScenesChangedEvent
    {

    }

    /**
     * The constructor is package-private, so only code in this package can create the event; the
     * agent posts it after a sources reply or from the cache.
     */
    public static class MediaSourcesRetrievedEvent
    {
        public final int roomId;
        /**
         * This is the cached list from m_mediaSources itself, not a copy, and it can be null if no
         * source element for the room was parsed since the cache was last cleared.
         */
        public final List<MediaSource> sources;

        MediaSourcesRetrievedEvent(final int roomId, final List<MediaSource> sources) {
            this.roomId = roomId;
            this.sources = sources;
        }
    }

    public static class MediaItemsRetrievedEvent
    {
        public final int sourceId;
        /**
         * This is the same list instance held in m_mediaItems, and a later items reply for the
         * source clears and refills it in place.
         */
        public final List<MediaItem> items;

        MediaItemsRetrievedEvent(final int sourceId, final List<MediaItem> items)
        {
            this.items = items;
            this.sourceId = sourceId;
        }
    }

    // ----------------------------------------------------------------------
    // ----------------------         Fields          -----------------------
    // ----------------------------------------------------------------------

    private Map<Integer, DefaultWakeupScene> m_arrDefaultScenes;
    /**
     * Maps a room id to the id of its default scene. That same id is the key in the wakeup and
     * goodnight maps, which is how the ByRoomId lookups reach a room's scenes.
     */
    private Map<Integer, Integer> m_arrRoomToSceneId;
    private Map<Integer, WakeupScene> m_arrWakeupScenes;
    private Map<Integer, GoodnightScene> m_arrGoodnightScenes;
    /**
     * Keyed by room id; each room's list only grows until getUpdatedInfo clears the whole map.
     */
    private Map<Integer, List<MediaSource>> m_mediaSources;
    /**
     * Keyed by source id, not room id, so items for one source are shared by every room that asks
     * for it.
     */
    private Map<Integer, List<MediaItem>> m_mediaItems;


    // ----------------------------------------------------------------------
    // ----------------------        Initialize       -----------------------
    // ----------------------------------------------------------------------

    public WakeupGoodnightAgent()
    {
        m_arrDefaultScenes = new HashMap<>();
        m_arrRoomToSceneId = new HashMap<>();
        m_arrWakeupScenes = new HashMap<>();
        m_arrGoodnightScenes = new HashMap<>();
        m_mediaSources = new HashMap<>();
        m_mediaItems = new HashMap<>();
    }

    // ----------------------------------------------------------------------
    // ----------------------         Overrides       -----------------------
    // ----------------------------------------------------------------------

    // Override this to get updated information about lists
    @Override
    public void getUpdatedInfo()
    {
        super.getUpdatedInfo();

        // Both replies come back through onDeviceCommandResult: the first fills the default scenes
        // and the room map, the second fills the wakeup and goodnight maps.
        sendCommandWithResponse("GET_WAKEUPGOODNIGHTSCENE_LIST");
        sendCommandWithResponse("GET_WAKEUPGOODNIGHT_LIST");
        // Emptying the media caches makes the next getMediaSourcesAsync call query the device
        // instead of posting old data.
        m_mediaSources.clear();
        m_mediaItems.clear();
    }

    /**
     * Container start tags set these flags and their end tags clear them, and the flags decide how
     * child elements are read. A new instance is made for each reply, so no mode carries over from
     * one reply to the next.
     */
    private static class WakeupGoodnightAgentParserState
    {
        boolean bParsingDefaultScenes;
        boolean bParsingScenes;
        boolean bParsingSingleScene;
    }

    private void startedParsingDefaultScenes(final WakeupGoodnightAgentParserState state)
    {
        // The default scene map is rebuilt from scratch for each default list, so scenes missing
        // from the new list drop out.
        m_arrDefaultScenes.clear();
        state.bParsingDefaultScenes = true;
    }

    private void startedParsingScenes(final WakeupGoodnightAgentParserState state)
    {
        // Both maps are cleared together because one full scene list holds both wakeup and
        // goodnight entries.
        m_arrWakeupScenes.clear();
        m_arrGoodnightScenes.clear();
        state.bParsingScenes = true;
    }

    private void startedParsingSingleScene(final WakeupGoodnightAgentParserState state)
    {
        state.bParsingSingleScene = true;
    }

    private void endedParsingDefaultScenes(final WakeupGoodnightAgentParserState state)
    {
        state.bParsingDefaultScenes = false;
    }

    private void endedParsingScenes(final WakeupGoodnightAgentParserState state)
    {
        state.bParsingScenes = false;
        // Posted only after the whole list is read, so listeners never see a half-filled map
        // through this event.
        BusProvider.getBus().post(new WakeupGoodnightScenesChangedEvent());
    }

    private void parseDefaultScene(final XmlPullParser pullParser, final WakeupGoodnightAgentParserState state)
    {
        // No need to parse if we're not parsing this blob
        if (!state.bParsingDefaultScenes)
        {
            return;
        }

        int id = IntegerUtil.parseInt(pullParser.getAttributeValue(null, "id"));
        int roomid = IntegerUtil.parseInt(pullParser.getAttributeValue(null, "roomid"));
        DefaultWakeupScene scene = new DefaultWakeupScene(id, roomid);
        // initFromXML moves the shared parser up to this scene's end tag, so the caller's loop
        // resumes after the scene.
        scene.initFromXML(pullParser);

        m_arrDefaultScenes.put(scene.getId(), scene);
        // A later default scene for the same room overwrites the earlier mapping.
        m_arrRoomToSceneId.put(scene.getRoomId(), scene.getId());
    }

    private void parseWakeupScene(final XmlPullParser pullParser, final WakeupGoodnightAgentParserState state)
    {
        WakeupScene scene = null;

        int sceneid = IntegerUtil.parseInt(pullParser.getAttributeValue(null, "sceneid"));
        boolean enabled = BooleanUtil.parseBoolean(pullParser.getAttributeValue(null, "enabled"));
        // In full-list mode a new scene object replaces any earlier one with the same id.
        if (state.bParsingScenes)
        {
            scene = new WakeupScene(sceneid, enabled, _director);
            m_arrWakeupScenes.put(sceneid, scene);
        }
        else if (state.bParsingSingleScene)
        {
            // In single-scene mode only a scene already known from an earlier full list is
            // updated. The enabled flag is set with false as the second argument, and
            // updateFromXML is then told this is a single-scene update.
            scene = wakeupSceneBySceneId(sceneid);
            if (scene != null)
            {
                scene.setSceneEnabled(enabled, false);
            }
        }

        // A wakeup element outside both modes, or a single-scene update for an unknown id, leaves
        // scene null and is ignored.
        if (scene != null)
        {
            // The third argument is true only in single-scene mode, so updateFromXML can tell a
            // patch from a full load.
            scene.updateFromXML(pullParser, this, state.bParsingSingleScene);
        }
    }

    private void parseGoodnightScene(final XmlPullParser pullParser, final WakeupGoodnightAgentParserState state)
    {
        GoodnightScene scene = null;

        int sceneid = IntegerUtil.parseInt(pullParser.getAttributeValue(null, "sceneid"));
        boolean enabled = BooleanUtil.parseBoolean(pullParser.getAttributeValue(null, "enabled"));
        if (state.bParsingScenes)
        {
            scene = new GoodnightScene(sceneid, enabled, _director);
            m_arrGoodnightScenes.put(sceneid, scene);
        }
        else if (state.bParsingSingleScene)
        {
            // As with wakeup scenes, only a goodnight scene already in the map is patched; an
            // unknown id is skipped.
            scene = goodnightSceneBySceneId(sceneid);
            if (scene != null)
            {
                scene.setSceneEnabled(enabled, false);
            }
        }

        if (scene != null)
        {
            scene.updateFromXML(pullParser, this, state.bParsingSingleScene);
        }
    }

    private void parseSources(final XmlPullParser pullParser)
    {
        try
        {
            // The room id must be read here, while the parser still sits on the media_sources
            // element and before the loop moves past it.
            final int roomId = IntegerUtil.parseInt(pullParser.getAttributeValue(null, "roomid"));

            int event;
            String tag;
            // This loop reads events itself up to the matching media_sources end tag, so the outer
            // loop in onDeviceCommandResult never sees the source children or that end tag.
            while ((event = pullParser.next()) != XmlPullParser.END_DOCUMENT)
            {
                // Text and other unnamed events return a null name and are skipped.
                if ((tag = pullParser.getName()) == null)
                {
                    continue;
                }

                if (event == XmlPullParser.START_TAG && tag.equals(SOURCE_TAG))
                {
                    parseSource(roomId, pullParser);
                }
                else if (event == XmlPullParser.END_TAG && tag.equals(SOURCES_TAG))
                {
                    // The event carries the cached list, which holds every source added for the
                    // room since the map was last cleared.
                    notifySourcesUpdated(roomId, m_mediaSources.get(roomId));
                    break;
                }
            }
        }
        catch (final Exception e)
        {
            // Any error is logged and swallowed, so a failed reply posts no sources event and the
            // caller is not told.
            Ln.e(TAG, e, "Problem parsing media sources");
        }
    }

    private void parseSource(final int roomId, final XmlPullParser pullParser)
    {
        final String name = pullParser.getAttributeValue(null, "name");
        final int id = IntegerUtil.parseInt(pullParser.getAttributeValue(null, "id"));
        final String type = pullParser.getAttributeValue(null, "type");

        // The room's list is created on first use and appended to; it is never emptied here.
        List<MediaSource> sources = m_mediaSources.get(roomId);
        if (sources == null)
        {
            sources = new ArrayList<>();
            m_mediaSources.put(roomId, sources);
        }

        sources.add(new MediaSource(id, name, type));
    }

    private void parseItems(final XmlPullParser pullParser)
    {
        try
        {
            final int sourceId = IntegerUtil.parseInt(pullParser.getAttributeValue(null, "source_id"));
            // Unlike sources, an existing item list is cleared and refilled in place, so anyone
            // holding the list from an earlier event sees the new contents.
            List<MediaItem> items = m_mediaItems.get(sourceId);
            if (items == null)
            {
                items = new ArrayList<>();
                m_mediaItems.put(sourceId, items);
            }
            else
            {
                items.clear();
            }

            int event;
            String tag;
            while ((event = pullParser.next()) != XmlPullParser.END_DOCUMENT)
            {
                if ((tag = pullParser.getName()) == null)
                {
                    continue;
                }

                if (event == XmlPullParser.START_TAG && tag.equals(ITEM_TAG))
                {
                    parseItem(items, pullParser);
                }
                else if (event == XmlPullParser.END_TAG && tag.equals(ITEMS_TAG))
                {
                    // The list was created or cleared above, so this event never carries null,
                    // though it can carry an empty list.
                    notifyItemsUpdated(sourceId, m_mediaItems.get(sourceId));
                    break;
                }
            }
        }
        catch (final Exception e)
        {
            Ln.e(TAG, e, "Problem parsing media items");
        }
    }

    private void parseItem(final List<MediaItem> items, final XmlPullParser pullParser)
    {
        final String name = pullParser.getAttributeValue(null, "name");
        final int id = IntegerUtil.parseInt(pullParser.getAttributeValue(null, "id"));

        items.add(new MediaItem(id, name));
    }

    private void notifySourcesUpdated(final int roomId, final List<MediaSource> sources)
    {
        BusProvider.getBus().post(new MediaSourcesRetrievedEvent(roomId, sources));
    }

    private void notifyItemsUpdated(final int sourceId, final List<MediaItem> items)
    {
        BusProvider.getBus().post(new MediaItemsRetrievedEvent(sourceId, items));
    }

    /**
     * Handles replies to this device's commands and the XML pushed through onDataToUI. The command
     * argument is not read here, which is why onDataToUI can pass null.
     */
    @Override
    public void onDeviceCommandResult(final XmlPullParser pullParser, final Command command)
    {
        try
        {
            int event;
            String tag;
            final WakeupGoodnightAgentParserState state = new WakeupGoodnightAgentParserState();
            while ((event = pullParser.next()) != XmlPullParser.END_DOCUMENT)
            {
                switch (event)
                {
                    case XmlPullParser.START_TAG:
                        tag = pullParser.getName();
                        Ln.v(tag);
                        switch (tag)
                        {
                            case WAKEUPGOODNIGHTSCENES_TAG:
                                startedParsingDefaultScenes(state);
                                break;
                            case WAKEUPGOODNIGHTS_TAG:
                                startedParsingScenes(state);
                                break;
                            // Both modified tags enter the same single-scene mode; the wakeup or
                            // goodnight child that follows decides which map is patched.
                            case WAKEUP_MODIFIED_TAG:
                            case GOODNIGHT_MODIFIED_TAG:
                                startedParsingSingleScene(state);
                                break;
                            // Scene elements count only inside the default scene list, because
                            // parseDefaultScene returns early in any other mode.
                            case SCENE_TAG:
                                parseDefaultScene(pullParser, state);
                                break;
                            case WAKEUP_TAG:
                                parseWakeupScene(pullParser, state);
                                break;
                            case GOODNIGHT_TAG:
                                parseGoodnightScene(pullParser, state);
                                break;
                            // These two calls read their own children and end tags, and they
                            // return with the parser already past the container.
                            case SOURCES_TAG:
                                parseSources(pullParser);
                                break;
                            case ITEMS_TAG:
                                parseItems(pullParser);
                                break;
                        }
                        break;

                    case XmlPullParser.END_TAG:
                        tag = pullParser.getName();
                        // The end of the c4soap envelope ends parsing before the document end; the
                        // check ignores case, unlike the switch below.
                        if (tag.equalsIgnoreCase("c4soap"))
                        {
                            return;
                        }

                        switch (tag)
                        {
                            case WAKEUPGOODNIGHTSCENES_TAG:
                                endedParsingDefaultScenes(state);
                                break;
                            case WAKEUPGOODNIGHTS_TAG:
                                endedParsingScenes(state);
                                break;
                            case WAKEUP_MODIFIED_TAG:
                            case GOODNIGHT_MODIFIED_TAG:
                                // Leaving single-scene mode makes later wakeup or goodnight
                                // elements with no open container be ignored.
                                state.bParsingSingleScene = false;
                                break;
                        }
                        break;
                }
            }
        }
        catch (final XmlPullParserException xmlException)
        {
            // On a parser error the maps keep what was filled so far. A full list that fails
            // midway leaves a partial cache and posts no changed event.
            Ln.e(TAG, xmlException, "Problem with pull parser");
        }
        catch (final IOException e)
        {
            Ln.e(TAG, e);
        }
    }

    /**
     * Compared with the variable's type, not with an element name.
     */
    private static final String ON_XML_TAG = "xml";

    @Override
    public void onDataToUI(final Variable variable, final boolean notifyRooms)
    {
        if (variable == null)
        {
            return;
        }

        // A raw Map is used; only key presence is checked, with the two modified tag names as
        // keys.
        final Map xmlTagsAndValues = variable.getXmlTagsAndValues();

        // Only variables of type xml whose tag map holds wakeup_modified or goodnight_modified are
        // parsed; every other variable is ignored.
        if ((xmlTagsAndValues.containsKey(WAKEUP_MODIFIED_TAG) || xmlTagsAndValues.containsKey(GOODNIGHT_MODIFIED_TAG)) &&
            (variable.getType().equalsIgnoreCase(ON_XML_TAG)))
        {

            XmlPullParser pullParser = null;
            try
            {
                // A new parser is made for each variable, and its value goes through the same
                // reply handler, so pushed single-scene updates follow the same path as command
                // replies.
                pullParser = XmlPullParserFactory.newInstance().newPullParser();
                pullParser.setInput(new StringReader(variable.getValue()));
                onDeviceCommandResult(pullParser, null);
            }
            catch (Exception e)
            {
                // A failure is only logged and leaves the cached scenes unchanged unless parsing
                // had already patched one.
                Ln.e(TAG, e);
            }

        }
    }

    // ----------------------------------------------------------------------
    // ----------------------         Methods          ----------------------
    // ----------------------------------------------------------------------

    public DefaultWakeupScene defaultSceneById(final int sceneId)
    {
        // Returns null for an id that is not in the current default list.
        if (m_arrDefaultScenes.containsKey(sceneId))
        {
            return m_arrDefaultScenes.get(sceneId);
        }
        else
        {
            return null;
        }
    }

    public WakeupScene wakeupSceneBySceneId(int sceneId)
    {
        // Returns null until a full scene list has included this id.
        return m_arrWakeupScenes.get(sceneId);
    }

    public WakeupScene wakeupSceneByRoomId(int roomid)
    {
        // A two-step lookup: room to scene id from the default scenes, then scene id into the
        // wakeup map. For example, default scene 7 with roomid 3 maps 3 to 7, so room 3 returns
        // wakeup scene 7 if the scene list held sceneid 7, and null otherwise.
        if (m_arrRoomToSceneId.containsKey(roomid))
        {
            return m_arrWakeupScenes.get(m_arrRoomToSceneId.get(roomid));
        }
        else
        {
            return null;
        }
    }

    public GoodnightScene goodnightSceneBySceneId(int sceneId)
    {
        return m_arrGoodnightScenes.get(sceneId);
    }

    public GoodnightScene goodnightSceneByRoomId(int roomid)
    {
        // Same two-step lookup as wakeupSceneByRoomId, but it reads the goodnight map.
        if (m_arrRoomToSceneId.containsKey(roomid))
        {
            return m_arrGoodnightScenes.get(m_arrRoomToSceneId.get(roomid));
        }
        else
        {
            return null;
        }
    }

    public void getMediaSourcesAsync(final int roomId)
    {
        // Results always arrive as a MediaSourcesRetrievedEvent, never as a return value. A
        // non-empty cache posts at once; a missing or empty list sends a request, whose reply goes
        // through parseSources.
        final List<MediaSource> sources = m_mediaSources.get(roomId);
        if (sources != null && sources.size() > 0)
        {
            notifySourcesUpdated(roomId, sources);
        }
        else
        {
            // Each Parameter turns into its own XML fragment, and the fragments are joined into
            // one argument string.
            String args = new Parameter("TYPE", "ALL").toXml() + new Parameter("ROOMID", roomId).toXml();
            sendCommandWithResponse("GET_MEDIA_SOURCES", args);
        }
    }

    public void getMediaItemsForSourceAsync(final int roomId, final int sourceId)
    {
        final List<MediaItem> items = m_mediaItems.get(sourceId);
        // Cached items are posted at once, but the request is still sent afterwards, so one call
        // can lead to two items events.
        if (items != null && items.size() > 0)
        {
            notifyItemsUpdated(sourceId, items);
        }
        // The source's type comes from the room's cached source list, so sources for the room must
        // be fetched first. Otherwise only an error is logged and no request is sent.
        MediaSource source = findSource(roomId, sourceId);
        if (source != null)
        {
            String args = new Parameter("ID", sourceId).toXml() + new Parameter("ROOMID", roomId).toXml() + new Parameter("TYPE", source.getType()).toXml();
            sendCommandWithResponse("GET_MEDIA_ITEMS_FOR_SOURCE", args);
        }
        else
        {
            Ln.e(TAG, "Failed to get media items. Unable to find source with id = " + sourceId);
        }
    }

    public List<MediaSource> sourcesByRoomId(final int roomId)
    {
        // Returns the cached list itself, or null if the room has no sources cached.
        return m_mediaSources.get(roomId);
    }

    public void notifyWakeupChanged(final int sceneId)
    {
        // Each of these events carries only ids, and for the time event the minute, not the scene
        // object.
        BusProvider.getBus().post(new WakeupSceneChangedEvent(sceneId));
    }

    public void notifyGoodnightChanged(final int sceneId)
    {
        BusProvider.getBus().post(new GoodnightSceneChangedEvent(sceneId));
    }

    public void notifyGoodnightTimeChanged(final int sceneId, final int minute)
    {
        BusProvider.getBus().post(new GoodnightTimeChangedEvent(sceneId, minute));
    }

    private MediaSource findSource(final int roomId, final int sourceId)
    {
        // Linear search of the room's cached sources that returns the first match by id.
        final List<MediaSource> sources = m_mediaSources.get(roomId);
        if (sources == null)
        {
            return null;
        }

        for (MediaSource source : sources)
        {
            if (source.getId() == sourceId)
            {
                return source;
            }
        }

        return null;
    }

    protected String lookupSourceType(final int roomId, final int sourceId)
    {
        // Same search as findSource, but it returns the type and falls back to an empty string
        // when the room or source is not cached.
        final List<MediaSource> sources = m_mediaSources.get(roomId);
        if (sources != null)
        {
            for (MediaSource source : sources)
            {
                if (source.getId() == sourceId)
                {
                    return source.getType();
                }
            }
        }

        return "";
    }

    // ----------------------------------------------------------------------
    // ------------------------ INNER CLASS DEFINITIONS ---------------------
    // ----------------------------------------------------------------------

    public class DefaultWakeupScene
    {
        /**
         * The -1 values are always replaced by the constructor's arguments.
         */
        private int _id = -1;
        private int _roomid = -1;

        /**
         * Visibility flags start false and tv-only starts true; each flag changes only when its
         * element appears in the scene's XML.
         */
        private boolean _bLightsVisible = false;
        private boolean _bMediaVisible = false;
        private boolean _bBlindsVisible = false;
        private boolean _bTempVisible = false;
        private boolean _bTvOnly = true;

        /**
         * Accessors
         */
        public int getId()
        {
            return _id;
        }

        public int getRoomId()
        {
            return _roomid;
        }

        public boolean isLightsVisible()
        {
            return _bLightsVisible;
        }

        public boolean isMediaVisible()
        {
            return _bMediaVisible;
        }

        public boolean isBlindsVisible()
        {
            return _bBlindsVisible;
        }

        public boolean isTempVisible()
        {
            return _bTempVisible;
        }

        public boolean isTvOnly()
        {
            return _bTvOnly;
        }

        public DefaultWakeupScene(final int id, final int roomid)
        {
            this._id = id;
            this._roomid = roomid;
        }

        private boolean getBooleanAttributeValue(final XmlPullParser pullParser, final String attrName)
        {
            return getBooleanAttributeValue(pullParser, attrName, false);
        }
        /**
         * A missing attribute gives the default; any attribute that is present is passed to
         * BooleanUtil.
         */
        private boolean getBooleanAttributeValue(final XmlPullParser pullParser, final String attrName, final boolean defaultValue)
        {
            final String at = pullParser.getAttributeValue(null, attrName);
            if (at == null)
            {
                return defaultValue;
            }

            return BooleanUtil.parseBoolean(at);
        }

        private void parseLights(final XmlPullParser pullParser)
        {
            _bLightsVisible = getBooleanAttributeValue(pullParser, "visible");
        }

        private void parseMedia(final XmlPullParser pullParser)
        {
            _bMediaVisible = getBooleanAttributeValue(pullParser, "visible");
            // tvonly falls back to true when missing, matching the field's default. For example, a
            // media element with only a visible attribute sets _bTvOnly back to true.
            _bTvOnly = getBooleanAttributeValue(pullParser, "tvonly", true);
        }

        private void parseBlinds(final XmlPullParser pullParser)
        {
            _bBlindsVisible = getBooleanAttributeValue(pullParser, "visible");
        }

        private void parseTemp(final XmlPullParser pullParser)
        {
            _bTempVisible = getBooleanAttributeValue(pullParser, "visible");
        }

        /**
         * Reads the child elements of the current scene element; the scene's own id and room come
         * in through the constructor instead.
         */
        public void initFromXML(final XmlPullParser pullParser)
        {
            try
            {
                int event;
                String tag;
                while ((event = pullParser.next()) != XmlPullParser.END_DOCUMENT)
                {
                    switch (event)
                    {
                        case XmlPullParser.START_TAG:
                            tag = pullParser.getName();
                            Ln.v(tag);
                            switch (tag)
                            {
                                case "lights":
                                    parseLights(pullParser);
                                    break;
                                case "blinds":
                                    parseBlinds(pullParser);
                                    break;
                                case "temp":
                                    parseTemp(pullParser);
                                    break;
                                case "media":
                                    parseMedia(pullParser);
                                    break;
                            }

                            break;

                        case XmlPullParser.END_TAG:
                            tag = pullParser.getName();
                            // Stopping at this scene's end tag leaves the parser where the
                            // caller's loop can continue with the next sibling.
                            if (tag.equals(SCENE_TAG))
                            {
                                return;
                            }
                            // Reaching the envelope's end tag also stops the loop.
                            if (tag.equalsIgnoreCase("c4soap"))
                            {
                                return;
                            }
                            break;
                    }
                }
            }
            catch (final XmlPullParserException xmlException)
            {
                // Errors are logged, and any flags parsed before the failure are kept.
                Ln.e(TAG, xmlException, "Problem with pull parser");
            }
            catch (final Exception e)
            {
                Ln.e(TAG, e);
            }
        }

    }

}
