/*
 * Declares the contract for a video library that holds five kinds of entries: actors, directors,
 * genres, ratings and movies. Each kind has the same set of calls: look up by index or id, get the
 * whole Results, count, check whether the data is dirty or being retrieved, flush, and start a
 * retrieval that reports to a listener. Listeners can also be registered ahead of time, and one
 * more listener reports media updates for a given movie index. A display counter with matching
 * increment and decrement calls is exposed through isDisplayed.
 */
package com.galdetix.director.video;

import com.galdetix.director.data.Cache;
import com.galdetix.director.data.Results;

/**
 * Interface to define media database info that is contains Movies, Movie Genres, Movie Ratings
 */
public interface VideoLibrary {

    public interface OnActorsUpdateListener {
        void onAllActorsRetrieved(VideoLibrary videoLibrary);
    }

    public interface OnDirectorsUpdateListener {
        void onAllDirectorsRetrieved(VideoLibrary videoLibrary);
    }

    public interface OnMovieGenresUpdateListener {
        void onAllMovieGenresRetrieved(VideoLibrary videoLibrary);
    }

    /**
     * The only listener that is handed a position as well as the library: movieIndex identifies
     * the movie whose media changed.
     */
    public interface OnMovieMediaUpdateListener {
        void onAllMoviesMediaUpdated(VideoLibrary videoLibrary, int movieIndex);
    }

    public interface OnMovieRatingsUpdateListener {
        void onAllMovieRatingsRetrieved(VideoLibrary videoLibrary);
    }

    public interface OnMoviesUpdateListener {
        void onAllMoviesRetrieved(VideoLibrary videoLibrary);
    }

    /**
     * This is a separate declaration from the five per-kind flushes that follow.
     */
    void flush();
    void flushActors();
    void flushDirectors();

    void flushGenres();

    void flushMovies();

    void flushRatings();

    /**
     * For each kind, the At lookups take a position within that kind's collection and the WithId
     * lookups take an id string.
     */
    public MovieActor getActorAt(int actorIndex);

    public MovieActor getActorWithId(String actorId);

    public Results<MovieActor> getActors();

    public MovieDirector getDirectorAt(int directorIndex);

    public MovieDirector getDirectorWithId(String directorId);

    public Results<MovieDirector> getDirectors();

    public MovieGenre getGenreAt(int genreIndex);

    public MovieGenre getGenreWithId(String genreId);

    public Results<MovieGenre> getGenres();

    public Movie getMovieAt(int movieIndex);

    public Movie getMovieWithId(String movieId);

    public Results<Movie> getMovies();

    public Cache getMoviesCache();

    public MovieRating getRatingAt(int ratingIndex);

    public MovieRating getRatingWithId(String ratingId);
	
    public Results<MovieRating> getRatings();
    
    /**
     * The five dirty flags and five retrieving flags can be checked before calling a retrieveAll
     * method for the same kind.
     */
    boolean isActorsDirty();

    boolean isDirectorsDirty();

    boolean isGenresDirty();

    boolean isMoviesDirty();

    boolean isRatingsDirty();

    boolean isRetrievingActors();

    boolean isRetrievingDirectors();

    boolean isRetrievingGenres();

    boolean isRetrievingMovies();

    boolean isRetrievingRatings();

    int numActors();

    int numDirectors();

    int numGenres();

    int numMovies();

    int numRatings();

    /**
     * Each retrieveAll call takes a listener for its own kind and returns a boolean; each listener
     * callback receives this library.
     */
    boolean retrieveAllActors(OnActorsUpdateListener onActorsUpdateListener);

    boolean retrieveAllDirectors(OnDirectorsUpdateListener onDirectorsUpdateListener);

    boolean retrieveAllGenres(OnMovieGenresUpdateListener onMovieGenresUpdateListener);

    boolean retrieveAllMovies(OnMoviesUpdateListener onMoviesUpdateListener);

    boolean retrieveAllRatings(OnMovieRatingsUpdateListener onMovieRatingsUpdateListener);
    
    /**
     * These add calls register listeners for the same callbacks that retrieveAll accepts, with no
     * retrieval argument.
     */
    public void addOnAllGenresRetrievedListener(OnMovieGenresUpdateListener listener);
    public void addOnAllRatingsRetrievedListener(OnMovieRatingsUpdateListener listener);
    public void addOnAllMoviesRetrievedListener(OnMoviesUpdateListener listener);
    public void addOnAllActorsRetrievedListener(OnActorsUpdateListener listener);
    public void addOnAllDirectorsRetrievedListener(OnDirectorsUpdateListener listener);
    
    /**
     * Of all the listener types here, only the media-updated one has a matching remove call.
     */
    public void addOnAllMoviesUpdatedListener(OnMovieMediaUpdateListener listener);
    public void removeOnAllMoviesUpdatedListener(OnMovieMediaUpdateListener listener);
    
    /**
     * Calls to increment and decrement are meant to be paired, with isDisplayed reporting the
     * resulting state.
     */
    void incrementIsDisplayed();
    
    void notifyMoviesMediaUpdated(int mediaType);
    
    boolean isBusy();
    boolean isDisplayed();
    void decrementIsDisplayed();
}
