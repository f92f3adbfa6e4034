/*
 * Tracks the audio queues of a digital audio device from three controller variables: queue status,
 * room queue settings and queue info. onVariableChanged escapes ampersands in the variable's XML
 * value, picks one of three inner pull parsers by variable id and runs it. The status parser
 * merges each queue into the shared _audioQueues index through addAudioQueue, which also links the
 * queue to its rooms; queues missing from the message are then removed. The settings parser pushes
 * shuffle and repeat onto a room's current queue, and the info parser fills one queue's song list
 * from the audio library. getUpdatedInfo asks for status and settings, selectAudioQueue sends a
 * command to pick a queue in a room, and setDidAddSongsToPlay arms a one-shot selection on the
 * next queue info update.
 */
package com.galdetix.director.device;

import android.app.Application;

import com.galdetix.director.Control4Director;
import com.galdetix.director.audio.AudioQueue;
import com.galdetix.director.audio.DirectorAudioLibrary;
import com.galdetix.director.audio.DirectorAudioQueue;
import com.galdetix.director.audio.DirectorSong;
import com.galdetix.director.audio.Song;
import com.galdetix.director.command.Command;
import com.galdetix.director.command.CommandFactory;
import com.galdetix.director.command.SendToDeviceCommand;
import com.galdetix.director.data.DirectorRoom;
import com.galdetix.director.data.HashIndex;
import com.galdetix.director.data.Project;
import com.galdetix.director.data.Room;
import com.galdetix.director.data.Variable;
import com.galdetix.director.parser.ResponseParser;
import com.galdetix.util.BooleanUtil;
import com.galdetix.util.Ln;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class DirectorDigitalAudio extends DirectorDevice implements DigitalAudio, TransportDevice {

	private static final String TAG = "DirectorDigitalAudio";

	/**
	 * Variable ids that onVariableChanged compares against to choose a parser; getAllAudioQueues
	 * and getAllAudioQueuesShuffleAndRepeat request the first two.
	 */
	private static final int ROOM_QUEUE_SETTINGS = 1003;
	private static final int QUEUE_STATUS_V2 = 1006;
	private static final int QUEUE_INFO_V2 = 1007;

	/**
	 * Queues keyed by queue id and also read by position through audioQueueAt. It stays null until
	 * the first addAudioQueue call, and every reader treats null as empty.
	 */
	private HashIndex<Integer, DirectorAudioQueue> _audioQueues;

	/**
	 * Builds a fresh queue for each queue element, fills it from the nested tags, and on close
	 * merges it into the known queue with the same id or adds it. Every queue seen is recorded in
	 * _audioQueuesParsed so onVariableChanged can drop the ones the message leaves out.
	 * _isParsingRoomIDs tells an id inside rooms (a room id) apart from the queue's own id.
	 */
	protected class AudioQueueStatusParser extends ResponseParser {
		protected boolean _isParsingRoomIDs;
		protected DirectorAudioQueue _currentAudioQueue;
		protected HashIndex<Integer, DirectorAudioQueue> _audioQueuesParsed;

		public HashIndex<Integer, DirectorAudioQueue> getAudioQueuesParsed() {
			return _audioQueuesParsed;
		}

		public AudioQueueStatusParser() {
			_isParsingRoomIDs = false;
		}

		@Override
		public void parse(XmlPullParser xml) throws IOException {
			if (_currentTextBuilder == null) {
				_currentTextBuilder = new StringBuilder();
			} else {
				_currentTextBuilder.setLength(0);
			}
			_parseCurrentTagText = false;
			didStartParsing(xml);
			try {
				for (int eventType = xml.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = xml.next()) {
					if (eventType == XmlPullParser.START_TAG) {
						didStartTag(xml.getName(), xml);
					} else if (eventType == XmlPullParser.END_TAG) {
						String tagName = xml.getName();
						didEndTag(tagName, xml);
						// stop once the queue status block is closed
						if (tagName.equalsIgnoreCase("c4soap") || tagName.equalsIgnoreCase("queues")) {
							break;
						}
					} else if (eventType == XmlPullParser.TEXT) {
						didFindText(xml);
					}
				}
			} catch (XmlPullParserException e) {
				Ln.e(TAG, e);
			}
			didEndParsing(xml);
		}

		@Override
		public void didStartParsing(XmlPullParser xml) {
			super.didStartParsing(xml);
			// set the _parseCurrentTagText to true since we are interested in the text from all these tags
			setParseCurrentTag(true);
			_isParsingRoomIDs = false;
			_currentAudioQueue = null;
			_audioQueuesParsed = new HashIndex<Integer, DirectorAudioQueue>();
		}

		@Override
		public void didStartTag(String tagName, XmlPullParser xml) {
			super.didStartTag(tagName, xml);
			setParseCurrentTag(true);
			if (tagName.equalsIgnoreCase("queue")) {
				// Tags met before the first queue element find _currentAudioQueue null and are
				// dropped; each queue element starts from a new provider-made object.
				_currentAudioQueue = _audioQueueProvider.get();
			} else if (tagName.equalsIgnoreCase("rooms")) {
				_isParsingRoomIDs = true;
			} else if (tagName.equalsIgnoreCase("song")) {
				String songId = xml.getAttributeValue(null, "id");
				String sourceAsString = xml.getAttributeValue(null, "source");
				// The source stays -1 when the attribute is missing or empty. Non-numeric text
				// throws NumberFormatException, which neither this parse nor onVariableChanged
				// catches.
				int source = -1;
				if (sourceAsString != null && sourceAsString.length() > 0) {
					source = Integer.parseInt(sourceAsString);
				}
				if (_currentAudioQueue != null) {
					_currentAudioQueue.setCurrentSongID(songId);
					_currentAudioQueue.setCurrentSongSource(source);
				}
			} else if (tagName.equalsIgnoreCase("next")) {
				String songId = xml.getAttributeValue(null, "id");
				xml.getAttributeValue(null, "station_id");
				String sourceAsString = xml.getAttributeValue(null, "source");
				int source = -1;
				if (sourceAsString != null && sourceAsString.length() > 0) {
					source = Integer.parseInt(sourceAsString);
				}
				if (_currentAudioQueue != null) {
					_currentAudioQueue.setNextSongID(songId);
					_currentAudioQueue.setNextSoungSource(source);
				}
			}
		}

		@Override
		public void didEndTag(String tagName, XmlPullParser xml) {
			if (tagName.equalsIgnoreCase("queue")) {
				if (_currentAudioQueue != null) {
					// The id must already have come from the queue's own id tag. When a queue with
					// that id exists it absorbs the parsed values and the existing instance is
					// kept, so rooms and callers holding it see the update instead of a
					// replacement.
					DirectorAudioQueue audioQueue = (DirectorAudioQueue) audioQueueWithID(_currentAudioQueue.getId());
					if (audioQueue != null) {
						audioQueue.absorb(_currentAudioQueue);
						_currentAudioQueue = audioQueue;
					} else {
						// addAudioQueue also registers the queue with every room id gathered from
						// its rooms block.
						addAudioQueue(_currentAudioQueue);
					}
					_audioQueuesParsed.put(_currentAudioQueue.getId(), _currentAudioQueue);
					_currentAudioQueue = null;
				}
			} else if (tagName.equalsIgnoreCase("rooms")) {
				_isParsingRoomIDs = false;
			} else if (tagName.equalsIgnoreCase("id")) {
				if (_currentTextBuilder != null) {
					String text = _currentTextBuilder.toString();
					if (text != null && text.length() > 0) {
						int roomID = Integer.parseInt(text);
						if (_isParsingRoomIDs) {
							if (_currentAudioQueue != null) {
								_currentAudioQueue.addRoomId(roomID);
							}
						} else {
							if (_currentAudioQueue != null) {
								_currentAudioQueue.setId(roomID);
							}
						}
					}
				}
			} else if (tagName.equalsIgnoreCase("name")) {
				if (_currentTextBuilder != null) {
					if (_currentAudioQueue != null) {
						_currentAudioQueue.setName(_currentTextBuilder.toString());
					}
				}
			} else if (tagName.equalsIgnoreCase("state")) {
				if (_currentTextBuilder != null && _currentAudioQueue != null) {
					String stateAsString = _currentTextBuilder.toString();
					// Matching ignores case: Play maps to playing, Pause or Paused to paused, Stop
					// or Stopped to stopped, and any other text, including empty, to unknown.
					AudioQueue.QueueState state = AudioQueue.QueueState.unknownState;
					if (stateAsString != null) {
						if (stateAsString.equalsIgnoreCase("Play")) {
							state = AudioQueue.QueueState.playState;
						} else if (stateAsString.equalsIgnoreCase("Pause") || stateAsString.equalsIgnoreCase("Paused")) {
							state = AudioQueue.QueueState.pausedState;
						} else if (stateAsString.equalsIgnoreCase("Stop") || stateAsString.equalsIgnoreCase("Stopped")) {
							state = AudioQueue.QueueState.stoppedState;
						}
					}
					_currentAudioQueue.setState(state);
				}
			} else if (tagName.equalsIgnoreCase("index")) {
				if (_currentTextBuilder != null && _currentAudioQueue != null) {
					String indexString = _currentTextBuilder.toString();
					// Empty index text leaves the queue's earlier index in place; the value is
					// parsed as a long.
					if (indexString != null && indexString.length() > 0) {
						_currentAudioQueue.setCurrentSongIndex(Long.parseLong(indexString));
					}

				}
			}
			// The base class runs last, after the text gathered for this tag has been read.
			super.didEndTag(tagName, xml);
		}

	}

	/**
	 * Reads roomid, shuffle and repeat inside each room_info block and applies them when that
	 * block closes. The three fields are not reset between blocks, so a room_info without its own
	 * shuffle or repeat tag uses the value left by the block before it.
	 */
	protected class RoomQueueSettingsParser extends ResponseParser {
		protected boolean _currentShuffle;
		protected boolean _currentRepeat;
		protected int _currentRoomId;

		@Override
		public void parse(XmlPullParser xml) throws IOException {
			if (_currentTextBuilder == null) {
				_currentTextBuilder = new StringBuilder();
			} else {
				_currentTextBuilder.setLength(0);
			}
			_parseCurrentTagText = false;
			didStartParsing(xml);
			try {
				for (int eventType = xml.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = xml.next()) {
					if (eventType == XmlPullParser.START_TAG) {
						didStartTag(xml.getName(), xml);
					} else if (eventType == XmlPullParser.END_TAG) {
						String tagName = xml.getName();
						didEndTag(tagName, xml);
						// stop once the room queue settings block is closed
						if (tagName.equalsIgnoreCase("c4soap") || tagName.equalsIgnoreCase("room_queue_settings")) {
							break;
						}
					} else if (eventType == XmlPullParser.TEXT) {
						didFindText(xml);
					}
				}
			} catch (XmlPullParserException e) {
				Ln.e(TAG, e);
			}
			didEndParsing(xml);
		}

		@Override
		public void didStartParsing(XmlPullParser xml) {
			super.didStartParsing(xml);
			// set the _parseCurrentTagText to true since we are interested in the text from all these tags
			setParseCurrentTag(true);
			_currentRoomId = -1;
			_currentRepeat = false;
			_currentShuffle = false;
		}

		@Override
		public void didStartTag(String tagName, XmlPullParser xml) {
			super.didStartTag(tagName, xml);
			// Text is gathered only for the three tags this parser reads.
			if (tagName.equalsIgnoreCase("roomid") || tagName.equalsIgnoreCase("shuffle") || tagName.equalsIgnoreCase("repeat")) {
				setParseCurrentTag(true);
			}
		}

		@Override
		public void didEndTag(String tagName, XmlPullParser xml) {
			if (tagName.equalsIgnoreCase("roomid")) {
				// Reset first so that empty text leaves -1, which the positive-id check on
				// room_info then skips.
				_currentRoomId = -1;
				if (_currentTextBuilder != null) {
					String roomIdAsString = _currentTextBuilder.toString();
					if (roomIdAsString != null && roomIdAsString.length() > 0) {
						_currentRoomId = Integer.parseInt(roomIdAsString);
					}
				}
			} else if (tagName.equalsIgnoreCase("shuffle")) {
				String shuffleAsString = null;
				if (_currentTextBuilder != null) {
					shuffleAsString = _currentTextBuilder.toString();
					if (shuffleAsString != null && shuffleAsString.length() > 0) {
						// Missing or empty text means false; otherwise BooleanUtil decides the
						// value.
						_currentShuffle = BooleanUtil.parseBoolean(shuffleAsString);
					} else {
						_currentShuffle = false;
					}
				} else {
					_currentShuffle = false;
				}
			} else if (tagName.equalsIgnoreCase("repeat")) {
				String repeatAsString = null;
				if (_currentTextBuilder != null) {
					repeatAsString = _currentTextBuilder.toString();
					if (repeatAsString != null && repeatAsString.length() > 0) {
						_currentRepeat = BooleanUtil.parseBoolean(repeatAsString);
					} else {
						_currentRepeat = false;
					}
				} else {
					_currentRepeat = false;
				}
			} else if (tagName.equalsIgnoreCase("room_info")) {
				// Settings land only on a positive room id whose room exists and currently has a
				// queue; any other case is skipped.
				if (_currentRoomId > 0) {
					Room currentRoom = DirectorDigitalAudio.this._director.getProject().roomWithID(_currentRoomId);
					if (currentRoom != null) {
						DirectorAudioQueue audioQueue = (DirectorAudioQueue) currentRoom.getCurrentAudioQueue();
						if (audioQueue != null) {
							audioQueue.setShuffle(_currentShuffle);
							audioQueue.setRepeat(_currentRepeat);
						}
					}
				}
			}
			super.didEndTag(tagName, xml);
		}

		/**
		 * Only the room id parsed last is told, with 8, that its media info changed, even when the
		 * message held several rooms.
		 */
		@Override
		public void didEndParsing(XmlPullParser xml) {
			// notify the parsed room that its queue settings changed
			DirectorRoom room = (DirectorRoom) DirectorDigitalAudio.this._director.getProject().roomWithID(_currentRoomId);
			if (room != null) {
				room.onRoomMediaInfoChanged(8);
			}
			super.didEndParsing(xml);

		}
	}

	/**
	 * Reads one queue's id and the songs listed for it, then replaces that queue's song list when
	 * parsing ends. Song objects are shared with the audio library so the same id maps to the same
	 * object.
	 */
	protected class AudioQueueInfoParser extends ResponseParser {
		protected DirectorAudioQueue _currentAudioQueue;
		protected HashIndex<String, Song> _songsParsed;
		protected DirectorAudioLibrary _audioLibrary;

		@Override
		public void parse(XmlPullParser xml) throws IOException {
			if (_currentTextBuilder == null) {
				_currentTextBuilder = new StringBuilder();
			} else {
				_currentTextBuilder.setLength(0);
			}
			_parseCurrentTagText = false;
			didStartParsing(xml);
			try {
				for (int eventType = xml.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = xml.next()) {
					if (eventType == XmlPullParser.START_TAG) {
						didStartTag(xml.getName(), xml);
					} else if (eventType == XmlPullParser.END_TAG) {
						String tagName = xml.getName();
						didEndTag(tagName, xml);
						// stop once the queue info block is closed
						if (tagName.equalsIgnoreCase("c4soap") || tagName.equalsIgnoreCase("info")) {
							break;
						}
					} else if (eventType == XmlPullParser.TEXT) {
						didFindText(xml);
					}
				}
			} catch (XmlPullParserException e) {
				Ln.e(TAG, e);
			}
			didEndParsing(xml);
		}

		@Override
		public void didStartParsing(XmlPullParser xml) {
			super.didStartParsing(xml);
			// set the _parseCurrentTagText to true since we are interested in the text from all these tags
			setParseCurrentTag(true);
			_currentAudioQueue = null;
			_songsParsed = new HashIndex<String, Song>();
			// Duplicates are enabled so the same song id can appear more than once in one queue.
			_songsParsed.setAllowDuplicates(true);
			// The library comes from the request's audio-library metadata when there is a request
			// command, and falls back to the current room's library.
			if (_requestCommand != null) {
				_audioLibrary = (DirectorAudioLibrary) _requestCommand.getMetaData("audio-library");
			}
			if (_audioLibrary == null) {
				_audioLibrary = (DirectorAudioLibrary) _director.getProject().getCurrentRoom().getAudioLibrary();
			}
		}

		@Override
		public void didStartTag(String tagName, XmlPullParser xml) {
			super.didStartTag(tagName, xml);
			// Text is gathered only for id and name; the song id is read from its attribute
			// instead.
			if (tagName.equalsIgnoreCase("id") || tagName.equalsIgnoreCase("name")) {
				setParseCurrentTag(true);
			} else if (tagName.equalsIgnoreCase("song")) {
				String songId = xml.getAttributeValue(null, "id");
				DirectorSong audioSong = null;
				if (_audioLibrary != null) {
					// Known songs are reused from the library. An unknown ID gets a new song
					// holding only its ID, and that song is added to the library if there is one.
					audioSong = (DirectorSong) _audioLibrary.getSongWithId(songId, false, null);
				}
				if (audioSong == null) {
					audioSong = _songProvider.get();
					audioSong.setId(songId);
					if (_audioLibrary != null) _audioLibrary.addSong(audioSong);
				}
				// Makes sure the put below has an index even if this runs without didStartParsing
				// having set one.
				if (_songsParsed == null) {
					_songsParsed = new HashIndex<String, Song>();
				}
				_songsParsed.put(audioSong.getId(), audioSong);
			}
		}

		@Override
		public void didEndTag(String tagName, XmlPullParser xml) {
			// Each non-empty id picks the current queue and creates and registers one when the id
			// is unknown, so the last id in the document decides which queue receives the songs.
			if (tagName.equalsIgnoreCase("id")) {
				if (_currentTextBuilder != null) {
					String text = _currentTextBuilder.toString();
					if (text != null && text.length() > 0) {
						int queueId = Integer.parseInt(text);
						DirectorAudioQueue audioQueue = (DirectorAudioQueue) audioQueueWithID(queueId);
						if (audioQueue == null) {
							audioQueue = _audioQueueProvider.get();
							audioQueue.setId(queueId);
							addAudioQueue(audioQueue);
						}
						_currentAudioQueue = audioQueue;
					}
				}
			}
			super.didEndTag(tagName, xml);
		}

		/**
		 * When no id was parsed nothing changes; otherwise the queue's songs are replaced and its
		 * dirty and getting-info flags are cleared.
		 */
		@Override
		public void didEndParsing(XmlPullParser xml) {
			super.didEndParsing(xml);
			if (_currentAudioQueue != null) {

				_currentAudioQueue.setSongs(_songsParsed);
				_currentAudioQueue.setInfoDirty(false);
				_currentAudioQueue.setGettingInfo(false);
			}
		}

		public DirectorAudioQueue getAudioQueue() {
			return _currentAudioQueue;
		}

		public HashIndex<String, Song> getSongsParsed() {
			return _songsParsed;
		}
	}

	/**
	 * Skip back, play/pause and skip forward, in that order.
	 */
	@Override
	public ArrayList<String> getDefaultDashboardTransports() {

		ArrayList<String> transportArray = new ArrayList<String>();
		transportArray.add("SKIP_REV");
		transportArray.add("PLAY_PAUSE");
		transportArray.add("SKIP_FWD");
		return transportArray;

	}

	/**
	 * True means the next audio queue info update will select the parsed audio queue in the current room.
	 */
	private boolean _didAddSongsToPlay;

	/**
	 * Injected providers used by the parsers to create queues and songs.
	 */
	@Inject
	private Application _context;
	@Inject
	protected Provider<DirectorSong> _songProvider;
	@Inject
	protected Provider<DirectorAudioQueue> _audioQueueProvider;

	/**
	 * No queue index is built here; addAudioQueue creates it when first needed.
	 */
	public DirectorDigitalAudio() {
		super();

		_didAddSongsToPlay = false;
	}

	/**
	 * The index is created before the null check, so even a null queue leaves an empty index.
	 * Putting by id replaces an entry with the same id, and then the queue id is added to each
	 * listed room that the project knows; for example, queue 5 with rooms 3 and 4 is added to
	 * rooms 3 and 4.
	 */
	public void addAudioQueue(DirectorAudioQueue audioQueue) {
		Project project;

		if (_audioQueues == null) {
			_audioQueues = new HashIndex<Integer, DirectorAudioQueue>();
		}

		if (audioQueue == null) {
			return;
		}

		_audioQueues.put(audioQueue.getId(), audioQueue);

		project = _director.getProject();
		Vector<Integer> roomIDs = audioQueue.getRoomIDs();
		if (roomIDs != null) {
			int count = roomIDs.size();
			for (int i = 0; i < count; i++) {
				DirectorRoom room = (DirectorRoom) project.roomWithID(roomIDs.elementAt(i));
				if (room != null) {
					room.addAudioQueue(audioQueue.getId());
				}
			}
		}

	}

	/**
	 * Positional access into the index; returns null when no queue was ever added.
	 */
	public AudioQueue audioQueueAt(int i) {
		if (_audioQueues != null) {
			return _audioQueues.elementAt(i);
		} else {
			return null;
		}
	}

	public AudioQueue audioQueueWithID(int queueId) {

		if (_audioQueues != null) {
			return _audioQueues.get(queueId);
		} else {
			return null;
		}
	}

	public boolean didAddSongsToPlay() {
		return _didAddSongsToPlay;
	};

	/**
	 * Returns false without a director; otherwise returns what getVariable reports for the queue
	 * status variable, whose value onVariableChanged parses.
	 */
	public boolean getAllAudioQueues() {
		if (_director == null) {
			return false;
		}

		return getVariable(QUEUE_STATUS_V2);
	}

	/**
	 * Same as getAllAudioQueues but for the room queue settings variable.
	 */
	public boolean getAllAudioQueuesShuffleAndRepeat() {
		if (_director == null) {
			return false;
		}

		return getVariable(ROOM_QUEUE_SETTINGS);
	}

	@Override
	public DeviceType getDeviceType() {
		return Device.DeviceType.digitalAudioDeviceType;
	}

	/**
	 * Refreshes the base device first, then requests queue status and room queue settings in that
	 * order.
	 */
	public void getUpdatedInfo() {
		super.getUpdatedInfo();
		getAllAudioQueues();
		getAllAudioQueuesShuffleAndRepeat();
	}

	public int numAudioQueues() {
		if (_audioQueues != null) {
			return _audioQueues.size();
		} else {
			return 0;
		}
	}

	@Override
	public void onVariableChanged(Variable variable, boolean isSubscribed) {
		if (variable == null) {
			return;
		}
		int id = variable.getId();
		// Bare ampersands in names would stop the pull parser, so every "&" is escaped first. Text
		// that already holds an entity is escaped again, so "&amp;" becomes "&amp;amp;" and parses
		// back as "&amp;". getValue() must not be null here.
		String valueAsString = variable.getValue().replaceAll("&", "&amp;");

		// The status parser merges the queues it reads; afterwards the known queues are checked
		// against the parsed set.
		if (id == QUEUE_STATUS_V2) {
			// queue status
			AudioQueueStatusParser audioQueueStatusParser = new AudioQueueStatusParser();
			// grab the instance of the director into the parser
			audioQueueStatusParser.setDirector(_director);
			XmlPullParserFactory factory;
			try {
				factory = XmlPullParserFactory.newInstance();
				XmlPullParser xpp = factory.newPullParser();
				xpp.setInput(new StringReader(valueAsString));
				audioQueueStatusParser.parse(xpp);
			} catch (XmlPullParserException e) {
				Ln.e(TAG, e);
			} catch (IOException e) {
				Ln.e(TAG, e);
			}
			// now compare our current audio queues with the queues from the messages and remove any that are not in the message
			HashIndex<Integer, DirectorAudioQueue> audioQueuesParsed;
			audioQueuesParsed = audioQueueStatusParser.getAudioQueuesParsed();
			AudioQueue audioQueue;
			// Walks from the end so that removing one entry does not shift the entries still to be
			// visited. For example, with queues 1, 2 and 3 known and a message listing 1 and 3,
			// only queue 2 is removed. If parsing stopped early, queues after that point are
			// removed too.
			int count = numAudioQueues();
			for (int i = count - 1; i >= 0; i--) {
				audioQueue = audioQueueAt(i);
				if (audioQueue != null) {
					if (audioQueuesParsed == null || audioQueuesParsed.get(audioQueue.getId()) == null) {
						removeAudioQueue(audioQueue.getId());
					}
				}
			}
		} else if (id == ROOM_QUEUE_SETTINGS) {
			// room queue settings
			RoomQueueSettingsParser roomQueueSettingsParser = new RoomQueueSettingsParser();
			// grab the instance of the director into the parser
			roomQueueSettingsParser.setDirector(_director);
			XmlPullParserFactory factory;
			try {
				factory = XmlPullParserFactory.newInstance();
				XmlPullParser xpp = factory.newPullParser();
				xpp.setInput(new StringReader(valueAsString));
				roomQueueSettingsParser.parse(xpp);
			} catch (XmlPullParserException e) {
				Ln.e(TAG, e);
			} catch (IOException e) {
				Ln.e(TAG, e);
			}

		} else if (id == QUEUE_INFO_V2) {
			// queue info
			AudioQueueInfoParser audioQueueInfoParser = new AudioQueueInfoParser();
			// grab the instance of the director into the parser
			audioQueueInfoParser.setDirector(_director);
			XmlPullParserFactory factory;
			try {
				factory = XmlPullParserFactory.newInstance();
				XmlPullParser xpp = factory.newPullParser();
				xpp.setInput(new StringReader(valueAsString));
				audioQueueInfoParser.parse(xpp);
			} catch (XmlPullParserException e) {
				Ln.e(TAG, e);
			} catch (IOException e) {
				Ln.e(TAG, e);
			}
			// songs were just added to play, so select the parsed queue in the current room
			if (_didAddSongsToPlay) {
				AudioQueue audioQueue = audioQueueInfoParser.getAudioQueue();
				if (audioQueue != null) {
					Project defaultProject = _director.getProject();
					selectAudioQueue(audioQueue.getId(), defaultProject.getCurrentRoomId());
				}
				_didAddSongsToPlay = false;
			}
		}
		// The listener and the current room are told of every non-null variable, whatever its id,
		// and the room receives 9.
		if (_onUpdateListener != null) {
			_onUpdateListener.onDeviceUpdated(this);
		}
		Control4Director director = _director;
		if (director != null) {
			Project project = director.getProject();
			if (project != null) {
				DirectorRoom directorRoom = (DirectorRoom) project.getCurrentRoom();
				if (directorRoom != null) {
					directorRoom.onRoomMediaInfoChanged(9);
				}
			}

		}
	}

	/**
	 * Does nothing when the id is unknown. Otherwise the queue is first unlinked from every room
	 * it lists, while its room ids are still at hand, and then removed from the index.
	 */
	public void removeAudioQueue(int audioQueueId) {
		Project project;

		if (_audioQueues == null) {
			return;
		}

		AudioQueue audioQueue = audioQueueWithID(audioQueueId);
		if (audioQueue == null)
			return;

		project = _director.getProject();
		Vector<Integer> roomIDs = audioQueue.getRoomIDs();
		if (roomIDs != null) {
			int count = roomIDs.size();
			for (int i = 0; i < count; i++) {
				DirectorRoom room = (DirectorRoom) project.roomWithID(roomIDs.elementAt(i));
				if (room != null) {
					room.removeAudioQueue(audioQueueId);
				}
			}
		}

		_audioQueues.remove(audioQueueId);
	}

	/**
	 * Sends SELECT_AUDIO_DEVICE asynchronously to the given room, with parameters naming this
	 * device's id, the queue id and the listen device group. Returns false without a director;
	 * otherwise returns the result of sendCommand.
	 */
	public boolean selectAudioQueue(int queueID, int roomID) {
		if (_director == null) {
			return false;
		}

		StringBuilder params = new StringBuilder("<param><name>deviceid</name><value type=\"INTEGER\"><static>").append(getId()).append(
				"</static></value></param><param><name>queueid</name><value type=\"INTEGER\"><static>").append(queueID).append(
				"</static></value></param><param><name>devicegroup</name><value type=\"STRING\"><static>listen</static></value></param>");

		SendToDeviceCommand command = CommandFactory.SendToDeviceProvider.get();
		command.setCommand("SELECT_AUDIO_DEVICE");
		command.setAsync(true);
		command.setDeviceOrRoomID(roomID);
		command.setExtraParameters(params.toString());
		return _director.sendCommand(command);
	}

	/**
	 * Set before adding songs so that the next queue info update selects that queue in the current
	 * room.
	 */
	public void setDidAddSongsToPlay(boolean enabled) {
		_didAddSongsToPlay = enabled;
	}

	public boolean unRegisterForEvents() {
		return super.unRegisterForEvents();
	}

	/**
	 * Icon resource name used when no other icon is set.
	 */
	@Override
	public String getDefaultDisplayIconName() {
		return "listen_btnico_digitalaudio";
	}
}
