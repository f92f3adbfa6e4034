/*
 * Models an album of the current room's audio library: its details, its songs, and the play and
 * library actions sent as commands to that room. Songs arrive either through a songs request,
 * whose reply fills addSong and then ends the request, or from the local SQLite caches through
 * loadSongs and loadInfo. Listeners wait on one request at a time and are dropped when it ends. A
 * subclass can override the media type and result type to reuse the same requests for other lists.
 */
package com.galdetix.director.audio;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.galdetix.director.Control4;
import com.galdetix.director.command.CommandFactory;
import com.galdetix.director.command.SendToDeviceCommand;
import com.galdetix.director.data.DirectorResult;
import com.galdetix.director.data.DirectorResults;
import com.galdetix.director.data.Results;
import com.galdetix.director.data.Room;

import java.util.ArrayList;

/**
 * An album of a room's audio library. Its songs are asked of the current room; GetTracksParser
 * adds them (addSong) and ends the request with setIsGettingSongs(false), which tells the
 * listeners. Playing asks the current room to select the album.
 */
public class DirectorAlbum extends DirectorResult implements Album
{
	private String _artistName;
	private String _genreName;
	private DirectorResults<Song> _songs;
	/**
	 * Starts true and is set true again by flushSongs; only setSongsDirty clears it, and adding
	 * songs never does.
	 */
	private volatile boolean _isSongsDirty = true;
	/**
	 * Volatile because it is set by the requester and cleared through setIsGettingSongs, possibly
	 * from another thread.
	 */
	private volatile boolean _isGettingSongs = false;
	private final ArrayList<OnAlbumUpdateListener> _listeners = new ArrayList<OnAlbumUpdateListener>();

	public DirectorAlbum()
	{
		// Albums report a thumbnail; its id comes from the image_id column in loadInfo.
		_supportsThumbnailImage = true;
	}

	/**
	 * The media type of the album's requests: SONG for albums, PLAYLIST for playlists.
	 */
	protected String getMediaType()
	{
		return Control4.songMediaType;
	}

	protected Room currentRoom()
	{
		// Null when there is no director, no project or no current room; every room action then
		// returns false without sending.
		return _director != null && _director.getProject() != null ? _director.getProject().getCurrentRoom() : null;
	}

	private static String param(String name, String type, Object value)
	{
		// Builds one XML parameter element from the value's string form as given; e.g.
		// param("storage", "INT", 1) yields a storage element holding 1.
		return "<param><name>" + name + "</name><value type=\"" + type + "\"><static>" + value + "</static></value></param>";
	}

	private boolean sendToCurrentRoom(String command, String params)
	{
		Room room = currentRoom();
		if (room == null)
		{
			return false;
		}
		SendToDeviceCommand send = CommandFactory.SendToDeviceProvider.get();
		send.setAsync(true);
		send.setDeviceOrRoomID(room.getId());
		send.setCommand(command);
		// Every action carries the album id and the upper-cased result type, ALBUM here or
		// PLAYLIST in the subclass, before the action's own parameters.
		send.setExtraParameters(param("mediaid", "INT", getId()) + param("type", "STRING", getResultType().toUpperCase()) + params);
		return _director.sendCommand(send);
	}

	@Override
	public boolean play(boolean clearQueue)
	{
		return sendToCurrentRoom("SELECT_AUDIO_MEDIA", param("clear_queue", "BOOL", clearQueue ? 1 : 0));
	}

	@Override
	public boolean playCD()
	{
		// Sends the same command as play, but with a storage parameter in place of clear_queue.
		return sendToCurrentRoom("SELECT_AUDIO_MEDIA", param("storage", "INT", 1));
	}

	@Override
	public boolean playSongAt(int index, boolean clearQueue)
	{
		Song song = getSongAt(index);
		// False when no loaded song sits at index; otherwise clearQueue is passed to the song's
		// own play.
		return song != null && song.play(clearQueue);
	}

	@Override
	public boolean addToMemberLibrary()
	{
		return sendToCurrentRoom("ADD_TO_MEMBER_LIBRARY", "");
	}

	@Override
	public boolean removeFromMemberLibrary()
	{
		return sendToCurrentRoom("REMOVE_FROM_MEMBER_LIBRARY", "");
	}

	@Override
	public Song allSongsSong()
	{
		AudioLibrary library = getAudioLibrary();
		return library != null ? library.allSongsSong() : null;
	}

	@Override
	public AudioLibrary getAudioLibrary()
	{
		Room room = currentRoom();
		return room != null ? room.getAudioLibrary() : null;
	}

	// Songs

	@Override
	public boolean retrieveSongs(OnAlbumUpdateListener listener)
	{
		// The listener is added before any check, so a caller arriving mid-request hears that
		// request end. With no room it stays registered until some later request ends.
		addOnSongsRetrievedListener(listener);
		Room room = currentRoom();
		// Returns true while a request is already running, since the caller now waits on it, and
		// false with no current room.
		if (_isGettingSongs || room == null)
		{
			return _isGettingSongs;
		}
		// Set before sending; this also calls onAlbumRetrievingSongs on every listener, the one
		// just added included.
		setIsGettingSongs(true);
		SendToDeviceCommand command = CommandFactory.SendToDeviceProvider.get();
		command.setDeviceOrRoomID(room.getId());
		command.setCommand("GET_AUDIO_MEDIA");
		command.setExtraParameters(param("type", "STRING", getMediaType()) + param("category", "STRING", "tracks")
				+ param("filter", "STRING", getId()));
		command.setExpectsResponse(true);
		command.setResponseType(Control4.GetTracksResponseType);
		// The reply handler finds this album and the room's library through this metadata.
		command.addMetaData("album", this);
		command.addMetaData("audio-library", room.getAudioLibrary());
		boolean sent = _director.sendCommand(command);
		if (!sent)
		{
			// On a failed send only the flag is reset; listeners are not told and stay registered.
			_isGettingSongs = false;
		}
		return sent;
	}

	public synchronized void addSong(DirectorSong song)
	{
		// Created lazily and set to refuse duplicates, so a song added again is handled by
		// DirectorResults' duplicate rule.
		if (_songs == null)
		{
			_songs = new DirectorResults<Song>();
			_songs.setAllowDuplicates(false);
		}
		_songs.addResult(song);
	}

	/**
	 * The end of a songs request tells the listeners, once.
	 */
	public void setIsGettingSongs(boolean isGetting)
	{
		_isGettingSongs = isGetting;
		ArrayList<OnAlbumUpdateListener> listeners;
		synchronized (_listeners)
		{
			// A snapshot taken under the lock lets the callbacks run unlocked, so they may add or
			// remove listeners.
			listeners = new ArrayList<OnAlbumUpdateListener>(_listeners);
			// Only the end of a request empties the list. Each listener hears one
			// onAlbumSongsRetrieved per request and must register again for the next.
			if (!isGetting)
			{
				_listeners.clear();
			}
		}
		for (OnAlbumUpdateListener listener : listeners)
		{
			if (isGetting)
			{
				listener.onAlbumRetrievingSongs(this);
			}
			else
			{
				listener.onAlbumSongsRetrieved(this);
			}
		}
	}

	public void setSongsDirty(boolean isDirty)
	{
		_isSongsDirty = isDirty;
	}

	@Override
	public boolean isSongsDirty()
	{
		return _isSongsDirty;
	}

	@Override
	public boolean isGettingSongs()
	{
		return _isGettingSongs;
	}

	@Override
	public void addOnSongsRetrievedListener(OnAlbumUpdateListener listener)
	{
		synchronized (_listeners)
		{
			if (listener != null && !_listeners.contains(listener))
			{
				_listeners.add(listener);
			}
		}
	}

	@Override
	public void removeOnSongsRetrievedListener(OnAlbumUpdateListener listener)
	{
		synchronized (_listeners)
		{
			_listeners.remove(listener);
		}
	}

	@Override
	public synchronized void flushSongs()
	{
		if (_songs != null)
		{
			// The list object is kept and emptied, so a Results reference from getSongs sees it
			// empty rather than stale.
			_songs.clear();
		}
		_isSongsDirty = true;
	}

	@Override
	public void flush()
	{
		super.flush();
		flushSongs();
	}

	/**
	 * Reads the album's songs from the media database's song_cache.
	 */
	@Override
	public boolean loadSongs(SQLiteDatabase db)
	{
		if (db == null || getId() == null)
		{
			return false;
		}
		ArrayList<String> ids = new ArrayList<String>();
		// The lock on the db object is released before each song's loadInfo, which takes the same
		// lock again.
		synchronized (db)
		{
			Cursor c = db.rawQuery("SELECT song_id FROM song_cache WHERE album_id = ?", new String[]{getId()});
			try
			{
				while (c.moveToNext())
				{
					ids.add(c.getString(0));
				}
			}
			finally
			{
				c.close();
			}
		}
		for (String id : ids)
		{
			// Each song is a fresh provider instance. One whose loadInfo finds no row is still
			// added, holding only its id.
			DirectorSong song = _director._songProvider.get();
			song.setId(id);
			song.loadInfo(db);
			addSong(song);
		}
		// True when any song id matched album_id, even if some of those songs had no details.
		return !ids.isEmpty();
	}

	@Override
	public Results<Song> getSongs()
	{
		// Null until the first song is added, whether by reply or by loadSongs.
		return _songs;
	}

	@Override
	public Song getSongAt(int index)
	{
		return _songs != null ? _songs.resultAt(index) : null;
	}

	@Override
	public Song getSongWithId(String id)
	{
		return _songs != null ? _songs.resultWithId(id) : null;
	}

	@Override
	public int numSongs()
	{
		return _songs != null ? _songs.size() : 0;
	}

	// Details

	@Override
	public boolean loadInfo(SQLiteDatabase db)
	{
		if (db == null || getId() == null)
		{
			return false;
		}
		synchronized (db)
		{
			Cursor c = db.rawQuery("SELECT title, artist_name, image_id, genre FROM album_cache WHERE album_id = ?", new String[]{getId()});
			try
			{
				// With no row for the id nothing changes and false is returned; finally still
				// closes the cursor.
				if (!c.moveToFirst())
				{
					return false;
				}
				setName(c.getString(0));
				_artistName = c.getString(1);
				setThumbnailImageId(c.getString(2));
				_genreName = c.getString(3);
				return true;
			}
			finally
			{
				c.close();
			}
		}
	}

	@Override
	public String getArtistName()
	{
		return _artistName;
	}

	public void setArtistName(String artistName)
	{
		_artistName = artistName;
	}

	@Override
	public String getGenreName()
	{
		return _genreName;
	}

	@Override
	public String getSecondaryText()
	{
		return _artistName;
	}

	@Override
	public String getDescription()
	{
		return null;
	}

	@Override
	public String getRecordLabel()
	{
		return null;
	}

	@Override
	public String getReleaseDate()
	{
		return null;
	}

	@Override
	public boolean isInLibrary()
	{
		return true;
	}

	@Override
	public boolean isInfoDirty()
	{
		// Info counts as dirty until a name is set, by loadInfo or by setName elsewhere.
		return getName() == null;
	}

	@Override
	protected String getResultType()
	{
		return "album";
	}
}
