package com.galdetix.director.command;

/**
 * Lists the album ids of the room's audio library (category album_ids). No parser reads the reply.
 */
public class GetAlbumIdsCommand extends RoomCommand {
	private String _mediaQueryType = MEDIA_QUERY_TYPE_ALBUM_MP3;

	@Override
	public String getCommandString(long seq) {
		return SendToDeviceCommand.mediaQuery(seq, _locationID, "GET_AUDIO_MEDIA", _mediaQueryType, "album_ids", "");
	}

	public void setMediaQueryType(String type) {
		_mediaQueryType = type;
	}
}
