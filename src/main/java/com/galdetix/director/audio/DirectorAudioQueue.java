/*
 * Holds one play queue of the digital audio player: its playback state, the rooms listening, and
 * its songs keyed by id. Control methods send commands to the player with the queue id first and
 * do not wait for replies. The two detail requests do expect a reply, carry this queue and a
 * notifier as metadata, and use getting flags so concurrent callers share one request. absorb
 * copies freshly parsed state into this long-lived instance, so its listeners and songs survive
 * updates.
 */
package com.galdetix.director.audio;

import com.galdetix.director.Control4;
import com.galdetix.director.Control4Director;
import com.galdetix.director.command.CommandFactory;
import com.galdetix.director.command.SendToDeviceCommand;
import com.galdetix.director.data.HashIndex;
import com.galdetix.util.StringUtil;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.Vector;

/**
 * A play queue of the digital audio player and the rooms listening to it. Its state comes from
 * the player's queue status (DirectorDigitalAudio); its songs from a queue info reply
 * (GetQueueInfoParser). Changes are commands to the player.
 */
public class DirectorAudioQueue implements AudioQueue
{
	/**
	 * Injected; while it is absent every command returns false.
	 */
	@Inject private Control4Director _director;

	/**
	 * Stays -1 until setId, so commands sent before then carry QUEUE_ID -1.
	 */
	private int _id = -1;
	private String _name;
	private QueueState _state = QueueState.unknownState;
	private String _currentSongID;
	private long _currentSongIndex;
	private int _currentSongSource;
	private String _nextSongID;
	private int _nextSongSource;
	private boolean _shuffle;
	private boolean _repeat;
	private final Vector<Integer> _roomIDs = new Vector<Integer>();
	/**
	 * Replaced whole by flushSongs and setSongs rather than edited, so a caller holding the old
	 * index keeps the old songs.
	 */
	private HashIndex<String, Song> _songs = new HashIndex<String, Song>();
	private volatile boolean _isInfoDirty = true;
	private volatile boolean _areSongsDirty = true;
	private volatile boolean _isGettingInfo = false;
	private volatile boolean _isGettingSongs = false;
	/**
	 * A reply never clears this list; listeners stay until removeListener and hear every later
	 * reply.
	 */
	private final ArrayList<OnAudioQueueUpdateListener> _listeners = new ArrayList<OnAudioQueueUpdateListener>();

	/**
	 * Tells every listener of the queue that a reply came in; a listener may remove itself.
	 */
	private final OnAudioQueueUpdateListener _notifier = new OnAudioQueueUpdateListener()
	{
		@Override
		public void onAudioQueueUpdated(AudioQueue queue)
		{
			ArrayList<OnAudioQueueUpdateListener> listeners;
			synchronized (_listeners)
			{
				// The copy taken under the lock lets a listener call removeListener from its
				// callback while the loop runs.
				listeners = new ArrayList<OnAudioQueueUpdateListener>(_listeners);
			}
			for (OnAudioQueueUpdateListener listener : listeners)
			{
				listener.onAudioQueueUpdated(queue);
			}
		}
	};

	/**
	 * Takes the state of a queue parsed anew; the songs stay.
	 */
	public void absorb(DirectorAudioQueue queue)
	{
		// Only position, state and rooms are copied; id, name, shuffle and repeat keep their own
		// values.
		_state = queue._state;
		_currentSongID = queue._currentSongID;
		_currentSongIndex = queue._currentSongIndex;
		_currentSongSource = queue._currentSongSource;
		_nextSongID = queue._nextSongID;
		_nextSongSource = queue._nextSongSource;
		synchronized (_roomIDs)
		{
			// Locking the Vector, which its own methods also lock on, makes clear and addAll a
			// single step for other users of the Vector.
			_roomIDs.clear();
			_roomIDs.addAll(queue._roomIDs);
		}
		// Info is marked dirty because the state changed; songs and their dirty flag are left
		// alone.
		_isInfoDirty = true;
	}

	private static String param(String name, String type, Object value)
	{
		// Unlike the album and song classes, values here pass through
		// StringUtil.addEncodedXMLCharacters before going into the element.
		return "<param><name>" + name + "</name><value type=\"" + type + "\"><static>"
				+ StringUtil.addEncodedXMLCharacters(String.valueOf(value))
				+ "</static></value></param>";
	}

	/**
	 * A command to the digital audio player about this queue; a reply type above 0 asks for a
	 * reply handed to this queue and its listeners.
	 */
	private boolean send(String command, String params, int responseType)
	{
		if (_director == null)
		{
			return false;
		}
		SendToDeviceCommand send = CommandFactory.SendToDeviceProvider.get();
		send.setDeviceOrRoomID(Control4.DigitalAudioPlayer_ID);
		send.setCommand(command);
		// QUEUE_ID always comes first, then the command's own parameters.
		send.setExtraParameters(param("QUEUE_ID", "INT", _id) + params);
		// A reply type of zero or less, as the control methods pass, sends async with no reply. A
		// positive type sends non-async and attaches the queue and _notifier for the reply.
		send.setAsync(responseType <= 0);
		if (responseType > 0)
		{
			send.setExpectsResponse(true);
			send.setResponseType(responseType);
			send.addMetaData("queue", this);
			send.addMetaData("listener", _notifier);
		}
		return _director.sendCommand(send);
	}

	@Override
	public boolean changeShuffle(boolean enabled, int roomId)
	{
		// Only the command is sent; the local shuffle flag changes only through setShuffle.
		return send("SET_SHUFFLE", param("ROOM_ID", "INT", roomId) + param("SHUFFLE", "BOOL", enabled ? 1 : 0), 0);
	}

	@Override
	public boolean changeRepeat(boolean enabled, int roomId)
	{
		return send("SET_REPEAT", param("ROOM_ID", "INT", roomId) + param("REPEAT", "BOOL", enabled ? 1 : 0), 0);
	}

	@Override
	public boolean clearQueue(int roomId)
	{
		return send("CLEAR_QUEUE", param("ROOM_ID", "INT", roomId), 0);
	}

	@Override
	public boolean goToSong(String songId, int source, int songsSource)
	{
		return send("GO_TO_SONG", param("SONG_ID", "STRING", songId) + param("SOURCE", "INT", source)
				+ param("SONGS_SOURCE", "INT", songsSource), 0);
	}

	@Override
	public boolean goToSongAt(int index, int songsSource)
	{
		return send("GO_TO_SONG_INDEX", param("INDEX", "INT", index) + param("SONGS_SOURCE", "INT", songsSource), 0);
	}

	@Override
	public boolean saveAsPlaylist(String name)
	{
		return send("SAVE_AS_PLAYLIST", param("NAME", "STRING", name), 0);
	}

	@Override
	public boolean getDetailedInfo(int roomId, OnAudioQueueUpdateListener listener)
	{
		// The listener joins even when a request is running, and then hears that request's reply.
		addListener(listener);
		if (_isGettingInfo)
		{
			return true;
		}
		// Set before the request goes out: its answer may clear it before the send returns.
		_isGettingInfo = true;
		if (!send("GET_QUEUE_INFO", param("ROOM_ID", "INT", roomId), Control4.GetQueueInfoResponseType))
		{
			// Reset only when the send fails. After a successful send, only setGettingInfo(false)
			// clears it, and until then calls just join.
			_isGettingInfo = false;
			return false;
		}
		return true;
	}

	@Override
	public boolean getDetailedSongs(int rowCount, OnAudioQueueUpdateListener listener)
	{
		addListener(listener);
		if (_isGettingSongs)
		{
			return true;
		}
		// Set before the request goes out: its answer may clear it before the send returns.
		_isGettingSongs = true;
		// rowCount goes out as COUNT, and the reply is expected as the same tracks reply type the
		// album and song requests use.
		if (!send("GET_QUEUE_TRACKS", param("COUNT", "INT", rowCount), Control4.GetTracksResponseType))
		{
			_isGettingSongs = false;
			return false;
		}
		return true;
	}

	@Override
	public Song currentSong()
	{
		// Null when no current id is known or that id is not in the loaded songs, e.g. before the
		// songs reply arrives.
		return _currentSongID != null ? _songs.get(_currentSongID) : null;
	}

	@Override
	public void addListener(OnAudioQueueUpdateListener listener)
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
	public void removeListener(OnAudioQueueUpdateListener listener)
	{
		synchronized (_listeners)
		{
			_listeners.remove(listener);
		}
	}

	@Override
	public void flushSongs()
	{
		// A new empty index, so numSongs and songAt show nothing until setSongs supplies the next
		// one.
		_songs = new HashIndex<String, Song>();
		_areSongsDirty = true;
	}

	@Override
	public String queueDescription()
	{
		// With no name, e.g. id 3 gives "Queue 3", and an unset id gives "Queue -1".
		return _name != null ? _name : "Queue " + _id;
	}

	@Override
	public int numSongs()
	{
		return _songs.size();
	}

	@Override
	public Song songAt(int index)
	{
		return _songs.elementAt(index);
	}

	public void setSongs(HashIndex<String, Song> songs)
	{
		// Takes the index by reference; the songs dirty flag changes only through
		// setAreSongsDirty.
		_songs = songs;
	}

	@Override
	public int getId()
	{
		return _id;
	}

	public void setId(int id)
	{
		_id = id;
	}

	@Override
	public String getName()
	{
		return _name;
	}

	public void setName(String name)
	{
		_name = name;
	}

	@Override
	public QueueState getState()
	{
		return _state;
	}

	public void setState(QueueState state)
	{
		_state = state;
	}

	@Override
	public Vector<Integer> getRoomIDs()
	{
		// Returns the live Vector, so later absorb and addRoomId changes show through the caller's
		// reference.
		return _roomIDs;
	}

	public void addRoomId(int roomId)
	{
		synchronized (_roomIDs)
		{
			// contains and add run under one lock, so two callers cannot both add the same id.
			if (!_roomIDs.contains(roomId))
			{
				_roomIDs.add(roomId);
			}
		}
	}

	@Override
	public String getCurrentSongID()
	{
		return _currentSongID;
	}

	public void setCurrentSongID(String songId)
	{
		_currentSongID = songId;
	}

	@Override
	public long getCurrentSongIndex()
	{
		return _currentSongIndex;
	}

	public void setCurrentSongIndex(long index)
	{
		_currentSongIndex = index;
	}

	@Override
	public int getCurrentSongSource()
	{
		return _currentSongSource;
	}

	public void setCurrentSongSource(int source)
	{
		_currentSongSource = source;
	}

	@Override
	public String getNextSongID()
	{
		return _nextSongID;
	}

	public void setNextSongID(String songId)
	{
		_nextSongID = songId;
	}

	@Override
	public int getNextSongSource()
	{
		return _nextSongSource;
	}

	public void setNextSoungSource(int source)
	{
		_nextSongSource = source;
	}

	@Override
	public boolean isShuffle()
	{
		return _shuffle;
	}

	public void setShuffle(boolean shuffle)
	{
		_shuffle = shuffle;
	}

	@Override
	public boolean isRepeat()
	{
		return _repeat;
	}

	public void setRepeat(boolean repeat)
	{
		_repeat = repeat;
	}

	@Override
	public boolean isInfoDirty()
	{
		return _isInfoDirty;
	}

	public void setInfoDirty(boolean isDirty)
	{
		_isInfoDirty = isDirty;
	}

	@Override
	public boolean areSongsDirty()
	{
		return _areSongsDirty;
	}

	public void setAreSongsDirty(boolean areDirty)
	{
		_areSongsDirty = areDirty;
	}

	@Override
	public boolean isGettingInfo()
	{
		return _isGettingInfo;
	}

	public void setGettingInfo(boolean isGetting)
	{
		_isGettingInfo = isGetting;
	}

	@Override
	public boolean isGettingSongs()
	{
		return _isGettingSongs;
	}

	public void setGettingSongs(boolean isGetting)
	{
		_isGettingSongs = isGetting;
	}
}
