/*
 * Reads a progress update from the media service: length, offset and buffer values and a label.
 * The constructor fixes the event type to PROGRESS_CHANGED. parse fills the four values from child
 * tags, leaving the numbers at 0 and the label null when a tag is absent.
 */
package com.galdetix.director.device.mediaservice;

import com.galdetix.util.XmlParserUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * This class extends Event for the ProgressChanged event.
 */
public class ProgressChangedEvent extends Event {
    //*************************************************************************
    // Member variables
    private int mLength;
    private int mOffset;
    private int mBuffer;
    private String mLabel;

    //*************************************************************************
    // Tags
    private static final String LENGTH_TAG = "length";
    private static final String OFFSET_TAG = "offset";
    private static final String BUFFER_TAG = "buffer";
    private static final String LABEL_TAG = "label";

    //*************************************************************************
    // Constructor
    public ProgressChangedEvent() {
        mEventType = EventType.PROGRESS_CHANGED;
    }

    //*************************************************************************
    // Methods
    public int getBuffer() {
        return mBuffer;
    }

    public String getLabel() {
        return mLabel;
    }

    public int getLength() {
        return mLength;
    }

    public int getOffset() {
        return mOffset;
    }

    @Override
    protected void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
        // Starts wherever the caller left the parser and stops at the first END_TAG reached, so
        // each branch must read its tag fully.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = parser.getName();
            // ARGS is entered without being consumed, so its children are read by this same loop
            // and its end tag finishes parsing.
            if (XmlParserUtils.isCorrectTag("ARGS", name)) {
                // do nothing
            } else if (XmlParserUtils.isCorrectTag(LENGTH_TAG, name)) {
                // Integer.parseInt accepts only whole numbers such as "215"; text like "215.5" or
                // an empty tag throws NumberFormatException out of parse.
                mLength = Integer.parseInt(XmlParserUtils.readTag(parser, name));
            } else if (XmlParserUtils.isCorrectTag(OFFSET_TAG, name)) {
                mOffset = Integer.parseInt(XmlParserUtils.readTag(parser, name));
            } else if (XmlParserUtils.isCorrectTag(BUFFER_TAG, name)) {
                mBuffer = Integer.parseInt(XmlParserUtils.readTag(parser, name));
            } else if (XmlParserUtils.isCorrectTag(LABEL_TAG, name)) {
                mLabel = XmlParserUtils.readTag(parser, name);
            } else {
                XmlParserUtils.skip(parser);
            }
        }
    }
}
