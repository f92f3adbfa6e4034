/*
 * Reuses the base video query and changes only the category and response type; setFilter still
 * applies.
 */
package com.galdetix.director.command;

/**
 * Lists the movie actors (category actors); the reply goes to GetMovieActorsParser.
 */
public class GetMovieActorsCommand extends GetContainerMoviesCommand {
	public GetMovieActorsCommand() {
		_containerType = "actors";
		_responseType = 0x22;
	}
}
