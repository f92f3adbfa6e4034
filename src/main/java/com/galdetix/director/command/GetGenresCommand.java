/*
 * Sends the genre category query with the media type set most recently, defaulting to the MP3
 * album type. No response type is set, so the reply relies on the getParser override.
 */
package com.galdetix.director.command;

import com.galdetix.director.parser.ParserFactory;
import com.galdetix.director.parser.ResponseParser;

/**
 * Lists the genres of the room's audio library (category genre). The reply goes to the parser that
 * getParser hands on.
 */
public class GetGenresCommand extends RoomCommand {
	private String _mediaQueryType = MEDIA_QUERY_TYPE_ALBUM_MP3;

	public GetGenresCommand() {
		_expectsResponse = true;
	}

	@Override
	public String getCommandString(long seq) {
		return SendToDeviceCommand.mediaQuery(seq, _locationID, "GET_AUDIO_MEDIA", _mediaQueryType, "genre", "");
	}

	public void setMediaQueryType(String type) {
		_mediaQueryType = type;
	}

	@Override
	public ResponseParser getParser() {
		return ParserFactory.GetGenresProvider.get();
	}
}
