/*
 * Parses album elements into DirectorAlbum objects from the director's album provider. Each
 * finished album goes into a per-parse list. When the request carries an audio library, the album
 * is also added there and its retrieving flag is cleared. didStartParsing must run first: it reads
 * the library from the request metadata and creates the list that didEndTag appends to. At the
 * end, the listener in the metadata receives the library and this parse's albums.
 */
package com.galdetix.director.parser;

import com.galdetix.director.audio.Album;
import com.galdetix.director.audio.AudioLibrary;
import com.galdetix.director.audio.DirectorAlbum;
import com.galdetix.director.audio.DirectorAudioLibrary;

import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;

/**
 * Reads an album list, &lt;album&gt;&lt;id/&gt;&lt;name/&gt;&lt;artist/&gt;&lt;img/&gt;&lt;/album&gt;..., into the audio library
 * of the request and tells the request's listener. Subclasses that link albums elsewhere clear
 * _audioLibrary in didStartParsing.
 */
public class GetAlbumsParser extends ResponseParser
{
	protected DirectorAlbum _currentAlbum;
	protected DirectorAudioLibrary _audioLibrary;
	/**
	 * Fresh for each parse, so the listener gets only the albums of this response.
	 */
	private Vector<Album> _albums;

	@Override
	public void didStartParsing(XmlPullParser parser) {
		super.didStartParsing(parser);
		_audioLibrary = (DirectorAudioLibrary) _requestCommand.getMetaData("audio-library");
		_albums = new Vector<Album>();
	}

	@Override
	public void didStartTag(String tag, XmlPullParser parser) {
		super.didStartTag(tag, parser);
		if (tag.equalsIgnoreCase("album")) {
			_currentAlbum = _director._albumProvider.get();
		}
		// Text is kept for every tag; didEndTag picks the tags whose text it uses.
		setParseCurrentTag(true);
	}

	@Override
	public void didEndTag(String tag, XmlPullParser parser) {
		// Tags outside an album are ignored, because _currentAlbum is null between albums.
		if (_currentAlbum != null) {
			if (tag.equalsIgnoreCase("name")) {
				_currentAlbum.setName(getCurrentText());
			} else if (tag.equalsIgnoreCase("artist")) {
				_currentAlbum.setArtistName(getCurrentText());
			} else if (tag.equalsIgnoreCase("img")) {
				_currentAlbum.setThumbnailImageId(getCurrentText());
			} else if (tag.equalsIgnoreCase("id")) {
				_currentAlbum.setId(getCurrentText());
			} else if (tag.equalsIgnoreCase("album")) {
				if (_audioLibrary != null) {
					_audioLibrary.addAlbum(_currentAlbum, false);
					// Clears the retrieving mark under this album's id, which is only known once
					// its id tag has been read.
					_audioLibrary.setIsRetrievingAlbum(_currentAlbum.getId(), false);
				}
				_albums.add(_currentAlbum);
				_currentAlbum = null;
			}
		}
		super.didEndTag(tag, parser);
	}

	@Override
	public void didEndParsing(XmlPullParser parser) {
		if (_audioLibrary != null) {
			Object listener = _requestCommand.getMetaData("listener");
			if (listener instanceof AudioLibrary.OnAlbumsUpdateListener) {
				((AudioLibrary.OnAlbumsUpdateListener) listener).onAlbumsRetrieved(_audioLibrary, _albums);
			}
		}
		super.didEndParsing(parser);
	}
}
