/*
 * Keeps a local model of a blind in step with the controller. It sends GET_SETUP, GET_STATE and
 * GET_GROUP_BLINDS commands and parses the XML that returns, either as command results in
 * onDeviceCommandResult or as variable values pushed through onDataToUI. Setup XML fills the
 * capability fields: type, movement, discrete control, levels and linked blinds. State XML fills
 * the current, target and previous levels and the movement timing. Each parser-based setup or
 * state parse ends by posting a bus event and notifying the update listener. A setup whose type
 * maps to 1 also requests the group, whose comma-separated IDs getBlindGroup resolves into devices
 * later.
 */
package com.galdetix.director.device.blind;

import android.util.Log;

import com.galdetix.bus.BusProvider;
import com.galdetix.director.command.Command;
import com.galdetix.director.command.CommandFactory;
import com.galdetix.director.command.Parameter;
import com.galdetix.director.command.RegisterEventListenerCommand;
import com.galdetix.director.data.DirectorProject;
import com.galdetix.director.data.Variable;
import com.galdetix.director.device.DirectorDevice;
import com.galdetix.util.BooleanUtil;
import com.galdetix.util.IntegerUtil;
import com.galdetix.util.Ln;
import com.galdetix.util.XmlParserUtils;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Blind device that also tracks the secondary control device, the next/previous blinds,
 * the group of blinds controlled by this one and the time elapsed of a movement.
 */

public class DirectorBlindDeviceExtended extends DirectorBlindDevice {
    public static final String TAG = "DirectorBlindDeviceExt";

    private boolean _levelDiscrete = false; //indicates whether the blind supports discrete level control

    /**
     * Holds the result of toDeviceType: 0 to 10, or -1 for any other code received. The value 1
     * also makes parseSetup request the group list.
     */
    private int _blindType = 0;
    /**
     * Holds the result of toMovementType: 0 to 5, or -1 for an unrecognized code.
     */
    private int _blindMovement = 0;
    /**
     * Stays null until a setup response contains a levels element, so callers of getLevels must
     * handle null.
     */
    private BlindLevels _levels = null;
    private int _level = 0; //current level
    private int _levelTarget = 0; //level proxy is currently moving towards
    private int _levelPrevious = 0; //previous level proxy was at
    /**
     * -1 until a ramp_rate element arrives inside a moving block; a stopped block does not reset
     * it.
     */
    private int _rampRate = -1; //ramp rate
    /**
     * The elapsed value reported with the last moving block; getTimeElapsed adds a millisecond
     * offset to it. It is reset to 0 when the blind stops.
     */
    private int _time_elapsed = 0; //Time elapsed of proxy movement
    /**
     * System.nanoTime stamp taken when the last moving block was parsed, or -1 while stopped or
     * before any movement.
     */
    private long _time_at_notification = -1;

    //blind group devices
    private int _secondaryBlind = 0;
    /**
     * Device IDs of linked blinds; 0 or below means no link, and the matching getter then returns
     * null.
     */
    private int _nextBlind = 0;
    private int _previousBlind = 0;
    /**
     * Raw pieces of the comma-split group_blinds text, converted to IDs only when getBlindGroup
     * runs.
     */
    private String[] _blindGroup = null;

    /**
     * Builds a default levels object only when none exists, so levels already parsed from setup
     * XML are kept.
     */
    private void createLevelsObjectForCapability() {
        if(_levels == null) _levels = new BlindLevels(this);
    }

    /**
     * Snapshot of level, target and ramp rate posted on the bus after every state parse.
     */
    private BlindLevelChangedEvent getStateForEvent() {
        BlindLevelChangedEvent event = new BlindLevelChangedEvent();
        event.device = this;
        event.level = getLevel();
        event.levelTarget = getLevelTarget();
        event.rampRate = getRampRate();
        return event;
    }

    /**
     * Called with the parser on the levels start tag, whose attributes the caller has already
     * read. Each child element, level or not, is passed to skip, so the loop resumes after that
     * child and ends at the closing levels tag. _levels is replaced as a whole, so an empty levels
     * element gives an empty list.
     */
    private void parseLevels(XmlPullParser parser, int minimum, int maximum, int unknown, int various, int resolution) throws IOException, XmlPullParserException {
        Log.d(TAG, "parseLevels()");
        ArrayList<BlindLevels.Level> levelList = new ArrayList<BlindLevels.Level>();

        while (parser.next() != XmlPullParser.END_TAG) {
            if(parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            if(XmlParserUtils.isCorrectTag("level", parser.getName())) {
                String name = parser.getAttributeValue(null, "name");
                String levelString = parser.getAttributeValue(null, "level");
                int level = IntegerUtil.parseInt(levelString);
                levelList.add(new BlindLevels.Level(name, level, this));
            }
            XmlParserUtils.skip(parser);
        }

        _levels = new BlindLevels(this, minimum, maximum, unknown, various, resolution, levelList);
        Ln.d(TAG, _levels.toString());
    }

    /**
     * Marks the blind as moving and stamps the time before reading, so getTimeElapsed extrapolates
     * from the moment the notification was handled. level_estimated is stored as the current
     * level. Elements that are absent keep their earlier values. A parse error is logged and
     * leaves the fields partly updated.
     */
    private void parseMoving(XmlPullParser parser) {
        setIsMoving(true);
        _time_at_notification = System.nanoTime();
        try {
            // Stops at the closing moving tag, or at the document end if the XML is cut short.
            while(parser.next() != XmlPullParser.END_TAG
                    && parser.getEventType() != XmlPullParser.END_DOCUMENT) {
                if(parser.getEventType() != XmlPullParser.START_TAG) { continue; }
                String name = parser.getName();
                switch(name) {
                    case "level_target":
                        _levelTarget = IntegerUtil.parseInt(XmlParserUtils.readText(parser));
                        break;
                    case "level_estimated":
                        _level = IntegerUtil.parseInt(XmlParserUtils.readText(parser));
                        break;
                    case "time_elapsed":
                        _time_elapsed = IntegerUtil.parseInt(XmlParserUtils.readText(parser));
                        break;
                    case "ramp_rate":
                        _rampRate = IntegerUtil.parseInt(XmlParserUtils.readText(parser));
                        break;
                    default:
                        XmlParserUtils.skip(parser);
                        break;
                }
            }
        } catch (XmlPullParserException e) {
            Ln.e("DirectorBlindDeviceExtended", "Could not parse Blind Proxy response, error: " + e.getMessage());
        } catch (IOException e) {
            Ln.e("DirectorBlindDeviceExtended", "Error reading response string");
        }
    }

    /**
     * Used for pushed variable values. The fresh parser starts before the root, so its first event
     * is the blind_setup start tag, which the parser-based overload descends into.
     */
    private void parseSetup(String xmlString) {
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(new StringReader(xmlString));
            parseSetup(parser);
        } catch (XmlPullParserException e) {
            Ln.e(TAG, "Could not setup blind setup parser, error: " + e.getMessage());
        }
    }

    /**
     * Same as the setup string path; pushed moving or stopped roots are reached directly by the
     * matching cases in parseState.
     */
    private void parseState(String xmlString) {
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(new StringReader(xmlString));
            parseState(parser);
        } catch (XmlPullParserException e) {
            Ln.e("DirectorBlindDeviceExtended", "Could not parse Blind Proxy response, error: " + e.getMessage());
        }
    }

    /**
     * Clears movement and timing, so getTimeElapsed returns 0 until the next moving block. Only
     * the level child is read; the target and ramp rate keep their last values.
     */
    private void parseStopped(XmlPullParser parser) {
        setIsMoving(false);
        _time_elapsed = 0;
        _time_at_notification = -1;
        try {
            while(parser.next() != XmlPullParser.END_TAG
                    && parser.getEventType() != XmlPullParser.END_DOCUMENT) {
                if(parser.getEventType() != XmlPullParser.START_TAG) { continue; }
                String name = parser.getName();
                switch(name) {
                    case "level":
                        _level = IntegerUtil.parseInt(XmlParserUtils.readText(parser));
                        break;
                    default:
                        XmlParserUtils.skip(parser);
                        break;
                }
            }
        } catch (XmlPullParserException e) {
            Ln.e("DirectorBlindDeviceExtended", "Could not parse Blind Proxy response, error: " + e.getMessage());
        } catch (IOException e) {
            Ln.e("DirectorBlindDeviceExtended", "Error reading response string");
        }
    }

    private void sendUpdateToListener() {
        if(_onUpdateListener != null) {
            _onUpdateListener.onDeviceUpdated(this);
        }
    }

    @Override
    public List<BlindDevice> getBlindGroup() {
        List<BlindDevice> group = new ArrayList<BlindDevice>();
        if(_blindGroup != null && _blindGroup.length > 0) {
            DirectorProject project = _director.getProject();
            for(String id: _blindGroup) {
                id = id.trim();
                if(id.isEmpty()) continue;
                DirectorDevice d = project.deviceWithID(Integer.valueOf(id), true, _director.getProjectDatabase());
                if(d instanceof BlindDevice) {
                    group.add((BlindDevice)d);
                }
            }
        }
        return group;
    }

    @Override  public int getBlindType() {
        return _blindType;
    }

    /**
     * The reply arrives in onDeviceCommandResult as a group_blinds element.
     */
    protected boolean getGroup() {
        return sendCommandWithResponse("GET_GROUP_BLINDS");
    }

    @Override public int getLevel() {
        return _level;
    }

    @Override public boolean getLevelDiscrete() { return _levelDiscrete; }

    @Override public int getLevelPrevious() {
        return _levelPrevious;
    }

    @Override public int getLevelTarget() {
        return _levelTarget;
    }

    @Override public BlindLevels getLevels() {
        return _levels;
    }

    @Override public int getMovementType() {
        return _blindMovement;
    }

    @Override
    public BlindDevice getNextBlind() {
        // A lookup that finds nothing, or finds a device that is not a blind, also returns null.
        if(_nextBlind <= 0) return null;
        DirectorDevice device = _director.getProject().deviceWithID(_nextBlind, false, null);
        if(device instanceof BlindDevice) {
            return (BlindDevice)device;
        }
        return null;
    }

    @Override public BlindDevice getPreviousBlind() {
        if(_previousBlind <= 0) return null;
        DirectorDevice device = _director.getProject().deviceWithID(_previousBlind, false, null);
        if(device instanceof BlindDevice) {
            return (BlindDevice)device;
        }
        return null;
    }

    @Override
    public int getRampRate() { return _rampRate; }

    @Override
    public BlindDevice getSecondaryBlind() {
        if(_secondaryBlind <= 0) return null;
        DirectorDevice device = _director.getProject().deviceWithID(_secondaryBlind, false, null);
        if(device instanceof BlindDevice) {
            return (BlindDevice)device;
        }
        return null;
    }

    protected boolean getSetup() {
        return sendCommandWithResponse("GET_SETUP");
    }

    protected boolean getState() {
        return sendCommandWithResponse("GET_STATE");
    }

    /**
     * While moving, this adds the time since the notification to the reported value. For example,
     * with time_elapsed 1500 and 400 ms passed since the moving block, it returns 1900. When the
     * stamp is -1, the offset is 0.
     */
    @Override
    public int getTimeElapsed() {
        long offset = 0;
        if(_time_at_notification > 0) {
            offset = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - _time_at_notification);
        }
        return (int)(_time_elapsed + offset);
    }

    /**
     * Sends the setup request before the state request; both replies are handled by
     * onDeviceCommandResult.
     */
    @Override public void getUpdatedInfo() {
        super.getUpdatedInfo();
        getSetup();
        getState();
    }

    @Override public boolean isBlindType(int type) {
        return type == _blindType;
    }

    @Override public boolean isMovementType(int type) {
        return type == _blindMovement;
    }

    /**
     * Routes by the root tag at the start of the value. Moving and stopped roots go through
     * parseState as well, and any other value is ignored here after the superclass has handled it.
     */
    @Override public void onDataToUI(Variable var, boolean wasInitialization) {
        super.onDataToUI(var,wasInitialization);
        Log.v(TAG, "Device onDataToUI: " + var + " - " + var.getValue() + ".  For " + var.getName());
        String value = var.getValue();
        if (value.startsWith("<blind_setup>")) {
            parseSetup(value);
        } else if (value.startsWith("<blind_state>") || value.startsWith("<moving>") || value.startsWith("<stopped>")) {
            parseState(value);
        }
    }

    /**
     * Walks the whole reply and returns at the closing c4soap tag. Each recognized element is
     * handed to a parser that consumes up to its own end tag, so the walk continues with the next
     * sibling.
     */
    @Override public void onDeviceCommandResult(XmlPullParser parser, Command command) {
        try {
            for(int eventType = parser.next(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
                if(eventType != XmlPullParser.START_TAG) {
                    if (eventType == XmlPullParser.END_TAG) {
                        // Ends early so that events after the SOAP envelope are not read.
                        if (parser.getName().equalsIgnoreCase("c4soap")) {
                            return;
                        }
                    }
                    continue;
                }
                String name = parser.getName();
                switch (name) {
                    case "blind_setup":
                        parseSetup(parser);
                        break;
                    case "blind_state":
                        parseState(parser);
                        break;
                    case "group_blinds":
                        String blindGroup = XmlParserUtils.readText(parser);
                        // Stored as raw strings. getBlindGroup trims each entry, skips empty ones
                        // and converts the rest with Integer.valueOf.
                        _blindGroup = blindGroup.split(",");
                        break;
                    default:
                        XmlParserUtils.skip(parser);
                        break;
                }
            }
        } catch (XmlPullParserException e) {
            Ln.e(TAG, "Could not parse blind Proxy response, error: " + e.getMessage());
        } catch (IOException e) {
            Ln.e(TAG, "Error reading response string", e);
        }
    }

    /**
     * The flag is set whether or not the send succeeded, so later calls return true without
     * sending again.
     */
    @Override public boolean registerForEvents() {
        if (_director == null) { return false; }

        if(_registeredForEvents) return true; //don't allow re-registration

        RegisterEventListenerCommand command = CommandFactory.RegisterEventListenerProvider.get();
        command.setDeviceID(getId());
        command.setVariableID(32);//subscribing to variable ID 32
        boolean success = _director.sendCommand(command);
        _registeredForEvents = true;
        return success;
    }

    @Override public boolean setLevelTarget(int level) {
        // The local target is not changed here; the new target appears once the controller reports
        // a moving state.
        return sendCommand("SET_LEVEL_TARGET", true, false, new Parameter("LEVEL_TARGET", level).toXml());
    }

    /**
     * Works from two starting positions: before the root, in the string path, where the
     * blind_setup case descends into it, or on the blind_setup start tag, in the command result
     * path. In both cases the loop ends at the closing blind_setup tag. The event and listener
     * call run even after a logged parse error.
     */
    private void parseSetup(XmlPullParser parser) {
        try {
            while(parser.next() != XmlPullParser.END_TAG
                    && parser.getEventType() != XmlPullParser.END_DOCUMENT) {
                if(parser.getEventType() != XmlPullParser.START_TAG) { continue; }
                String name = parser.getName();
                switch(name) {
                    case "blind_setup":
                        //descend into the setup element
                        break;
                    case "can_stop":
                        setCanStop(BooleanUtil.parseBoolean(XmlParserUtils.readText(parser)));
                        break;
                    case "has_level":
                        setHasLevelSupport(BooleanUtil.parseBoolean(XmlParserUtils.readText(parser)));
                        break;
                    case "level_discrete_control": {
                        _levelDiscrete = BooleanUtil.parseBoolean(XmlParserUtils.readText(parser));
                        break;
                    }
                    case "type": {
                        // Text that cannot be read as an integer becomes 0, which toDeviceType
                        // keeps as 0.
                        int type = XmlParserUtils.readInteger(XmlParserUtils.readText(parser), 0);
                        _blindType = toDeviceType(type);
                        // Type 1 is the only type that fetches the group list; the reply is
                        // processed later and separately.
                        if(_blindType == 1) getGroup();
                        break;
                    }
                    case "movement": {
                        int movement = XmlParserUtils.readInteger(XmlParserUtils.readText(parser), 0);
                        _blindMovement = toMovementType(movement);
                        break;
                    }
                    case "levels": {
                        // The attributes must be read while the parser is on the levels start tag,
                        // before parseLevels moves into its children. A missing various attribute
                        // defaults to -2.
                        int minimum = IntegerUtil.parseInt(parser.getAttributeValue(null, "minimum"));
                        int maximum = IntegerUtil.parseInt(parser.getAttributeValue(null, "maximum"));
                        int unknown = IntegerUtil.parseInt(parser.getAttributeValue(null, "unknown"));
                        int various = IntegerUtil.parseInt(parser.getAttributeValue(null, "various"),-2);
                        int resolution = IntegerUtil.parseInt(parser.getAttributeValue(null, "resolution"));
                        parseLevels(parser, minimum, maximum, unknown, various, resolution);
                        break;
                    }
                    //group devices
                    case "secondary_control_proxy_id": {
                        _secondaryBlind = XmlParserUtils.readInteger(XmlParserUtils.readText(parser), 0);
                        break;
                    }
                    case "blind_next": {
                        _nextBlind = XmlParserUtils.readInteger(XmlParserUtils.readText(parser), 0);
                        break;
                    }
                    case "blind_previous": {
                        _previousBlind = XmlParserUtils.readInteger(XmlParserUtils.readText(parser), 0);
                        break;
                    }
                    default:
                        XmlParserUtils.skip(parser);
                        break;
                }
            }
        } catch (XmlPullParserException e) {
            Ln.e(TAG, "Could not parse Blind Proxy response, error: " + e.getMessage());
        } catch (IOException e) {
            Ln.e(TAG, "Error reading response string");
        }
        BusProvider.getBus().post(new BlindDevice.BlindSetupChangedEvent(this));
        sendUpdateToListener();
    }

    /**
     * Accepts the same two starting positions as the setup parser. Moving and stopped blocks are
     * parsed by their own helpers, which consume up to their closing tags. The bus event and the
     * listener call follow even after an error.
     */
    private void parseState(XmlPullParser parser) {
        try {
            while(parser.next() != XmlPullParser.END_TAG
                    && parser.getEventType() != XmlPullParser.END_DOCUMENT) {
                if(parser.getEventType() != XmlPullParser.START_TAG) { continue; }
                String name = parser.getName();
                switch(name) {
                    case "level":
                        _level = IntegerUtil.parseInt(XmlParserUtils.readText(parser));
                        break;
                    case "level_previous":
                        _levelPrevious = IntegerUtil.parseInt(XmlParserUtils.readText(parser));
                        break;
                    case "moving":
                        parseMoving(parser);
                        break;
                    case "stopped":
                        parseStopped(parser);
                        break;
                    case "blind_state":
                        //descend into the state element
                        break;
                    default:
                        XmlParserUtils.skip(parser);
                        break;
                }
            }
        } catch (XmlPullParserException e) {
            Ln.e("DirectorBlindDeviceExtended", "Could not parse Blind Proxy response, error: " + e.getMessage());
        } catch (IOException e) {
            Ln.e("DirectorBlindDeviceExtended", "Error reading response string");
        }
        BusProvider.getBus().post(getStateForEvent());
        sendUpdateToListener();
    }

    /**
     * Any code from 0 to 10 maps to itself, and anything else maps to -1. For example, 7 gives 7
     * and 12 gives -1.
     */
    private int toDeviceType(int type) {
        switch(type) {
            case 0:
                return 0;
            case 1:
                return 1;
            case 2:
                return 2;
            case 3:
                return 3;
            case 4:
                return 4;
            case 5:
                return 5;
            case 6:
                return 6;
            case 7:
                return 7;
            case 8:
                return 8;
            case 9:
                return 9;
            case 10:
                return 10;
            default:
                return -1;
        }
    }

    /**
     * Any code from 0 to 5 maps to itself, and anything else maps to -1. For example, 6 gives -1.
     */
    private int toMovementType(int movementType) {
        switch(movementType) {
            case 0:
                return 0;
            case 1:
                return 1;
            case 2:
                return 2;
            case 3:
                return 3;
            case 4:
                return 4;
            case 5:
                return 5;
            default:
                return -1;
        }
    }
}
