/*
 * Unlike the other audio queries here, the media type is fixed to the MP3 album type and has no
 * setter. No response type is set, so the reply depends on the parser that getParser creates.
 */
package com.galdetix.director.command;

import com.galdetix.director.parser.ParserFactory;
import com.galdetix.director.parser.ResponseParser;

/**
 * Lists the playlists of the room's audio library (category playlist). The reply goes to the parser that
 * getParser hands on.
 */
public class GetPlaylistsCommand extends RoomCommand {
	public GetPlaylistsCommand() {
		_expectsResponse = true;
	}

	@Override
	public String getCommandString(long seq) {
		return SendToDeviceCommand.mediaQuery(seq, _locationID, "GET_AUDIO_MEDIA", MEDIA_QUERY_TYPE_ALBUM_MP3, "playlist", "");
	}

	@Override
	public ResponseParser getParser() {
		return ParserFactory.GetPlaylistsProvider.get();
	}
}
