/*
 * Reads a SearchFilter element's Name, Id and ScreenId children into strings. Other children are
 * skipped. toString formats the three values for logging.
 */
package com.galdetix.director.device.mediaservice;

import com.galdetix.util.XmlParserUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SearchFilter
{
    public static final String ID_TAG = "Id";
    public static final String NAME_TAG = "Name";
    public static final String SCREENID_TAG = "ScreenId";

    /**
     * Each field stays null if its tag is absent. If a tag repeats, the last value wins.
     */
    private String mId;

    private String mName;
    private String mScreenId;
    
    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public String getScreenId() {
        return mScreenId;
    }
    
    public void parse( XmlPullParser parser ) throws IOException, XmlPullParserException
    {
        // This throws XmlPullParserException unless the parser is on a SearchFilter start tag.
        parser.require( XmlPullParser.START_TAG, null, "SearchFilter" );
        while (parser.next() != XmlPullParser.END_TAG) {
            if ( parser.getEventType() != XmlPullParser.START_TAG ) continue;
            String name = parser.getName();
            
            if( XmlParserUtils.isCorrectTag(NAME_TAG, name) ) {
                mName = XmlParserUtils.readTag( parser, name );
            } else if( XmlParserUtils.isCorrectTag(ID_TAG, name) ) {
                mId = XmlParserUtils.readTag( parser, name );
            } else if( XmlParserUtils.isCorrectTag(SCREENID_TAG, name) ) {
                mScreenId = XmlParserUtils.readTag( parser, name );
            } else {
                // Unknown elements are consumed whole, so their nested tags cannot overwrite the
                // three fields.
                XmlParserUtils.skip( parser );
            }
        }
    }

    /**
     * For example, name "Music", id "3" and no ScreenId give "SearchFilter: Music", then "\tId: 3"
     * and "\tScreenId: null", each line ending in a newline.
     */
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append( "SearchFilter: " ).append( getName() ).append( "\n" );
        sb.append( "\tId: " ).append( getId() ).append( "\n" );
        sb.append( "\tScreenId: " ).append( getScreenId() ).append( "\n" );
        return sb.toString();
    }
}
