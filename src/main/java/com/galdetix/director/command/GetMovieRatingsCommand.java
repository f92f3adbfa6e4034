/*
 * Keeps the base video query and replaces only the category and response type; any filter set is
 * still sent.
 */
package com.galdetix.director.command;

/**
 * Lists the movie ratings (category ratings); the reply goes to GetMovieRatingsParser.
 */
public class GetMovieRatingsCommand extends GetContainerMoviesCommand {
	public GetMovieRatingsCommand() {
		_containerType = "ratings";
		_responseType = 0x20;
	}
}
