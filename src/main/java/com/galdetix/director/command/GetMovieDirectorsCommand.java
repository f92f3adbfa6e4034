/*
 * Inherits the whole video query and overrides only the category and response type; a filter set
 * with setFilter is still sent.
 */
package com.galdetix.director.command;

/**
 * Lists the movie directors (category directors); the reply goes to GetMovieDirectorsParser.
 */
public class GetMovieDirectorsCommand extends GetContainerMoviesCommand {
	public GetMovieDirectorsCommand() {
		_containerType = "directors";
		_responseType = 0x23;
	}
}
