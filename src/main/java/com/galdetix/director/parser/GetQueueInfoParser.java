/*
 * Reads a queue-info response into the DirectorAudioQueue passed in the request's "queue"
 * metadata. Each song tag's id attribute is resolved against the audio library, with a new song
 * created and registered when the library lacks it, and the songs are collected into an index.
 * Closing the id tag binds the queue and sets its numeric id. At the end of parsing the index goes
 * to the queue, its info and fetching flags are cleared, and any update listener in the metadata
 * is notified.
 */
package com.galdetix.director.parser;

import com.galdetix.director.audio.AudioQueue;
import com.galdetix.director.audio.DirectorAudioLibrary;
import com.galdetix.director.audio.DirectorAudioQueue;
import com.galdetix.director.audio.DirectorSong;
import com.galdetix.director.audio.Song;
import com.galdetix.director.data.HashIndex;
import com.google.inject.Inject;
import com.google.inject.Provider;

import org.xmlpull.v1.XmlPullParser;

public class GetQueueInfoParser extends ResponseParser {
	/**
	 * Stays null until an id tag closes while the metadata holds a queue; without that,
	 * didEndParsing changes no queue at all.
	 */
	protected DirectorAudioQueue 	_audioQueue = null;
	protected HashIndex<String, Song> _songs = new HashIndex<String, Song>();
	@Inject protected Provider<DirectorSong> _songProvider;
	protected DirectorAudioLibrary _audioLibrary;
	
	@Override
	public void didEndParsing(XmlPullParser parser) {
		if (_audioQueue != null) {
			_audioQueue.setSongs(_songs);
			_audioQueue.setInfoDirty(false);
			_audioQueue.setGettingInfo(false);
			// listener check
			if (_requestCommand != null) {
				Object listener = _requestCommand.getMetaData("listener");
				if (listener instanceof AudioQueue.OnAudioQueueUpdateListener) {
					((AudioQueue.OnAudioQueueUpdateListener)listener).onAudioQueueUpdated(_audioQueue);
				}
			}
		} 
		super.didEndParsing(parser);
	}

	@Override
	public void didEndTag(String tag, XmlPullParser parser) {
		if(tag.equalsIgnoreCase("id")) {
			if (_requestCommand != null) {
				Object temp = _requestCommand.getMetaData("queue");
				if (temp != null && temp instanceof DirectorAudioQueue) {
					_audioQueue = (DirectorAudioQueue)temp;
                    if (_currentTextBuilder != null) { 
                        String queueIdStr = _currentTextBuilder.toString();
                        if (queueIdStr != null && queueIdStr.length() > 0) {
                            // Text such as "7" gives id 7; non-numeric text makes Integer.parseInt
                            // throw NumberFormatException, and empty text leaves the id unchanged.
                            _audioQueue.setId(Integer.parseInt(queueIdStr));
                        }
                    }
				}
			}
		} 
		super.didEndTag(tag, parser);
	}
	
	@Override
	public void didStartParsing(XmlPullParser parser) {
		super.didStartParsing(parser);
		// A fresh index for each parse keeps songs from an earlier response out of this one.
		_songs = new HashIndex<String, Song>();
		_songs.setAllowDuplicates(true);
		_audioLibrary  = (DirectorAudioLibrary)_requestCommand.getMetaData("audio-library");
		// Falls back to the current room's library when the request supplies none.
		if (_audioLibrary == null)
			_audioLibrary = (DirectorAudioLibrary)_director.getProject().getCurrentRoom().getAudioLibrary();
	}
	
	@Override
	public void didStartTag(String name, XmlPullParser parser) {
		super.didStartTag(name, parser);
		if(name.equalsIgnoreCase("id") || name.equalsIgnoreCase("name"))
		{
			// We just want the current text that is then acted on in "didEndTag"
			setParseCurrentTag(true);
		} else if (name.equalsIgnoreCase("song")) {
			// Grab the ID here in didStart:
			String id = parser.getAttributeValue(null, "id");
            // Make and populate a song object to add to the set here:
			DirectorSong song = null;
			if (_audioLibrary  != null) {
				song = (DirectorSong)_audioLibrary.getSongWithId(id, false, null);
			}
			// An unknown id gets a newly injected song that is also added to the library, so later
			// lookups of that id find it.
			if (song == null) {
				song = _songProvider.get();
				song.setId(id);	
				if (_audioLibrary  != null) {
					_audioLibrary.addSong(song);
				}
			}
			// Populate the set (no other action)
			_songs.put(song.getId(), song);
		}
	}
}
