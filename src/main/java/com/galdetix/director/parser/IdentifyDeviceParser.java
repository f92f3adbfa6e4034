/*
 * Reads the result and error elements of a device identify response and reports the outcome to a
 * listener stored on the originating command. didStartTag turns on text capture only for those two
 * elements and didEndTag stores their text. didEndParsing picks the listener method once the whole
 * response has been read.
 */
package com.galdetix.director.parser;

import com.galdetix.director.Director;
import com.galdetix.director.command.Command;

import org.xmlpull.v1.XmlPullParser;

public class IdentifyDeviceParser extends ResponseParser
{
    private String _errorMsg;
    
    private String _result;
    
    public IdentifyDeviceParser()
    {
        super();
    }
    
    @Override
    public void didEndParsing(XmlPullParser xpp)
    {
        Command command = _requestCommand;
        if ( command != null )
        {
            Object o = command.getMetaData("listener");

            if(o != null && o instanceof Director.OnIdentifyDeviceStatusListener)
            {
                try
                {
                    Director.OnIdentifyDeviceStatusListener dsl = (Director.OnIdentifyDeviceStatusListener) o;
                    // Only a result equal to failed, ignoring case, counts as failure; any other
                    // value, or no result element at all, reports success.
                    if("failed".equalsIgnoreCase(_result))
                    {
                        dsl.onFailure(_errorMsg);
                    }
                    else
                    {
                        dsl.onSuccess();
                    }
                }
                catch (Exception e)
                {
                    // A throwing listener is logged rather than propagated, so super.didEndParsing
                    // still runs.
                    logError(IdentifyDeviceParser.class, e, "device status listener failed");
                }
            }
        }
        super.didEndParsing(xpp);
    }

    @Override
    public void didEndTag(String name, XmlPullParser xpp)
    {
        if ( name.equalsIgnoreCase("result") )
        {
            _result = _currentTextBuilder.toString();
        }
        else if ( name.equalsIgnoreCase("error") )
        {
            _errorMsg = _currentTextBuilder.toString();
        }
    }

    @Override
    public void didStartTag(String name, XmlPullParser xpp)
    {
        super.didStartTag(name, xpp);
        if ( name.equalsIgnoreCase("result") )
        {
            setParseCurrentTag(true);
        }
        else if ( name.equalsIgnoreCase("error") )
        {
            setParseCurrentTag(true);
        }
    }
}
