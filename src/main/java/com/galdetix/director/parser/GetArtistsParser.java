/*
 * Creates a DirectorArtist from the director's provider at each artist start tag, fills its id and
 * name from child text, and passes it to add at the artist end tag. add is the hook subclasses
 * replace to send artists elsewhere. At the end the library's dirty and updating flags are cleared
 * and onAllArtistsRetrieved is called on a matching listener. With no library in the request,
 * artists are dropped and no one is told.
 */
package com.galdetix.director.parser;

import com.galdetix.director.audio.AudioLibrary;
import com.galdetix.director.audio.DirectorArtist;
import com.galdetix.director.audio.DirectorAudioLibrary;

import org.xmlpull.v1.XmlPullParser;

/**
 * Reads an artist list, &lt;artist&gt;&lt;id/&gt;&lt;name/&gt;&lt;/artist&gt;..., into the audio library of the
 * request and tells the request's listener when done.
 */
public class GetArtistsParser extends ResponseParser
{
	private DirectorArtist _currentArtist;

	@Override
	public void didStartTag(String tag, XmlPullParser parser) {
		super.didStartTag(tag, parser);
		if (tag.equalsIgnoreCase("artist")) {
			_currentArtist = _director._artistProvider.get();
		}
		setParseCurrentTag(true);
	}

	@Override
	public void didEndTag(String tag, XmlPullParser parser) {
		// Tags outside an artist are ignored, because _currentArtist is null between artists.
		if (_currentArtist != null) {
			if (tag.equalsIgnoreCase("id")) {
				_currentArtist.setId(getCurrentText());
			} else if (tag.equalsIgnoreCase("name")) {
				_currentArtist.setName(getCurrentText());
			} else if (tag.equalsIgnoreCase("artist")) {
				add(_currentArtist);
				_currentArtist = null;
			}
		}
		super.didEndTag(tag, parser);
	}

	/** Puts an artist read into the audio library of the request. */
	protected void add(DirectorArtist artist) {
		// The library is looked up again for each artist rather than kept in a field.
		DirectorAudioLibrary library = (DirectorAudioLibrary) _requestCommand.getMetaData("audio-library");
		if (library != null) {
			library.addArtist(artist);
		}
	}

	@Override
	public void didEndParsing(XmlPullParser parser) {
		DirectorAudioLibrary library = (DirectorAudioLibrary) _requestCommand.getMetaData("audio-library");
		if (library != null) {
			library.setArtistsDirty(false);
			library.setIsUpdatingArtists(false);
			Object listener = _requestCommand.getMetaData("listener");
			if (listener instanceof AudioLibrary.OnArtistsUpdateListener) {
				((AudioLibrary.OnArtistsUpdateListener) listener).onAllArtistsRetrieved(library);
			}
		}
		super.didEndParsing(parser);
	}
}
