/*
 * Mirrors a docked iPod's playback state from nine consecutive variables and browses its menus
 * with device commands. getUpdatedInfo requests every id from PLAY_STATE_VARIABLE to
 * ONLINE_VARIABLE; onVariableChanged stores one field and fires onPlayInfoUpdated. Each browse
 * call goes through requestItems, which raises the getting flag. onDeviceCommandResult parses the
 * reply into _results, using _requestedFrom to choose between replacing and appending, then lowers
 * the flag and fires onResultsUpdated. Listeners are always called on a copy taken under the lock.
 */
package com.galdetix.director.device;

import com.galdetix.director.Control4;
import com.galdetix.director.command.Command;
import com.galdetix.director.data.DirectorResult;
import com.galdetix.director.data.DirectorResults;
import com.galdetix.director.data.Result;
import com.galdetix.director.data.Room;
import com.galdetix.director.data.Variable;
import com.galdetix.util.BooleanUtil;
import com.galdetix.util.IntegerUtil;
import com.galdetix.util.Ln;

import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

/**
 * A docked iPod. Its play state comes from its variables; its menus are browsed with device
 * commands whose replies list the items of the current menu:
 * &lt;items name="Artists" total="120" top="true"&gt;&lt;item id=".." name=".."/&gt;...&lt;/items&gt;,
 * or, for an alphabetical lookup, &lt;alpha index="40"/&gt;.
 */
public class iPod extends DirectorDevice {
    private static final String TAG = "iPod";

    private static final int PLAY_STATE_VARIABLE = 1000;
    private static final int SHUFFLE_VARIABLE = 1001;
    private static final int REPEAT_VARIABLE = 1002;
    private static final int ELAPSED_VARIABLE = 1003;
    private static final int REMAINING_VARIABLE = 1004;
    private static final int SONG_INDEX_VARIABLE = 1005;
    private static final int TOTAL_SONGS_VARIABLE = 1006;
    private static final int NAME_VARIABLE = 1007;
    private static final int ONLINE_VARIABLE = 1008;

    public enum iPodPlayState { playing, paused, stopped }

    public enum iPodRepeatState { repeatOff, repeatOne, repeatAll }

    public enum iPodShuffleState { shuffleOff, shuffleSongs, shuffleAlbums }

    public enum iPodState { listen, watch }

    public interface OniPodUpdatedListener {
        void onPlayInfoUpdated(iPod ipod);

        void onResultsUpdated(iPod ipod);

        void onIsGettingResultsUpdated(iPod ipod);
    }

    /**
     * Guarded by this object's monitor and read only through the copy that listeners() returns, so
     * notifying happens outside the lock.
     */
    private final List<OniPodUpdatedListener> _listeners = new ArrayList<OniPodUpdatedListener>();
    private iPodState _state = iPodState.listen;
    private iPodPlayState _playState = iPodPlayState.stopped;
    private iPodShuffleState _shuffleState = iPodShuffleState.shuffleOff;
    private iPodRepeatState _repeatState = iPodRepeatState.repeatOff;
    private String _elapsedTime = "";
    private String _remainingTime = "";
    private int _currentSongIndex;
    private int _totalSongsCount;
    private String _iPodName;
    private boolean _isOnline = true;
    private boolean _showCoverArt = true;

    /**
     * Null until the first items reply and again after reset; item elements that arrive while it
     * is null are dropped.
     */
    private DirectorResults<Result> _results;
    private String _resultsInfo;
    private boolean _isAtTopList = true;
    private boolean _isResultsDirty = true;
    private boolean _isGettingResults = false;
    private int _startingIndexOfLastList;
    /**
     * Start index of the last browse request; it stands in for a missing "from" attribute in the
     * reply.
     */
    private int _requestedFrom;

    @Override
    public DeviceType getDeviceType() {
        return DeviceType.iPodDeviceType;
    }

    @Override
    public void getUpdatedInfo() {
        super.getUpdatedInfo();
        // Relies on the nine ids running consecutively from PLAY_STATE_VARIABLE to
        // ONLINE_VARIABLE; a new variable outside that range would not be requested.
        for (int id = PLAY_STATE_VARIABLE; id <= ONLINE_VARIABLE; id++) {
            getVariable(id);
        }
    }

    public synchronized void addiPodListener(OniPodUpdatedListener listener) {
        if (listener != null && !_listeners.contains(listener)) {
            _listeners.add(listener);
        }
    }

    public synchronized void removeiPodListener(OniPodUpdatedListener listener) {
        _listeners.remove(listener);
    }

    private synchronized List<OniPodUpdatedListener> listeners() {
        return new ArrayList<OniPodUpdatedListener>(_listeners);
    }

    @Override
    public void onVariableChanged(Variable var, boolean isValRetrieval) {
        String value = var.getValue();
        switch (var.getId()) {
            case PLAY_STATE_VARIABLE:
                // Only PLAY and PAUSE, in any case, are told apart; any other value, null
                // included, counts as stopped.
                _playState = "PLAY".equalsIgnoreCase(value) ? iPodPlayState.playing
                        : "PAUSE".equalsIgnoreCase(value) ? iPodPlayState.paused : iPodPlayState.stopped;
                break;
            case SHUFFLE_VARIABLE:
                // The value is clamped to 0-2 so it always indexes the three constants. For
                // example, "5" gives shuffleAlbums, "-1" gives shuffleOff, and a non-numeric value
                // falls back to 0, which is shuffleOff. The repeat state below uses the same
                // mapping.
                _shuffleState = iPodShuffleState.values()[Math.max(0, Math.min(2, IntegerUtil.parseInt(value, 0)))];
                break;
            case REPEAT_VARIABLE:
                _repeatState = iPodRepeatState.values()[Math.max(0, Math.min(2, IntegerUtil.parseInt(value, 0)))];
                break;
            case ELAPSED_VARIABLE:
                _elapsedTime = value;
                break;
            case REMAINING_VARIABLE:
                _remainingTime = value;
                break;
            case SONG_INDEX_VARIABLE:
                _currentSongIndex = IntegerUtil.parseInt(value, 0);
                break;
            case TOTAL_SONGS_VARIABLE:
                _totalSongsCount = IntegerUtil.parseInt(value, 0);
                break;
            case NAME_VARIABLE:
                _iPodName = value;
                break;
            case ONLINE_VARIABLE:
                _isOnline = BooleanUtil.parseBoolean(value);
                break;
            default:
                // An untracked id returns before the listeners are told.
                return;
        }
        for (OniPodUpdatedListener listener : listeners()) {
            listener.onPlayInfoUpdated(this);
        }
    }

    // Browsing

    private boolean requestItems(String command, String params) {
        // The flag is raised before sending so listeners can show progress. If the send fails, no
        // reply will lower it, so it is lowered at once.
        setIsGettingResults(true);
        boolean sent = sendCommandWithResponse(command, params);
        if (!sent) {
            setIsGettingResults(false);
        }
        return sent;
    }

    /**
     * Every value, numbers included, goes out as a STRING param.
     */
    private static String param(String name, Object value) {
        return "<param><name>" + name + "</name><value type=\"STRING\"><static>" + value + "</static></value></param>";
    }

    private void setIsGettingResults(boolean isGetting) {
        _isGettingResults = isGetting;
        for (OniPodUpdatedListener listener : listeners()) {
            listener.onIsGettingResultsUpdated(this);
        }
    }

    public boolean retrieveItems() {
        _requestedFrom = 0;
        // Always asks for the first 20 items of the current menu.
        return requestItems("GET_ITEMS", param("FROM", 0) + param("COUNT", 20));
    }

    /**
     * The items of the current menu from start on, added to those already there.
     */
    public boolean retrieveMoreItems(int start, int count) {
        // A reply that carries no "from" attribute then uses this start. For example, after
        // retrieveMoreItems(20, 20), such a reply appends to the existing list instead of
        // replacing it.
        _requestedFrom = start;
        return requestItems("GET_ITEMS", param("FROM", start) + param("COUNT", count));
    }

    public boolean retrievePreviousItems() {
        _requestedFrom = 0;
        // GO_BACK and SELECT_ITEM reset the start to 0, because the reply is a different menu that
        // should replace the list.
        return requestItems("GO_BACK", null);
    }

    public boolean selectListItem(Result item) {
        _requestedFrom = 0;
        return requestItems("SELECT_ITEM", param("ID", item.getId()));
    }

    public boolean retrieveAlphaLookup(String letter) {
        // The start is left as it was, since the expected reply is an alpha element that sets the
        // starting index itself.
        return requestItems("GET_ALPHA_INDEX", param("LETTER", letter));
    }

    /**
     * Reads the reply to a browse command into the results.
     */
    @Override
    public void onDeviceCommandResult(XmlPullParser parser, Command command) {
        try {
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                // Parsing stops at the end of the c4soap element, so anything after it in the
                // document is not read.
                if (event == XmlPullParser.END_TAG && parser.getName().equalsIgnoreCase("c4soap")) {
                    break;
                }
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                String tag = parser.getName();
                if (tag.equalsIgnoreCase("items")) {
                    // A start of 0, or no list yet, creates a fresh list; any other start appends
                    // to the current one. The total, the menu name and the top flag are
                    // overwritten either way.
                    int from = IntegerUtil.parseInt(parser.getAttributeValue(null, "from"), _requestedFrom);
                    if (from == 0 || _results == null) {
                        _results = new DirectorResults<Result>();
                        _results.setAllowDuplicates(true);
                    }
                    _results.setTotalCountAvailable(IntegerUtil.parseInt(parser.getAttributeValue(null, "total"), 0));
                    _resultsInfo = parser.getAttributeValue(null, "name");
                    _isAtTopList = BooleanUtil.parseBoolean(parser.getAttributeValue(null, "top"));
                    _startingIndexOfLastList = from;
                    _isResultsDirty = false;
                } else if (tag.equalsIgnoreCase("item") && _results != null) {
                    DirectorResult item = new DirectorResult();
                    item.setId(parser.getAttributeValue(null, "id"));
                    item.setName(parser.getAttributeValue(null, "name"));
                    _results.addResult(item);
                } else if (tag.equalsIgnoreCase("alpha")) {
                    // An alpha reply only moves the starting index; the results stay as they were,
                    // though onResultsUpdated still fires.
                    _startingIndexOfLastList = IntegerUtil.parseInt(parser.getAttributeValue(null, "index"), 0);
                }
            }
        } catch (Exception e) {
            Ln.e(TAG, e);
        }
        // Reached even when parsing threw an Exception, so the getting flag comes down and
        // listeners hear about the results in either case.
        setIsGettingResults(false);
        for (OniPodUpdatedListener listener : listeners()) {
            listener.onResultsUpdated(this);
        }
    }

    public DirectorResults<Result> getResults() {
        return _results;
    }

    public String getResultsInfo() {
        return _resultsInfo;
    }

    public boolean isGettingResults() {
        return _isGettingResults;
    }

    public boolean isResultsDirty() {
        return _isResultsDirty;
    }

    public boolean isAtTopList() {
        return _isAtTopList;
    }

    public int getStartingIndexOfLastList() {
        return _startingIndexOfLastList;
    }

    /**
     * Back to the top menu: the results are fetched anew.
     */
    public void reset() {
        // Nothing is sent here; the next retrieveItems fetches the top menu again, and its reply,
        // with a start of 0, builds a new list.
        _results = null;
        _isResultsDirty = true;
        _isAtTopList = true;
    }

    public boolean getSupportsAlphaLookup() {
        return BooleanUtil.parseBoolean(getCapability("supports_alpha_lookup"));
    }

    public boolean getIsNumbersFirstForAlphaLookup() {
        return BooleanUtil.parseBoolean(getCapability("numbers_first"));
    }

    public boolean isSupportsCoverArt() {
        return BooleanUtil.parseBoolean(getCapability("supports_cover_art"));
    }

    public boolean isShowCoverArt() {
        return _showCoverArt;
    }

    public void toggleCoverArtSupport() {
        // Only a local display choice: nothing goes to the device, and listeners are told through
        // onPlayInfoUpdated.
        _showCoverArt = !_showCoverArt;
        for (OniPodUpdatedListener listener : listeners()) {
            listener.onPlayInfoUpdated(this);
        }
    }

    // Playing

    public void setState(iPodState state) {
        // Only affects which category selectDevice passes to the room.
        _state = state;
    }

    /**
     * Makes the iPod the current room's source, for listening or watching.
     */
    public boolean selectDevice() {
        // Returns false when there is no director, project or current room. Otherwise the room is
        // asked to select this device, and true comes back whatever the room does with it.
        Room room = _director != null && _director.getProject() != null ? _director.getProject().getCurrentRoom() : null;
        if (room == null) {
            return false;
        }
        room.selectDevice(this, _state == iPodState.watch ? Control4.watchDeviceCategory : Control4.listenDeviceCategory);
        return true;
    }

    public boolean playPause() {
        return sendCommand("PLAY_PAUSE", true, true);
    }

    public boolean toggleShuffle() {
        return sendCommand("TOGGLE_SHUFFLE", true, true);
    }

    public boolean toggleRepeat() {
        return sendCommand("TOGGLE_REPEAT", true, true);
    }

    public iPodPlayState getPlayState() {
        return _playState;
    }

    public iPodShuffleState getShuffleState() {
        return _shuffleState;
    }

    public iPodRepeatState getRepeatState() {
        return _repeatState;
    }

    public String getElapsedTime() {
        return _elapsedTime;
    }

    public String getRemainingTime() {
        return _remainingTime;
    }

    public int getCurrentSongIndex() {
        return _currentSongIndex;
    }

    public int getTotalSongsCount() {
        return _totalSongsCount;
    }

    public String getiPodName() {
        return _iPodName;
    }

    public boolean isOnline() {
        return _isOnline;
    }
}
