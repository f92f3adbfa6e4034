/*
 * Reads a bound-provider response and stores the protocol device id on a project device. When a
 * deviceid element closes inside a boundprovider element, its text is parsed as an integer and set
 * on the device whose id the originating GetBoundProtocolDeviceIdCommand carried. A flag scopes
 * which deviceid elements count: the boundprovider start tag sets it, and its end tag and parse
 * start clear it.
 */
package com.galdetix.director.parser;

import com.galdetix.director.command.GetBoundProtocolDeviceIdCommand;
import com.galdetix.director.data.Project;
import com.galdetix.director.device.DirectorDevice;

import org.xmlpull.v1.XmlPullParser;

public class GetBoundProtocolDeviceIdParser extends ResponseParser {

	/**
	 * True only between a boundprovider start tag and its end tag, so deviceid elements elsewhere
	 * are ignored.
	 */
	protected boolean _isParsingBoundProvider;

	@Override
	public void didEndTag(String tagName, XmlPullParser parser) {
		try {
			if(tagName.equalsIgnoreCase("boundprovider")) {
				_isParsingBoundProvider = false;
			} else if(_isParsingBoundProvider && tagName.equalsIgnoreCase("deviceid") &&
					  _requestCommand != null && _requestCommand instanceof GetBoundProtocolDeviceIdCommand) {
				//get project
				Project project = _director.getProject();
				if(project != null) {
					//get device
					DirectorDevice device = (DirectorDevice)project.deviceWithID(((GetBoundProtocolDeviceIdCommand)_requestCommand).getDeviceId(), false, null);
					
					if(device != null) {
						//set device id as protocol device id
						device.setProtocolDeviceId(Integer.parseInt(_currentTextBuilder.toString()));
					}
				}
			}
		} catch (Exception e) {
			logError(GetBoundProtocolDeviceIdParser.class, e);
		}
		
		// Still reached when handling failed, because the catch above swallows the exception.
		super.didEndTag(tagName, parser);
	}

	@Override
	public void didStartParsing(XmlPullParser parser) {
		super.didStartParsing(parser);
		
		// Clears state an earlier parse with an unclosed boundprovider may have left set.
		_isParsingBoundProvider = false;
	}

	@Override
	public void didStartTag(String tagName, XmlPullParser parser) {
		try {
			super.didStartTag(tagName, parser);
			if(tagName.equalsIgnoreCase("bindings") || 
			   tagName.equalsIgnoreCase("binding") || 
			   tagName.equalsIgnoreCase("bound") || 
			   tagName.equalsIgnoreCase("deviceid")) {
				setParseCurrentTag(true);				
			} else if(tagName.equalsIgnoreCase("boundprovider")) {
				setParseCurrentTag(true);
				_isParsingBoundProvider = true;
			}
		} catch (Exception e) {
			logError(GetBoundProtocolDeviceIdParser.class, e);
		}
	}
}
