/*
 * Builds a GET_AUDIO_MEDIA album_ids query for the room in _locationID. No response type is set,
 * so the reply parser comes only from the getParser override.
 */
package com.galdetix.director.command;

import com.galdetix.director.parser.ParserFactory;
import com.galdetix.director.parser.ResponseParser;

/**
 * Lists the album ids of the room's audio library (category album_ids). The reply goes to the parser
 * that getParser hands on.
 */
public class GetAlbumIdsCommand extends RoomCommand {
	/**
	 * Defaults to MEDIA_QUERY_TYPE_ALBUM_MP3; setMediaQueryType replaces the type param, which is
	 * sent exactly as given.
	 */
	private String _mediaQueryType = MEDIA_QUERY_TYPE_ALBUM_MP3;

	public GetAlbumIdsCommand() {
		_expectsResponse = true;
	}

	@Override
	public String getCommandString(long seq) {
		return SendToDeviceCommand.mediaQuery(seq, _locationID, "GET_AUDIO_MEDIA", _mediaQueryType, "album_ids", "");
	}

	public void setMediaQueryType(String type) {
		_mediaQueryType = type;
	}

	@Override
	public ResponseParser getParser() {
		return ParserFactory.GetAlbumIdsProvider.get();
	}
}
