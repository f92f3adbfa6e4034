package com.galdetix.director.video;

import com.galdetix.director.command.CommandFactory;
import com.galdetix.director.command.GetContainerMoviesCommand;
import com.galdetix.director.command.GetDirectorMoviesCommand;

/**
 * Movie director collection. Returned as search result or via movie info. Contains a collection of
 * movies in which the director appears.
 */
public class DirectorMovieDirector extends DirectorMoviesCollection implements MovieDirector
{
	/**
	 * Provides a command which can be used to retrieve a list of movies on which the movie director is
	 * credited.
	 * @return the get movies command.
	 */
	protected GetContainerMoviesCommand createGetMoviesCommand()
	{
		// Filters by the director's name. retrieveMovies sets the same filter again and adds
		// "container" metadata beside this "director" entry.
		GetDirectorMoviesCommand command = CommandFactory.GetDirectorMoviesProvider.get();
		command.setFilter(this.getName());
		command.addMetaData("director", this);

		return command;
	}

}
