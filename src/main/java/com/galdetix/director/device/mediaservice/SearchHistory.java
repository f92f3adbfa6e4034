/*
 * Parses a search History element. Its DataCommand and DeleteCommand children each become a
 * Command that parses itself, and TextProperty is read as a string. Other children are skipped.
 * The getters return null for anything the element did not contain.
 */
package com.galdetix.director.device.mediaservice;

import com.galdetix.util.XmlParserUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SearchHistory
{
    public static final String DATA_COMMAND_TAG = "DataCommand";
    public static final String DELETE_COMMAND_TAG = "DeleteCommand";
    public static final String TEXT_PROPERTY_TAG = "TextProperty";

    public static final String PROPERTY_TAG = "Property";
    public static final String VALID_VALUES_TAG = "ValidValues";
    public static final String PREDICTIVE_TAG = "Predictive";
    public static final String CAN_DELETE_TAG = "CanDelete";

    private Command mDataCommand;
    private Command mDeleteCommand;
    private String mTextProperty;
    private Boolean mCanDelete;
    private Boolean mIsPredictive;

    public Command getDataCommand() {
        return mDataCommand;
    }

    public Command getDeleteCommand() {
        return mDeleteCommand;
    }

    public String getTextProperty() {
        return mTextProperty;
    }
    
    /**
     * Requires the parser to be on a History start tag. Search calls this when it meets that tag.
     */
    public void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require( XmlPullParser.START_TAG, null, "History" );
        while ( parser.next() != XmlPullParser.END_TAG ) {
            if ( parser.getEventType() != XmlPullParser.START_TAG ) continue;
            String name = parser.getName();

            if( XmlParserUtils.isCorrectTag(DATA_COMMAND_TAG, name) ) {
                // A new Command is created for each DataCommand tag, so a repeated tag replaces
                // the earlier command rather than merging with it.
                mDataCommand = new Command();
                mDataCommand.parse( parser );
            } else if( XmlParserUtils.isCorrectTag(DELETE_COMMAND_TAG, name) ) {
                // A repeated DeleteCommand tag likewise replaces the earlier command.
                mDeleteCommand = new Command();
                mDeleteCommand.parse( parser );
            } else if( XmlParserUtils.isCorrectTag(TEXT_PROPERTY_TAG, name) ) {
                mTextProperty = XmlParserUtils.readTag( parser, name );
            } else {
                // Unrecognised children are skipped whole, together with their subtrees.
                XmlParserUtils.skip( parser );
            }
        }
    }
    
    /**
     * The commands are appended through their own toString, and an absent command prints as null.
     * Only the TextProperty line is given a closing newline here.
     */
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append( "Search History: \n" );
        sb.append( "\tDataCommand: " ).append( getDataCommand() );
        sb.append( "\tDeleteCommand: " ).append( getDeleteCommand() );
        sb.append( "\tTextProperty: " ).append( getTextProperty() ).append( "\n" );
        return sb.toString();
    }
}
