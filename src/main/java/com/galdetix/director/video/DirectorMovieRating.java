package com.galdetix.director.video;

import com.galdetix.director.command.CommandFactory;
import com.galdetix.director.command.GetContainerMoviesCommand;

/**
 * Movie rating collection. Returned as search result or via movie info. Contains a collection of
 * movies in which the rating appears.
 */
public class DirectorMovieRating extends DirectorMoviesCollection implements MovieRating
{
	/**
	 * Provides a command which can be used to retrieve a list of movies on which the movie rating is
	 * credited.
	 * @return the get movies command.
	 */
	protected GetContainerMoviesCommand createGetMoviesCommand()
	{
		// The rating provider yields the base command type. The filter is the rating name, and
		// retrieveMovies adds "container" metadata.
		GetContainerMoviesCommand command = CommandFactory.GetRatingMoviesProvider.get();
		command.setFilter(this.getName());
		command.addMetaData("rating", this);

		return command;
	}

}
