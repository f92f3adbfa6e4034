package com.galdetix.director.video;

import com.galdetix.director.command.CommandFactory;
import com.galdetix.director.command.GetActorMoviesCommand;
import com.galdetix.director.command.GetContainerMoviesCommand;

/**
 * Movie actor collection. Returned as search result or via movie info. Contains a collection of
 * movies in which the actor appears.
 */
public class DirectorMovieActor extends DirectorMoviesCollection implements MovieActor
{
	/**
	 * Provides a command which can be used to retrieve a list of movies on which the movie actor is
	 * credited.
	 * @return the get movies command.
	 */
	protected GetContainerMoviesCommand createGetMoviesCommand()
	{
		// Filters by the actor's name. retrieveMovies sets the same filter again and adds
		// "container" metadata beside this "actor" entry.
		GetActorMoviesCommand command = CommandFactory.GetActorMoviesProvider.get();
		command.setFilter(this.getName());
		command.addMetaData("actor", this);

		return command;
	}

}
