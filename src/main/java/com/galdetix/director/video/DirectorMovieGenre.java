package com.galdetix.director.video;

import com.galdetix.director.command.CommandFactory;
import com.galdetix.director.command.GetContainerMoviesCommand;

/**
 * Movie genre collection. Returned as search result or via movie info. Contains a collection of
 * movies in which the genre appears.
 */
public class DirectorMovieGenre extends DirectorMoviesCollection implements MovieGenre
{
	/**
	 * Provides a command which can be used to retrieve a list of movies on which the movie genre is
	 * credited.
	 * @return the get movies command.
	 */
	protected GetContainerMoviesCommand createGetMoviesCommand()
{
		// The genre provider yields the base command type. The filter is the genre name, and
		// retrieveMovies adds "container" metadata.
		GetContainerMoviesCommand command = CommandFactory.GetGenreMoviesProvider.get();
		command.setFilter(this.getName());
		command.addMetaData("genre", this);

		return command;
	}

}
