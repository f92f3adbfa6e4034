package com.galdetix.director.command;

/**
 * Lists all movies of the room (category movie); the reply goes to GetMoviesParser.
 */
public class GetMoviesCommand extends GetContainerMoviesCommand {
}
