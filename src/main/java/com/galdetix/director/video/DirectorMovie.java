package com.galdetix.director.video;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.galdetix.director.command.CommandFactory;
import com.galdetix.director.command.GetMovieInfoCommand;
import com.galdetix.director.command.SendToDeviceCommand;
import com.galdetix.director.data.Cache;
import com.galdetix.director.data.DirectorCache;
import com.galdetix.director.data.DirectorResult;
import com.galdetix.director.data.DirectorRoom;
import com.galdetix.director.data.Location;
import com.galdetix.director.data.Project;
import com.galdetix.util.Ln;

import java.util.ArrayList;

/**
 * Implements a movie type result.
 */
public class DirectorMovie extends DirectorResult implements Movie
{
    // Base Info:
    private int _deviceId;
	private String _genre;
	private String _rating;
	
	// Cache/Detailed Info:
	protected volatile boolean _isInfoDirty = true;
	protected volatile boolean _isGettingInfo = false;
	protected ArrayList<Movie.OnMovieUpdateListener> _onUpdateListeners;

	private String _releaseDate;
	private String _description;
	private String _company;
	private String _duration;
	private String _location;
	private ArrayList<String> _actors;
	private ArrayList<String> _directors;
	
	/**
	 * The insert statement is static and shared by all movies. It belongs to _lastDatabase and is
	 * recompiled when a different database is passed.
	 */
	private static SQLiteDatabase _lastDatabase;	
	private static SQLiteStatement _storeInsertStmt;


    public DirectorMovie()
	{
		// Movies default to supporting thumbnail images:
		_supportsThumbnailImage = true;
	}
    
	protected String getResultType()
	{
		return "movie";
	}

	/**
	 * Returns the movies cache of the current video library, if any.
	 */
	public DirectorCache getCache()
	{
		DirectorCache cache = null;

        VideoLibrary library = getVideoLibrary();		
		if (library != null)
		{
            cache = (DirectorCache)library.getMoviesCache();
		}
		
		return cache;
	}


	/**
	 * Only non-empty values overwrite, so a partial result never erases known data. Actor and
	 * director lists are shared with the absorbed movie, not copied. The method ends by clearing
	 * the getting-info flag, which calls and drops any pending listeners.
	 */
	public void absorb(DirectorResult absorbedResult)
	{
		super.absorb(absorbedResult);

		if(absorbedResult == null || !(absorbedResult instanceof DirectorMovie)){
			return;
		}

		DirectorMovie absorbedMovie = (DirectorMovie)absorbedResult;

		// Base details:			
		String newRating = absorbedMovie.getRating();
		if(newRating != null && newRating.length() > 0)
		{
			setRating(newRating);
		}

		String newGenre = absorbedMovie.getGenre();
		if(newGenre != null && newGenre.length() > 0)
		{
			setGenre(newGenre);
		}
		
		// Zero or negative device IDs count as unset and are ignored.
		int newDeviceId = absorbedMovie.getDeviceId();
		if(newDeviceId > 0)
		{
			setDeviceId(newDeviceId);
		}
		
		// Detailed info:
		String newCompany = absorbedMovie.getCompany();
		if(newCompany != null && newCompany.length() > 0)
		{
			setCompany(newCompany);
		}
		
		String newReleaseDate = absorbedMovie.getReleaseDate();
		if(newReleaseDate != null && newReleaseDate.length() > 0)
		{
			setReleaseDate(newReleaseDate);
		}
		
		String newDescription = absorbedMovie.getDescription();
		if(newDescription != null && newDescription.length() > 0)
		{
			setDescription(newDescription);
		}
		
		String newLocation = absorbedMovie.getLocation();
		if(newLocation != null && newLocation.length() > 0)
		{
			setLocation(newLocation);
		}
		
		String newDuration = absorbedMovie.getDuration();
		if(newDuration != null && newDuration.length() > 0)
		{
			setDuration(newDuration);
		}
		
		ArrayList<String> newActors = absorbedMovie._actors;
		if(newActors != null && newActors.size() > 0)
		{
			_actors = absorbedMovie._actors;
		}
		
		ArrayList<String> newDirectors = absorbedMovie._directors;
		if(newDirectors != null && newDirectors.size() > 0)
		{
			_directors = absorbedMovie._directors;
		}
			
		// Absorbing an object with even one set of detailed metadata constitutes getting its info:
		setGettingInfo(false);
	}

	/**
	 * Adds listener which will receive movie info retrieved callback. Will automatically be
	 * retained until the callback is received, at which point they are discarded. If you want to
	 * continue to receive updates, you must add yourself again.
	 * @param listener - listener to add - cannot be null.
	 */
	public void addOnMovieInfoRetrievedListener(Movie.OnMovieUpdateListener listener)
	{
		if(listener == null){
			return;
		}

		if(this._onUpdateListeners == null){
			this._onUpdateListeners = new ArrayList<OnMovieUpdateListener>();
		}

		this._onUpdateListeners.add(listener);
	}

	/**
	 * Rating and device ID are kept. While the movie is displayed nothing here is cleared, but the
	 * base flush has already run.
	 */
	public void flush()
	{
		super.flush();

		// Do nothing if the list is being displayed:
		if(_isBeingDisplayed){
			return;
		}

		_description = null;
		_company = null;
		_releaseDate = null;
		_genre = null;
		_actors = null;
		_directors = null;
		_location = null;
		_duration = null;

		_isInfoDirty = true;
	}

	/**
	 * Clears the same fields as flush, but also does so while the movie is displayed.
	 */
	public void flushDetails()
	{
		_description = null;
		_company = null;
		_releaseDate = null;
		_genre = null;
		_actors = null;
		_directors = null;
		_location = null;
		_duration = null;

		_isInfoDirty = true;
	}


	public ArrayList<String> getActorNames()
	{
		return _actors;
	}

	public String getCompany()
	{
		return _company;
	}

	public String getDescription()
	{
		return _description;
	}

	public int getDeviceId()
	{
		return _deviceId;
	}

	public ArrayList<String> getDirectorNames()
	{
		return _directors;
	}

	public String getDuration()
	{
		return _duration;
	}

	public String getGenre()
	{
		return _genre;
	}

	public String getLocation()
	{
		return _location;
	}

	public String getRating()
	{
		return _rating;
	}

	public String getReleaseDate()
	{
		return _releaseDate;
	}

	public String getPrimaryText()
	{
		return getName();
	}

	public String getSecondaryText()
	{
		return getRating();
	}

	public String getDetailedSecondaryText()
	{
		return getSecondaryText();
	}


	public DirectorVideoLibrary getVideoLibrary()
	{
		// Expects _director, its project and a current room to exist; none are checked here.
		return (DirectorVideoLibrary) _director.getProject().getCurrentRoom().getVideoLibrary();
	}

	/** 
	 * Returns true if the movie's cached info (thumbnail image, genre, etc) is dirty. It may need
	 * to be reloaded!
	 * @return true if info is dirty, otherwise false.
	 */
	public boolean isDetailedInfoDirty()
	{
		return this._isInfoDirty;
	}

	/**
	 * Returns true if the movie is currently getting info (e.g. getMovieInfo).
	 * @return - true if currently getting movie info (like cast and crew).
	 */
	public boolean isGettingDetailedInfo()
	{
		return this._isGettingInfo;
	}

	/**
	 * Loads locally cached info from device database. Does NOT get network info from core. Used
	 * since thumbnail images are not refreshed regularly, so can be cached.
	 * @param database The device database.
	 * @return true if the info was loaded.
	 */
	public boolean loadInfo(SQLiteDatabase database)
	{
		boolean success = false;

		if(database == null){
			return success;
		}

		// ID is useless, so cannot load info from database store:
		String myId = this.getId();
		if(myId == null || myId.length() == 0){
			return success;
		}

		// Locking on the database object serializes this read with storeInfo on the same database.
		synchronized(database)
		{
			// Several rows may match. Values from each row are applied until one row holds a name,
			// a rating and an image ID; that row ends the loop and counts as success. Empty
			// strings written by storeInfo count as missing.
			Cursor cursor = database.query("movie_cache", new String[] {"title", "rating", "image_id", "device_id", "genre", "location"}, "movie_id = ?", new String[] {myId}, null, null, null);
			int titleColumn = cursor.getColumnIndexOrThrow("title");
			int imageColumn = cursor.getColumnIndexOrThrow("image_id");
			int deviceColumn = cursor.getColumnIndexOrThrow("device_id");
			int genreColumn = cursor.getColumnIndexOrThrow("genre");
			int ratingColumn = cursor.getColumnIndexOrThrow("rating");
			int locationColumn = cursor.getColumnIndexOrThrow("location");

			try
			{
				if(cursor.moveToFirst())
				{
					do
					{
						String newName = cursor.getString(titleColumn);
						String newImageId = cursor.getString(imageColumn);
						int newDeviceId = cursor.getInt(deviceColumn);
						String newGenre = cursor.getString(genreColumn);
						String newRating = cursor.getString(ratingColumn);
						String newLocation = cursor.getString(locationColumn);

						if(newName != null && newName.length() > 0){
							this.setName(newName);
						}

						if(newRating != null && newRating.length() > 0){
							this.setRating(newRating);
						}

						if(newImageId != null && newImageId.length() > 0){
							this.setThumbnailImageId(newImageId);
						}

						// Copied even when zero, unlike in absorb.
						this.setDeviceId(newDeviceId);

						if(newGenre != null && newGenre.length() > 0){
							this.setGenre(newGenre);
						}

						if(newLocation != null && newLocation.length() > 0){
							this.setLocation(newLocation);
						}

						// Call cache success if the database was queried AND the necessary info was found:
						if(newName != null && newName.length() > 0 &&
						   newRating != null && newRating.length() > 0 &&
						   newImageId != null && newImageId.length() > 0)
						{
							this.setDetailedInfoDirty(false);
							success = true;
							break;
						}

					} while (cursor.moveToNext());
				}
			}
			finally
			{
				cursor.close();
			}
		}

		// After loading info from database, add self to cache if one exists:
		VideoLibrary library = this.getVideoLibrary();
		// The movie joins the movies cache whether or not the load succeeded.
		if(library != null)
		{
			Cache cache = library.getMoviesCache();
			if(cache != null){
				cache.add(this);
			}
		}

		return success;
	}

	/**
	 * Plays this movie immediately.
	 * @return returns true if the command was sent successfully. False otherwise.
	 */
	public boolean play()
	{
		if(_director == null){
			return false;
		}
		
		Project project = _director.getProject();
		if(project == null){
			return false;
		}
		
		DirectorRoom currentLocation = (DirectorRoom) project.getCurrentRoom();
		if(currentLocation == null){
			return false;
		}

		// Arguments: ([mediaid] => 1) ([ROOM_ID] => 1) ([type] => MOVIE)

		String idToPlay = this.getId();
		// The room ID comes from the project, while the command targets the current room object's
		// ID.
		int roomId = _director.getProject().getCurrentRoomId();

		SendToDeviceCommand command = CommandFactory.SendToDeviceProvider.get();

		command.setAsync(true);
		command.setDeviceOrRoomID(currentLocation.getId());
		command.setExtraParameters("<param><name>mediaid</name><value type=\"INT\"><static>" + idToPlay + "</static></value></param>" +
								   "<param><name>ROOM_ID</name><value type=\"INTEGER\"><static>" + roomId + "</static></value></param>" +
								   "<param><name>type</name><value type=\"STRING\"><static>MOVIE</static></value></param>");
		command.setCommand("SELECT_VIDEO_MEDIA");

		// Set before sending so it is in place when playback starts, and undone if the send fails.
		currentLocation.setShouldShowMovieDeviceControlsWhenStarted(true);

		boolean commandSentSuccessfully = _director.sendCommand(command);
		if(!commandSentSuccessfully)
		{
			currentLocation.setShouldShowMovieDeviceControlsWhenStarted(false);
		}
		
		return commandSentSuccessfully;
	}

	public boolean retrieveDetailedInfo(Movie.OnMovieUpdateListener listener)
	{
		// While a request is pending this returns true at once, and the passed listener is not
		// registered.
		if(this._isGettingInfo){
			return true;
		}

		// Load the cache and see what's up with it:
		SQLiteDatabase database = _director.getMediaDatabase();
		// Cached values are loaded first so they are available while the server request runs.
		this.loadInfo(database);

		// Request the info:
		this._isGettingInfo = true;

		Location currentLocation = _director.getProject().getCurrentRoom();

		GetMovieInfoCommand command = CommandFactory.GetMovieInfoProvider.get();

		command.setMovieId(this.getId());
		command.setLocationID(currentLocation.getId());
		command.addMetaData("movie", this);

		// add listener
		this.addOnMovieInfoRetrievedListener(listener);

		// _isGettingInfo stays true until absorb or setGettingInfo(false) clears it, unless this
		// send fails.
		boolean commandSentSuccessfully = _director.sendCommand(command);
		if(!commandSentSuccessfully){
			this._isGettingInfo = false;
		}

		// If we have a cache, join the refresh movie info queue:
		DirectorCache cache = this.getCache();
		if(cache != null){
			cache.add(this);
		}

		return commandSentSuccessfully;
	}

	public void setActors(ArrayList<String> actorNames)
	{
		this._actors = actorNames;
	}

	public void setCompany(String company)
	{
		this._company = company;
	}

	public void setDescription(String description)
	{
		this._description = description;
	}

	public void setDetailedInfoDirty(boolean isInfoDirty)
	{
		this._isInfoDirty = isInfoDirty;
	}

	public void setDeviceId(int deviceId)
	{
		_deviceId = deviceId;
	}

	public void setDirectors(ArrayList<String> directorNames)
	{
		this._directors = directorNames;
	}

	public void setDuration(String duration)
	{
		this._duration = duration;
	}

	public void setGenre(String genre)
	{
		_genre = genre;
	}

	/**
	 * Listeners are one-shot: on false each non-null listener is called once and the list is then
	 * emptied.
	 */
	public void setGettingInfo(boolean isGettingInfo)
	{
		this._isGettingInfo = isGettingInfo;

		// notify and discard the listeners once info retrieval is done:
		if(!this._isGettingInfo){
			if(this._onUpdateListeners != null){
				ArrayList<OnMovieUpdateListener> listeners = new ArrayList<OnMovieUpdateListener>(this._onUpdateListeners);
				this._onUpdateListeners.clear();
				for (OnMovieUpdateListener l : listeners) {
					if (l != null) {
						l.onMovieDetailedInfoRetrieved(this);
					}
				}
			}
		}
	}

	public void setLocation(String location)
	{
		_location = location;
	}

	public void setRating(String mRating)
	{
		_rating = mRating;
	}

	public void setReleaseDate(String date)
	{
		this._releaseDate = date;
	}

    /**
     * Stores movie info for future use. Used for storing info retrieved from server.
     * @param database The device database.
     * @return true if info was stored successfully or false otherwise.
     */
	public boolean storeInfo(SQLiteDatabase database)
	{
		// Replaces any existing row for this ID by deleting it first and then inserting. Null text
		// fields are stored as empty strings because bindString rejects null.
		boolean success = false;
		if(database == null){
			return success;
		}

		// Creates the ID to use:
		String myId = this.getId();
		if(myId == null || myId.length() == 0){
			return success;
		}

		synchronized(database)
		{
			if (!database.isOpen())
			{
				Ln.i("DirectorMovie", "Unable to store movie to database. Database is not open. " + this);
				return false;
			}
			
			// Clear information for the movie, if any exists
			database.delete("movie_cache", "movie_id = ?", new String[] {myId});

			// Create our insert statment if necessary
			if(database != _lastDatabase)
			{
				// A statement compiled against another database cannot be reused here, so it is
				// closed first.
				if(_storeInsertStmt != null)
				{
					_storeInsertStmt.close();
					_storeInsertStmt = null;
				}

				_lastDatabase = database;
			}

			if(_storeInsertStmt == null)
			{
				_storeInsertStmt = database.compileStatement("insert into movie_cache (movie_id, title, genre, rating, image_id, device_id, location) values (?,?,?,?,?,?,?)");
			}
			else
			{
				// A reused statement still holds the previous movie's values, so its bindings are
				// cleared.
				_storeInsertStmt.clearBindings();
			}

			_storeInsertStmt.bindString(1, myId);

			String newName = this.getName();
			if(newName == null){
				newName = "";
			}
			_storeInsertStmt.bindString(2, newName);

			String newGenre = this.getGenre();
			if(newGenre == null){
				newGenre = "";
			}
			_storeInsertStmt.bindString(3, newGenre);

			String newRating = this.getRating();
			if(newRating == null){
				newRating = "";
			}
			_storeInsertStmt.bindString(4, newRating);

			String newImageId = this.getThumbnailImageId();
			if(newImageId == null){
				newImageId = "";
			}
			_storeInsertStmt.bindString(5, newImageId);

			int newDeviceId = this.getDeviceId();
			_storeInsertStmt.bindLong(6, newDeviceId);

			String location = this.getLocation();
			if(location == null){
				location = "";
			}
			_storeInsertStmt.bindString(7, location);

			// Execute insert:

			if (_storeInsertStmt.executeInsert() >= 0)
			{
				// executeInsert returns -1 on failure and a row ID otherwise.
				success = true;
			}
			else
			{
				Ln.e("Unable to store movie to database.  " + this);
			}
		}
		
		return success;
	}

}
