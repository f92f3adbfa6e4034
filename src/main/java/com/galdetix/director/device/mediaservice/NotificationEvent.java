/*
 * Fills a notification event from the media service's XML, keeping text fields, image entries and
 * a list of context maps. The constructor sets the event type and the director base URL. parse
 * then reads child elements until the enclosing end tag, sending Image children to parseImage and
 * Context children to parseItem and skipping unknown ones. The base URL is used only when an image
 * is read, as an argument to MediaServiceHelper.parseAttributes.
 */
package com.galdetix.director.device.mediaservice;

import com.galdetix.util.XmlParserUtils;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * This class extends Event for the Notification Event. It reads the id, title, message, images and context items of
 * a notification from the media service.
 */
public class NotificationEvent extends Event implements Serializable {

    //*************************************************************************
    // Member variables
    private String mId;
    private String mMessage;
    /**
     * One map per Context element, in document order; created in the constructor so getContext
     * never returns null.
     */
    private ArrayList<Map<String, Object>> mContext;
    private String mInstanceId;
    private String mTitle;
    /**
     * Left null until the first image that parses to a non-null value, so getImageUrl returns null
     * when there are no images.
     */
    private ArrayList<ValueWithAttributes> mImageUrl;
    private String mDirectorBaseUrl;

    //*************************************************************************
    // Tags
    private static final String ID_TAG = "Id";
    private static final String INSTANCE_ID_TAG = "InstanceId";
    private static final String TITLE_TAG = "Title";
    private static final String MESSAGE_TAG = "Message";
    private static final String IMAGE_TAG = "Image";
    private static final String CONTEXT_TAG = "Context";

    //*************************************************************************
    // Constructor
    public NotificationEvent(EventType eventType, String directorBaseUrl) {
        mContext = new ArrayList<Map<String, Object>>();
        mEventType = eventType;
        mDirectorBaseUrl = directorBaseUrl;
    }

    //*************************************************************************
    // Methods
    public List<Map<String, Object>> getContext() {
        return mContext;
    }

    public String getId() {
        return mId;
    }

    public List<ValueWithAttributes> getImageUrl() {
        return mImageUrl;
    }

    public String getInstanceId() {
        return mInstanceId;
    }

    public String getMessage() {
        return mMessage;
    }

    public String getTitle() {
        return mTitle;
    }

    @Override
    protected void parse(XmlPullParser parser) throws IOException, XmlPullParserException {

        // There is no require check here: the loop starts at whatever element the caller is on and
        // ends at the first END_TAG it reaches.
        while (parser.next() != XmlPullParser.END_TAG) {

            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = parser.getName();

            // ARGS is not consumed, so the following iterations read its children as if they were
            // direct children, and its closing tag ends the loop.
            if (XmlParserUtils.isCorrectTag("ARGS", name)) {
                // do nothing
            } else if (XmlParserUtils.isCorrectTag(ID_TAG, name)) {
                mId = XmlParserUtils.readTag(parser, name);
            } else if (XmlParserUtils.isCorrectTag(INSTANCE_ID_TAG, name)) {
                mInstanceId = XmlParserUtils.readTag(parser, name);
            } else if (XmlParserUtils.isCorrectTag(TITLE_TAG, name)) {
                mTitle = XmlParserUtils.readTag(parser, name);
            } else if (XmlParserUtils.isCorrectTag(MESSAGE_TAG, name)) {
                mMessage = XmlParserUtils.readTag(parser, name);
            } else if (XmlParserUtils.isCorrectTag(IMAGE_TAG, name)) {
                parseImage(parser);
            } else if (XmlParserUtils.isCorrectTag(CONTEXT_TAG, name)) {
                parseItem(parser);
            } else {
                XmlParserUtils.skip(parser);
            }
        }
    }

    protected void parseImage(XmlPullParser parser) throws IOException, XmlPullParserException {
        // An image whose parsed result is null is dropped without error.
        ValueWithAttributes image = MediaServiceHelper.parseAttributes("Image", parser, mDirectorBaseUrl);

        if (image != null) {
            if (mImageUrl == null) {
                mImageUrl = new ArrayList<ValueWithAttributes>();
            }
            mImageUrl.add(image);
        }
    }

    protected void parseItem(XmlPullParser parser) throws IOException, XmlPullParserException {
        // The map is added before it is filled, so an empty Context element still yields an empty
        // map in mContext.
        Map<String, Object> map = new HashMap<String, Object>();

        mContext.add(map);

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                String name = parser.getName();
                String value = XmlParserUtils.readTag(parser, name);
                // Each child's tag name becomes a key with its text as a String value, and a
                // repeated tag name overwrites the earlier value. Example: a Context holding Key
                // "a" and Value "b" children becomes {Key=a, Value=b}.
                map.put(name, value);
            } else {
                XmlParserUtils.skip(parser);
            }
        }
    }

    protected void parseList(XmlPullParser parser) throws IOException, XmlPullParserException {
        while (parser.next() != XmlPullParser.END_TAG) {
            // Each iteration hands the parser to parseItem, which adds one more map to mContext
            // per call.
            parseItem(parser);
        }
    }
}
