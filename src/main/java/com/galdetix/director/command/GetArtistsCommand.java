/*
 * Builds a synchronous SendToDevice request that asks the room's media device for the artists of
 * one media type, ALBUM_MP3 by default. The reply is read by the artists parser.
 */
package com.galdetix.director.command;

import outline.string.concat.helpers.StringConcat;

import com.galdetix.director.parser.ParserFactory;
import com.galdetix.director.parser.ResponseParser;

public class GetArtistsCommand extends RoomCommand {
	private String _mediaQueryType;
	public GetArtistsCommand(){
		super();
		_mediaQueryType = "ALBUM_MP3";

		// Both fields are set directly so the base class reports that a reply is expected; the
		// overridden getParser does not use the type value.
		_expectsResponse = true;
		_responseType = 19;
	}

	@Override
	public String getCommandString(long seq) {
		StringBuilder commandString = new StringBuilder("<c4soap name=\"SendToDevice\" async=\"0\" seq=\"" + seq + "\">");
		commandString.append(StringConcat.newBuilder("<param name=\"iddevice\" type=\"number\">")
				.append(_locationID)
				.append("</param>").toString());
		commandString.append("<param name=\"data\" type=\"string\">");
		commandString.append("<devicecommand owneridtype=\"\" owneriditem=\"-1\">");
		String command = "GET_AUDIO_MEDIA";
		commandString.append("<command>"+ command + "</command>");
		commandString.append("<params>");
		commandString.append("<param><name>type</name><value type=\"STRING\"><static>"+_mediaQueryType+"</static></value></param>");
		// Only a CD query, matched ignoring case, gets an extra storage param of 1; ALBUM_MP3 and
		// every other type send only the type and category params. The type must not be null,
		// since equalsIgnoreCase is called on it.
		if(_mediaQueryType.equalsIgnoreCase("ALBUM_CD")) {
			commandString.append("<param><name>storage</name><value type=\"INT\"><static>1</static></value></param>");
		}
		commandString.append("<param><name>category</name><value type=\"STRING\"><static>artist</static></value></param>");
		commandString.append("</params>");
		commandString.append("</devicecommand></param></c4soap>");
		
		return commandString.toString();
	}

	@Override
	public ResponseParser getParser() {
		return ParserFactory.GetArtistsProvider.get();
	}

	public void setMediaQueryType(String type){
		_mediaQueryType = type;
	}
}
