package com.galdetix.director.command;

/**
 * Lists the movie actors (category actors). No parser reads the reply.
 */
public class GetMovieActorsCommand extends GetContainerMoviesCommand {
	public GetMovieActorsCommand() {
		_containerType = "actors";
		_expectsResponse = false;
	}
}
