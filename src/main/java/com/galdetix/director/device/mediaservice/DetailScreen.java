/*
 * Reads one Screen element from an XmlPullParser into a detail-screen description. Simple child
 * elements become string fields, while DataCommand and each Paragraph are handed to their own
 * parse methods. A WillTranslate block is read through parseTranslate and parseTranslateValues
 * into a property name and a list of values. Each parse loop runs until the first end tag returned
 * by next(), so every branch must leave the parser on the end tag of the child it handled. After
 * parsing, the getters expose the results; fields whose element never appeared stay null, false or
 * empty.
 */
package com.galdetix.director.device.mediaservice;

import com.galdetix.util.BooleanUtil;
import com.galdetix.util.XmlParserUtils;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DetailScreen implements IScreen {
    public static final String PROPERTY_TAG = "Property";
    public static final String VALIDVALUES_TAG = "ValidValues";
    public static final String VALUE_TAG = "Value";
    public static final String WILLTRANSLATE_TAG = "WillTranslate";

    private static final String ACTIONIDS_TAG = "ActionIds";
    private static final String ACTIONIDSPROPERTY_TAG = "ActionIdsProperty";
    private static final String ATTRIBUTIONIMAGE_TAG = "AttributionImage";
    private static final String DATACOMMAND_TAG = "DataCommand";
    private static final String DEFAULTACTION_TAG = "DefaultAction";
    private static final String DEFAULTACTIONPROPERTY_TAG = "DefaultActionProperty";
    private static final String ICONPROPERTY_TAG = "IconProperty";
    private static final String ID_TAG = "Id";
    private static final String IMAGEPROPERTY_TAG = "ImageProperty";
    private static final String LENGTHPROPERTY_TAG = "LengthProperty";
    private static final String PARAGRAPH_TAG = "Paragraph";
    private static final String RATINGPROPERTY_TAG = "RatingProperty";
    private static final String REQUIRES_REFRESH_TAG = "RequiresRefresh";
    private static final String SUBTITLEPROPERTY_TAG = "SubTitleProperty";
    private static final String TITLEPROPERTY_TAG = "TitleProperty";
    private static final String YEARPROPERTY_TAG = "YearProperty";

    /**
     * Null until an ActionIds element is read; after that it holds the element's text split on
     * single spaces.
     */
    private String[] mActionIds;
    private String mActionIdsProperty;
    private String mAttributionImage;
    private Command mDataCommand;
    private String mDefaultAction;
    private String mDefaultActionProperty;
    private String mIconProperty;
    private String mId;
    private String mImageProperty;
    private String mLengthProperty;
    /**
     * Created in the constructor and only ever appended to, so getContent never returns null, and
     * a second parse of the same object adds to the paragraphs already held.
     */
    private List<Paragraph> mParagraphs;
    private String mRatingProperty;
    /**
     * False unless a RequiresRefresh element is read.
     */
    private boolean mRequiresRefresh;
    private String mSubTitleProperty;
    private String mTitleProperty;
    /**
     * Set only from a WillTranslate block: this holds the Property text, and the list below holds
     * every Value inside ValidValues, in order.
     */
    private String mTranslateProperty;
    private List<String> mTranslateValues;
    private String mYearProperty;

    /**
     * The explicit nulls match Java defaults; the real work is creating both lists, so callers can
     * iterate them without null checks. mId, mDataCommand and mActionIds are left null here.
     */
    public DetailScreen() {
        mTitleProperty = null;
        mSubTitleProperty = null;
        mRatingProperty = null;
        mYearProperty = null;
        mLengthProperty = null;
        mImageProperty = null;
        mIconProperty = null;
        mAttributionImage = null;
        mParagraphs = new ArrayList<Paragraph>();
        mDefaultAction = null;
        mDefaultActionProperty = null;
        mActionIdsProperty = null;
        mTranslateProperty = null;
        mTranslateValues = new ArrayList<String>();
    }

    public String[] getActionIds() {
        return mActionIds;
    }

    public String getActionIdsProperty() {
        return mActionIdsProperty;
    }

    public String getAttributionImage() {
        return mAttributionImage;
    }

    /**
     * Returns the live list, not a copy, so changes a caller makes show up in this screen.
     */
    public List<Paragraph> getContent() {
        return mParagraphs;
    }

    @Override
    public Command getDataCommand() {
        return mDataCommand;
    }

    public String getDefaultAction() {
        return mDefaultAction;
    }

    public String getDefaultActionProperty() {
        return mDefaultActionProperty;
    }

    public String getIconProperty() {
        return mIconProperty;
    }

    @Override
    public String getId() {
        return mId;
    }

    public String getImageProperty() {
        return mImageProperty;
    }

    public String getLengthProperty() {
        return mLengthProperty;
    }

    public String getRatingProperty() {
        return mRatingProperty;
    }

    @Override
    public boolean getRequiresRefresh() {
        return mRequiresRefresh;
    }

    public String getSubtitleProperty() {
        return mSubTitleProperty;
    }

    public String getTitleProperty() {
        return mTitleProperty;
    }

    public String getYearProperty() {
        return mYearProperty;
    }

    /**
     * Must be called with the parser on the Screen start tag, or require throws
     * XmlPullParserException; on a normal return the parser sits on the end tag that closed the
     * loop.
     */
    public void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, "Screen");

        // Text, comments and other non-start events between children are ignored; the first
        // END_TAG ends the loop, and that is the Screen end tag only if every child was fully
        // consumed.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = parser.getName();

            // If a tag appears twice, the later value replaces the earlier one, here and for every
            // scalar field below.
            if (XmlParserUtils.isCorrectTag(ID_TAG, name)) {
                mId = XmlParserUtils.readTag(parser, name);
            } else if (XmlParserUtils.isCorrectTag(DATACOMMAND_TAG, name)) {
                // A fresh Command is created for each DataCommand element, so a repeated element
                // replaces the previous command rather than merging into it.
                mDataCommand = new Command();
                mDataCommand.parse(parser);
            } else if (XmlParserUtils.isCorrectTag(TITLEPROPERTY_TAG, name)) {
                mTitleProperty = XmlParserUtils.readTag(parser, name);
            } else if (XmlParserUtils.isCorrectTag(SUBTITLEPROPERTY_TAG, name)) {
                mSubTitleProperty = XmlParserUtils.readTag(parser, name);
            } else if (XmlParserUtils.isCorrectTag(RATINGPROPERTY_TAG, name)) {
                mRatingProperty = XmlParserUtils.readTag(parser, name);
            } else if (XmlParserUtils.isCorrectTag(YEARPROPERTY_TAG, name)) {
                mYearProperty = XmlParserUtils.readTag(parser, name);
            } else if (XmlParserUtils.isCorrectTag(LENGTHPROPERTY_TAG, name)) {
                mLengthProperty = XmlParserUtils.readTag(parser, name);
            } else if (XmlParserUtils.isCorrectTag(IMAGEPROPERTY_TAG, name)) {
                mImageProperty = XmlParserUtils.readTag(parser, name);
            } else if (XmlParserUtils.isCorrectTag(ICONPROPERTY_TAG, name)) {
                mIconProperty = XmlParserUtils.readTag(parser, name);
            } else if (XmlParserUtils.isCorrectTag(ATTRIBUTIONIMAGE_TAG, name)) {
                mAttributionImage = XmlParserUtils.readTag(parser, name);
            } else if (XmlParserUtils.isCorrectTag(PARAGRAPH_TAG, name)) {
                // Each Paragraph element yields a new Paragraph, appended in document order.
                Paragraph p = new Paragraph();
                p.parse(parser);
                mParagraphs.add(p);
            } else if (XmlParserUtils.isCorrectTag(DEFAULTACTION_TAG, name)) {
                mDefaultAction = XmlParserUtils.readTag(parser, name);
            } else if (XmlParserUtils.isCorrectTag(DEFAULTACTIONPROPERTY_TAG, name)) {
                mDefaultActionProperty = XmlParserUtils.readTag(parser, name);
            } else if (XmlParserUtils.isCorrectTag(ACTIONIDS_TAG, name)) {
                String actionIds = XmlParserUtils.readTag(parser, name);
                // Splits on exactly one space: "Play AddToQueue" gives [Play, AddToQueue], while
                // "Play  AddToQueue" with two spaces gives [Play, "", AddToQueue].
                mActionIds = actionIds.split(" ");
            } else if (XmlParserUtils.isCorrectTag(ACTIONIDSPROPERTY_TAG, name)) {
                mActionIdsProperty = XmlParserUtils.readTag(parser, name);
            } else if (XmlParserUtils.isCorrectTag(REQUIRES_REFRESH_TAG, name)) {
                mRequiresRefresh = BooleanUtil.parseBoolean(XmlParserUtils.readTag(parser, name));
            } else if (XmlParserUtils.isCorrectTag(WILLTRANSLATE_TAG, name)) {
                // The whole WillTranslate element is consumed by parseTranslate, which returns on
                // its end tag.
                parseTranslate(parser);
            } else {
                // Any other element goes to XmlParserUtils.skip; the loop relies on that call
                // finishing on the element's end tag so its inner tags are not read as Screen
                // children.
                XmlParserUtils.skip(parser);
            }
        }
    }

    /**
     * Called with the parser on the WillTranslate start tag and reads children until its end tag.
     * A repeated Property replaces mTranslateProperty, while each ValidValues block adds to
     * mTranslateValues.
     */
    protected void parseTranslate(XmlPullParser parser) throws IOException, XmlPullParserException {
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = parser.getName();

            if (XmlParserUtils.isCorrectTag(PROPERTY_TAG, name)) {
                mTranslateProperty = XmlParserUtils.readTag(parser, name);
            } else if (XmlParserUtils.isCorrectTag(VALIDVALUES_TAG, name)) {
                parseTranslateValues(parser);
            } else {
                XmlParserUtils.skip(parser);
            }
        }
    }

    /**
     * Called on the ValidValues start tag. Appends each Value text in document order, so
     * <Value>a</Value><Value>b</Value> adds [a, b] after any values already held.
     */
    protected void parseTranslateValues(XmlPullParser parser) throws IOException, XmlPullParserException {
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = parser.getName();

            if (XmlParserUtils.isCorrectTag(VALUE_TAG, name)) {
                String translateValue = XmlParserUtils.readTag(parser, name);
                mTranslateValues.add(translateValue);
            } else {
                XmlParserUtils.skip(parser);
            }
        }
    }

    @Override
    public String toString() {
        // Summarises only the id, title, subtitle and refresh flag; missing strings print as
        // "null", and no newline follows the last line.
        StringBuilder builder = new StringBuilder();

        builder.append("Screen: ");
        builder.append(mId);
        builder.append("\n");
        builder.append("\tTitleProperty: ");
        builder.append(mTitleProperty);
        builder.append("\n");
        builder.append("\tSubtitleProperty: ");
        builder.append(mSubTitleProperty);
        builder.append("\n");
        builder.append("\tRequiresRefresh: ");
        builder.append(getRequiresRefresh());

        return builder.toString();
    }

    /**
     * Returns true for every input; itemProps is not read, so null is accepted too.
     */
    public boolean isTranslatedItem(Map<String, Object> itemProps) {
        return true;
    }

    /**
     * An inner (non-static) class, so each Paragraph holds a reference to its DetailScreen, and
     * serializing a Paragraph also serializes that screen.
     */
    public class Paragraph implements Serializable {
        private static final String CONTENT_PROPERTY_TAG = "ContentProperty";
        private static final String HEADER_TAG = "HeaderTxt";

        private String mContentProperty;
        private String mHeader;

        public String getContentProperty() {
            return mContentProperty;
        }

        public String getHeader() {
            return mHeader;
        }

        public void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
            // Requires the parser on a Paragraph start tag. Header and content property stay null
            // if their elements are absent, and a repeated element keeps the last value.
            parser.require(XmlPullParser.START_TAG, null, "Paragraph");

            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }

                String name = parser.getName();

                if (XmlParserUtils.isCorrectTag(HEADER_TAG, name)) {
                    mHeader = XmlParserUtils.readTag(parser, name);
                } else if (XmlParserUtils.isCorrectTag(CONTENT_PROPERTY_TAG, name)) {
                    mContentProperty = XmlParserUtils.readTag(parser, name);
                } else {
                    XmlParserUtils.skip(parser);
                }
            }
        }
    }
}
