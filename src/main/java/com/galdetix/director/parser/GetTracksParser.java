/*
 * Builds songs from a track-list response and merges them into an audio library. Each track start
 * tag makes a new song, and the closing tags of its child elements fill in its fields from the
 * collected text. The track's end tag merges the song into the library and passes the result to
 * any album in the request metadata. When parsing ends, the queue, album and detailed song named
 * in the metadata are marked as loaded, and a queue listener is notified.
 */
package com.galdetix.director.parser;

import com.galdetix.director.audio.AudioQueue;
import com.galdetix.director.audio.DirectorAlbum;
import com.galdetix.director.audio.DirectorAudioLibrary;
import com.galdetix.director.audio.DirectorAudioQueue;
import com.galdetix.director.audio.DirectorSong;
import com.galdetix.director.command.RoomCommand;
import com.galdetix.director.data.Room;
import com.google.inject.Inject;
import com.google.inject.Provider;

import org.xmlpull.v1.XmlPullParser;

public class GetTracksParser extends ResponseParser {
	/**
	 * The track being filled; it is null outside a track element, so field tags found there are
	 * ignored.
	 */
	private DirectorSong 	_currentSong;
	@Inject private Provider<DirectorSong> _songProvider;

	@Override
	public void didEndParsing(XmlPullParser parser) {
		DirectorAudioQueue queue = (DirectorAudioQueue)_requestCommand.getMetaData("queue");
		if (queue != null) {
			queue.setAreSongsDirty(false);
			queue.setGettingSongs(false);
			// listener check
			if (_requestCommand != null) {
				Object listener = _requestCommand.getMetaData("listener");
				if (listener instanceof AudioQueue.OnAudioQueueUpdateListener) {
					((AudioQueue.OnAudioQueueUpdateListener)listener).onAudioQueueUpdated(queue);
				}
			}
		} 
		DirectorAlbum album = (DirectorAlbum)_requestCommand.getMetaData("album");
		if (album != null) {
			album.setSongsDirty(false);
			album.setIsGettingSongs(false);
		}
		DirectorSong detailedSong = (DirectorSong)_requestCommand.getMetaData("song");
		if (detailedSong != null) {
			// Marks the one song whose details were requested as fetched.
			detailedSong.setHasRetrievedDetailedSong(true);
		}
		super.didEndParsing(parser);
	}

	@Override
	public void didEndTag(String tag, XmlPullParser parser) {
		// Both id and song_id write the same field, so whichever of them closes last wins.
		if(tag.equalsIgnoreCase("id") || tag.equalsIgnoreCase("song_id"))
		{
			if (_currentSong != null && _currentTextBuilder != null) {
				_currentSong.setId(_currentTextBuilder.toString());
			}
		}
		else if(tag.equalsIgnoreCase("name"))
		{
			if (_currentSong != null && _currentTextBuilder != null) {
				_currentSong.setName(_currentTextBuilder.toString());
			}
		}
		else if (tag.equalsIgnoreCase("album_id")) {
			if (_currentSong != null && _currentTextBuilder != null) {
				_currentSong.setAlbumId(_currentTextBuilder.toString());
			}
		}
		else if (tag.equalsIgnoreCase("track_id")) {
			if (_currentSong != null && _currentTextBuilder != null) {
				_currentSong.setTrackId(_currentTextBuilder.toString());
			}
		}
		else if(tag.equalsIgnoreCase("artist"))
		{
			if (_currentSong != null && _currentTextBuilder != null)
			{
				_currentSong.setArtistName(_currentTextBuilder.toString());
			}
		}
		else if(tag.equalsIgnoreCase("type"))
		{
			if (_currentSong != null && _currentTextBuilder != null)
			{
				_currentSong.setType(_currentTextBuilder.toString());
			}
		}
		else if(tag.equalsIgnoreCase("location"))
		{
			if (_currentSong != null && _currentTextBuilder != null)
			{
				_currentSong.setLocation(_currentTextBuilder.toString());
			}
 		}
		else if(tag.equalsIgnoreCase("sequence"))
		{
			if (_currentSong != null && _currentTextBuilder != null)
			{
				_currentSong.setSequence(_currentTextBuilder.toString());
			}
 		}
		else if(tag.equalsIgnoreCase("track"))
		{
			if (_currentSong != null)
			{
				DirectorAudioLibrary audioLibrary  = (DirectorAudioLibrary)_requestCommand.getMetaData("audio-library");
				// Without library metadata, a RoomCommand's location id picks the room whose
				// library is used; any other command gets no library, and the song is then not
				// merged.
				if (audioLibrary == null && _requestCommand instanceof RoomCommand) {
					Room room = _director.getProject().roomWithID(((RoomCommand)_requestCommand).getLocationID());
					if (room != null) {
						audioLibrary = (DirectorAudioLibrary)room.getAudioLibrary();
					}
				}
				DirectorSong librarySong = _currentSong;
				if (audioLibrary != null) {
					// If the library already holds this id, the existing object absorbs the parsed
					// values and is the one passed on, so other holders of it see the update. For
					// example, a track with id "12" that is already known updates the library's
					// song "12" instead of adding a copy.
					DirectorSong song = (DirectorSong)audioLibrary.getSongWithId(_currentSong.getId(), false, null);
					if (song == null) {
						audioLibrary.addSong(_currentSong);
					} else {
						song.absorb(_currentSong);
						librarySong = song;
					}
				}
				// An album's track list also goes to the album that asked for it.
				DirectorAlbum album = (DirectorAlbum)_requestCommand.getMetaData("album");
				if (album != null) {
					album.addSong(librarySong);
				}
			}
			// Cleared even when no song was built, so tags after this track cannot change it.
			_currentSong = null;
		} 
		super.didEndTag(tag, parser);
	}
	
	@Override
	public void didStartParsing(XmlPullParser parser) {
		super.didStartParsing(parser);
		_currentSong = null;
	}
	
	@Override
	public void didStartTag(String name, XmlPullParser parser) {
		super.didStartTag(name, parser);
		if (name.equalsIgnoreCase("track")) {
			_currentSong = _songProvider.get();
		}
		// Text is collected for every tag, not only for the song fields read in didEndTag.
		setParseCurrentTag(true);
	}
}
