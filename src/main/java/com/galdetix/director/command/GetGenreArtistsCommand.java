package com.galdetix.director.command;

/**
 * Lists the artists of one genre (category genre_artist, the genre name as filter). No parser reads the reply.
 */
public class GetGenreArtistsCommand extends RoomCommand {
	private String _mediaQueryType = MEDIA_QUERY_TYPE_ALBUM_MP3;
	private String _filter = "";

	@Override
	public String getCommandString(long seq) {
		return SendToDeviceCommand.mediaQuery(seq, _locationID, "GET_AUDIO_MEDIA", _mediaQueryType, "genre_artist", SendToDeviceCommand.param("filter", "STRING", _filter));
	}

	public void setMediaQueryType(String type) {
		_mediaQueryType = type;
	}

	public void setFilter(String filter) {
		_filter = filter;
	}
}
