/*
 * Builds a screen description from an XML Screen element and answers questions about it
 * afterwards. parse walks the Screen's children: plain text fields go straight into members,
 * ActionIds is split into an array, List and DataCommand are handed to ScreenListType and Command,
 * and WillTranslate is read through parseTranslate and parseTranslateValues. The getters then
 * expose what was read, supportsImages checks the image and icon properties, and isTranslatedItem
 * tests an item map against the collected translation values. Nothing sets these members except
 * parsing, so parse must run before the getters return anything but defaults.
 */
package com.galdetix.director.device.mediaservice;

import android.text.TextUtils;

import com.galdetix.util.BooleanUtil;
import com.galdetix.util.XmlParserUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/** This class represents a collections screen parsed from its xml definition. */
public class CollectionsScreen implements IScreen
{

    /**
     * Element names matched against child tags during parse; PROPERTY, VALIDVALUES and VALUE are
     * read only inside the WillTranslate element.
     */
    public static final String PAGINATION_TAG = "PaginationStyle";
    public static final String ID_TAG = "Id";
    public static final String VALUE_TAG = "Value";
    public static final String PROPERTY_TAG = "Property";
    public static final String VALIDVALUES_TAG = "ValidValues";
    public static final String WILLTRANSLATE_TAG = "WillTranslate";
    public static final String ACTIONIDS_TAG = "ActionIds";
    public static final String ACTIONIDSPROPERTY_TAG = "ActionIdsProperty";
    public static final String ICONPROPERTY_TAG = "IconProperty";
    public static final String IMAGEPROPERTY_TAG = "ImageProperty";
    public static final String TITLEPROPERTY_TAG = "TitleProperty";
    public static final String SUBTITLEPROPERTY_TAG = "SubTitleProperty";
    public static final String REQUIRES_REFRESH_TAG = "RequiresRefresh";
    public static final String DATACOMMAND_TAG = "DataCommand";
    public static final String LIST_TAG = "List";

    private String mId = null;
    private String mTitleProperty = null;
    private String mSubTitleProperty = null;
    private String mImageProperty = null;
    private String mIconProperty = null;
    /**
     * Filled by splitting the ActionIds text on single spaces; stays null when the tag is absent.
     */
    private String[] mActionIds = null;
    private String mActionIdsProperty = null;
    private ScreenListType mList = null;
    private Command mDataCommand = null;
    private String mPaginationType = null;
    private boolean mRequiresRefresh = false;
    /**
     * Key that isTranslatedItem looks up in item maps; while it is null, every item counts as not
     * translated.
     */
    private String mTranslateProperty = null;
    /**
     * Collects Value entries from every ValidValues block read, in document order, and is never
     * cleared, so parsing twice appends the values again.
     */
    private List<String> mTranslateValues = new ArrayList<String>();

    public String[] getActionIds()
    {
        return mActionIds;
    }

    public String getActionIdsProperty()
    {
        return mActionIdsProperty;
    }

    @Override
    public Command getDataCommand()
    {
        return mDataCommand;
    }

    public String getIconProperty()
    {
        return mIconProperty;
    }

    @Override
    public String getId()
    {
        return mId;
    }

    public String getImageProperty()
    {
        return mImageProperty;
    }

    public ScreenListType getList()
    {
        return mList;
    }

    public String getPaginationType()
    {
        return mPaginationType;
    }

    @Override
    public boolean getRequiresRefresh()
    {
        return mRequiresRefresh;
    }

    public String getSubtitleProperty()
    {
        return mSubTitleProperty;
    }

    public String getTitleProperty()
    {
        return mTitleProperty;
    }

    /**
     * Returns true only when the translate property is set, the item has that key, and its value
     * equals one of the valid values. For example, property "type" with values ["album"] matches
     * {type=album} but not {type=song} or a map without "type". The mapped value is cast to
     * String, so it must be a String or null.
     */
    public boolean isTranslatedItem( Map<String, Object> item )
    {
        if( mTranslateProperty != null && item.containsKey( mTranslateProperty ) )
        {
            String itemValue = (String)item.get( mTranslateProperty );
            for( String translateValue : mTranslateValues )
            {
                if( translateValue.equals( itemValue ) )
                    return true;
            }
        }
        return false;
    }

    public void parse( XmlPullParser parser ) throws IOException, XmlPullParserException
    {
        // Precondition: the parser is on the Screen start tag, otherwise require throws
        // XmlPullParserException.
        parser.require( XmlPullParser.START_TAG, null, "Screen" );
        // Each branch consumes its child through that child's end tag, so the next END_TAG seen
        // here is the one closing Screen, which ends the loop.
        while( parser.next() != XmlPullParser.END_TAG )
        {
            if( parser.getEventType() != XmlPullParser.START_TAG )
            {
                continue;
            }

            String name = parser.getName();
            if( XmlParserUtils.isCorrectTag( ID_TAG, name ) )
            {
                mId = XmlParserUtils.readTag( parser, name );
            }
            else if( XmlParserUtils.isCorrectTag( TITLEPROPERTY_TAG, name ) )
            {
                mTitleProperty = XmlParserUtils.readTag( parser, name );
            }
            else if( XmlParserUtils.isCorrectTag( SUBTITLEPROPERTY_TAG, name ) )
            {
                mSubTitleProperty = XmlParserUtils.readTag( parser, name );
            }
            else if( XmlParserUtils.isCorrectTag( IMAGEPROPERTY_TAG, name ) )
            {
                mImageProperty = XmlParserUtils.readTag( parser, name );
            }
            else if( XmlParserUtils.isCorrectTag( ICONPROPERTY_TAG, name ) )
            {
                mIconProperty = XmlParserUtils.readTag( parser, name );
            }
            else if( XmlParserUtils.isCorrectTag( ACTIONIDS_TAG, name ) )
            {
                String rawString = XmlParserUtils.readTag( parser, name );
                // For example, "play queue info" yields three ids, while consecutive spaces
                // produce empty entries.
                mActionIds = rawString.split( " " );
            }
            else if( XmlParserUtils.isCorrectTag( ACTIONIDSPROPERTY_TAG, name ) )
            {
                mActionIdsProperty = XmlParserUtils.readTag( parser, name );
            }
            else if( XmlParserUtils.isCorrectTag( LIST_TAG, name ) )
            {
                // A later List or DataCommand tag replaces the object built for an earlier one.
                mList = new ScreenListType( LIST_TAG );
                mList.parse( parser );
            }
            else if( XmlParserUtils.isCorrectTag( DATACOMMAND_TAG, name ) )
            {
                mDataCommand = new Command();
                mDataCommand.parse( parser );
            }
            else if( XmlParserUtils.isCorrectTag( PAGINATION_TAG, name ) )
            {
                mPaginationType = XmlParserUtils.readTag( parser, name );
            }
            else if( XmlParserUtils.isCorrectTag( REQUIRES_REFRESH_TAG, name ) )
            {
                // The field keeps false when the tag is absent.
                mRequiresRefresh = BooleanUtil.parseBoolean( XmlParserUtils.readTag( parser, name ) );
            }
            else if( XmlParserUtils.isCorrectTag( WILLTRANSLATE_TAG, name ) )
            {
                parseTranslate( parser );
            }
            else
            {
                // Unknown children are skipped whole, so tags nested inside them are not read as
                // Screen fields.
                XmlParserUtils.skip( parser );
            }
        }
    }

    /**
     * Called on the WillTranslate start tag. It reads the Property and ValidValues children and
     * returns at the WillTranslate end tag.
     */
    protected void parseTranslate( XmlPullParser parser ) throws IOException, XmlPullParserException
    {
        while( parser.next() != XmlPullParser.END_TAG )
        {
            if( parser.getEventType() != XmlPullParser.START_TAG )
            {
                continue;
            }

            String name = parser.getName();
            if( XmlParserUtils.isCorrectTag( PROPERTY_TAG, name ) )
            {
                mTranslateProperty = XmlParserUtils.readTag( parser, name );
            }
            else if( XmlParserUtils.isCorrectTag( VALIDVALUES_TAG, name ) )
            {
                parseTranslateValues( parser );
            }
        }
    }

    /**
     * Adds each Value child of a ValidValues element to mTranslateValues and returns at the
     * ValidValues end tag.
     */
    protected void parseTranslateValues( XmlPullParser parser ) throws IOException, XmlPullParserException
    {
        while( parser.next() != XmlPullParser.END_TAG )
        {
            if( parser.getEventType() != XmlPullParser.START_TAG )
            {
                continue;
            }

            String name = parser.getName();
            if( XmlParserUtils.isCorrectTag( VALUE_TAG, name ) )
            {
                String translateValue = XmlParserUtils.readTag( parser, name );
                mTranslateValues.add( translateValue );
            }
        }
    }

    public boolean supportsImages()
    {
        // TextUtils.isEmpty treats null and "" alike, so images are supported when either property
        // has text.
        return !TextUtils.isEmpty( mImageProperty ) || !TextUtils.isEmpty( mIconProperty );
    }

    @Override
    public String toString()
    {
        // Debug text only; the pagination and translation settings are left out.
        return
            "Screen: " + mId + "\n" +
            "\tTitleProperty: " + mTitleProperty + "\n" +
            "\tSubtitleProperty: " + mSubTitleProperty + "\n" +
            "\tIconProperty: " + mIconProperty + "\n" +
            "\tImageProperty: " + mImageProperty + "\n" +
            "\tActions: " + Arrays.toString( mActionIds ) + "\n" +
            "\tDataCommand: " + mDataCommand + "\n" +
            "\tList: " + getList() + "\n" +
            "\tRequiresRefresh: " + getRequiresRefresh();
    }
}
