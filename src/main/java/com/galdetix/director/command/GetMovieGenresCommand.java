/*
 * Only the category and response type differ from the base video query; setFilter still adds a
 * filter.
 */
package com.galdetix.director.command;

/**
 * Lists the movie genres (category genres); the reply goes to GetMovieGenresParser.
 */
public class GetMovieGenresCommand extends GetContainerMoviesCommand {
	public GetMovieGenresCommand() {
		_containerType = "genres";
		_responseType = 0x21;
	}
}
