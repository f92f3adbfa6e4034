/*
 * Shared base for the video library queries. Subclass constructors run after this one and replace
 * only _containerType and _responseType, while request building is inherited.
 */
package com.galdetix.director.command;

/**
 * A video library query to a room: GET_VIDEO_MEDIA with type MOVIE, the container type as
 * category and, when set, a filter (the genre, actor, director or rating name). The movies in a
 * container go to GetMoviesParser; subclasses asking for other lists set their own category and
 * response type.
 */
public class GetContainerMoviesCommand extends RoomCommand {
	protected String _containerType = "movie";
	protected String _filter;

	public GetContainerMoviesCommand() {
		_expectsResponse = true;
		_responseType = 0x1E;
	}

	@Override
	public String getCommandString(long seq) {
		// A null filter adds no param at all, while an empty string still sends an empty filter
		// param.
		return SendToDeviceCommand.mediaQuery(seq, _locationID, "GET_VIDEO_MEDIA", "MOVIE", _containerType,
				_filter == null ? "" : SendToDeviceCommand.param("filter", "STRING", _filter));
	}

	public void setFilter(String filter) {
		_filter = filter;
	}
}
