/*
 * Describes one argument of a command, read from Name, Type and Value children and later rendered
 * as an arg element. toXMLString uses the Type to pick where the text comes from: the literal
 * Value, a key looked up in selected item maps, search or pagination fields, or a system value
 * named by Value. A parameter whose source object is null, or whose type is not recognised,
 * renders as an empty string and so drops out of the args list Command builds. The name passes
 * through StringUtil.addEncodedXMLCharacters once, when parsed, while values are encoded each time
 * they are rendered.
 */
package com.galdetix.director.device.mediaservice;

import com.galdetix.util.StringUtil;
import com.galdetix.util.XmlParserUtils;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/** This class represents a command parameter, which defines the data to provide to the command. */
public class CommandParam implements Serializable
{
    private static final String NAME_TAG = "Name";
    private static final String TYPE_TAG = "Type";
    private static final String VALUE_TAG = "Value";

    /**
     * parse stores the name already encoded because toXMLString puts it into the attribute as is;
     * the three-argument constructor stores its name unchanged.
     */
    private String mName = null;
    private String mType = null;
    /**
     * Meaning depends on mType: literal text for DEFAULT, an item map key for FIRST_SELECTED and
     * SELECTED, and a system value name for SYSTEM. The search and pagination types ignore it.
     */
    private String mValue = null;

    public CommandParam()
    {
    }

    public CommandParam( String name, String type, String value )
    {
        mName = name;
        mType = type;
        mValue = value;
    }

    public String getName()
    {
        return mName;
    }

    public String getType()
    {
        return mType;
    }

    public String getValue()
    {
        return mValue;
    }

    /**
     * Called on the parameter's start tag. It fills the fields from the Name, Type and Value
     * children, skips any other child, and returns at the parameter's end tag.
     */
    public void parse( XmlPullParser parser ) throws IOException, XmlPullParserException
    {
        while( parser.next() != XmlPullParser.END_TAG )
        {
            if( parser.getEventType() != XmlPullParser.START_TAG )
            {
                continue;
            }

            String name = parser.getName();
            if( XmlParserUtils.isCorrectTag( NAME_TAG, name ) )
            {
                mName = XmlParserUtils.readTag( parser, name );
                mName = StringUtil.addEncodedXMLCharacters( mName );
            }
            else if( XmlParserUtils.isCorrectTag( TYPE_TAG, name ) )
            {
                mType = XmlParserUtils.readTag( parser, name );
            }
            else if( XmlParserUtils.isCorrectTag( VALUE_TAG, name ) )
            {
                mValue = XmlParserUtils.readTag( parser, name );
            }
            else
            {
                XmlParserUtils.skip( parser );
            }
        }
    }

    public void setValue( String value )
    {
        mValue = value;
    }

    @Override
    public String toString()
    {
        return "Param: " + "Name: " + mName + " Type: " + mType + " Value: " + mValue;
    }

    /** This method converts this parameter to an xml string representation,
     *  taking its value from the given data according to the parameter type.
     *  @param itemData [optional] The data for the command parameter if needed
     *  @param searchParams [optional] The search parameters to insert into the command
     *  @param paginationParams [optional] The pagination parameters to insert into the command
     *  @param systemValues [optional] The system values to insert into the command
     */
    public String toXMLString( List<Map<String, Object>> itemData,
                               MediaServiceDevice.SearchParams searchParams,
                               MediaServiceDevice.PaginationParams paginationParams,
                               MediaServiceDevice.SystemValues systemValues )
    {
        StringBuilder xmlString = new StringBuilder();
        // Stays empty in branches that set nothing, such as a menu type other than WATCH or
        // LISTEN, which gives an arg with no text.
        String value = "";
        if( "DEFAULT".equals( mType ) )
        {
            value = StringUtil.addEncodedXMLCharacters( mValue );
        }
        else if( "FIRST_SELECTED".equals( mType ) )
        {
            // use the first item provided
            if( itemData != null && itemData.size() > 0 )
            {
                // Only the first map is consulted. A missing key or null value leaves the
                // parameter out entirely instead of emitting an empty arg.
                Object obj = itemData.get( 0 ).get( mValue );
                if( obj == null )
                {
                    return "";
                }
                value = StringUtil.addEncodedXMLCharacters( String.valueOf( obj ) );
            }
            else
            {
                return "";
            }
        }
        else if( "SELECTED".equals( mType ) )
        {
            // Comma separated list of selected item values
            StringBuilder s = new StringBuilder();
            // Null or empty item data gives count 0 and an arg with empty text, unlike
            // FIRST_SELECTED, which leaves the arg out.
            int count = itemData == null ? 0 : itemData.size();
            for( int i = 0; i < count; i++ )
            {
                Map<String, Object> itemValue = itemData.get( i );
                Object obj = itemValue.get( mValue );
                // String.valueOf turns a missing key into the text "null". With mValue "id" and
                // items {id=3} and {id=7}, the encoded pieces for 3 and 7 are joined with one
                // comma between them and none after.
                String itemValueStr = StringUtil.addEncodedXMLCharacters( String.valueOf( obj ) );
                s.append( itemValueStr );
                if( i + 1 < count )
                {
                    s.append( "," );
                }
            }
            value = s.toString();
        }
        else if( "SEARCH".equals( mType ) )
        {
            // search query
            if( searchParams == null )
            {
                // Without search parameters the arg is left out entirely; the DATA_ types do the
                // same when paginationParams is null.
                return "";
            }

            value = StringUtil.addEncodedXMLCharacters( searchParams.query );
        }
        else if( "SEARCH_FILTER".equals( mType ) )
        {
            // search filter
            if( searchParams == null )
            {
                return "";
            }

            value = StringUtil.addEncodedXMLCharacters( searchParams.filter );
        }
        else if( "DATA_OFFSET".equals( mType ) )
        {
            // Data Offset of screen
            if( paginationParams == null )
            {
                return "";
            }

            value = StringUtil.addEncodedXMLCharacters( paginationParams.offset );
        }
        else if( "DATA_PAGE".equals( mType ) )
        {
            // Data Page of screen
            if( paginationParams == null )
            {
                return "";
            }

            value = StringUtil.addEncodedXMLCharacters( paginationParams.page );
        }
        else if( "DATA_COUNT".equals( mType ) )
        {
            // Data Count of screen
            if( paginationParams == null )
            {
                return "";
            }

            value = StringUtil.addEncodedXMLCharacters( paginationParams.count );
        }
        else if( "SYSTEM".equals( mType ) )
        {
            if( systemValues == null )
            {
                return "";
            }

            // Value names the system field to emit. screenDepth converts the integer stack depth
            // to text, screenId and tabId pass their strings through encoding, and menu maps the
            // menu type to Watch or Listen. Any other name leaves the text empty.
            switch( getValue() )
            {
                case "screenDepth":
                    value = StringUtil.addEncodedXMLCharacters( String.valueOf( systemValues.stackDepth ) );
                    break;
                case "screenId":
                    value = StringUtil.addEncodedXMLCharacters( systemValues.screenId );
                    break;
                case "menu":
                    switch( systemValues.menuType )
                    {
                        case WATCH:
                            value = "Watch";
                            break;
                        case LISTEN:
                            value = "Listen";
                            break;
                    }
                    break;
                case "tabId":
                    value = StringUtil.addEncodedXMLCharacters( systemValues.tabId );
                    break;
            }
        }
        else
        {
            // Unrecognised types, including a null mType, produce no arg at all.
            return "";
        }

        // For example, name "q" of type SEARCH renders as <arg name="q">, then the encoded query,
        // then </arg>.
        xmlString.append( "<arg name=\"" ).append( mName ).append( "\">" )
                .append( value )
                .append( "</arg>" );

        return xmlString.toString();
    }
}
