/*
 * Supplies the shared walk over a pull parser for every reply and event parser. parse() resets the
 * per-run buffers and then calls didStartParsing, didStartTag, didFindText, didEndTag and
 * didEndParsing in document order. Subclasses override those hooks to build their results. Callers
 * set the request command, notification listener, response name and sequence before parse() runs,
 * and a static name table turns the name into a numeric response type.
 */
package com.galdetix.director.parser;

import com.galdetix.corelib.log.C4Logger;
import com.galdetix.corelib.log.Log;
import com.galdetix.director.Control4Director;
import com.galdetix.director.command.Command;
import com.galdetix.director.command.RoomCommand;
import com.galdetix.director.data.DirectorRoom;
import com.galdetix.director.data.Project;
import com.galdetix.util.Ln;
import com.google.inject.Inject;

import java.io.IOException;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Base of the reply and event parsers. parse() walks the pull parser from its current event (a
 * c4soap start tag, or the start of a separate document) up to the closing c4soap tag or the end
 * of the document, and hands each event to the did* hooks. Text is collected only while
 * setParseCurrentTag(true) is in force: every start tag turns that off, and every end tag empties the
 * collected text.
 */
public abstract class ResponseParser
{
    protected static final C4Logger RESPONSE_PARSER_LOGGER = Log.getLogger("responseparser");

    /**
     * Keys are stored in lowercase, so lookups ignore case.
     */
    private static final HashMap<String, Integer> RESPONSE_TYPES = new HashMap<String, Integer>();

    @Inject protected Control4Director _director;
    protected Command _requestCommand;
    protected StringBuilder _currentTextBuilder = new StringBuilder();
    protected boolean _parseCurrentTagText;
    protected StringBuilder _completeXMLParsed = new StringBuilder();
    protected int _responseType;

    private Command.NotificationListener _notificationListener;
    private String _responseName;
    /**
     * Stays -1 until setSequence is called.
     */
    private long _sequence = -1;
    private int _resultCode;

    static
    {
        String[] names = { "GetVersionInfo", "GetItems", "GetVariable", "OnVariableChanged", "OnDataToUI",
                "GetBindingsByDevice", "GetNetworkBindings", "SendToDevice", "GetCommonName", "GetLocalAddress",
                "GetBindingsByDeviceAndType", "OnPIP", "GetProxyIDs", "OnSystemUpdateStarted",
                "OnMediaInfoAdded", "OnMediaInfoModified", "OnMediaDataRemoved", "OnMediaRemovedFromDevice",
                "OnSongLinkedToAlbum", "OnSongRemovedFromAlbum", "OnMediaDeviceAdded", "OnMediaDeviceRemoved",
                "OnMediaDeviceChanged", "OnSongAddedToPlaylist", "OnSongRemovedFromPlaylist", "OnZoneAdded", "OnZoneChanged",
                "OnZoneRemoved" };
        // Paired with names by index, so both arrays must keep the same length and order; a
        // shorter types array would throw ArrayIndexOutOfBoundsException while the class
        // initialises.
        int[] types = { 1, 2, 4, 5, 6, 9, 11, 12, 47, 60, 61, 74, 76, 77, 62, 63, 64, 65, 66, 67, 68, 69, 70, 71, 72, 42, 43, 44 };
        for (int i = 0; i < names.length; i++) {
            RESPONSE_TYPES.put(names[i].toLowerCase(), types[i]);
        }
    }

    /**
     * Maps a reply or event name (any case) to its response type; unknown names give 0.
     */
    public static int responseTypeFromName(String name)
    {
        // For example "onZoneAdded" becomes "onzoneadded" and gives 42. Null or an unlisted name
        // gives 0, for which ParserFactory has no parser.
        Integer type = name == null ? null : RESPONSE_TYPES.get(name.toLowerCase());
        return type == null ? 0 : type;
    }

    public void parse(XmlPullParser parser) throws IOException
    {
        // The buffers are reset so one parser instance can run again, as the zone event parser
        // does on its value text.
        _currentTextBuilder.setLength(0);
        _completeXMLParsed.setLength(0);
        _parseCurrentTagText = false;
        didStartParsing(parser);
        try {
            // Starts at the current event instead of calling next(), so the caller must leave the
            // parser positioned on the first event to handle.
            for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
                if (eventType == XmlPullParser.START_TAG) {
                    didStartTag(parser.getName(), parser);
                } else if (eventType == XmlPullParser.END_TAG) {
                    String tagName = parser.getName();
                    didEndTag(tagName, parser);
                    // didEndTag runs for the closing c4soap tag before the loop stops, and
                    // anything after it in the stream stays unread.
                    if (tagName.equalsIgnoreCase("c4soap")) {
                        break;
                    }
                } else if (eventType == XmlPullParser.TEXT) {
                    didFindText(parser);
                }
            }
        } catch (XmlPullParserException e) {
            // A malformed document is logged, and didEndParsing still runs with whatever was read.
            // An IOException instead leaves parse() without calling it.
            logError(getClass(), e);
        }
        didEndParsing(parser);
    }

    public void didStartParsing(XmlPullParser parser)
    {
    }

    public void didStartTag(String tagName, XmlPullParser parser)
    {
        // The copy records tag names and text only; attributes are not kept.
        _completeXMLParsed.append('<').append(tagName).append('>');
        // Subclasses that want an element's text call setParseCurrentTag(true) after this super
        // call, because calling it before would be undone here.
        setParseCurrentTag(false);
    }

    public void didFindText(XmlPullParser parser)
    {
        String text = parser.getText();
        _completeXMLParsed.append(text);
        if (_parseCurrentTagText && _currentTextBuilder != null) {
            _currentTextBuilder.append(text);
        }
    }

    public void didEndTag(String tagName, XmlPullParser parser)
    {
        _completeXMLParsed.append("</").append(tagName).append('>');
        if (_currentTextBuilder != null) {
            // Subclasses read getCurrentText() before calling super, because this empties it.
            _currentTextBuilder.setLength(0);
        }
    }

    public void didEndParsing(XmlPullParser parser)
    {
    }

    protected void setParseCurrentTag(boolean parseText)
    {
        _parseCurrentTagText = parseText;
        _currentTextBuilder.setLength(0);
    }

    protected String getCurrentText()
    {
        // Trimmed, so surrounding whitespace and line breaks in the XML do not reach the stored
        // values.
        return _currentTextBuilder.toString().trim();
    }

    protected DirectorRoom getRoom()
    {
        // Only requests made for a room carry a location id; other requests, and parsers without a
        // director, give null.
        if (_director == null || !(_requestCommand instanceof RoomCommand)) {
            return null;
        }
        Project project = _director.getProject();
        // The command's location id is looked up as a room, and a missing project or room gives
        // null.
        return project == null ? null : (DirectorRoom) project.roomWithID(((RoomCommand) _requestCommand).getLocationID());
    }

    protected void notifyStart()
    {
        // Each notify method does nothing when no listener was set, so parsers may call them
        // without checking.
        if (_notificationListener != null) {
            _notificationListener.onStart();
        }
    }

    protected void notifyUpdate(String status)
    {
        if (_notificationListener != null) {
            _notificationListener.onUpdate(status);
        }
    }

    protected void notifyComplete()
    {
        if (_notificationListener != null) {
            _notificationListener.onComplete();
        }
    }

    protected void logError(Class<?> source, String message)
    {
        Ln.e(source.getSimpleName(), message);
    }

    protected void logError(Class<?> source, Exception e)
    {
        Ln.e(source.getSimpleName(), e);
    }

    protected void logError(Class<?> source, Exception e, String message)
    {
        Ln.e(source.getSimpleName(), e, message);
    }

    public Command getCommand()
    {
        return _requestCommand;
    }

    public void setCommand(Command command)
    {
        _requestCommand = command;
    }

    public Control4Director getDirector()
    {
        return _director;
    }

    public void setDirector(Control4Director director)
    {
        _director = director;
    }

    public void setNotificationListener(Command.NotificationListener listener)
    {
        _notificationListener = listener;
    }

    public void setResponseName(String name)
    {
        _responseName = name;
    }

    public void setSequence(long sequence)
    {
        _sequence = sequence;
    }

    public int getResultCode()
    {
        return _resultCode;
    }

    public void setResultCode(int resultCode)
    {
        _resultCode = resultCode;
    }

    public void updateResponseTypeFromName()
    {
        // Must run after setResponseName; before that the name is null and the type becomes 0.
        _responseType = responseTypeFromName(_responseName);
    }
}
