/*
 * setMovieId writes the inherited filter, so the movie id is sent as the filter param; if it is
 * never called, no filter is sent.
 */
package com.galdetix.director.command;

/**
 * Asks for one movie's details (category movie_info, the movie id as filter); the reply goes to
 * GetMovieInfoParser.
 */
public class GetMovieInfoCommand extends GetContainerMoviesCommand {
	public GetMovieInfoCommand() {
		_containerType = "movie_info";
		_responseType = 0x1F;
	}

	public void setMovieId(String movieId) {
		_filter = movieId;
	}
}
