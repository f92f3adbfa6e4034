package com.galdetix.director.video;

import android.app.Application;

import com.galdetix.director.R;
import com.galdetix.director.command.GetContainerMoviesCommand;
import com.galdetix.director.data.DirectorResult;
import com.galdetix.director.data.DirectorResults;
import com.galdetix.director.data.Location;
import com.galdetix.director.data.Results;
import com.google.inject.Inject;

import java.util.ArrayList;

/**
 * Movie collection; abstract implementation for actor, director, genre, etc.
 */
public abstract class DirectorMoviesCollection extends DirectorResult implements MoviesCollection
{
	/**
	 * Must be injected before addMovie first runs, since the list description is read from it.
	 */
	@Inject
	protected Application _context;

	//Cache/Detailed Info:
	protected volatile boolean _isMoviesDirty = true;
	protected volatile boolean _isGettingMovies = false;
	protected ArrayList<MoviesCollection.OnMoviesCollectionUpdateListener> _onUpdateListeners;

	protected DirectorResults<Movie> _movies;


	/**
	 * Provides the get movies command to be sent. Uniquely implemented by subclasses.
	 * @return The get movies command.
	 */
	protected abstract GetContainerMoviesCommand createGetMoviesCommand();

	/**
	 * The movie list is replaced, by reference, only when the absorbed list is non-empty.
	 */
	public void absorb(DirectorResult absorbedResult)
	{
		super.absorb(absorbedResult);

		if(absorbedResult == null || !(absorbedResult instanceof DirectorMoviesCollection)){
			return;
		}

		DirectorMoviesCollection castResult = (DirectorMoviesCollection)absorbedResult;

		// Cache info:
		DirectorResults<Movie> newMovies = castResult._movies;
		if(newMovies != null && newMovies.size() > 0)
		{
			_movies = castResult._movies;
		}
	}

	/**
	 * Returns the list of movies, if available.
	 * @return The list of movies, or null if not initialized.
	 */
	public Results<Movie> getMovies()
	{
		return this._movies;
	}

	/**
	 * Adds a movie if it doesn't exist in the list:
	 */
	public void addMovie(DirectorMovie newMovie)
	{
		if(newMovie == null){
			return;
		}

		// Don't add empty IDs:
		String movieId = newMovie.getId();
		if(movieId == null || movieId.length() == 0){
			return;
		}

		// Created lazily on the first add. Duplicates are refused, and a lookup map is built so
		// resultWithId can find movies by ID.
		if(_movies == null)
		{
			_movies = new DirectorResults<Movie>();
			_movies.setAllowDuplicates(false);
			_movies.setDescription(_context.getString(R.string.dir_movies));
			_movies.setShouldCreateLookupMap(true);
		}

		// Do memory intensive search AFTER the error checks:
		Object existingMovie = _movies.resultWithId(movieId);
		// A movie whose ID is already present is not added again; the first instance is kept.
		if(existingMovie != null){
			return;
		}

		_movies.addResult(newMovie);
	}

	/**
	 * Adds listener which will receive movieCollection info retrieved callback. Will automatically be
	 * retained until the callback is received, at which point they are discarded. If you want to
	 * continue to receive updates, you must add yourself again.
	 * @param listener - listener to add - cannot be null.
	 */
	public void addOnMoviesRetrievedListener(MoviesCollection.OnMoviesCollectionUpdateListener listener)
	{
		if(listener == null){
			return;
		}

		if(this._onUpdateListeners == null){
			this._onUpdateListeners = new ArrayList<MoviesCollection.OnMoviesCollectionUpdateListener>();
		}

		this._onUpdateListeners.add(listener);
	}

	/**
	 * While displayed nothing is cleared. Otherwise the list is emptied in place, keeping its
	 * settings, and marked dirty so the next caller fetches it again.
	 */
	public void flush()
	{
		super.flush();

		// Do nothing if the list is being displayed:
		if(_isBeingDisplayed){
			return;
		}

		if(this._movies != null){
			this._movies.clear();
		}
		_isMoviesDirty = true;
	}

	// This is implemented by the base class because there is no difference between collections as far as the metadata tags.
	public Object getMovie(String id)
	{
		// Returns null before any movie has been added; getMovieAt behaves the same way.
		Object result = null;

		if(_movies != null){
			result = _movies.resultWithId(id);
		}

		return result;
	}

	// This is implemented by the base class because there is no difference between collections as far as the metadata tags.
	public Object getMovieAt(int index)
	{
		Object result = null;

		if(_movies != null){
			result = _movies.resultAt(index);
		}

		return result;
	}
	
	/**
	 * Returns true if the movie collection's cached movie info is dirty. It may need
	 * to be reloaded!
	 * @return true if info is dirty, otherwise false.
	 */
	public boolean isMoviesDirty()
	{
		return this._isMoviesDirty;
	}

	/**
	 * Returns true if the movie collection's current list of movies is being retrieved. 
	 * @return - true if currently getting the movie list.
	 */
	public boolean isGettingMovies()
	{
		return this._isGettingMovies;
	}

	/**
	 * Determines the current number of movies
	 * @return - number of movies; zero if none are available.
	 */
	public int numMovies()
	{
		int result = 0;

		if(_movies != null){
			result = _movies.size();
		}

		return result;
	}

	/**
	 * Refreshes the contents of the movie collection; gets movies from server.
	 * @return true if the command is posted, otherwise false.
	 */
	public boolean retrieveMovies(OnMoviesCollectionUpdateListener listener)
	{
		// While a request is pending this returns true at once, and the passed listener is not
		// registered.
		if(this._isGettingMovies){
			return true;
		}

		// Request the info:
		this._isGettingMovies = true;

		Location currentLocation = _director.getProject().getCurrentRoom();

		GetContainerMoviesCommand command = this.createGetMoviesCommand();

		// Repeats the filter already set by the subclass and adds "container" metadata beside the
		// subclass's own key.
		command.setFilter(this.getName());
		command.setLocationID(currentLocation.getId());
		command.addMetaData("container", this);

		// add listener
		this.addOnMoviesRetrievedListener(listener);

		// _isGettingMovies stays true until setGettingMovies(false) is called, unless this send
		// fails.
		boolean isSent = _director.sendCommand(command);
		if(!isSent){
			this._isGettingMovies = false;
		}
		return isSent;
	}

	/**
	 * Sets whether the movies are being retrieved; when retrieval is done, the listeners are
	 * notified and discarded.
	 * @param isGettingMovies - true if currently getting movies, otherwise false.
	 */
	public void setGettingMovies(boolean isGettingMovies)
	{
		// Listeners are one-shot: on false the list is emptied and each non-null listener is then
		// called once, so listeners may add themselves again.
		this._isGettingMovies = isGettingMovies;

		// call listeners:
		if(!this._isGettingMovies){
			if(this._onUpdateListeners != null){
				ArrayList<MoviesCollection.OnMoviesCollectionUpdateListener> listeners =
						new ArrayList<MoviesCollection.OnMoviesCollectionUpdateListener>(this._onUpdateListeners);
				this._onUpdateListeners.clear();
				for (OnMoviesCollectionUpdateListener l : listeners) {
					if (l != null) {
						l.onCollectionMoviesRetrieved(this);
					}
				}
			}
		}		
	}

	public void setMoviesDirty(boolean isMoviesDirty)
	{
		this._isMoviesDirty = isMoviesDirty;
	}
}
