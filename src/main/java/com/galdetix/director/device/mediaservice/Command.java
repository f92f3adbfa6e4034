package com.galdetix.director.device.mediaservice;

import com.galdetix.util.XmlParserUtils;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/** This class represents a command with a name, a type and a list of parameters. */
public class Command implements Serializable
{

    private static final String TYPE_TAG = "Type";
    private static final String NAME_TAG = "Name";
    private static final String PARAMS_TAG = "Params";

    private String mName = null;
    private String mType = null;
    /**
     * Final, but the three-argument constructor stores the caller's list as given. Both sides then
     * see later changes, including params added by parse.
     */
    private final List<CommandParam> mParams;

    public Command()
    {
        mParams = new ArrayList<CommandParam>();
    }

    public Command( String name, String type, List<CommandParam> params )
    {
        mName = name;
        mType = type;
        mParams = params;
    }

    private void parseParams( XmlPullParser parser ) throws IOException, XmlPullParserException
    {
        while( parser.next() != XmlPullParser.END_TAG )
        {
            if( parser.getEventType() != XmlPullParser.START_TAG )
            {
                continue;
            }

            // Every start tag inside Params becomes a parameter, whatever its name. It is added
            // before parsing, so if parse throws, a partly filled param stays in the list.
            CommandParam newParam = new CommandParam();
            mParams.add( newParam );
            newParam.parse( parser );
        }
    }

    public String getName()
    {
        return mName;
    }

    public List<CommandParam> getParams()
    {
        return mParams;
    }

    public String getType()
    {
        return mType;
    }

    /** This method converts the parameter list of this command to an xml string representation,
     *  taking the parameter values from the given data where needed.
     *  @param itemData [optional] The data for the command parameter if needed
     *  @param searchParams [optional] The search parameters to insert into the command
     *  @param paginationParams [optional] The pagination parameters to insert into the command
     *  @param systemValues [optional] The system values to insert into the command
     */
    public String paramsToXMLString( List<Map<String, Object>> itemData,
                                     MediaServiceDevice.SearchParams searchParams,
                                     MediaServiceDevice.PaginationParams paginationParams,
                                     MediaServiceDevice.SystemValues systemValues )
    {
        // Parameters appear in list order. Any parameter whose toXMLString returns "" is left out,
        // and with no parameters the result is "<args></args>".
        String result = "<args>";
        for( CommandParam param : mParams )
        {
            result += param.toXMLString( itemData, searchParams, paginationParams, systemValues );
        }
        result += "</args>";
        return result;
    }

    public void parse( XmlPullParser parser ) throws IOException, XmlPullParserException
    {
        while( parser.next() != XmlPullParser.END_TAG )
        {
            if( parser.getEventType() != XmlPullParser.START_TAG )
            {
                continue;
            }

            String name = parser.getName();
            if( XmlParserUtils.isCorrectTag( PARAMS_TAG, name ) )
            {
                parseParams( parser );
            }
            else if( XmlParserUtils.isCorrectTag( NAME_TAG, name ) )
            {
                mName = XmlParserUtils.readTag( parser, name );
            }
            else if( XmlParserUtils.isCorrectTag( TYPE_TAG, name ) )
            {
                mType = XmlParserUtils.readTag( parser, name );
            }
            else
            {
                // Skipped whole so that tags nested in unknown elements are not read as Name or
                // Type.
                XmlParserUtils.skip( parser );
            }
        }
    }

    @Override
    public String toString()
    {
        String output = "Command: " + getName() + "\n";
        for( CommandParam param : mParams )
        {
            output += "\t" + param.toString() + "\n";
        }
        return output;
    }

}
