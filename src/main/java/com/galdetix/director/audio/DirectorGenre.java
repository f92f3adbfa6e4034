/*
 * Holds one music genre as a search result and keeps the list of artists that belong to it.
 * Artists come in one of two ways: loadArtists reads them from the local album cache table, and
 * retrieveAllArtists sends a command to the director to fetch them. The volatile dirty and getting
 * flags record whether the list needs a refresh and whether a request is in flight; outside code
 * clears them through the two setters. The other genre categories (channels, albums, playlists,
 * tracks, sub-genres) are not supported here: their add, flush and retrieve methods do nothing or
 * return false, and their getters return null.
 */
package com.galdetix.director.audio;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.galdetix.director.R;
import com.galdetix.director.command.CommandFactory;
import com.galdetix.director.command.GetGenreArtistsCommand;
import com.galdetix.director.data.DirectorResult;
import com.galdetix.director.data.DirectorResults;
import com.galdetix.director.data.Results;
import com.google.inject.Inject;

import java.util.ArrayList;

public class DirectorGenre extends DirectorResult implements Genre
{
	/**
	 * Injected, so it is only set once the object comes from the injector; addArtist and
	 * getDetailedSecondaryText read the localized artists label through it.
	 */
	@Inject private Application _context;
		
	/**
	 * Null until the first artist is added or absorbed; every getter below treats null as an empty
	 * list.
	 */
	protected DirectorResults<Artist>	_artists;
	protected boolean						_isInLibrary;
	
	/**
	 * Starts true so the first reader sees that no artists have been fetched yet; flush sets it
	 * back to true, and only setArtistsDirty clears it.
	 */
	protected volatile boolean _isArtistsDirty		= true;
	/**
	 * Set by retrieveAllArtists while a request is outstanding and cleared through
	 * setIsUpdatingArtists or a failed send.
	 */
	protected volatile boolean _isGettingArtists	= false;
	
	/**
	 * Created lazily on the first listener added.
	 */
	protected ArrayList<OnGenreUpdateListener> _onUpdateListeners;
	
	public DirectorGenre()
	{
		_isInLibrary 			= true;
		_supportsThumbnailImage 	= false;
	}

	@Override
	public void absorb(DirectorResult record)
	{
		super.absorb(record);
		
		// The record's artists replace this list only when that list is non-empty, so merging an
		// unloaded record does not wipe artists already held; the library flag is copied in either
		// case.
		if (record != null && record instanceof DirectorGenre)
		{
			DirectorGenre genre = (DirectorGenre) record;
			
			@SuppressWarnings("unchecked")
			DirectorResults<Artist> artists = (DirectorResults<Artist>) genre.getArtists();
			if (artists != null && artists.size() > 0)
			{
				_artists = artists;
			}
			
			_isInLibrary = genre.isInLibrary();
		}
	}
	
	public void addArtist(DirectorArtist artist)
	{
		if(artist == null)
		{
			return;
		}
		
		String id = artist.getId();
		
		// An artist with a null or empty id is dropped without notice, because lookups and
		// de-duplication depend on the id.
		if(id != null && id.length() != 0)
		{
			// A second artist with an id already present is ignored; for example, two cache rows
			// both naming "Miles" leave one entry.
			if(getArtistWithId(id) != null)
			{
				return;
			}
			
			// The collection is built on first use with duplicates off and an id lookup map on,
			// which getArtistWithId relies on.
			if(_artists == null)
			{
				_artists = new DirectorResults<Artist>();
				_artists.setAllowDuplicates(false);
				_artists.setShouldCreateLookupMap(true);
				_artists.setDescription(getName() + " " + _context.getString(R.string.dir_artists));
			}
			
			_artists.addResult(artist);
		}
	}
	
	@Override
	public void addArtistsRetrievedListener(OnGenreUpdateListener listener)
	{
		if(listener == null)
		{
			return;
		}
		
		if(_onUpdateListeners == null)
		{
			_onUpdateListeners = new ArrayList<OnGenreUpdateListener>();
		}
		
		// The same listener added twice is stored twice.
		_onUpdateListeners.add(listener);
	}
	
	
	/**
	 * Unsupported categories accept listeners and discard them.
	 */
	@Override public void addChannelsListener			(OnGenreChannelsUpdateListener listener)		{}
	@Override public void addKeyAlbumsListener			(OnGenreKeyAlbumsUpdateListener listener)		{}
	@Override public void addKeyArtistsListener			(OnGenreKeyArtistsUpdateListener listener)		{}
	@Override public void addNewAlbumsListener			(OnGenreNewAlbumsUpdateListener listener)		{}
	@Override public void addPlaylistsListener			(OnGenrePlaylistsUpdateListener listener)		{}
	@Override public void addSamplerTracksListener		(OnGenreSamplerTracksUpdateListener listener)	{}
	@Override public void addSubGenresListener			(OnGenreSubGenresUpdateListener listener)		{}
	@Override public void addTopAlbumsListener			(OnGenreTopAlbumsUpdateListener listener)		{}
	@Override public void addTopArtistsListener			(OnGenreTopArtistsUpdateListener listener)		{}
	@Override public void addTopTracksListener			(OnGenreTopTracksUpdateListener listener)		{}
	
	@Override
	public void flush()
	{
		super.flush();
		
		if(_artists != null)
		{
			// The list is emptied rather than set to null, so its lookup and duplicate settings
			// and its description survive the flush.
			_artists.clear();
		}
		_isArtistsDirty = true;
		
		// These hooks are empty in this class, but a subclass that overrides them is flushed along
		// with the artists.
		flushKeyAlbums();
		flushKeyArtists();
		flushNewAlbums();
		flushPlaylists();
		flushSamplerTracks();
		flushSubGenres();
		flushTopAlbums();
		flushTopArtists();
		flushTopTracks();
		flushChannels();
	}
	
	@Override
	public Artist getArtistAt(int index)
	{
		if(_artists != null)
		{
			return _artists.resultAt(index);
		}
		else return null;
		
	}
	
	@Override
	public Artist getArtistWithId(String id)
	{
		if(_artists != null)
		{
			return _artists.resultWithId(id);
		}
		else return null;
	}
	
	@Override
	public Results<Artist> getArtists()
	{
		return _artists;
	}
	
	public DirectorAudioLibrary getAudioLibrary()
	{
		// Follows the director's project to its current room, so a project and a current room must
		// exist before calling this.
		return (DirectorAudioLibrary)_director.getProject().getCurrentRoom().getAudioLibrary();
	}
	
	@Override
	public String getDetailedSecondaryText()
	{
		String retStr = null;
		
		// Returns null when there are no artists; with 12 artists the text is "12" followed by a
		// space and the localized artists label.
		if(_artists != null &&
		        _artists.size() > 0)
		{
			retStr = new StringBuilder()
				.append(_artists.size())
				.append(" ")
				.append(_context.getString(R.string.dir_artists))
				.toString();
		}
		
		return retStr;
	}
	
	/**
	 * Each capability check returns false, matching the empty retrieve methods below.
	 */
	@Override
	public boolean getSupportsChannels()
	{
		return false;
	}
	
	@Override
	public boolean getSupportsKeyAlbums()
	{
		return false;
	}
	
	@Override
	public boolean getSupportsKeyArtists()
	{
		return false;
	}
	
	@Override
	public boolean getSupportsNewAlbums()
	{
		return false;
	}
	
	@Override
	public boolean getSupportsPlaylists()
	{
		return false;
	}
	
	@Override
	public boolean getSupportsSamplerTracks()
	{
		return false;
	}
	
	@Override
	public boolean getSupportsSubGenres()
	{
		return false;
	}
	
	@Override
	public boolean getSupportsTopAlbums()
	{
		return false;
	}
	
	@Override
	public boolean getSupportsTopArtists()
	{
		return false;
	}
	
	@Override
	public boolean getSupportsTopTracks()
	{
		return false;
	}
	
	@Override
	public boolean isArtistsDirty()
	{
		return _isArtistsDirty;
	}
	
	/**
	 * Unsupported categories are never dirty and never being fetched.
	 */
	@Override public boolean isChannelsDirty()				{ return false; }
	@Override public boolean isKeyAlbumsDirty()				{ return false; }
	@Override public boolean isKeyArtistsDirty()			{ return false; }
	@Override public boolean isNewAlbumsDirty()				{ return false; }
	@Override public boolean isPlaylistsDirty()				{ return false; }
	@Override public boolean isSamplerTracksDirty()			{ return false; }
	@Override public boolean isSubGenresDirty()				{ return false; }
	@Override public boolean isTopAlbumsDirty()				{ return false; }
	@Override public boolean isTopArtistsDirty()			{ return false; }
	@Override public boolean isTopTracksDirty()				{ return false; }
	
	@Override
	public boolean isGettingArtists()
	{
		return _isGettingArtists;
	}
	
	@Override public boolean isGettingChannels()			{ return false; }
	@Override public boolean isGettingKeyAlbums()			{ return false; }
	@Override public boolean isGettingKeyArtists()			{ return false; }
	@Override public boolean isGettingNewAlbums()			{ return false; }
	@Override public boolean isGettingPlaylists()			{ return false; }
	@Override public boolean isGettingSamplerTracks()		{ return false; }
	@Override public boolean isGettingSubGenres()			{ return false; }
	@Override public boolean isGettingTopAlbums()			{ return false; }
	@Override public boolean isGettingTopArtists()			{ return false; }
	@Override public boolean isGettingTopTracks()			{ return false; }
	
	@Override
	public boolean isInLibrary()
	{
		return _isInLibrary;
	}
	
	public boolean loadArtists(SQLiteDatabase db)
	{
		if(db == null)
		{
			return false;
		}

		// Locks on the database object so other code that syncs on the same handle cannot run
		// queries on it at the same time.
		synchronized(db)
		{
			// One row per cached album in this genre, sorted by artist name, so an artist with
			// several albums appears in several rows.
			Cursor c = db.query("album_cache", new String[] { "artist_name" }, "genre = ?", new String[]{ getName() }, null, null, "artist_name ASC");
	
			int columnIndex = c.getColumnIndexOrThrow("artist_name");
			
			try
			{
				boolean hasResults = c.moveToFirst();
				if(hasResults)
				{
					do
					{
						String artistName = c.getString(columnIndex);
						// Each artist comes from the director's provider, and its name doubles as
						// its id, so repeated rows collapse in addArtist.
						DirectorArtist artist = _director._artistProvider.get();
						artist.setId(artistName);
						artist.setName(artistName);
						addArtist(artist);
	
						hasResults = c.moveToNext();
					}
					while(hasResults);
	
					// True means the query found rows, even if every one was a duplicate of an
					// artist already held.
					return true;
				}
	
				// No rows for this genre: the list is left as it was.
				return false;
			}
			finally
			{
				c.close();
			}
		}
	}
	
	@Override
	public int numArtists()
	{
		if(_artists != null)
		{
			return _artists.size();
		}
		else return 0;
	}
	
	@Override public void flushChannels()					{}
	@Override public void flushKeyAlbums()					{}
	@Override public void flushKeyArtists()					{}
	@Override public void flushNewAlbums()					{}
	@Override public void flushPlaylists()					{}
	@Override public void flushSamplerTracks()				{}
	@Override public void flushSubGenres()					{}
	@Override public void flushTopAlbums()					{}
	@Override public void flushTopArtists()					{}
	@Override public void flushTopTracks()					{}
	
	/**
	 * Unsupported categories have no results.
	 */
	@Override public Results<Channel>	getChannels()		{ return null; }
	@Override public Results<Album>		getKeyAlbums()		{ return null; }
	@Override public Results<Artist>	getKeyArtists()		{ return null; }
	@Override public Results<Album>		getNewAlbums()		{ return null; }
	@Override public Results<Playlist>	getPlaylists()		{ return null; }
	@Override public Results<Song>		getSamplerTracks()	{ return null; }
	@Override public Results<Genre>		getSubGenres()		{ return null; }
	@Override public Results<Album>		getTopAlbums()		{ return null; }
	@Override public Results<Artist>	getTopArtists()		{ return null; }
	@Override public Results<Song>		getTopTracks()		{ return null; }
	
	@Override
	public boolean retrieveAllArtists(OnGenreUpdateListener listener)
	{
		if(_director == null)
		{
			return false;
		}
		
		// A request is already running, so no second command is sent and the call reports success;
		// the listener passed this time is not attached to anything.
		if(_isGettingArtists)
		{
			return true;
		}
		
		// Set before the command is sent; cleared by setIsUpdatingArtists, or below if the send
		// does not go through.
		_isGettingArtists = true;
		
		String genreName = getName();
		// A missing name and the placeholder "(Empty)" are both sent as an empty filter.
		if(genreName == null || genreName.length() == 0 || genreName.equals("(Empty)"))
		{
			genreName = "";
		}
		// Ampersands become entities, e.g. "Rock & Roll" is sent as "Rock &amp; Roll".
		genreName = genreName.replaceAll("&", "&amp;");
		
		GetGenreArtistsCommand command = CommandFactory.GetGenreArtistsProvider.get();
		command.setFilter(genreName);
		// The query uses the media type the audio library currently has selected.
		command.setMediaQueryType(getAudioLibrary().getCurrentMediaType());
		// The genre, the caller's listener and the library ride along on the command under these
		// keys.
		command.addMetaData("genre", this);
		command.addMetaData("listener", listener);
		command.addMetaData("audio-library", getAudioLibrary());
		command.setLocationID(_director.getProject().getCurrentRoomId());
		
		// The finally block clears the getting flag when sendCommand returns false or throws, so a
		// failed send does not leave the genre stuck as busy.
		boolean sent = false;
		try
		{
			sent = _director.sendCommand(command);
		}
		finally
		{
			if(!sent)
			{
				_isGettingArtists = false;
			}
		}
		
		return sent;
	}
	
	@Override public boolean retrieveChannels			(OnGenreChannelsUpdateListener listener)		{ return false; }
	@Override public boolean retrieveKeyAlbums			(OnGenreKeyAlbumsUpdateListener listener)		{ return false; }
	@Override public boolean retrieveKeyArtists			(OnGenreKeyArtistsUpdateListener listener)		{ return false; }
	@Override public boolean retrieveNewAlbums			(OnGenreNewAlbumsUpdateListener listener)		{ return false; }
	@Override public boolean retrievePlaylists			(OnGenrePlaylistsUpdateListener listener)		{ return false; }
	@Override public boolean retrieveSamplerTracks		(OnGenreSamplerTracksUpdateListener listener)	{ return false; }
	@Override public boolean retrieveSubGenres			(OnGenreSubGenresUpdateListener listener)		{ return false; }
	@Override public boolean retrieveTopAlbums			(OnGenreTopAlbumsUpdateListener listener)		{ return false; }
	@Override public boolean retrieveTopArtists			(OnGenreTopArtistsUpdateListener listener)		{ return false; }
	@Override public boolean retrieveTopTracks			(OnGenreTopTracksUpdateListener listener)		{ return false; }
	
	public void setArtistsDirty(boolean isDirty)
	{
		_isArtistsDirty = isDirty;
	}
	
	/**
	 * Clearing this flag is what lets the next retrieveAllArtists call send a new command.
	 */
	public void setIsUpdatingArtists(boolean isUpdating)
	{
		_isGettingArtists = isUpdating;
	}
	
	@Override
	protected String getResultType()
	{
		// Type key this record reports to the base result class.
		return "genre";
	}
}
