package com.galdetix.director.video;

import com.galdetix.director.data.Result;
import com.galdetix.director.data.Results;

/**
 * Base interface to define the common properties of a collection with movies - ratings, genres, actors etc.
 */
public interface MoviesCollection extends Result
{
	/**
	 * Name used for empty media groupings
	 */
	public final static String emptyMoviesContainerName = "(Empty)";
	
	// Interfaces
	
	/**
	 * Interface listener to capture when the movies have been retrieved from Director
	 */
	public interface OnMoviesCollectionUpdateListener
	{
		/**
		 * Receives the collection whose movies arrived, so one listener can serve several
		 * collections.
		 */
		public void onCollectionMoviesRetrieved(MoviesCollection moviesGroup);
	}
	
    /**
     * The listener added here is separate from the one passed to retrieveMovies.
     */
    void addOnMoviesRetrievedListener(OnMoviesCollectionUpdateListener listener);
	
    /**
     * Gets the movie with the given id
     */
	public Object getMovie(String id);

	/**
	 * Gets the movie at a given index
	 */
	Object getMovieAt(int index);

    /**
     * Retrieves the movies in this category.
     */
	public Results<Movie> getMovies();
	
    /**
     * A caller can check this before calling retrieveMovies to avoid starting a second retrieval.
     */
    public boolean isGettingMovies();
    
    /**
     * Checks if the movie collection is dirty
     */
    public boolean isMoviesDirty();

    /**
     * Gets the number of movies in this collection
     */
	public int numMovies();
	
    /**
     * Gets movies from director for that movie category.  Listener will be flagged when movies are returned from Director
     */
	public boolean retrieveMovies(OnMoviesCollectionUpdateListener listener);

}
