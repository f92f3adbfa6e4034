/*
 * Reuses GetAlbumsParser's reading, but first adds each album with true as addAlbum's second
 * argument. The base class then adds it again with false. At the end it clears the library's dirty
 * and updating flags and calls onAllAlbumIdsRetrieved. It does not call the base end.
 */
package com.galdetix.director.parser;

import com.galdetix.director.audio.AudioLibrary;

import org.xmlpull.v1.XmlPullParser;

/**
 * Reads the library's album list, in the form GetAlbumsParser reads, into the albums list of the
 * request's audio library and tells the request's listener when all are in.
 */
public class GetAlbumIdsParser extends GetAlbumsParser
{
	@Override
	public void didEndTag(String tag, XmlPullParser parser) {
		// This must run before super.didEndTag, which sets _currentAlbum to null at the album end
		// tag.
		if (_currentAlbum != null && _audioLibrary != null && tag.equalsIgnoreCase("album")) {
			_audioLibrary.addAlbum(_currentAlbum, true);
		}
		super.didEndTag(tag, parser);
	}

	/** Ends as the whole list: the listener hears of all ids, not of a batch of details. */
	@Override
	public void didEndParsing(XmlPullParser parser) {
		if (_audioLibrary != null) {
			_audioLibrary.setAlbumsDirty(false);
			_audioLibrary.setIsUpdatingAlbums(false);
			Object listener = _requestCommand.getMetaData("listener");
			if (listener instanceof AudioLibrary.OnAlbumsUpdateListener) {
				((AudioLibrary.OnAlbumsUpdateListener) listener).onAllAlbumIdsRetrieved(_audioLibrary);
			}
		}
	}
}
