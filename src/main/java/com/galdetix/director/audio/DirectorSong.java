/*
 * Models a song of the current room's audio library with its album id, artist and track details.
 * Details come either from absorbing a freshly parsed song or from reading song_cache. Actions and
 * the details request go to the current room as XML-parameter commands. Concurrent detail requests
 * share one request through _isGettingDetailedSong, and setHasRetrievedDetailedSong ends it for
 * everyone waiting.
 */
package com.galdetix.director.audio;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.galdetix.director.Control4;
import com.galdetix.director.command.CommandFactory;
import com.galdetix.director.command.SendToDeviceCommand;
import com.galdetix.director.data.DirectorResult;
import com.galdetix.director.data.Room;

import java.util.ArrayList;

/**
 * A song of a room's audio library. Its details come from a tracks reply (GetTracksParser) or the
 * media database's song_cache; it is played by asking the current room to select it.
 */
public class DirectorSong extends DirectorResult implements Song
{
	private String _albumId;
	private String _artistName;
	private String _trackId;
	private String _location;
	private String _sequence;
	/**
	 * Nothing in this class sets it false, so isInLibrary always returns true here.
	 */
	private boolean _isInLibrary = true;
	private volatile boolean _isGettingDetailedSong = false;
	private volatile boolean _hasRetrievedDetailedSong = false;
	private final ArrayList<OnSongUpdateListener> _listeners = new ArrayList<OnSongUpdateListener>();

	public void absorb(DirectorSong song)
	{
		super.absorb(song);
		// Only non-null fields of the other song replace this one's, so a sparse reply keeps
		// values already known.
		_albumId = song._albumId != null ? song._albumId : _albumId;
		_artistName = song._artistName != null ? song._artistName : _artistName;
		_trackId = song._trackId != null ? song._trackId : _trackId;
		_location = song._location != null ? song._location : _location;
		_sequence = song._sequence != null ? song._sequence : _sequence;
	}

	/**
	 * Reads title, artist and album of the song from the media database; true when it is there.
	 */
	@Override
	public boolean loadInfo(SQLiteDatabase db)
	{
		if (db == null || getId() == null)
		{
			return false;
		}
		synchronized (db)
		{
			// Only title, artist and album id are read; track id, location and sequence keep what
			// they had.
			Cursor c = db.rawQuery("SELECT title, artist_name, album_id FROM song_cache WHERE song_id = ?", new String[]{getId()});
			try
			{
				if (!c.moveToFirst())
				{
					return false;
				}
				setName(c.getString(0));
				_artistName = c.getString(1);
				_albumId = c.getString(2);
				return true;
			}
			finally
			{
				c.close();
			}
		}
	}

	private boolean sendToCurrentRoom(String command, String params)
	{
		Room room = _director != null && _director.getProject() != null ? _director.getProject().getCurrentRoom() : null;
		if (room == null)
		{
			return false;
		}
		SendToDeviceCommand send = CommandFactory.SendToDeviceProvider.get();
		send.setAsync(true);
		send.setDeviceOrRoomID(room.getId());
		send.setCommand(command);
		// mediaid is the song id and type the song media type, followed by the action's own
		// parameters; values are inserted as given.
		send.setExtraParameters("<param><name>mediaid</name><value type=\"INT\"><static>" + getId() + "</static></value></param>"
				+ "<param><name>type</name><value type=\"STRING\"><static>" + Control4.songMediaType + "</static></value></param>" + params);
		return _director.sendCommand(send);
	}

	@Override
	public boolean play(boolean playNow)
	{
		return sendToCurrentRoom("SELECT_AUDIO_MEDIA", "<param><name>play_now</name><value type=\"BOOL\"><static>" + (playNow ? 1 : 0) + "</static></value></param>");
	}

	@Override
	public boolean playFromCD()
	{
		return sendToCurrentRoom("SELECT_AUDIO_MEDIA", "<param><name>storage</name><value type=\"INT\"><static>1</static></value></param>");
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

	/**
	 * Asks the current room for the song's details; GetTracksParser merges them into the
	 * library's song and calls setHasRetrievedDetailedSong, which tells the listener.
	 */
	@Override
	public boolean retrieveDetailedSong(OnSongUpdateListener listener)
	{
		// Registered before any check, so a caller joining mid-request, or one made with no room,
		// is told when a later setHasRetrievedDetailedSong runs.
		addSongUpdateListener(listener);
		Room room = _director != null && _director.getProject() != null ? _director.getProject().getCurrentRoom() : null;
		// Returns true while a request is already out, since the caller joins it, and false with
		// no current room; nothing is sent in either case.
		if (_isGettingDetailedSong || room == null)
		{
			return _isGettingDetailedSong;
		}
		_isGettingDetailedSong = true;
		SendToDeviceCommand command = CommandFactory.SendToDeviceProvider.get();
		command.setDeviceOrRoomID(room.getId());
		command.setCommand("GET_AUDIO_MEDIA");
		command.setExtraParameters("<param><name>type</name><value type=\"STRING\"><static>" + Control4.songMediaType + "</static></value></param>"
				+ "<param><name>category</name><value type=\"STRING\"><static>song</static></value></param>"
				+ "<param><name>filter</name><value type=\"STRING\"><static>" + getId() + "</static></value></param>");
		command.setExpectsResponse(true);
		command.setResponseType(Control4.GetTracksResponseType);
		command.addMetaData("song", this);
		// Through this metadata the reply finds this song and the room's library.
		command.addMetaData("audio-library", room.getAudioLibrary());
		// The flag was set before the send: the answer may clear it before the send returns.
		if (!_director.sendCommand(command))
		{
			// A failed send tells no listener, and they stay registered for the next request.
			_isGettingDetailedSong = false;
			return false;
		}
		return true;
	}

	public void setHasRetrievedDetailedSong(boolean hasRetrieved)
	{
		_hasRetrievedDetailedSong = hasRetrieved;
		// The getting flag is cleared whatever hasRetrieved is, so the next retrieveDetailedSong
		// sends again.
		_isGettingDetailedSong = false;
		ArrayList<OnSongUpdateListener> listeners;
		synchronized (_listeners)
		{
			listeners = new ArrayList<OnSongUpdateListener>(_listeners);
			// Listeners are dropped after this one call; anyone wanting a later result must
			// register again.
			_listeners.clear();
		}
		for (OnSongUpdateListener listener : listeners)
		{
			listener.onDetailedSongRetrieved(this);
		}
	}

	@Override
	public boolean hasRetrievedDetailedSong()
	{
		return _hasRetrievedDetailedSong;
	}

	@Override
	public boolean isGettingDetailedSong()
	{
		return _isGettingDetailedSong;
	}

	@Override
	public void addSongUpdateListener(OnSongUpdateListener listener)
	{
		synchronized (_listeners)
		{
			if (listener != null && !_listeners.contains(listener))
			{
				_listeners.add(listener);
			}
		}
	}

	/**
	 * A song is dirty while its details have not come in.
	 */
	@Override
	public boolean isDirty()
	{
		return !_hasRetrievedDetailedSong;
	}

	@Override
	public String getAlbumId()
	{
		return _albumId;
	}

	public void setAlbumId(String albumId)
	{
		_albumId = albumId;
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

	public void setTrackId(String trackId)
	{
		_trackId = trackId;
	}

	public void setLocation(String location)
	{
		_location = location;
	}

	public void setSequence(String sequence)
	{
		_sequence = sequence;
	}

	/**
	 * No reply gives a song's source; 0 stands for none known.
	 */
	@Override
	public int getSource()
	{
		return 0;
	}

	/**
	 * The position of the song on its album, from its track id.
	 */
	@Override
	public int getTrackIndex()
	{
		try
		{
			// The track id is parsed as a decimal int; e.g. "7" or "07" give 7, while null or "7a"
			// give 0.
			return Integer.parseInt(_trackId);
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}

	/**
	 * Null: the library's replies carry no length, so lists show the song on one line.
	 */
	@Override
	public String getPlaybackSecondsString()
	{
		return null;
	}

	@Override
	public boolean isInLibrary()
	{
		return _isInLibrary;
	}

	@Override
	public String getSecondaryText()
	{
		return _artistName;
	}

	@Override
	protected String getResultType()
	{
		return "song";
	}
}
