/*
 * Keeps an artist's albums in two lists, one for every album and one for a single genre, and
 * fetches them from the current room. retrieveAllAlbums and retrieveAllGenreAlbums mark a fetch as
 * under way, register the caller's listener and send GET_AUDIO_MEDIA. The command carries the
 * artist, the genre, the shared _notifier and the room's audio library as metadata, so the answer
 * can fill the right list and reach every waiting listener once. The flush methods empty the lists
 * and mark them dirty. play sends SELECT_AUDIO_MEDIA for the whole artist.
 */
package com.galdetix.director.audio;

import com.galdetix.director.Control4;
import com.galdetix.director.command.CommandFactory;
import com.galdetix.director.command.SendToDeviceCommand;
import com.galdetix.director.data.DirectorResult;
import com.galdetix.director.data.DirectorResults;
import com.galdetix.director.data.Results;
import com.galdetix.director.data.Room;

import java.util.ArrayList;

/**
 * An artist of a room's audio library with their albums, all of them or those of one genre. The
 * albums are asked of the current room; GetArtistAlbumsParser adds them and tells the listener.
 */
public class DirectorArtist extends DirectorResult implements Artist
{
	/**
	 * Null until the first addAlbum or absorb; the getters then return null, or 0 for the counts.
	 */
	private DirectorResults<Album> _albums;
	private DirectorResults<Album> _genreAlbums;
	/**
	 * The genre _genreAlbums was built for; a different genre in addGenreAlbum or
	 * setGenreForGenreAlbums replaces or flushes that list.
	 */
	private String _genreForGenreAlbums;
	/**
	 * Both start true so a new artist reads as needing a fetch; flushes set them back to true, and
	 * only the public setters clear them.
	 */
	private volatile boolean _isAlbumsDirty = true;
	private volatile boolean _isGenreAlbumsDirty = true;
	/**
	 * Set while a request is out so later callers join it instead of sending another; cleared here
	 * only when the send fails, otherwise only through the public setters.
	 */
	private volatile boolean _isGettingAlbums = false;
	private volatile boolean _isGettingGenreAlbums = false;
	/**
	 * Callers waiting for the next album answer; guarded by locking the list itself, not this
	 * object.
	 */
	private final ArrayList<OnArtistUpdateListener> _listeners = new ArrayList<OnArtistUpdateListener>();

	/**
	 * Tells every listener added so far that albums came in, once: they are then forgotten, and a
	 * screen adds itself again with its next request.
	 */
	private final OnArtistUpdateListener _notifier = new OnArtistUpdateListener()
	{
		@Override
		public void onArtistAlbumsRetrieved(Artist artist)
		{
			// listeners() hands over a copy and empties the list, so callbacks run outside the
			// lock, and a listener that adds itself again during its callback waits for the next
			// answer.
			for (OnArtistUpdateListener listener : listeners())
			{
				listener.onArtistAlbumsRetrieved(artist);
			}
		}

		@Override
		public void onArtistGenreAlbumsRetrieved(Artist artist, String genre)
		{
			for (OnArtistUpdateListener listener : listeners())
			{
				listener.onArtistGenreAlbumsRetrieved(artist, genre);
			}
		}
	};

	/**
	 * Copy and clear happen under one lock, so a listener added concurrently lands in exactly one
	 * round.
	 */
	private ArrayList<OnArtistUpdateListener> listeners()
	{
		synchronized (_listeners)
		{
			ArrayList<OnArtistUpdateListener> listeners = new ArrayList<OnArtistUpdateListener>(_listeners);
			_listeners.clear();
			return listeners;
		}
	}

	public void absorb(DirectorArtist artist)
	{
		super.absorb(artist);
		// Our albums are kept unless the other artist brings a non-empty list; a null or empty
		// list leaves ours as is.
		if (artist._albums != null && artist._albums.size() > 0)
		{
			_albums = artist._albums;
		}
	}

	private static String param(String name, String type, Object value)
	{
		// The value is pasted in as is, so callers replace & with &amp; first; param("type",
		// "STRING", "ARTIST") yields a param named type whose static value is ARTIST.
		return "<param><name>" + name + "</name><value type=\"" + type + "\"><static>" + value + "</static></value></param>";
	}

	private static DirectorResults<Album> newAlbums()
	{
		DirectorResults<Album> albums = new DirectorResults<Album>();
		albums.setAllowDuplicates(false);
		return albums;
	}

	public synchronized void addAlbum(DirectorAlbum album)
	{
		// Created lazily; flushAlbums empties the list but keeps it, so this runs only before the
		// first album or absorb.
		if (_albums == null)
		{
			_albums = newAlbums();
		}
		_albums.addResult(album);
	}

	/**
	 * An album of the genre the genre albums are for; albums of another genre start a new list.
	 */
	public synchronized void addGenreAlbum(DirectorAlbum album, String genre)
	{
		// A null genre never matches, so each call with null starts a fresh list; with a list
		// built for Jazz, adding a Rock album replaces it with a one-album Rock list.
		if (_genreAlbums == null || genre == null || !genre.equals(_genreForGenreAlbums))
		{
			_genreAlbums = newAlbums();
			_genreForGenreAlbums = genre;
		}
		_genreAlbums.addResult(album);
	}

	/**
	 * Asks the current room for the artist's albums, of the genre when one is given.
	 */
	private boolean requestAlbums(String genre, OnArtistUpdateListener listener)
	{
		// With no director, project or current room the request fails with false before any
		// listener is registered.
		Room room = _director != null && _director.getProject() != null ? _director.getProject().getCurrentRoom() : null;
		if (room == null)
		{
			return false;
		}
		// Registered before the send, so an answer arriving before sendCommand returns still finds
		// the listener.
		addAlbumsRetrievedListener(listener);
		// The emptyArtistName placeholder and a null name both become an empty filter; & is
		// escaped because the name goes into XML.
		String name = getName() == null || getName().equals(emptyArtistName) ? "" : getName().replaceAll("&", "&amp;");
		SendToDeviceCommand command = CommandFactory.SendToDeviceProvider.get();
		command.setDeviceOrRoomID(room.getId());
		command.setCommand("GET_AUDIO_MEDIA");
		command.setExtraParameters(param("type", "STRING", room.getAudioLibrary().getCurrentMediaType())
				+ param("category", "STRING", "artist_albums") + param("filter", "STRING", name)
				+ (genre != null ? param("genre", "STRING", genre.replaceAll("&", "&amp;")) : ""));
		command.setExpectsResponse(true);
		command.setResponseType(Control4.GetArtistAlbumsResponseType);
		// genreId is null for the all-albums request, which is how the answer tells the two lists
		// apart.
		command.addMetaData("artist", this);
		command.addMetaData("genreId", genre);
		command.addMetaData("listener", _notifier);
		command.addMetaData("audio-library", room.getAudioLibrary());
		return _director.sendCommand(command);
	}

	@Override
	public boolean retrieveAllAlbums(OnArtistUpdateListener listener)
	{
		// A fetch is already out: the caller joins its listeners and gets the same answer, and
		// true, without a second request.
		if (_isGettingAlbums)
		{
			addAlbumsRetrievedListener(listener);
			return true;
		}
		// Set before the request goes out: its answer may clear it before the send returns.
		_isGettingAlbums = true;
		if (!requestAlbums(null, listener))
		{
			_isGettingAlbums = false;
			return false;
		}
		return true;
	}

	@Override
	public boolean retrieveAllGenreAlbums(String genre, OnArtistUpdateListener listener)
	{
		// The genre argument is not checked here, so a caller joining a fetch for another genre is
		// told about the genre under way.
		if (_isGettingGenreAlbums)
		{
			addAlbumsRetrievedListener(listener);
			return true;
		}
		// Set before the request goes out: its answer may clear it before the send returns.
		_isGettingGenreAlbums = true;
		if (!requestAlbums(genre, listener))
		{
			_isGettingGenreAlbums = false;
			return false;
		}
		return true;
	}

	/**
	 * Plays all albums of the artist, of the genre when one is given.
	 */
	@Override
	public boolean play(boolean clearQueue, String genre)
	{
		Room room = _director != null && _director.getProject() != null ? _director.getProject().getCurrentRoom() : null;
		if (room == null)
		{
			return false;
		}
		SendToDeviceCommand command = CommandFactory.SendToDeviceProvider.get();
		// Sent async with no response expected, unlike the album request.
		command.setAsync(true);
		command.setDeviceOrRoomID(room.getId());
		command.setCommand("SELECT_AUDIO_MEDIA");
		// With clearQueue true and genre Rock, the parameters carry mediaid as the escaped name,
		// type ARTIST, clear_queue 1 and genre Rock.
		command.setExtraParameters(param("mediaid", "STRING", getName() != null ? getName().replaceAll("&", "&amp;") : null) + param("type", "STRING", "ARTIST")
				+ param("clear_queue", "BOOL", clearQueue ? 1 : 0) + (genre != null ? param("genre", "STRING", genre.replaceAll("&", "&amp;")) : ""));
		return _director.sendCommand(command);
	}

	@Override
	public void addAlbumsRetrievedListener(OnArtistUpdateListener listener)
	{
		synchronized (_listeners)
		{
			// Null and already-registered listeners are ignored, so joining an ongoing fetch twice
			// still gives one callback.
			if (listener != null && !_listeners.contains(listener))
			{
				_listeners.add(listener);
			}
		}
	}

	@Override
	public synchronized void flushAlbums()
	{
		if (_albums != null)
		{
			// The list object is emptied, not dropped, so a Results already handed out by
			// getAlbums sees the emptying.
			_albums.clear();
		}
		_isAlbumsDirty = true;
	}

	@Override
	public synchronized void flushGenreAlbums()
	{
		if (_genreAlbums != null)
		{
			_genreAlbums.clear();
		}
		_isGenreAlbumsDirty = true;
	}

	@Override
	public void flush()
	{
		super.flush();
		flushAlbums();
		flushGenreAlbums();
	}

	@Override
	public Album getAlbumAt(int index)
	{
		return _albums != null ? _albums.resultAt(index) : null;
	}

	@Override
	public Album getAlbumWithId(String id)
	{
		return _albums != null ? _albums.resultWithId(id) : null;
	}

	@Override
	public Results<Album> getAlbums()
	{
		return _albums;
	}

	@Override
	public int numAlbums()
	{
		return _albums != null ? _albums.size() : 0;
	}

	@Override
	public Album getGenreAlbumAt(int index)
	{
		return _genreAlbums != null ? _genreAlbums.resultAt(index) : null;
	}

	@Override
	public Album getGenreAlbumWithId(String id)
	{
		return _genreAlbums != null ? _genreAlbums.resultWithId(id) : null;
	}

	@Override
	public Results<Album> getGenreAlbums()
	{
		return _genreAlbums;
	}

	@Override
	public int numGenreAlbums()
	{
		return _genreAlbums != null ? _genreAlbums.size() : 0;
	}

	@Override
	public String getGenreForGenreAlbums()
	{
		return _genreForGenreAlbums;
	}

	@Override
	public synchronized void setGenreForGenreAlbums(String genre)
	{
		// Setting the same non-null genre again keeps the loaded albums; a new or null genre
		// empties them and marks them dirty.
		if (genre == null || !genre.equals(_genreForGenreAlbums))
		{
			flushGenreAlbums();
		}
		_genreForGenreAlbums = genre;
	}

	@Override
	public boolean isAlbumsDirty()
	{
		return _isAlbumsDirty;
	}

	public void setAlbumsDirty(boolean isDirty)
	{
		_isAlbumsDirty = isDirty;
	}

	@Override
	public boolean isGenreAlbumsDirty()
	{
		return _isGenreAlbumsDirty;
	}

	public void setGenreAlbumsDirty(boolean isDirty)
	{
		_isGenreAlbumsDirty = isDirty;
	}

	@Override
	public boolean isGettingAlbums()
	{
		return _isGettingAlbums;
	}

	public void setIsGettingAlbums(boolean isGetting)
	{
		_isGettingAlbums = isGetting;
	}

	@Override
	public boolean isGettingGenreAlbums()
	{
		return _isGettingGenreAlbums;
	}

	public void setIsGettingGenreAlbums(boolean isGetting)
	{
		_isGettingGenreAlbums = isGetting;
	}

	@Override
	public boolean isInLibrary()
	{
		return true;
	}

	@Override
	protected String getResultType()
	{
		return "artist";
	}
}
