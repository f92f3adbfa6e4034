/*
 * Keeps an in-memory audio library of albums, artists, genres, playlists, channels and songs for
 * one room, filled either from the local SQLite cache tables by the load methods or by commands
 * sent to the director. Each retrieve method attaches this library and the caller's listener to
 * its command as metadata. Per-category dirty flags and "getting" flags decide whether a retrieve
 * sends anything: a clean or in-flight category returns true without sending, and each flush
 * method clears its list and marks it dirty again. Items that must not enter the main results go
 * into separate "not in lookup" hash indexes, which the by-id getters check second. Changing the
 * media type flushes every category, so the next retrieve queries again.
 */
package com.galdetix.director.audio;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.galdetix.director.Control4Director;
import com.galdetix.director.R;
import com.galdetix.director.command.CommandFactory;
import com.galdetix.director.command.GetAlbumIdsCommand;
import com.galdetix.director.command.GetAlbumLookupCommand;
import com.galdetix.director.command.GetArtistsCommand;
import com.galdetix.director.command.GetDetailedAlbumsCommand;
import com.galdetix.director.command.GetGenresCommand;
import com.galdetix.director.command.GetPlaylistsCommand;
import com.galdetix.director.data.Cache;
import com.galdetix.director.data.DirectorCache;
import com.galdetix.director.data.DirectorLookupMap;
import com.galdetix.director.data.DirectorResult;
import com.galdetix.director.data.DirectorResults;
import com.galdetix.director.data.HashIndex;
import com.galdetix.director.data.Results;
import com.galdetix.util.Ln;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

/**
 * Context and director arrive by injection, so an instance built without the injector has a null
 * _director, and every retrieve except retrieveAlbums then returns false at once.
 */
public class DirectorAudioLibrary implements AudioLibrary {

	/**
	 * Created lazily by getSongWithId or addSong, with duplicates disallowed and no lookup map.
	 */
	protected DirectorResults<Song> _songs;
	/**
	 * Static, so one instance is shared by every library object in the process; only flushSongs
	 * sets it back to null.
	 */
	protected static DirectorSong _allSongsSong; //when we make an "all songs" song, we only want to make it once
	
	/**
	 * Holds the albums that belong to the lookup; getAlbumWithId searches here before
	 * _albumsNotInLookup.
	 */
	protected DirectorResults<Album> _albums;
	/**
	 * Receives albums that addAlbum is told to keep out of the lookup, keyed by album id.
	 */
	protected HashIndex<String, Album> _albumsNotInLookup;
	/**
	 * Upper bound handed to the albums cache the first time getAlbumsCache creates it.
	 */
	private static final int maxAlbumsCacheSize = 35;
	protected DirectorCache _albumsCache;
	
	/**
	 * Set on _albums when addAlbum creates the list or when setAlbumsLookupMap runs;
	 * flushAlbumLookup swaps in a fresh empty map.
	 */
	protected DirectorLookupMap _albumsLookupMap;
	/**
	 * Keys are ids of albums with a detail request in flight; setIsRetrievingAlbum removes a key
	 * rather than storing false, so the map's size is the number of albums still retrieving.
	 */
	protected HashMap<String, Boolean> _albumsBeingRetrieved;
	
	protected DirectorResults<Artist> _artists;
	protected HashIndex<String, Artist> _artistsNotInLookup;
	
	//media type sent along with the library queries ("ALBUM_CD" or "ALBUM_MP3")
	public static final String MEDIA_TYPE_ALBUM_CD = "ALBUM_CD";
	public static final String MEDIA_TYPE_ALBUM_MP3 = "ALBUM_MP3";
	/**
	 * Sent as the media query type on the artist, genre, album-id and detailed-album commands;
	 * playlist and album-lookup commands do not carry it.
	 */
	private String _currentMediaType = MEDIA_TYPE_ALBUM_MP3;
	
	protected DirectorResults<Playlist> _playlists;
	protected HashIndex<String, Playlist> _playlistsNotInLookup;
	
	protected DirectorResults<Genre> _genres;
	protected HashIndex<String, Genre> _genresNotInLookup;
	
	protected DirectorResults<Channel> _channels;
	protected HashIndex<String, Channel> _channelsNotInLookup;
	
	@Inject protected Application _context;
	@Inject protected Control4Director _director;
	
	/**
	 * Everything but channels starts dirty, so the first retrieve of each category sends a
	 * command; the flush methods and makeDirty set these back to true, and only the setters clear
	 * them.
	 */
	protected volatile boolean _isPlaylistsDirty = true;
	protected volatile boolean _isArtistsDirty = true;
	protected volatile boolean _isAlbumsDirty = true;
	protected volatile boolean _isGenresDirty = true;
	protected volatile boolean _isChannelsDirty = false;
	protected volatile boolean _isAlbumLookupDirty = true;//by default, album keys are dirty
	
	/**
	 * While one of these is true, the matching retrieve returns true without sending; each is set
	 * before a send and reset if the send fails.
	 */
	protected volatile boolean _isGettingPlaylists = false;
	protected volatile boolean _isGettingArtists = false;
	protected volatile boolean _isGettingAlbums = false;
	protected volatile boolean _isGettingGenres = false;
	protected volatile boolean _isGettingChannels = false;
	protected volatile boolean _isGettingAlbumLookup = false;
	
	protected int _roomId = 0;
	
	private final static String ALBUMS_CACHE_NAME = "Albums";
	private final static String ARTISTS_CACHE_NAME = "Artists";
	
	/**
	 * A count rather than a flag, so several views can mark the library displayed and it stays
	 * displayed until each has decremented.
	 */
	protected volatile int _isDisplayedCount = 0;

    /**
     * One lock per category, so flushing or filling one category never waits on another.
     */
    private final Object _albumsLock = new Object();
    private final Object _artistsLock = new Object();
    private final Object _genresLock = new Object();
    private final Object _playlistsLock = new Object();
    private final Object _channelsLock = new Object();

	/**
	 * Each list is created on the first add of a non-null listener.
	 */
	protected ArrayList<OnAlbumsUpdateListener> _onAlbumsUpdateListeners;
	protected ArrayList<OnArtistsUpdateListener> _onArtistsUpdateListeners;
	protected ArrayList<OnGenresUpdateListener> _onGenresUpdateListeners;
	protected ArrayList<OnPlaylistsUpdateListener> _onPlaylistsUpdateListeners;
	protected ArrayList<OnChannelsUpdateListener> _onChannelsUpdateListeners;
	protected ArrayList<OnAudioMediaUpdateListener> _onMediaUpdateListeners;

	/** AudioLibrary implementation **/
	public boolean isDisplayed() {
		// Reads the counter under the same monitor the increment and decrement use.
		boolean ret = false;
		
		synchronized(this) {
			ret = _isDisplayedCount > 0;
		}
		
		return ret;
	}
	public void incrementIsDisplayed() {
		synchronized(this) {
			_isDisplayedCount++;
		}
	}
	public void decrementIsDisplayed() {
		synchronized(this) {
			_isDisplayedCount--;
		}
	}
	
	public boolean isAlbumLookupDirty() {
		return _isAlbumLookupDirty;
    }
	public boolean isAlbumsDirty() {
		return _isAlbumsDirty;
    }
	public boolean isArtistsDirty() {
		return _isArtistsDirty;
	}
	public boolean isGenresDirty() {
		return _isGenresDirty;
	}
	public boolean isChannelsDirty() {
		return _isChannelsDirty;
	}
	public boolean isPlaylistsDirty() {
		return _isPlaylistsDirty;
    }
    public int getRoomId() {
		return _roomId;
    }
    /**
     * Channel retrievals and single-album detail requests are not counted here.
     */
    public boolean isBusy() {
		return _isGettingAlbumLookup || _isGettingAlbums ||
			_isGettingPlaylists || _isGettingGenres ||
			_isGettingArtists;
    }

	public boolean isRetrievingAlbums() {
		return _isGettingAlbums;
    }
	public boolean isRetrievingArtists() {
		return _isGettingArtists;
    }
	public boolean isRetrievingGenres() {
		return _isGettingGenres;
	}
	public boolean isRetrievingChannels() {
		return _isGettingChannels;
	}
	public boolean isRetrievingPlaylists() {
		return _isGettingPlaylists;
    }
	/**
	 * Returns false when the map has not been created yet or the id has no entry.
	 */
	public boolean isRetrievingAlbum(String albumId) {
		boolean ret = false;
		
		if (_albumsBeingRetrieved != null) {
			Boolean boolBeingRetrieved = _albumsBeingRetrieved.get(albumId);
			if (boolBeingRetrieved != null && boolBeingRetrieved)
				ret = true;
		}
		
		return ret;
    }
    public int getNumAlbumsRetrieving() {
		// The size is the in-flight count only because entries are removed, never set to false.
		return _albumsBeingRetrieved != null ? _albumsBeingRetrieved.size() : 0;
    }
	public void setAlbumLookupDirty(boolean isDirty) {
		_isAlbumLookupDirty = isDirty;
    }
	public void setAlbumsDirty(boolean isDirty) {
		_isAlbumsDirty = isDirty;
    }
	public void setArtistsDirty(boolean isDirty) {
		_isArtistsDirty = isDirty;
    }
	public void setGenresDirty(boolean isDirty) {
		_isGenresDirty = isDirty;
	}
	public void setChannelsDirty(boolean isDirty) {
		_isChannelsDirty = isDirty;
	}
	public void setIsPlaylistsDirty(boolean isDirty) {
		_isPlaylistsDirty = isDirty;
    }
    public void setRoomId(int id) {
    	_roomId = id;
    }
	public String getCurrentMediaType() {
		return _currentMediaType;
	}
	public void setCurrentMediaType(String currentMediaType) {
		// The comparison ignores case, so passing "album_mp3" while the current type is
		// "ALBUM_MP3" changes nothing and flushes nothing; a real change flushes every category so
		// results of the two media types never mix.
		if (currentMediaType != null && !currentMediaType.equalsIgnoreCase(_currentMediaType)) {
			_currentMediaType = currentMediaType;
			flush();
		}
	}
	public int numAlbums() {
		if (_albums != null)
			return _albums.size();
		return 0;
	}
	public Album getAlbumAt(int index) {
		Album ret = null;
		
		if (_albums != null)
			ret = _albums.resultAt(index);
		
		return ret;
	}
	/**
	 * Falls back to the side index when the main results lack the id; null if neither has it.
	 */
	public Album getAlbumWithId(String id) {
		Album ret = null;
		
		if (_albums != null)
			ret = _albums.resultWithId(id);
		
		if (ret == null && _albumsNotInLookup != null)
			ret = _albumsNotInLookup.get(id);
		//otherwise, it's null
 		return ret;
	}

	/**
	 * Returns the live results object, which may still be null before the first album is added.
	 */
	public Results<Album> getAlbums() {
		return _albums;
	}
	
    public int numArtists() {
    	if (_artists != null)
    		return _artists.size();
    	
    	return 0;
    }
    public Artist getArtistAt(int index) {
    	Artist ret = null;
		if (_artists != null) {
			ret = _artists.resultAt(index);
		}
		
		return ret;
    }
    /**
     * Same two-step search as for albums: main results first, then the artists side index.
     */
    public Artist getArtistWithId(String id) {
    	Artist ret = null;
    	if (_artists != null) {
    		ret = _artists.resultWithId(id);
    	}
    	
		if (ret == null && _artistsNotInLookup != null)
				ret = _artistsNotInLookup.get(id);
		//otherwise, it's null
		return ret;
    }
    public Results<Artist> getArtists() {
    	return _artists;
    }
    
	public int numPlaylists() {
    	if (_playlists != null) {
    		return _playlists.size();
    	}
    	
    	return 0;
    }
    public Playlist getPlaylistAt(int index) {
    	Playlist ret = null;
		if (_playlists != null)
			ret = _playlists.resultAt(index);
		
		return ret;
    }
    /**
     * Main playlist results first, then playlists added with shouldPutInLibrary false.
     */
    public Playlist getPlaylistWithId(String id) {
    	Playlist ret = null;
    	if (_playlists != null)
    		ret = _playlists.resultWithId(id);
    	
		if (ret == null && _playlistsNotInLookup != null)
				ret = _playlistsNotInLookup.get(id);
		//otherwise, it's null
		return ret;
    }
    public Results<Playlist> getPlaylists() {
    	return _playlists;
    }
    
    public int numGenres() {
    	if (_genres != null)
    		return _genres.size();
    	
    	return 0;
    }
    public Genre getGenreAt(int index) {
    	Genre ret = null;
		if (_genres != null) {
			ret = _genres.resultAt(index);
		}
		
		return ret;
    }
    /**
     * Genres loaded as DirectorGenre sit in _genres; those added without the lookup map are found
     * through the side index.
     */
    public Genre getGenreWithId(String id) {
    	Genre ret = null;
    	if (_genres != null) {
    		ret = _genres.resultWithId(id);
    	}
    	
		if (ret == null && _genresNotInLookup != null)
				ret = _genresNotInLookup.get(id);
		//otherwise, it's null
		return ret;
    }
    public Results<Genre> getGenres() {
    	return _genres;
    }
    
    public int numChannels() {
    	if (_channels != null)
    		return _channels.size();
    	
    	return 0;
    }
    
    public Channel getChannelAt(int index) {
    	Channel ret = null;
		if (_channels != null)
			ret = _channels.resultAt(index);
		
		return ret;
    }
    /**
     * Channel results first, then the channels side index.
     */
    public Channel getChannelWithId(String id) {
    	Channel ret = null;
    	if (_channels != null)
    		ret = _channels.resultWithId(id);
    	
		if (ret == null && _channelsNotInLookup != null)
			ret = _channelsNotInLookup.get(id);
		//otherwise, it's null
		return ret;
    }
    
    public Results<Channel> getChannels() {
    	return _channels;
    }
	/**
	 * The all-songs entry is built from the director's song provider with a fixed id and a
	 * localized name on the first call only; an exception is logged, and the finally block returns
	 * whatever the static field holds, which may still be null.
	 */
	public Song allSongsSong() {
        try {
    		if (_allSongsSong == null) {
    			_allSongsSong = _director._songProvider.get();
    			_allSongsSong.setId("12341234");
    			_allSongsSong.setName(_context.getString(R.string.dir_all_songs));
    		}
        } catch(Exception e) {
            Ln.e(e);
        } finally {
            return _allSongsSong;
        }
	}
    
	/**
	 * Returns null for a null or empty id. With shouldLoadDetails false this only looks the song
	 * up and never creates it, so an unknown id gives null.
	 */
	public Song getSongWithId(String songId, boolean shouldLoadDetails, Song.OnSongUpdateListener listener) {
		DirectorSong song = null;
		
		if (songId != null && songId.length() != 0) {
			if (_songs != null) //try to find it
				song = (DirectorSong) _songs.resultWithId(songId);
			
			// The song list is created even when no song will be added, so later lookups find a
			// non-null list.
			if (_songs == null) { //create the library if it doesn't exist
				_songs = new DirectorResults<Song>();
				_songs.setAllowDuplicates(false);
				_songs.setShouldCreateLookupMap(false);
				_songs.setDescription(_context.getString(R.string.dir_tracks));
			}
			
			// Example: an unknown id with shouldLoadDetails true creates the song, loads its
			// stored info, adds it and requests details; a known song that is not dirty skips the
			// request, and the listener is not called.
			if (shouldLoadDetails && (song == null || song.isDirty())) { //create it if it isn't there, then load info
				if (song == null) {
					song = _director._songProvider.get();
					song.setId(songId);
					song.loadInfo(_director.getMediaDatabase());
					_songs.addResult(song);
				}
				song.retrieveDetailedSong(listener);
			}
		}
		
		return song;
	}
    
    /**
     * Null listeners are ignored; no method removes listeners from this list.
     */
    public void addOnAllArtistsRetrievedListener(OnArtistsUpdateListener listener) {
    	if (listener == null)
    		return;
    	
    	if (_onArtistsUpdateListeners == null)
			_onArtistsUpdateListeners = new ArrayList<OnArtistsUpdateListener>();
		
    	synchronized(_onArtistsUpdateListeners) {
			_onArtistsUpdateListeners.add(listener);
    	}
    }
    public void addOnAllGenresRetrievedListener(OnGenresUpdateListener listener) {
    	if (listener == null)
    		return;
    	
    	if (_onGenresUpdateListeners == null)
			_onGenresUpdateListeners = new ArrayList<OnGenresUpdateListener>();
		
		_onGenresUpdateListeners.add(listener);
    }
    public void addOnAllChannelsRetrievedListener(OnChannelsUpdateListener listener) {
    	if (listener == null)
    		return;
    	
    	if (_onChannelsUpdateListeners == null)
			_onChannelsUpdateListeners = new ArrayList<OnChannelsUpdateListener>();
		
    	synchronized(_onChannelsUpdateListeners) {
			_onChannelsUpdateListeners.add(listener);
    	}
    }
    public void addOnAllPlaylistsRetrievedListener(OnPlaylistsUpdateListener listener) {
    	if (listener == null)
    		return;
    	
    	if (_onPlaylistsUpdateListeners == null)
			_onPlaylistsUpdateListeners = new ArrayList<OnPlaylistsUpdateListener>();
		
		_onPlaylistsUpdateListeners.add(listener);
    }
    /**
     * Media-update listeners are the only ones that can be removed again.
     */
    public void addOnAudioMediaUpdatedListener(OnAudioMediaUpdateListener listener) {
    	if (listener == null) {
    		return;
    	}
    	
    	if (_onMediaUpdateListeners == null) {
    		_onMediaUpdateListeners = new ArrayList<OnAudioMediaUpdateListener>();
    	}
    	
    	_onMediaUpdateListeners.add(listener);
    }
    public void removeOnAudioMediaUpdatedListener(OnAudioMediaUpdateListener listener) {
    	if (listener != null && _onMediaUpdateListeners != null) {
    		_onMediaUpdateListeners.remove(listener);
    	}
    }
    /**
     * Listeners for album updates are only collected here; none of the shown retrieve methods read
     * this list.
     */
    public void addOnAllAlbumIdsRetrievedListener(OnAlbumsUpdateListener listener) {
    	if (listener == null)
    		return;
    	
    	if (_onAlbumsUpdateListeners == null)
			_onAlbumsUpdateListeners = new ArrayList<OnAlbumsUpdateListener>();
		
		_onAlbumsUpdateListeners.add(listener);
    }
    
    public boolean supportsAlbums() { return true; }
    public boolean supportsArtists() { return true; }
    public boolean supportsGenres() { return true; }
    /**
     * Playlists and channels are reported as supported only for the MP3 media type, compared
     * without case.
     */
    public boolean supportsPlaylists() { return _currentMediaType.equalsIgnoreCase(MEDIA_TYPE_ALBUM_MP3); }
    public boolean supportsSongs() { return true; }
    public boolean supportsChannels() { return _currentMediaType.equalsIgnoreCase(MEDIA_TYPE_ALBUM_MP3); }
    
    /**
     * Checks only the main album results, so an album held only in _albumsNotInLookup gives false;
     * addAlbum relies on this difference.
     */
    public boolean isAlbumInLookupMap(String id) {
    	boolean ret = false;
    	Album album = null;
    	if (_albums != null)
    		album = _albums.resultWithId(id);
    	
    	if (album != null)
    		ret = true;
    	
    	return ret;
    }
    
    public DirectorLookupMap getAlbumsLookupMap() {
    	return _albumsLookupMap;
    }
    
    /**
     * Also applies the map to an existing album list; if _albums is still null, addAlbum applies
     * it when it creates the list.
     */
    public void setAlbumsLookupMap(DirectorLookupMap lookupMap) {
    	_albumsLookupMap = lookupMap;
    	if (_albums != null)
    		_albums.setLookupMap(_albumsLookupMap);
    }
    
	/**
	 * The cache is created on first use with its size limit and name, then reused until
	 * flushAlbums empties it.
	 */
	public Cache getAlbumsCache() {
		if (_albumsCache == null) {
			_albumsCache = new DirectorCache();
			_albumsCache.setMaxSize(maxAlbumsCacheSize);
			_albumsCache.setName(ALBUMS_CACHE_NAME);
		}
		return _albumsCache;
	}
	
	/**
	 * With shouldPutInLibrary false, the playlist goes only into the side index and needs a
	 * non-null id; with true, the caller must pass a DirectorPlaylist because of the cast.
	 */
	public void addPlaylist(Playlist playlist, boolean shouldPutInLibrary) {
		if (!shouldPutInLibrary) {
			if (playlist == null || playlist.getId() == null)
				return;
			
			synchronized(_playlistsLock) {
				if (_playlistsNotInLookup == null)
					_playlistsNotInLookup = new HashIndex<String, Playlist>();
				_playlistsNotInLookup.put(playlist.getId(),  playlist);
			}
		} else {
			addPlaylist((DirectorPlaylist)playlist);
		}
	}
	
	/**
	 * Unlike artists and genres, an existing playlist with the same id is not merged here; the new
	 * one is handed straight to addResult.
	 */
	public void addPlaylist(DirectorPlaylist playlist) {
		if (playlist == null || playlist.getId() == null)
			return;
		
		synchronized(_playlistsLock) {
			if (_playlists == null) {
				_playlists = new DirectorResults<Playlist>();
				_playlists.setAllowDuplicates(false);
				_playlists.setShouldCreateLookupMap(false);
				_playlists.setDescription(_context.getString(R.string.dir_playlists));
			}
			
			_playlists.addResult(playlist);
		}
	}
	
	/**
	 * With shouldPutInLookupMap true, the genre must be a DirectorGenre; otherwise a genre with a
	 * non-empty id is stored in the side index, and a later one with the same id replaces it.
	 */
	public void addGenre(Genre genre, boolean shouldPutInLookupMap) {
		if (shouldPutInLookupMap) {
			addGenre((DirectorGenre)genre);
			return;
		}
		
		if (genre == null)
			return;
		
		String genreId = genre.getId();
		if (genreId == null || genreId.length() == 0) {
			return;
		}
		
		synchronized(_genresLock) {
			if (_genresNotInLookup == null)
				_genresNotInLookup = new HashIndex<String, Genre>();
			_genresNotInLookup.put(genreId, genre);
		}
	}
	
	public void addArtist(Artist artist, boolean shouldPutInLookupMap) {
		if (shouldPutInLookupMap)
			addArtist((DirectorArtist)artist);
		
		if (artist == null)
			return;
		
		// Only artists with a non-empty id reach the side index.
		String artistId = artist.getId();
		if (artistId == null || artistId.length() == 0) {
			return;
		}
		
		synchronized(_artistsLock) {
			if (_artistsNotInLookup == null)
				_artistsNotInLookup = new HashIndex<String, Artist>();
			_artistsNotInLookup.put(artistId, artist);
		}
	}
	
	/**
	 * The inner call resolves to the single-argument addChannel(Channel) overload, not back to
	 * this method.
	 */
	public void addChannel(Channel channel, boolean shouldPutInLookupMap) {
		if (shouldPutInLookupMap) {
			addChannel(channel);
			return;
		}
		
		if (channel == null)
			return;
		
		String channelId = channel.getId();
		if (channelId == null || channelId.length() == 0) {
			return;
		}
		
		synchronized(_channelsLock) {
			if (_channelsNotInLookup == null)
				_channelsNotInLookup = new HashIndex<String, Channel>();
			_channelsNotInLookup.put(channelId, channel);
		}
	}
	
	/**
	 * Albums with a null or empty id are dropped before any list is created.
	 */
	public void addAlbum(Album album, boolean shouldPutInLookupMap) {
		if (album == null)
			return;
		
		String albumId = album.getId();
		if (albumId == null || albumId.length() == 0) {
			return;
		}
		
		// The album list is built with the current lookup map, so albums added later are indexed
		// against it.
		if (_albums == null) {
			_albums = new DirectorResults<Album>();
			_albums.setAllowDuplicates(false);
			_albums.setShouldCreateLookupMap(false);
			_albums.setLookupMap(_albumsLookupMap);
			_albums.setDescription(_context.getString(R.string.dir_albums));
		}
		
		synchronized(_albumsLock) {
			// Skips albums already known unless they are being promoted into the lookup. Example:
			// an album first stored in the side index, then added with true, passes because
			// isInLookup is false and joins _albums; the same album added again with false returns
			// here.
			Album existingAlbum = getAlbumWithId(albumId);
			boolean isInLookup = isAlbumInLookupMap(albumId);
			if (existingAlbum != null && (!shouldPutInLookupMap || isInLookup))
				return;
			
			if (shouldPutInLookupMap)
				_albums.addResult(album);
			else { //not in a lookup
				if (_albumsNotInLookup == null)
					_albumsNotInLookup = new HashIndex<String, Album>();
				_albumsNotInLookup.put(albumId, album);
			}
			
			// Only albums with a name or artist name go into the cache, so bare id-only albums do
			// not use up its fixed capacity.
			String albumName = album.getName();
			String albumArtistName = album.getArtistName();
			if ((albumName != null && albumName.length() > 0) ||
					(albumArtistName != null && albumArtistName.length() > 0)) {
				DirectorCache albumsCache = (DirectorCache) getAlbumsCache();
				albumsCache.add(album);
			}
		}
	}
	
	/**
	 * Reads every name from genre_cache in ascending order and uses each name as both id and name;
	 * returns true only if at least one row was read. Locking on the database object keeps the
	 * load methods from querying it at the same time.
	 */
	public boolean loadGenres(SQLiteDatabase mediaDatabase) {
		boolean ret = false;
		if (mediaDatabase == null)
			return ret;
		
		synchronized(mediaDatabase) {
			Cursor genreCursor = mediaDatabase.query("genre_cache", new String[] { "name" }, null, null, null, null, "name ASC");
			int nameIndex = genreCursor.getColumnIndexOrThrow("name");
			
			try {
				if (genreCursor.moveToFirst())
				{
					do {
						String genreName = genreCursor.getString(nameIndex);
						DirectorGenre genre = _director._genreProvider.get();
						genre.setId(genreName);
						genre.setName(genreName);
						addGenre(genre);
						ret = true;
					} while (genreCursor.moveToNext());
				}
			} finally{
				// Closing in finally releases the cursor even if building a genre throws.
				genreCursor.close();
			}
		}
		
		return ret;
	}
	/**
	 * Same pattern as loadGenres over artist_cache: each artist name doubles as its id, and the
	 * result is true only if a row was read.
	 */
	public boolean loadArtists(SQLiteDatabase mediaDatabase) {
		boolean ret = false;
		if (mediaDatabase == null)
			return ret;
		
		synchronized(mediaDatabase) {
			Cursor artistCursor = mediaDatabase.query("artist_cache", new String[] { "name" }, null, null, null, null, "name ASC");
			int nameIndex = artistCursor.getColumnIndexOrThrow("name");
			
			try {
				if (artistCursor.moveToFirst())
				{
					do {
						String artistName = artistCursor.getString(nameIndex);
						DirectorArtist artist = _director._artistProvider.get();
						artist.setId(artistName);
						artist.setName(artistName);
						addArtist(artist);
						ret = true;
					} while (artistCursor.moveToNext());
				}
			} finally{
				artistCursor.close();
			}
		}
		
		return ret;
	}
	/**
	 * Builds one album per album_cache row in title order and adds each through addAlbum with the
	 * lookup flag set, so duplicate ids are skipped and named albums feed the cache.
	 */
	public boolean loadAlbums(SQLiteDatabase mediaDatabase) {
		boolean ret = false;
		if (mediaDatabase == null)
			return ret;
		
		synchronized(mediaDatabase) {
			Cursor albumCursor = mediaDatabase.query("album_cache", 
					new String[] { 
						"album_id",
						"title",
						"artist_name",
						"image_id",

					}, null, null, null, null, "title ASC");

			
			int albumIdIndex = albumCursor.getColumnIndexOrThrow("album_id");
			int nameIndex = albumCursor.getColumnIndexOrThrow("title");
			int artistNameIndex = albumCursor.getColumnIndexOrThrow("artist_name");
			int imageIdIndex = albumCursor.getColumnIndexOrThrow("image_id");
			try {
				if (albumCursor.moveToFirst())
				{
					do {
						String albumId = albumCursor.getString(albumIdIndex); 
						String albumName = albumCursor.getString(nameIndex);
						String artistName = albumCursor.getString(artistNameIndex);
						String thumbImageId = albumCursor.getString(imageIdIndex);

						DirectorAlbum album = _director._albumProvider.get();
						album.setId(albumId);
						album.setName(albumName);
						album.setArtistName(artistName);
						album.setThumbnailImageId(thumbImageId);

						addAlbum(album, true);
						ret = true;
					} while (albumCursor.moveToNext());
				}
			} finally{
				albumCursor.close();
			}
		}
		
		// The lookup map's alpha data is updated once, after the whole cursor is read and outside
		// the database lock, instead of once per album.
		if (_albums != null && _albums.getLookupMap() != null)
			_albums.getLookupMap().updateAlphas();
		
		return ret;
	}
	/**
	 * Rows with an empty id or name leave that field unset; addPlaylist then drops any playlist
	 * whose id stayed null, though the row still makes the result true.
	 */
	public boolean loadPlaylists(SQLiteDatabase mediaDatabase) {
		boolean ret = false;
		if (mediaDatabase == null)
			return ret;
		
		synchronized(mediaDatabase) {
			Cursor playlistCursor = mediaDatabase.query("playlist_cache", new String[] { "id", "name" }, null, null, null, null, "name ASC");
			int idIndex = playlistCursor.getColumnIndexOrThrow("id");
			int nameIndex = playlistCursor.getColumnIndexOrThrow("name");
			
			try {
				if (playlistCursor.moveToFirst())
				{
					do {
						String playlistId = playlistCursor.getString(idIndex);
						String playlistName = playlistCursor.getString(nameIndex);
						DirectorPlaylist playlist = _director._playlistProvider.get();
						
						if (playlistId != null && playlistId.length() > 0)
							playlist.setId(playlistId);
						if (playlistName != null && playlistName.length() > 0)
							playlist.setName(playlistName);
						
						addPlaylist(playlist);
							
						ret = true;
					} while (playlistCursor.moveToNext());
				}
			} finally{
				playlistCursor.close();
			}
		}
		return ret;
	}
    
    /**
     * Nothing happens when there is no artist list or lookup map, or when the map is already
     * updating its alphas.
     */
    public void updateArtistLookupMap() {
    	if (_artists == null)
    		return;
    	
    	DirectorLookupMap artistLookupMap = (DirectorLookupMap) _artists.getLookupMap();
    	
    	if (artistLookupMap == null)
    		return;
    	
    	synchronized (_artistsLock) {
    		if (!artistLookupMap.isUpdatingAlphas())
    			artistLookupMap.updateAlphas();
    	}
    }
    
	public void setIsUpdatingPlaylists(boolean updating) {
		_isGettingPlaylists = updating;
    }
	public void setIsUpdatingArtists(boolean updating) {
		_isGettingArtists = updating;
    }
	public void setIsUpdatingAlbums(boolean updating) {
		_isGettingAlbums = updating;
    }
	public void setIsUpdatingGenres(boolean updating) {
		_isGettingGenres = updating;
	}
	public void setIsUpdatingChannels(boolean updating) {
		_isGettingChannels = updating;
	}
	public void setIsUpdatingAlbumLookup(boolean updating) {
		_isGettingAlbumLookup = updating;
    }
	/**
	 * Example: marking "7" true then false leaves the map empty, so getNumAlbumsRetrieving goes
	 * from 1 back to 0.
	 */
	public void setIsRetrievingAlbum(String id, boolean isRetrievingAlbum) {
		if (_albumsBeingRetrieved == null)
			_albumsBeingRetrieved = new HashMap<String, Boolean>();
		
		if (isRetrievingAlbum)
			_albumsBeingRetrieved.put(id,  isRetrievingAlbum);
		else
			_albumsBeingRetrieved.remove(id);
    }
    
    /**
     * Channels are left clean; every other category will query again on its next retrieve.
     */
    public void makeDirty() {
		_isGenresDirty = true;
		_isPlaylistsDirty = true;
    	_isArtistsDirty = true;
    	_isAlbumLookupDirty = true;
    	_isAlbumsDirty = true;
    }

	/**
	 * An artist whose id is already present is merged into the existing object with absorb, so
	 * callers holding the old object see the new data.
	 */
	public void addArtist(DirectorArtist artist) {
		if (artist == null)
			return;
		
		String artistId = artist.getId();
		if (artistId == null || artistId.length() == 0) {
			return;
		}
		
		synchronized(_artistsLock) {
			if (_artists == null) {
				_artists = new DirectorResults<Artist>();
				_artists.setAllowDuplicates(false);
				// Artists get a lookup map, built without ignoring standard name prefixes.
				_artists.setShouldCreateLookupMap(true);
				_artists.setLookupMapIgnoresStandardPrefixes(false);
				_artists.setDescription(_context.getString(R.string.dir_artists));
			}
			
			DirectorArtist existingArtist = (DirectorArtist)_artists.resultWithId(artistId);
			if (existingArtist != null)
				existingArtist.absorb(artist);
			else
				_artists.addResult(artist);
		}
	}
	/**
	 * Songs with a null or empty id are ignored; a song without a name fills in its details from
	 * the media database after it is added.
	 */
	public void addSong(DirectorSong song) {
		if (song == null)
			return;
		String songId = song.getId();
		
		if (songId == null || songId.length() == 0) {
			return;
		}
		
		if (_songs == null) {
			_songs = new DirectorResults<Song>();
			_songs.setAllowDuplicates(false);
			_songs.setShouldCreateLookupMap(false);
			_songs.setDescription(_context.getString(R.string.dir_tracks));
		}
		_songs.addResult(song);
		
		if (song.getName() == null) //we don't know its title
			song.loadInfo(_director.getMediaDatabase());
	}
	/**
	 * Every category is emptied and marked dirty; channels are marked dirty too, unlike makeDirty.
	 */
	public void flush() {
		flushPlaylists();
		flushAlbums();
		flushAlbumLookup();
		flushArtists();
		flushGenres();
		flushSongs();
		flushChannels();
	}
	/**
	 * Each artist is flushed before the list is cleared; the count is read once, inside the lock,
	 * so adds that wait on the lock cannot change it mid-loop.
	 */
	public void flushArtists() {
		if (_artists == null) //nothing to flush
			return;
		
		synchronized(_artistsLock) {
			int numArtists = numArtists();
			
			for (int i = 0; i < numArtists; i++) {
				Artist artist = getArtistAt(i);
				if (artist != null)
					artist.flush();
			}
			
			_artists.clear();
			_isArtistsDirty = true;
		}
	}
	
	public void flushPlaylists() {
		if (_playlists == null) //nothing to flush
			return;
		
		synchronized(_playlistsLock) {
			int numPlaylists = numPlaylists();
			
			for (int i = 0; i < numPlaylists; i++) {
				Playlist playlist = getPlaylistAt(i);
				if (playlist != null)
					playlist.flush();
			}
			
			_playlists.clear();
			_isPlaylistsDirty = true;
		}
	}
	
	/**
	 * Replaces the map with a new empty one instead of clearing the old one.
	 */
	public void flushAlbumLookup() {
		synchronized(_albumsLock) {
			_albumsLookupMap = new DirectorLookupMap();
			_isAlbumLookupDirty = true;
		}
	}
	
	/**
	 * Unlike the other flushes this has no early return: the side index and cache are emptied and
	 * the dirty flag is set even when no album list exists yet.
	 */
	public void flushAlbums() {
		synchronized(_albumsLock) {
			if (_albumsNotInLookup != null)
				_albumsNotInLookup.clear();
			
			if (_albumsCache != null)
				_albumsCache.flush();
			
			if (_albums != null) {
				int numAlbums = numAlbums();
				
				for (int i = 0; i < numAlbums; i++) {
					Album album = getAlbumAt(i);
					if (album != null)
						album.flush();
				}
				_albums.clear();
			}
			_isAlbumsDirty = true;
		}
	}
	
	public void flushGenres() {
		if (_genres == null) //nothing to flush
			return;
		
		synchronized(_genresLock) {
			int numGenres = numGenres();
			
			for (int i = 0; i < numGenres; i++) {
				Genre genre = getGenreAt(i);
				if (genre != null)
					genre.flush();
			}
			
			_genres.clear();
			_isGenresDirty = true;
		}
	}
	
	public void flushChannels() {
		if (_channels == null)
			return;
		
		synchronized(_channelsLock) {
			int numChannels = numChannels();
			
			for (int i = 0; i < numChannels; i++) {
				Channel channel = getChannelAt(i);
				if (channel != null)
					channel.flush();
			}
			
			_channels.clear();
			_isChannelsDirty = true;
		}
	}
	
	/**
	 * Songs are flushed without a category lock; clearing also drops the shared all-songs entry so
	 * allSongsSong builds a new one.
	 */
	public void flushSongs() {
		if (_songs == null)
			return;
		
		int numSongs = _songs.size();
		for (int i = 0; i < numSongs; i++) {
			Song song = _songs.resultAt(i);
			if (song != null)
				song.flush();
		}
		
		_songs.clear();
		_allSongsSong = null;
	}
	
	/**
	 * Genres get a lookup map; a genre with an id already present is merged into the existing one
	 * with absorb.
	 */
	public void addGenre(DirectorGenre genre) {
		if (genre == null)
			return;
		
		String genreId = genre.getId();
		if (genreId == null || genreId.length() == 0) {
			return;
		}
		
		synchronized(_genresLock) {
			if (_genres == null) {
				_genres = new DirectorResults<Genre>();
				_genres.setAllowDuplicates(false);
				_genres.setShouldCreateLookupMap(true);
				_genres.setDescription(_context.getString(R.string.dir_genres));
			}
			
			DirectorGenre existingGenre = (DirectorGenre)_genres.resultWithId(genreId);
			if (existingGenre != null)
				existingGenre.absorb(genre);
			else
				_genres.addResult(genre);
		}
	}
	/**
	 * A repeated channel id is merged only when both objects are DirectorResult; otherwise the
	 * existing channel stays and the new one is dropped.
	 */
	public void addChannel(Channel channel) {
		if (channel == null)
			return;
		
		String channelId = channel.getId();
		if (channelId == null || channelId.length() == 0) {
			return;
		}
		
		synchronized(_channelsLock) {
			if (_channels == null) {
				_channels = new DirectorResults<Channel>();
				_channels.setAllowDuplicates(false);
				_channels.setShouldCreateLookupMap(false);
				_channels.setDescription(_context.getString(R.string.dir_channels));
			}
			
			Channel existingChannel = _channels.resultWithId(channelId);
			if (existingChannel != null) {
				if (existingChannel instanceof DirectorResult && channel instanceof DirectorResult)
					((DirectorResult)existingChannel).absorb((DirectorResult)channel);
			} else {
				_channels.addResult(channel);
			}
		}
	}
	
	/**
	 * Each media-update notification walks the listener list and skips null entries; nothing
	 * happens if no listener was ever added.
	 */
	public void notifyPlaylistMediaUpdated(int playlistId) {
		if (_onMediaUpdateListeners != null) {
			for (OnAudioMediaUpdateListener listener : _onMediaUpdateListeners) {
				if (listener != null) {
					listener.onPlaylistMediaUpdated(this, playlistId);
				}
			}
		}
	}
	public void notifySongMediaUpdated(int songId) {
		if (_onMediaUpdateListeners != null) {
			for (OnAudioMediaUpdateListener listener : _onMediaUpdateListeners) {
				if (listener != null) {
					listener.onSongMediaUpdated(this, songId);
				}
			}
		}
	}
	public void notifyAlbumMediaUpdated(int albumId) {
		if (_onMediaUpdateListeners != null) {
			for (OnAudioMediaUpdateListener listener : _onMediaUpdateListeners) {
				if (listener != null) {
					listener.onAlbumMediaUpdated(this, albumId);
				}
			}
		}
	}
	
	/**
	 * Order matters: no director gives false, a request in flight or a clean list gives true with
	 * nothing sent. The flag is set before the flush and the send, so a second caller during that
	 * window also returns early.
	 */
	public boolean retrieveAllArtists(final OnArtistsUpdateListener listener) {
		if (_director == null)
			return false;
		
		if (_isGettingArtists) {
			return true;
		}
		
    	if (!_isArtistsDirty) {
    		return true;
    	}
    	
    	_isGettingArtists = true;
    	
    	// Emptying the artists here also sets _isArtistsDirty back to true until the setter clears
    	// it.
    	flushArtists(); //make sure it's empty again
    	
    	GetArtistsCommand command = CommandFactory.GetArtistsProvider.get();
    	command.setLocationID(_roomId);
    	command.setMediaQueryType(_currentMediaType);
    	
    	command.addMetaData("listener", listener);
    	command.addMetaData("audio-library", this);
    	
    	// If the send fails the in-flight flag is reset, so the next call can try again; the list
    	// stays empty.
    	boolean success = _director.sendCommand(command);
    	if (!success) {
    		_isGettingArtists = false;
    	}
    	
    	return success;
    }
	/**
	 * Channel retrieval always returns false and sends nothing, whatever the media type.
	 */
	public boolean retrieveAllChannels(final OnChannelsUpdateListener listener) {
		return false; //not supported
	}
    
    /**
     * Unlike the artist and album retrievals, existing playlists are not flushed before sending,
     * and the command carries no media type.
     */
    public boolean retrieveAllPlaylists(final OnPlaylistsUpdateListener listener) {
    	if (_director == null)
			return false;
    	
    	if (_isGettingPlaylists) {
			return true;
		}
	
		if (!_isPlaylistsDirty) {
			return true;
		}
		
		setIsUpdatingPlaylists(true);
		
		GetPlaylistsCommand command = CommandFactory.GetPlaylistsProvider.get();
		command.setLocationID(_roomId);
		
		command.addMetaData("listener", listener);
		command.addMetaData("audio-library", this);
		
		boolean success = _director.sendCommand(command);
    	if (!success) {
    		setIsUpdatingPlaylists(false);
    	}
    	
    	return success;
    }
    
    /**
     * Genres are not flushed before the request; the command carries the room id and media type.
     */
    public boolean retrieveAllGenres(final OnGenresUpdateListener listener) {
    	if (_director == null)
    		return false;
    	
    	if (_isGettingGenres) {
    		return true;
    	}
    	
    	if (!_isGenresDirty) {
    		return true;
    	}
    	
    	_isGettingGenres = true;
    	
    	GetGenresCommand command = CommandFactory.GetGenresProvider.get();
    	command.setLocationID(_roomId);
    	command.setMediaQueryType(_currentMediaType);
    	
    	command.addMetaData("listener", listener);
    	command.addMetaData("audio-library", this);
    	
    	boolean success = _director.sendCommand(command);
    	if (!success) {
    		_isGettingGenres = false;
    	}
    	
    	return success;
    }
    
    /**
     * The lookup-map request is started first whenever it is dirty and idle, even when the
     * album-id request itself then returns early; its result does not affect the return value.
     */
    public boolean retrieveAllAlbumIds(final OnAlbumsUpdateListener listener) {
    	if (_director == null)
			return false;
    	
    	if (_isAlbumLookupDirty && !_isGettingAlbumLookup) {
    		retrieveAlbumLookupMap();
    	}
    	
    	if (_isGettingAlbums) {
    		return true;
    	}
    	
    	if (!_isAlbumsDirty) {
    		return true;
    	}
    	
    	// The flush runs before the in-flight flag is set; it empties albums, the side index and
    	// the cache.
    	flushAlbums(); //make sure it's empty again
    	
    	_isGettingAlbums = true;
    	GetAlbumIdsCommand command = CommandFactory.GetAlbumIdsProvider.get();

    	command.setLocationID(_roomId);
    	command.setMediaQueryType(_currentMediaType);
    	
    	command.addMetaData("audio-library", this);
    	command.addMetaData("listener", listener);
    	boolean success = _director.sendCommand(command);
    	if (!success) {
    		_isGettingAlbums = false;
    	}

    	return success;
    }
    
    /**
     * flushAlbumLookup installs an empty map and marks the lookup dirty before the command is
     * sent, so a failed send leaves a dirty, empty lookup that the next call retries.
     */
    public boolean retrieveAlbumLookupMap() {
    	if (_director == null)
			return false;
    
    	if (_isGettingAlbumLookup) {
			return true;
		}
	
		if (!_isAlbumLookupDirty) {
			return true;
		}
		
		flushAlbumLookup();
		
		setIsUpdatingAlbumLookup(true);
		
		GetAlbumLookupCommand command = CommandFactory.GetAlbumLookupProvider.get();
		command.setLocationID(_roomId);
		
		command.addMetaData("audio-library", this);
		
		boolean success = _director.sendCommand(command);
		if (!success) {
			setIsUpdatingAlbumLookup(false);
		}
		
		return success;
    }
    
    /**
     * Wraps a single id in a one-element vector; a null id is passed through and flagged like any
     * other.
     */
    public boolean retrieveAlbum(final String albumId, final OnAlbumsUpdateListener listener) {
    	Vector<String> albumIds = new Vector<String>(1);
    	albumIds.add(albumId);
    	return retrieveAlbums(albumIds, listener);
    }
    
    /**
     * Each id is marked as retrieving before the send, so isRetrievingAlbum is already true for it
     * when the command goes out; on failure every mark is removed. Null or empty input gives false
     * with nothing sent.
     */
    public boolean retrieveAlbums(final Vector<String> albumIdsToRetrieve, final OnAlbumsUpdateListener listener) {
    	if (albumIdsToRetrieve == null || albumIdsToRetrieve.size() == 0)
			return false;
    	
    	for (String id : albumIdsToRetrieve)
    		setIsRetrievingAlbum(id, true);
    	
    	GetDetailedAlbumsCommand command = CommandFactory.GetDetailedAlbumsProvider.get();
    	command.setAlbumIds(albumIdsToRetrieve);
    	
    	command.setLocationID(_roomId);
    	command.setMediaQueryType(_currentMediaType);
    	
    	command.addMetaData("listener", listener);
    	command.addMetaData("audio-library", this);
    	
    	boolean success = _director.sendCommand(command);
    	if (!success) {
    		for (String id : albumIdsToRetrieve)
    			setIsRetrievingAlbum(id, false);
    	}
    	return success;
    }
    
    /**
     * Requests details for each non-null song. Only the last element gets the local listener,
     * which hands the caller the whole vector; example: for three songs, the first two are sent
     * with no listener and the third with the local one.
     */
    public boolean retrieveSongs(final Vector<Song> songsToGetDetailedInfoFor, final OnSongsUpdateListener listener) {
		if (songsToGetDetailedInfoFor == null || songsToGetDetailedInfoFor.size() == 0)
			return false;
		
		final Vector<Song> songs = songsToGetDetailedInfoFor;
		
		//reports the whole batch back to the caller once the last song's details arrive
		Song.OnSongUpdateListener localListener = new Song.OnSongUpdateListener() {
			public void onDetailedSongRetrieved(Song song) {
				if (listener != null) {
					listener.onSongsRetrieved(DirectorAudioLibrary.this, songs);
				}
			}
		};
		
		boolean allRequestsSent = true;
		int length = songsToGetDetailedInfoFor.size();
    	for (int i = 0; i < length; i++) {
    		Song song = songsToGetDetailedInfoFor.elementAt(i);
    		// Null entries are skipped without marking failure; if the last entry is null, no
    		// request uses the local listener.
    		if (song == null) {
    			continue;
    		}
    			
    		boolean success = false;
    		if (i == length - 1) { //only the last song we ask for will call our local listener
    			success = song.retrieveDetailedSong(localListener);
    		}
    		else {
    			success = song.retrieveDetailedSong(null);
    		}
    		
    		//if any of the requests fails, the whole call reports failure,
    		//but all the remaining requests are still sent
    		if (!success) {
    			// A failed request makes the result false, but the loop keeps sending the rest.
    			allRequestsSent = success; 
    		}
    	}
    	
    	return allRequestsSent;
	}

}
