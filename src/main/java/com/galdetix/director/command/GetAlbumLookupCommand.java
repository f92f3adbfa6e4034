/*
 * Sends a fixed album_lookup query with the MP3 album type to the room in _locationID. Unlike
 * GetAlbumIdsCommand, it sets a response type instead of overriding getParser.
 */
package com.galdetix.director.command;

/**
 * Asks for the room's album lookup map (category album_lookup); the reply goes to GetAlbumLookupParser.
 */
public class GetAlbumLookupCommand extends RoomCommand {
	public GetAlbumLookupCommand() {
		_expectsResponse = true;
		_responseType = 0x15;
	}

	@Override
	public String getCommandString(long seq) {
		return SendToDeviceCommand.mediaQuery(seq, _locationID, "GET_AUDIO_MEDIA", MEDIA_QUERY_TYPE_ALBUM_MP3, "album_lookup", "");
	}
}
