/*
 * Parses a movie list response into movie objects, merges each into a video library and into any
 * category collection named in the command's metadata, then saves the parsed movies to the media
 * database in the background. didStartParsing resets the per-response list and picks the target
 * library, didStartTag creates an empty movie for each movie element, and didEndTag fills its
 * fields and commits it when the movie element closes. didEndParsing clears the loading flags on
 * the library or the collection and then schedules the background store. The store runs in batches
 * with pauses and stops early once a time limit or a project update intervenes.
 */
package com.galdetix.director.parser;

import android.database.sqlite.SQLiteDatabase;

import com.galdetix.director.command.RoomCommand;
import com.galdetix.director.data.Room;
import com.galdetix.director.video.DirectorMovie;
import com.galdetix.director.video.DirectorMovieActor;
import com.galdetix.director.video.DirectorMovieDirector;
import com.galdetix.director.video.DirectorMovieGenre;
import com.galdetix.director.video.DirectorMovieRating;
import com.galdetix.director.video.DirectorVideoLibrary;
import com.galdetix.director.video.VideoLibrary;
import com.galdetix.util.IntegerUtil;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

public class GetMoviesParser extends ResponseParser {

	/**
	 * Set to true by the background store when its time budget runs out, which ends that store;
	 * cleared in didEndParsing just before each new store is scheduled.
	 */
	private boolean								_stopStoringMovies;
	/**
	 * Supplies a fresh movie object for each movie element.
	 */
	@Inject
	private Provider<DirectorMovie>				_movieProvider;

	/**
	 * Resolved in didStartParsing from the command metadata or, failing that, from the room of a
	 * room command; every parsed movie is merged into or added to it.
	 */
	private DirectorVideoLibrary				_videoLibrary;
	private DirectorMovie						_currentMovie;
	/**
	 * Movies from this response in document order, each being the library's own instance; read by
	 * the background store after parsing ends.
	 */
	private ArrayList<DirectorMovie>			_moviesParsed;

	public GetMoviesParser() {
		super();
	}

	/**
	 * Only one target has its flags cleared: the whole library when no category collection is in
	 * the metadata, otherwise the first non-null of actor, director, rating, genre in that order.
	 * For example, with both genre and actor metadata set, only the actor collection is cleared.
	 */
	@Override
	public void didEndParsing(XmlPullParser xpp) {
		// Reset the dirty and retrieving flags.
		DirectorMovieGenre genreCollection = (DirectorMovieGenre) _requestCommand.getMetaData("genre");
		DirectorMovieActor actorCollection = (DirectorMovieActor) _requestCommand.getMetaData("actor");
		DirectorMovieDirector directorCollection = (DirectorMovieDirector) _requestCommand.getMetaData("director");
		DirectorMovieRating ratingCollection = (DirectorMovieRating) _requestCommand.getMetaData("rating");
		if (genreCollection == null && actorCollection == null && directorCollection == null && ratingCollection == null) {
			_videoLibrary.setMoviesDirty(false);
			_videoLibrary.setIsRetrievingMovies(false);
			// The listener is only called when the whole library was loaded.
			VideoLibrary.OnMoviesUpdateListener listener = (VideoLibrary.OnMoviesUpdateListener) _requestCommand.getMetaData("listener");
			if (listener != null) {
				listener.onAllMoviesRetrieved(_videoLibrary);
			}
		} else if (actorCollection != null) {
			actorCollection.setMoviesDirty(false);
			actorCollection.setGettingMovies(false);
			//TODO: Inform actor collection listeners
		} else if (directorCollection != null) {
			directorCollection.setMoviesDirty(false);
			directorCollection.setGettingMovies(false);
			//TODO: Inform director collection listeners
		} else if (ratingCollection != null) {
			ratingCollection.setMoviesDirty(false);
			ratingCollection.setGettingMovies(false);
			//TODO: Inform rating collection listeners
		} else if (genreCollection != null) {
			genreCollection.setMoviesDirty(false);
			genreCollection.setGettingMovies(false);
			//TODO: Inform genre collection listeners
		}
		
		// Cleared first so that a time-out from an earlier store does not stop this one at its
		// first movie.
		_stopStoringMovies = false;		
		_director.executeInBackground(_storeMoviesRunnable);
		
		super.didEndParsing(xpp);
	}

	/**
	 * Save the information retrieved for the media server to the database.
	 */
	private final Runnable _storeMoviesRunnable = new Runnable() {
		@Override
		public void run() {
			// Start time for the 30-second budget; the one-second pauses count toward it.
			long start = System.currentTimeMillis();
			
			int i=0;
			SQLiteDatabase db = _director.getMediaDatabase();
			for (DirectorMovie m: _moviesParsed) {
				
		        // Checked before each movie, so stopping leaves the remaining movies unsaved.
		        if (_stopStoringMovies || _director.isUpdatingProject()) //if stopStoringMovies becomes true, break out of the for loop. 
		            break;
		        
				// catch any closed database instances
				if (db == null || !db.isOpen())
					db = _director.getMediaDatabase();
				
				m.storeInfo(db);
				
				// i still holds the index of the movie just stored, so the pause follows the 11th,
				// 21st, 31st movie and so on, not the first.
				if (i%10 == 0 && i != 0){
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						logError(GetMoviesParser.class, e);
					}
				}
				
		
		        // Every 20 movies, stop storing once the time limit has been exceeded.
		        i++;
		        // Now i counts stored movies, so the elapsed time is checked after 20, 40, 60
		        // movies; past 30000 ms the flag is set and the loop ends.
		        if (i%20 == 0){
			        int ms_to_store = 30000;
			        
					long total = System.currentTimeMillis() - start;
					if (total > ms_to_store){
						_stopStoringMovies = true; 
						break;
					}
		        }
		        
		    }
		}
	};
	
	@Override
	public void didEndTag(String tag, XmlPullParser xpp) {
		// A movie whose id is already in the library is merged into that existing object, which
		// then replaces _currentMovie, so the list and the collections hold the library's instance
		// rather than the temporary one.
		if (tag.equalsIgnoreCase("movie")) {
			if (_currentMovie != null) {
				DirectorMovie movie = (DirectorMovie) _videoLibrary.getMovieWithId(_currentMovie.getId());
				if (movie != null) {
					movie.absorb(_currentMovie);
					_currentMovie = movie;
				} else {
					_videoLibrary.addMovie(_currentMovie);
				}
				_moviesParsed.add(_currentMovie); //used for storing to database.
				
				DirectorMovieGenre genreCollection = (DirectorMovieGenre) _requestCommand.getMetaData("genre");
				if (genreCollection != null)
					genreCollection.addMovie(_currentMovie);

				DirectorMovieActor actorCollection = (DirectorMovieActor) _requestCommand.getMetaData("actor");
				if (actorCollection != null)
					actorCollection.addMovie(_currentMovie);

				DirectorMovieDirector directorCollection = (DirectorMovieDirector) _requestCommand.getMetaData("director");
				if (directorCollection != null)
					directorCollection.addMovie(_currentMovie);

				DirectorMovieRating ratingCollection = (DirectorMovieRating) _requestCommand.getMetaData("rating");
				if (ratingCollection != null)
					ratingCollection.addMovie(_currentMovie);

				// Cleared so that field tags outside a movie element are ignored.
				_currentMovie = null;
			}
		} else if (tag.equalsIgnoreCase("id")) {
			// Each field tag only applies between a movie's start and end tags.
			if (_currentMovie != null)
				_currentMovie.setId(getCurrentText());
		} else if (tag.equalsIgnoreCase("title")) {
			if (_currentMovie != null)
				_currentMovie.setName(getCurrentText());
		} else if (tag.equalsIgnoreCase("rating")) {
			if (_currentMovie != null)
				_currentMovie.setRating(getCurrentText());
		} else if (tag.equalsIgnoreCase("img")) {
			if (_currentMovie != null)
				_currentMovie.setThumbnailImageId(getCurrentText());
		} else if(tag.equalsIgnoreCase("device_id")){
			if (_currentMovie != null)
				_currentMovie.setDeviceId(IntegerUtil.parseInt(getCurrentText()));
		} else if(tag.equalsIgnoreCase("location")){
			if (_currentMovie != null)
				_currentMovie.setLocation(getCurrentText());
		}
		super.didEndTag(tag, xpp);
	}

	@Override
	public void didStartParsing(XmlPullParser xpp) {
		// Fresh per response, so a later parse does not store movies from an earlier one.
		super.didStartParsing(xpp);
		_moviesParsed = new ArrayList<DirectorMovie>();
		_currentMovie = null;
		if (_requestCommand != null)
			_videoLibrary = (DirectorVideoLibrary) _requestCommand.getMetaData("video-library");

		// otherwise try using the RoomCommand's location id's library
		if ((_videoLibrary == null) && (_requestCommand != null) && (_requestCommand instanceof RoomCommand)) {
			RoomCommand rc = (RoomCommand) _requestCommand;
			Room room = _director.getProject().roomWithID(rc.getLocationID());
			if (room != null)
				_videoLibrary = (DirectorVideoLibrary) room.getVideoLibrary();
		}
	}

	@Override
	public void didStartTag(String tag, XmlPullParser xpp) {
		super.didStartTag(tag, xpp);
		if (tag.equalsIgnoreCase("movie")) {
			_currentMovie = _movieProvider.get();
		}
		// Set for every tag so that the text of each element is collected for getCurrentText.
		setParseCurrentTag(true);
	}
}
