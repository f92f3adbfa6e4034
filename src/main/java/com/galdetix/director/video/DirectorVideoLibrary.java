/*
 * Holds the movie, actor, director, genre and rating collections for one room. They are filled
 * either through commands sent to the Control4Director or from rows of a local SQLite table. Each
 * category follows the same cycle: retrieveAll* checks its busy and dirty flags, flushes old
 * items, marks itself busy, registers the listener and sends a command that carries this library
 * as metadata. The public add* methods insert items, and setIsRetrieving*(false) ends the cycle by
 * refreshing the lookup map and notifying, then clearing, that category's listeners. Each
 * collection is created on its first add, its duplicate check and insert run under its own lock,
 * and movies that have a thumbnail also go into a bounded cache.
 */
package com.galdetix.director.video;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.galdetix.director.Control4Director;
import com.galdetix.director.R;
import com.galdetix.director.command.CommandFactory;
import com.galdetix.director.command.GetMovieActorsCommand;
import com.galdetix.director.command.GetMovieDirectorsCommand;
import com.galdetix.director.command.GetMovieGenresCommand;
import com.galdetix.director.command.GetMovieRatingsCommand;
import com.galdetix.director.command.GetMoviesCommand;
import com.galdetix.director.data.Cache;
import com.galdetix.director.data.DirectorCache;
import com.galdetix.director.data.DirectorResults;
import com.galdetix.director.data.LookupMap;
import com.galdetix.director.data.Results;
import com.galdetix.util.Ln;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.util.ArrayList;

public class DirectorVideoLibrary implements VideoLibrary
{
	/**
	 * Passed to setMaxSize when addMovie creates the movies cache; only movies with a non-null
	 * thumbnail image are added to that cache.
	 */
	final private static int maxMoviesCacheSize = 35;
	
	final private static String MOVIE_COUNT_CACHE_NAME = "Movies Count";
	
	final private int _cachedMoviesCount;
	
	private @Inject Application _context;
    
	protected @Inject Control4Director _director;
	
	private ArrayList<OnActorsUpdateListener> _onActorsUpdateListeners;
	
	private ArrayList<OnDirectorsUpdateListener> _onDirectorsUpdateListeners;

	private ArrayList<OnMovieMediaUpdateListener> _onMediaUpdateListeners;
	
	private ArrayList<OnMovieGenresUpdateListener> _onGenresUpdateListeners;
	
	private ArrayList<OnMoviesUpdateListener> _onMoviesUpdateListeners;
	
	private ArrayList<OnMovieRatingsUpdateListener> _onRatingsUpdateListeners;
	
	private DirectorResults<MovieActor> _actors;
	
	/**
	 * Dirty flags start true so the first retrieveAll* call sends a command. While a flag is
	 * false, retrieveAll* returns true without sending. flush* sets them back to true, and only
	 * the set*Dirty methods can clear them.
	 */
	private volatile boolean _isActorsDirty = true;
	
	private DirectorResults<Movie> _movies;
	
	private volatile boolean _isMoviesDirty = true;
	
	private DirectorResults<MovieDirector> _directors;
	
	private volatile boolean _isDirectorsDirty = true;
	
	private DirectorResults<MovieGenre> _genres;
	
	private volatile boolean _isGenresDirty = true;
	
	private DirectorResults<MovieRating> _ratings;
	
	private volatile boolean _isRatingsDirty = true;
	
	private DirectorCache _moviesCache;
	
	/**
	 * Busy flags are raised by retrieveAll* just before sending and lowered on a failed send or by
	 * setIsRetrieving*(false). While one is true, a repeat retrieveAll* for that category returns
	 * true without sending again.
	 */
	private volatile boolean _isGettingDirectors = false;
	
	private volatile boolean _isGettingActors = false;
	
	private volatile boolean _isGettingMovies = false;
	
	private volatile boolean _isGettingGenres = false;
	
	private volatile boolean _isGettingRatings = false;
	
	// Number of views currently displaying this library.
	public volatile int _isDisplayedCount = 0;
	
	/**
	 * Location id given to every retrieval command; stays 0 until setRoomId is called.
	 */
	private int _roomId = 0;
	

    /**
     * One lock per collection. add* holds it for the check-then-insert and flush* holds it while
     * flushing and clearing, so an add cannot slip between those steps. The single-item getters
     * and num* counters read without it.
     */
    private final Object _moviesLock = new Object();
    private final Object _actorsLock = new Object();
    private final Object _directorsLock = new Object();
    private final Object _genresLock = new Object();
    private final Object _ratingsLock = new Object();
	
	/**
	 * Fresh item instances come from these providers; loadMovies calls get() once per row, and
	 * loadRatings calls it only for a rating not yet stored.
	 */
	@Inject public Provider<DirectorMovie> _movieProvider;
	
	@Inject public Provider<DirectorMovieActor> _actorProvider;
	
	@Inject public Provider<DirectorMovieDirector> _directorProvider;
	
	@Inject public Provider<DirectorMovieGenre> _genreProvider;
	
	@Inject public Provider<DirectorMovieRating> _ratingProvider;

	
	public DirectorVideoLibrary()
	{
		_cachedMoviesCount = 0;
	}


	/**
	 * Null actors and actors with a null or empty id are ignored. The first call creates the
	 * collection with duplicates disallowed, a case-sensitive lookup map and standard prefixes
	 * kept, which needs _context to be injected already. Under the lock an id that is already
	 * present makes the call a no-op, so the first actor seen with an id is the one kept.
	 */
	public void addActor(DirectorMovieActor actor)
	{
		if(actor == null)
		{
			return;
		}
		
		final String id = actor.getId();
		
		if(id == null || id.length() == 0)
		{
			return;
		}
		
		if(_actors == null)
		{
			_actors = new DirectorResults<MovieActor>();
			_actors.setAllowDuplicates(false);
			_actors.setDescription(_context.getString(R.string.dir_actors));
			_actors.setIsCaseSensitive(true);
			_actors.setLookupMapIgnoresStandardPrefixes(false);
			_actors.setShouldCreateLookupMap(true);
		}

    	synchronized(_actorsLock)
    	{
        	if(getActorWithId(id) != null)
        	{
        		return;
        	}
        	
        	_actors.addResult(actor);
    	}
	}

	
	/**
	 * Same steps as addActor, with the same lookup-map settings: case-sensitive and keeping
	 * standard prefixes.
	 */
	public void addDirector(DirectorMovieDirector director)
	{
		if(director == null)
		{
			return;
		}
		
		final String id = director.getId();
		
		if(id == null || id.length() == 0)
		{
			return;
		}
		
		if(_directors == null)
		{
			_directors = new DirectorResults<MovieDirector>();
			_directors.setAllowDuplicates(false);
			_directors.setDescription(_context.getString(R.string.dir_directors));
			_directors.setShouldCreateLookupMap(true);
			_directors.setIsCaseSensitive(true);
			_directors.setLookupMapIgnoresStandardPrefixes(false);
		}

    	synchronized(_directorsLock)
    	{
        	if(getDirectorWithId(id) != null)
        	{
        		return;
        	}
        	
        	_directors.addResult(director);
    	}
	}
	
	
	/**
	 * Same steps as addActor, but case sensitivity and prefix handling are not set, so the
	 * DirectorResults defaults apply to genres.
	 */
	public void addGenre(DirectorMovieGenre genre)
	{
		if(genre == null)
		{
			return;
		}
		
		final String id = genre.getId();
		
		if(id == null || id.length() == 0)
		{
			return;
		}
		
		if(_genres == null)
		{
			_genres = new DirectorResults<MovieGenre>();
			_genres.setAllowDuplicates(false);
			_genres.setDescription(_context.getString(R.string.dir_genres));
			_genres.setShouldCreateLookupMap(true);
		}
		
    	synchronized(_genresLock)
    	{
        	if(getGenreWithId(id) != null)
        	{
        		return;
        	}
        	
        	_genres.addResult(genre);
    	}
	}


	/**
	 * Same id checks as addActor, but the movie lookup map is case-insensitive. A repeated id
	 * returns before the cache step, so this method caches a given movie at most once.
	 */
	public void addMovie(DirectorMovie movie)
	{
		if(movie == null)
		{
			return;
		}
		
		final String id = movie.getId();
		
		if(id == null || id.length() == 0)
		{
			return;
		}
		
		if(_movies == null)
		{
			_movies = new DirectorResults<Movie>();
			_movies.setAllowDuplicates(false);
			_movies.setDescription(_context.getString(R.string.dir_movies));
			_movies.setShouldCreateLookupMap(true);
			_movies.setIsCaseSensitive(false);
		}
		
    	synchronized(_moviesLock)
    	{
        	if(getMovieWithId(id) != null)
        	{
        		return;
        	}
        	
        	_movies.addResult(movie);
        	
        	// Only movies with a thumbnail enter the cache. The cache is created on the first such
        	// movie, with a maximum of 35 entries and the name "Movies".
        	if(movie.getThumbnailImage() != null)
        	{
            	if(_moviesCache == null)
            	{
            		_moviesCache = new DirectorCache();
            		_moviesCache.setMaxSize(maxMoviesCacheSize);
            		_moviesCache.setName("Movies");
            	}
            	
        		_moviesCache.add(movie);
        	}
    	}
	}
	
	
	/**
	 * Null listeners are ignored, and each list is created on first use. The same listener can be
	 * added twice and is then called once per entry. The other five add…Listener methods follow
	 * this pattern.
	 */
	@Override
	public void addOnAllActorsRetrievedListener(OnActorsUpdateListener listener)
	{
		if(listener == null)
		{
			return;
		}
		
		if(_onActorsUpdateListeners == null)
		{
			_onActorsUpdateListeners = new ArrayList<OnActorsUpdateListener>();
		}
		
		_onActorsUpdateListeners.add(listener);
	}
	
	
	@Override
	public void addOnAllDirectorsRetrievedListener(OnDirectorsUpdateListener listener)
	{
		if(listener == null)
		{
			return;
		}
		
		if(_onDirectorsUpdateListeners == null)
		{
			_onDirectorsUpdateListeners = new ArrayList<OnDirectorsUpdateListener>();
		}
		
		_onDirectorsUpdateListeners.add(listener);
	}
	
	
	@Override
	public void addOnAllGenresRetrievedListener(OnMovieGenresUpdateListener listener)
	{
		if(listener == null)
		{
			return;
		}
		
		if(_onGenresUpdateListeners == null)
		{
			_onGenresUpdateListeners = new ArrayList<OnMovieGenresUpdateListener>();
		}
		
		_onGenresUpdateListeners.add(listener);
	}
	

	@Override
	public void addOnAllMoviesRetrievedListener(OnMoviesUpdateListener listener)
	{
		if(listener == null)
		{
			return;
		}
		
		if(_onMoviesUpdateListeners == null)
		{
			_onMoviesUpdateListeners = new ArrayList<OnMoviesUpdateListener>();
		}
		
		_onMoviesUpdateListeners.add(listener);
	}
	
	
	@Override
	public void addOnAllMoviesUpdatedListener(OnMovieMediaUpdateListener listener)
	{
		if(listener == null)
		{
			return;
		}
		
		if(_onMediaUpdateListeners == null)
		{
			_onMediaUpdateListeners = new ArrayList<OnMovieMediaUpdateListener>();
		}
		
		_onMediaUpdateListeners.add(listener);
	}
	
	
	@Override
	public void addOnAllRatingsRetrievedListener(OnMovieRatingsUpdateListener listener)
	{
		if(listener == null)
		{
			return;
		}
		
		if(_onRatingsUpdateListeners == null)
		{
			_onRatingsUpdateListeners = new ArrayList<OnMovieRatingsUpdateListener>();
		}
		
		_onRatingsUpdateListeners.add(listener);
	}
	

	/**
	 * Same steps as addActor with a case-sensitive lookup map; prefix handling is left at the
	 * DirectorResults default.
	 */
	public void addRating(DirectorMovieRating rating)
	{
		if(rating == null)
		{
			return;
		}
		
		final String id = rating.getId();
		
		if(id == null || id.length() == 0)
		{
			return;
		}
		
		if(_ratings == null)
		{
			_ratings = new DirectorResults<MovieRating>();
			_ratings.setAllowDuplicates(false);
			_ratings.setDescription(_context.getString(R.string.dir_ratings));
			_ratings.setShouldCreateLookupMap(true);
			_ratings.setIsCaseSensitive(true);
		}
		
    	synchronized(_ratingsLock)
    	{
        	if(getRatingWithId(id) != null)
        	{
        		return;
        	}
        	
        	_ratings.addResult(rating);
    	}
	}

	
	/**
	 * Decrements the amount of views which are displaying this VideoLibrary.
	 */
	@Override
	public void decrementIsDisplayed()
	{
    	// Uses the same monitor as incrementIsDisplayed and isDisplayed, so concurrent decrements
    	// and increments are not lost. A decrement with no matching increment drives the count
    	// below zero, which isDisplayed reports as not displayed.
    	synchronized(this)
    	{
    		--_isDisplayedCount;
    	}
	}
	
	
	/**
	 * Flushes the categories one after another, each under its own lock, so the library is not
	 * cleared as a single atomic step. Every category ends up dirty, so the next retrieveAll* for
	 * any of them sends a fresh command.
	 */
	@Override
	public void flush()
	{
		flushActors();
		flushMovies();
		flushDirectors();
		flushRatings();
		flushGenres();
	}
	
	
	@Override
	public void flushActors()
	{
		// A collection that was never created has nothing to flush; its dirty flag is already true
		// from initialization.
		if(_actors == null)
		{
			return;
		}
		
    	synchronized(_actorsLock)
    	{
    		// The count is read once before the loop, and holding _actorsLock keeps addActor from
    		// inserting while the items are flushed.
    		for(int x = 0, count = numActors(); x < count; ++x)
    		{
    			MovieActor actor = getActorAt(x);
    			if(actor != null)
    			{
    				actor.flush();
    			}
    		}
    		
    		// The collection object is emptied, not discarded, so later adds keep the settings
    		// chosen when it was created.
    		_actors.clear();    		
    		
    		_isActorsDirty = true;
    	}
	}
	
	
	@Override
	public void flushDirectors()
	{
		if(_directors == null)
		{
			return;
		}
		
    	synchronized(_directorsLock)
    	{
    		for(int x = 0, count = numDirectors(); x < count; ++x)
    		{
    			MovieDirector director = getDirectorAt(x);
    			if(director != null)
    			{
    				director.flush();
    			}
    		}
    		_directors.clear();
    		
    		_isDirectorsDirty = true;
    	}
	}
	
	
	@Override
	public void flushGenres()
	{
		if(_genres == null)
		{
			return;
		}
		
    	synchronized(_genresLock)
    	{
    		for(int x = 0, count = numGenres(); x < count; ++x)
    		{
    			MovieGenre genre = getGenreAt(x);
    			if(genre != null)
    			{
    				genre.flush();
    			}
    		}
    		_genres.clear();    		
    		
    		_isGenresDirty = true;
    	}
	}
	
	
	@Override
	public void flushMovies()
	{
		if(_movies == null)
		{
			return;
		}
		
    	synchronized(_moviesLock)
    	{
    		for(int x = 0, count = numMovies(); x < count; ++x)
    		{    		
    			Movie movie = getMovieAt(x);
    			if(movie != null)
    			{
    				movie.flush();
    			}
    		}
    		
    		// The cache is flushed along with the movies but the object is kept, so it retains its
    		// maximum size of 35.
    		if(_moviesCache != null)
    		{
    			_moviesCache.flush();
    		}
    		
    		_movies.clear();
    		
    		_isMoviesDirty = true;
    	}
	}
	
	
	@Override
	public void flushRatings()
	{
		if(_ratings == null)
		{
			return;
		}
		
    	synchronized(_ratingsLock)
    	{
    		for(int x = 0, count = numRatings(); x < count; ++x)
    		{
    			MovieRating rating = getRatingAt(x);
    			if(rating != null)
    			{
    				rating.flush();
    			}
    		}
    		_ratings.clear();
    		
    		_isRatingsDirty = true;
    	}
	}
	

	/**
	 * Each lookup returns null until the collection exists. Note that getActors then returns null,
	 * while numActors returns 0. The other categories' getters behave the same way.
	 */
	@Override
	public MovieActor getActorAt(int index)
	{
		return _actors != null ? _actors.resultAt(index) : null;
	}
	
	
	@Override
	public MovieActor getActorWithId(String id)
	{
		return _actors != null ? _actors.resultWithId(id) : null;
	}
	
	
	@Override
	public Results<MovieActor> getActors()
	{
		return _actors;
	}
	
	
	@Override
	public MovieDirector getDirectorAt(int index)
	{
		return _directors != null ? _directors.resultAt(index) : null;
	}
	
	
	@Override
	public MovieDirector getDirectorWithId(String id)
	{
		return _directors != null ? _directors.resultWithId(id) : null;
	}
	
	
	@Override
	public Results<MovieDirector> getDirectors()
	{
		return _directors;
	}
	
	
	@Override
	public MovieGenre getGenreAt(int index)
	{
		return _genres != null ? _genres.resultAt(index) : null;
	}
	
	
	@Override
	public MovieGenre getGenreWithId(String id)
	{
		return _genres != null ? _genres.resultWithId(id) : null;
	}
	
	
	@Override
	public Results<MovieGenre> getGenres()
	{
		return _genres;
	}


	@Override
	public Movie getMovieAt(int index)
	{
		return _movies != null ? _movies.resultAt(index) : null;
	}
	
	
	@Override
	public Movie getMovieWithId(String id)
	{
		return _movies != null ? _movies.resultWithId(id) : null;
	}
	
	
	@Override
	public Results<Movie> getMovies()
	{
		return _movies;
	}


	@Override
	public Cache getMoviesCache()
	{
		return _moviesCache;
	}
	
	
	@Override
	public MovieRating getRatingAt(int index)
	{
		return _ratings != null ? _ratings.resultAt(index) : null;
	}
	
	
	@Override
	public MovieRating getRatingWithId(String id)
	{
		return _ratings != null ? _ratings.resultWithId(id) : null;
	}
	
	
	@Override
	public Results<MovieRating> getRatings()
	{
		return _ratings;
	}
	
	
	public int getRoomId()
	{
		return _roomId;
	}

	/**
	 * Increments the amount of views which are displaying this VideoLibrary.
	 */
	@Override
	public void incrementIsDisplayed()
	{
    	synchronized(this)
    	{
    		++_isDisplayedCount;
    	}
	}
	

	@Override
	public boolean isActorsDirty()
	{
		return _isActorsDirty;
	}
	
	
	@Override
	public boolean isBusy()
	{
		Ln.d("XYX", new StringBuilder("isGettingMovies: ").append(_isGettingMovies).append(", isGettingActors: ").append(_isGettingActors).append(", isGettingDirectors: ").append(_isGettingDirectors).append(", isGettingGenres: ").append(_isGettingGenres).append(", isGettingRatings: ").append(_isGettingRatings).toString());
		// True while any of the five retrievals is in flight, for example when movies have
		// finished but ratings are still pending.
		return _isGettingMovies || _isGettingActors || _isGettingDirectors || _isGettingGenres || _isGettingRatings;
	}
	
	
	@Override
	public boolean isDirectorsDirty()
	{
		return _isDirectorsDirty;
	}


	/**
	 * Returns true if this VideoLibrary is currently being displayed on at least one View in the application.
	 */
	@Override
	public boolean isDisplayed()
	{
    	// Reads under the same monitor that increment and decrement use, so it sees their latest
    	// result.
    	synchronized(this)
    	{
    		return _isDisplayedCount > 0;
    	}
	}


	@Override
	public boolean isGenresDirty()
	{
		return _isGenresDirty;
	}
	

	@Override
	public boolean isMoviesDirty()
	{
		return _isMoviesDirty;
	}
	

	@Override
	public boolean isRatingsDirty()
	{
		return _isRatingsDirty;
	}
	
	
	@Override
	public boolean isRetrievingActors()
	{
		return _isGettingActors;
	}
	
	
	@Override
	public boolean isRetrievingDirectors()
	{
		return _isGettingDirectors;
	}
	
	
	@Override
	public boolean isRetrievingGenres()
	{
		return _isGettingGenres;
	}
	

	@Override
	public boolean isRetrievingMovies()
	{
		return _isGettingMovies;
	}
	
	
	@Override
	public boolean isRetrievingRatings()
	{
		return _isGettingRatings;
	}


	public boolean loadActors(SQLiteDatabase db)
	{
		
			return false;
	}


	public boolean loadDirectors(SQLiteDatabase db)
	{
		
			return false;
	}


	public boolean loadGenres(SQLiteDatabase db)
	{
	
			return false;
	}
	
	
	/**
	 * Reads movie_id, title and image_id from every movie_cache row in title order and hands a new
	 * DirectorMovie per row to addMovie, which drops rows with an empty or repeated id. Returns
	 * true when at least one row was read, even if every row was dropped. Returns false for a null
	 * db or an empty table. Locking on the db object makes loads through this class that share one
	 * db instance run one at a time.
	 */
	public boolean loadMovies(SQLiteDatabase db)
	{
		if(db == null)
		{
			return false;
		}
		
		synchronized(db)
		{	
			String[] columns = { "movie_id", "title", "image_id" };
		
			String sortOrder = "title ASC";
			String selection = null;
			
			Cursor cursor = db.query("movie_cache", columns, selection, null, null, null, sortOrder);
			boolean loaded = false;
		
			// The call throws IllegalArgumentException if the column is missing, so a table
			// without movie_id fails before any row is read.
			int movieIdColumnIndex = cursor.getColumnIndexOrThrow("movie_id");
			int titleColumnIndex = cursor.getColumnIndexOrThrow("title");
			int imageIdColumnIndex = cursor.getColumnIndexOrThrow("image_id");
		
			try
			{
				// An empty table returns false here; the finally block still closes the cursor.
				if(!cursor.moveToFirst())
				{
					return false;
				}
			
				do
				{
					String title = cursor.getString(titleColumnIndex);
					String imageId = cursor.getString(imageIdColumnIndex);
				
					DirectorMovie movie = _movieProvider.get();
					movie.setId(cursor.getString(movieIdColumnIndex));
					movie.setName(title);
					movie.setThumbnailImageId(imageId);
					
					this.addMovie(movie);
				
					loaded = true;
				}
				while(cursor.moveToNext());
			}
			finally
			{
				cursor.close();
			}
			
			return loaded;
		}
	}


	/**
	 * Reads the rating column of every movie_cache row in ascending order. Because many rows share
	 * one rating, each value is looked up first, and only an unseen value becomes a
	 * DirectorMovieRating whose id and name are the raw text. For example, rows PG, PG and R yield
	 * two ratings. addRating rejects a null or empty value, but such a row still makes the result
	 * true.
	 */
	public boolean loadRatings(SQLiteDatabase db)
	{
		if(db == null)
		{
			return false;
		}
		
		synchronized(db)
		{		
			String[] columns = { "rating" };
			
			String sortOrder = "rating ASC";
			String selection = null;
			
			Cursor cursor = db.query("movie_cache", columns, selection, null, null, null, sortOrder);
			boolean loaded = false;
		
			int ratingColumnIndex = cursor.getColumnIndexOrThrow("rating");
		
			try
			{
				if(!cursor.moveToFirst())
				{
					return false;
				}
			
				do
				{
					String ratingId = cursor.getString(ratingColumnIndex);
					
					// Don't re-add MovieRating objects
					DirectorMovieRating rating = (DirectorMovieRating)getRatingWithId(ratingId);
					if(rating == null)
					{
						rating = _ratingProvider.get();
						rating.setName(ratingId);
						rating.setId(ratingId);
						this.addRating(rating);
					}
				
					loaded = true;
				}
				while(cursor.moveToNext());
			}
			finally
			{
				cursor.close();
			}
			
			return loaded;
		}
	}


	/**
	 * Passes the media value unchanged to each non-null listener. Unlike the retrieval listeners,
	 * these are not cleared after notification; they stay until removeOnAllMoviesUpdatedListener
	 * removes them.
	 */
	@Override
	public void notifyMoviesMediaUpdated(int media)
	{
		if(_onMediaUpdateListeners != null)
		{
			for(OnMovieMediaUpdateListener listener : _onMediaUpdateListeners)
			{
				if(listener != null)
				{
					listener.onAllMoviesMediaUpdated(this, media);
				}
			}
		}
	}


	@Override
	public int numActors()
	{
		return _actors != null ? _actors.size() : 0;
	}


	@Override
	public int numDirectors()
	{
		return _directors != null ? _directors.size() : 0;
	}


	@Override
	public int numGenres()
	{
		return _genres != null ? _genres.size() : 0;
	}


	@Override
	public int numMovies()
	{
		return _movies != null ? _movies.size() : 0;
	}
	
	
	@Override
	public int numRatings()
	{
		return _ratings != null ? _ratings.size() : 0;
	}
	
	
	/**
	 * Removes a listener previously added with addOnAllMoviesUpdatedListener.
	 */
	@Override
	public void removeOnAllMoviesUpdatedListener(OnMovieMediaUpdateListener listener)
	{
		if(listener == null || _onMediaUpdateListeners == null)
		{
			return;
		}
		
		synchronized(_onMediaUpdateListeners)
		{
			_onMediaUpdateListeners.remove(listener);
		}
	}
	

	/**
	 * Returns false only when no director is injected or the send fails. True means either a
	 * request is already in flight or the data is not dirty, and in those two early cases the
	 * listener is neither registered nor called. Flushing comes before the busy flag so old actors
	 * are gone before new ones arrive. The listener is listed before sending, so it is already
	 * registered if setIsRetrievingActors(false) runs during or after sendCommand.
	 */
	@Override
	public boolean retrieveAllActors(OnActorsUpdateListener listener)
	{
		if(_director == null)
		{
			return false;
		}
		
		if(_isGettingActors)
		{
			return true;
		}
		
		if(!_isActorsDirty)
		{
			return true;
		}
		
		flushActors();
		
		_isGettingActors = true;
		
		GetMovieActorsCommand command = CommandFactory.GetMovieActorsProvider.get();
		command.setLocationID(_roomId);
		command.addMetaData("video-library", this);
		command.addMetaData("listener", listener);
		
		addOnAllActorsRetrievedListener(listener);
		
		// A failed send lowers the busy flag so a later call can retry, but the actors stay
		// flushed and the listener stays registered until the next setIsRetrievingActors(false).
		boolean sent = _director.sendCommand(command);
		if(!sent)
		{
			_isGettingActors = false;
		}
		return sent;
	}
	
	
	/**
	 * Same sequence as retrieveAllActors, using the directors flags, lock and listener list.
	 */
	@Override
	public boolean retrieveAllDirectors(OnDirectorsUpdateListener listener)
	{
		if(_director == null)
		{
			return false;
		}
		
		if(_isGettingDirectors)
		{
			return true;
		}
		
		if(!_isDirectorsDirty)
		{
			return true;
		}
		
		flushDirectors();
		
		_isGettingDirectors = true;
		
		GetMovieDirectorsCommand command = CommandFactory.GetMovieDirectorsProvider.get();
		command.setLocationID(_roomId);
		command.addMetaData("video-library", this);
		command.addMetaData("listener", listener);
		
		addOnAllDirectorsRetrievedListener(listener);
		
		boolean sent = _director.sendCommand(command);
		if(!sent)
		{
			_isGettingDirectors = false;
		}
		return sent;
	}
	
	
	/**
	 * Same sequence as retrieveAllActors, using the genres flags, lock and listener list.
	 */
	@Override
	public boolean retrieveAllGenres(OnMovieGenresUpdateListener listener)
	{
		if(_director == null)
		{
			return false;
		}

		if(_isGettingGenres)
		{
			return true;
		}

		if(!_isGenresDirty)
		{
			return true;
		}

		flushGenres();

		_isGettingGenres = true;

		GetMovieGenresCommand command = CommandFactory.GetMovieGenresProvider.get();
		command.setLocationID(_roomId);
		command.addMetaData("video-library", this);
		command.addMetaData("listener", listener);
		
		addOnAllGenresRetrievedListener(listener);

		boolean sent = _director.sendCommand(command);
		if(!sent)
		{
			_isGettingGenres = false;
		}
		return sent;
	}
	
	
	/**
	 * Same sequence as retrieveAllActors, except the listener is registered before the command is
	 * built rather than after.
	 */
	@Override
	public boolean retrieveAllMovies(OnMoviesUpdateListener listener)
	{
		if(_director == null)
		{
			return false;
		}

		if(_isGettingMovies)
		{
			return true;
		}
		
		if(!_isMoviesDirty)
		{
			return true;
		}
		
		flushMovies();
		
		_isGettingMovies = true;
		
		addOnAllMoviesRetrievedListener(listener);
	
		GetMoviesCommand command = CommandFactory.GetMoviesProvider.get();
		command.setLocationID(_roomId);
		command.addMetaData("video-library", this);
		command.addMetaData("listener", listener);
		
		// The result only reports whether the command was handed off. Completion is signalled
		// later through setIsRetrievingMovies(false); a failed hand-off only clears the flag.
		boolean sent = _director.sendCommand(command);
		if(!sent)
		{
			_isGettingMovies = false;
		}
		return sent;
	}
	
	
	/**
	 * Same sequence as retrieveAllActors, using the ratings flags, lock and listener list.
	 */
	@Override
	public boolean retrieveAllRatings(OnMovieRatingsUpdateListener listener)
	{
		if(_director == null)
		{
			return false;
		}

		if(_isGettingRatings)
		{
			return true;
		}

		if(!_isRatingsDirty)
		{
			return true;
		}

		flushRatings();

		_isGettingRatings = true;

		GetMovieRatingsCommand command = CommandFactory.GetMovieRatingsProvider.get();
		command.setLocationID(_roomId);
		command.addMetaData("video-library", this);
		command.addMetaData("listener", listener);
		
		addOnAllRatingsRetrievedListener(listener);
		
		boolean sent = _director.sendCommand(command);
		if(!sent)
		{
			_isGettingRatings = false;
		}
		return sent;
	}
	
	
	/**
	 * Passing false makes retrieveAllActors skip sending until a flush or a later true marks the
	 * actors dirty again; the other set*Dirty methods work the same for their categories.
	 */
	public void setActorsDirty(boolean dirty)
	{		
		_isActorsDirty = dirty;
	}
	
	
	public void setDirectorsDirty(boolean dirty)
	{
		_isDirectorsDirty = dirty;
	}
	
	
	public void setGenresDirty(boolean dirty)
	{
		_isGenresDirty = dirty;
	}
	
	
	/**
	 * Sets whether actors are being retrieved. When set to false, the lookup map's alphas are updated and
	 * all OnActorsUpdateListeners are notified and then cleared.
	 */
	public void setIsRetrievingActors(boolean retrieving)
	{	
		// Passing true only raises the flag. Passing false still runs the notification step even
		// if no retrieval was started, so whatever listeners are registered get called.
		_isGettingActors = retrieving;
		
		if(!_isGettingActors)
		{
			if(_actors != null)
			{
				LookupMap lookupMap = _actors.getLookupMap();
				if(lookupMap != null)
				{
					// The map is refreshed before the listeners run, so they see the new alphas.
					lookupMap.updateAlphas();
				}
			}
			
			if(_onActorsUpdateListeners != null)
			{
				for(OnActorsUpdateListener listener : _onActorsUpdateListeners)
				{
					if(listener != null)
					{
						listener.onAllActorsRetrieved(this);
					}
				}
				// Clearing after the loop gives each registration one callback per completed
				// retrieval. A listener must be re-registered, usually through another
				// retrieveAllActors, to be called again.
				_onActorsUpdateListeners.clear();
			}
		}
	}
	

	/**
	 * Sets whether directors are being retrieved. When set to false, the lookup map's alphas are updated and
	 * all OnDirectorsUpdateListeners are notified and then cleared.
	 */
	public void setIsRetrievingDirectors(boolean retrieving)
	{
		_isGettingDirectors = retrieving;

		if(!_isGettingDirectors)
		{
			if(_directors != null)
			{
				LookupMap lookupMap = _directors.getLookupMap();
				if(lookupMap != null)
				{
					lookupMap.updateAlphas();
				}
			}
			
			if(_onDirectorsUpdateListeners != null)
			{
				for(OnDirectorsUpdateListener listener : _onDirectorsUpdateListeners)
				{
					if(listener != null)
					{
						listener.onAllDirectorsRetrieved(this);
					}
				}
				_onDirectorsUpdateListeners.clear();
			}
		}
	}
	
	/**
	 * Sets whether genres are being retrieved. When set to false, the lookup map's alphas are updated and
	 * all OnMovieGenresUpdateListeners are notified and then cleared.
	 */
	public void setIsRetrievingGenres(boolean retrieving)
	{	
		_isGettingGenres = retrieving;

		if(!_isGettingGenres)
		{
			if(_genres != null)
			{
				LookupMap lookupMap = _genres.getLookupMap();
				if(lookupMap != null)
				{
					lookupMap.updateAlphas();
				}
			}
			
			if(_onGenresUpdateListeners != null)
			{
				for(OnMovieGenresUpdateListener listener : _onGenresUpdateListeners)
				{
					if(listener != null)
					{
						listener.onAllMovieGenresRetrieved(this);
					}
				}
				_onGenresUpdateListeners.clear();
			}
		}
	}
	
	/**
	 * Sets whether movies are being retrieved. When set to false, the lookup map's alphas are updated and
	 * all OnMoviesUpdateListeners are notified and then cleared.
	 */
	public void setIsRetrievingMovies(boolean retrieving)
	{	
		_isGettingMovies = retrieving;

		if(!_isGettingMovies)
		{
			if(_movies != null)
			{
				LookupMap lookupMap = _movies.getLookupMap();
				if(lookupMap != null)
				{
					lookupMap.updateAlphas();
				}
			}
			
			if(_onMoviesUpdateListeners != null)
			{
				for(OnMoviesUpdateListener listener : _onMoviesUpdateListeners)
				{
					if(listener != null)
					{
						listener.onAllMoviesRetrieved(this);
					}
				}
				_onMoviesUpdateListeners.clear();
			}
		}
	}
	
	
	/**
	 * Sets whether ratings are being retrieved. Passing false refreshes the ratings lookup map,
	 * then calls onAllMovieRatingsRetrieved on each non-null listener on the calling thread and
	 * clears the list.
	 */
	public void setIsRetrievingRatings(boolean retrieving)
	{
		_isGettingRatings = retrieving;

		if(!_isGettingRatings)
		{
			if(_ratings != null)
			{
				LookupMap lookupMap = _ratings.getLookupMap();
				if(lookupMap != null)
				{
					lookupMap.updateAlphas();
				}
			}
			
			if(_onRatingsUpdateListeners != null)
			{
				for(OnMovieRatingsUpdateListener listener : _onRatingsUpdateListeners)
				{
					if(listener != null)
					{
						listener.onAllMovieRatingsRetrieved(this);
					}
				}
				_onRatingsUpdateListeners.clear();
			}
		}
	}

	
	public void setMoviesDirty(boolean dirty)
	{
		_isMoviesDirty = dirty;
	}

	
	public void setRatingsDirty(boolean dirty)
	{
		_isRatingsDirty = dirty;
	}
	
	/**
	 * Affects only commands sent after this call; items already loaded for the previous room stay
	 * until they are flushed.
	 */
	public void setRoomId(int id)
	{
		_roomId = id;
	}
	
	
	public int getCachedMoviesCount()
	{
		return 0;
	}
}
