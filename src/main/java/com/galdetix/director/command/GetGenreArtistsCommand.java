/*
 * Combines a media type, which defaults to the MP3 album type, with a genre filter. Both setters
 * must run before getCommandString for their values to appear in the request.
 */
package com.galdetix.director.command;

import com.galdetix.director.parser.ParserFactory;
import com.galdetix.director.parser.ResponseParser;

/**
 * Lists the artists of one genre (category genre_artist, the genre name as filter). The reply goes to
 * the parser that getParser hands on.
 */
public class GetGenreArtistsCommand extends RoomCommand {
	private String _mediaQueryType = MEDIA_QUERY_TYPE_ALBUM_MP3;
	/**
	 * Starts as an empty string, so an unset command still sends an empty filter param, unlike
	 * GetContainerMoviesCommand, which omits a null filter.
	 */
	private String _filter = "";

	public GetGenreArtistsCommand() {
		_expectsResponse = true;
	}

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

	@Override
	public ResponseParser getParser() {
		return ParserFactory.GetGenreArtistsProvider.get();
	}
}
