package com.galdetix.director.command;

/**
 * Lists the genres of the room's audio library (category genre). No parser reads the reply.
 */
public class GetGenresCommand extends RoomCommand {
	private String _mediaQueryType = MEDIA_QUERY_TYPE_ALBUM_MP3;

	@Override
	public String getCommandString(long seq) {
		return SendToDeviceCommand.mediaQuery(seq, _locationID, "GET_AUDIO_MEDIA", _mediaQueryType, "genre", "");
	}

	public void setMediaQueryType(String type) {
		_mediaQueryType = type;
	}
}
