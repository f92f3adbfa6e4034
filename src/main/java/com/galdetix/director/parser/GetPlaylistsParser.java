/*
 * Creates a DirectorPlaylist from the director's provider at each playlist start tag, sets its id
 * and name from child text, and adds it to the request's audio library at its end tag. The end
 * clears the library's dirty and updating flags and calls onAllPlaylistsRetrieved on a matching
 * listener.
 */
package com.galdetix.director.parser;

import com.galdetix.director.audio.AudioLibrary;
import com.galdetix.director.audio.DirectorAudioLibrary;
import com.galdetix.director.audio.DirectorPlaylist;

import org.xmlpull.v1.XmlPullParser;

/**
 * Reads a playlist list, &lt;playlist&gt;&lt;id/&gt;&lt;name/&gt;&lt;/playlist&gt;..., into the audio library of
 * the request and tells the request's listener when done.
 */
public class GetPlaylistsParser extends ResponseParser
{
	private DirectorPlaylist _currentPlaylist;

	@Override
	public void didStartTag(String tag, XmlPullParser parser) {
		super.didStartTag(tag, parser);
		if (tag.equalsIgnoreCase("playlist")) {
			_currentPlaylist = _director._playlistProvider.get();
		}
		setParseCurrentTag(true);
	}

	@Override
	public void didEndTag(String tag, XmlPullParser parser) {
		// Tags outside a playlist are ignored, because _currentPlaylist is null between playlists.
		if (_currentPlaylist != null) {
			if (tag.equalsIgnoreCase("id")) {
				_currentPlaylist.setId(getCurrentText());
			} else if (tag.equalsIgnoreCase("name")) {
				_currentPlaylist.setName(getCurrentText());
			} else if (tag.equalsIgnoreCase("playlist")) {
				// The library is looked up at each playlist end, so with none in the request the
				// playlist is dropped silently.
				DirectorAudioLibrary library = (DirectorAudioLibrary) _requestCommand.getMetaData("audio-library");
				if (library != null) {
					library.addPlaylist(_currentPlaylist);
				}
				_currentPlaylist = null;
			}
		}
		super.didEndTag(tag, parser);
	}

	@Override
	public void didEndParsing(XmlPullParser parser) {
		DirectorAudioLibrary library = (DirectorAudioLibrary) _requestCommand.getMetaData("audio-library");
		if (library != null) {
			library.setIsPlaylistsDirty(false);
			library.setIsUpdatingPlaylists(false);
			Object listener = _requestCommand.getMetaData("listener");
			if (listener instanceof AudioLibrary.OnPlaylistsUpdateListener) {
				((AudioLibrary.OnPlaylistsUpdateListener) listener).onAllPlaylistsRetrieved(library);
			}
		}
		super.didEndParsing(parser);
	}
}
