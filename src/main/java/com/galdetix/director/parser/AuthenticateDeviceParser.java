/*
 * Collects the text of the result and error tags. When parsing ends, it reports the outcome to the
 * listener stored under the "listener" key of the request command's metadata. A result of
 * "failed", in any case, calls onFailure with the error text; any other result calls onSuccess.
 */
package com.galdetix.director.parser;

import com.galdetix.director.Director;
import com.galdetix.director.command.Command;

import org.xmlpull.v1.XmlPullParser;

public class AuthenticateDeviceParser extends ResponseParser {

    private String _result;
    private String _errorMsg;
    
    @Override
    public void didEndParsing(XmlPullParser parser) 
    {
        Command requestCommand = _requestCommand;
        
        if (requestCommand != null) {
            Object listener = requestCommand.getMetaData("listener");
            
            // Anything the listener throws is logged and swallowed, so super.didEndParsing still
            // runs.
            if (listener != null && listener instanceof Director.OnAuthenticateDeviceStatusListener) {
                try {
                    // With the constant on the left, a null _result does not throw, so a response
                    // without a result tag is reported as success.
                    if ("failed".equalsIgnoreCase(_result)) {
                        ((Director.OnAuthenticateDeviceStatusListener)listener).onFailure(_errorMsg);
                    } else {
                        ((Director.OnAuthenticateDeviceStatusListener)listener).onSuccess();
                    }
                } catch (Exception e) {
                    logError(AuthenticateDeviceParser.class, e, "device status listener failed");
                }
            }
        }
        
        super.didEndParsing(parser);
    }
    
    @Override
    public void didEndTag(String tag, XmlPullParser parser)
    {
        if (tag.equalsIgnoreCase("result")) {
            _result = _currentTextBuilder.toString();
        } else if (tag.equalsIgnoreCase("error")) {
            _errorMsg = _currentTextBuilder.toString();
        }
        
        super.didEndTag(tag, parser);
    }
    
    @Override
    public void didStartTag(String tag, XmlPullParser parser)
    {
        super.didStartTag(tag, parser);
        
        if (tag.equalsIgnoreCase("result")) {
            setParseCurrentTag(true);
        } else if (tag.equalsIgnoreCase("error")) {
            setParseCurrentTag(true);
        }
    }
}
