/*
 * Creates a DirectorGenre from the director's provider at each genre start tag, sets its id and
 * name from child text, and adds it to the request's audio library at its end tag. Parsing ends by
 * clearing the library's dirty and updating flags and calling onAllGenresRetrieved on a matching
 * listener. With no library in the request, genres are dropped and no one is told.
 */
package com.galdetix.director.parser;

import com.galdetix.director.audio.AudioLibrary;
import com.galdetix.director.audio.DirectorAudioLibrary;
import com.galdetix.director.audio.DirectorGenre;

import org.xmlpull.v1.XmlPullParser;

/**
 * Reads a genre list, &lt;genre&gt;&lt;id/&gt;&lt;name/&gt;&lt;/genre&gt;..., into the audio library of the
 * request and tells the request's listener when done.
 */
public class GetGenresParser extends ResponseParser
{
	private DirectorGenre _currentGenre;

	@Override
	public void didStartTag(String tag, XmlPullParser parser) {
		super.didStartTag(tag, parser);
		if (tag.equalsIgnoreCase("genre")) {
			_currentGenre = _director._genreProvider.get();
		}
		setParseCurrentTag(true);
	}

	@Override
	public void didEndTag(String tag, XmlPullParser parser) {
		// Tags outside a genre are ignored; the field goes back to null after each genre end tag.
		if (_currentGenre != null) {
			if (tag.equalsIgnoreCase("id")) {
				_currentGenre.setId(getCurrentText());
			} else if (tag.equalsIgnoreCase("name")) {
				_currentGenre.setName(getCurrentText());
			} else if (tag.equalsIgnoreCase("genre")) {
				DirectorAudioLibrary library = (DirectorAudioLibrary) _requestCommand.getMetaData("audio-library");
				if (library != null) {
					library.addGenre(_currentGenre);
				}
				_currentGenre = null;
			}
		}
		super.didEndTag(tag, parser);
	}

	@Override
	public void didEndParsing(XmlPullParser parser) {
		DirectorAudioLibrary library = (DirectorAudioLibrary) _requestCommand.getMetaData("audio-library");
		if (library != null) {
			library.setGenresDirty(false);
			library.setIsUpdatingGenres(false);
			Object listener = _requestCommand.getMetaData("listener");
			if (listener instanceof AudioLibrary.OnGenresUpdateListener) {
				((AudioLibrary.OnGenresUpdateListener) listener).onAllGenresRetrieved(library);
			}
		}
		super.didEndParsing(parser);
	}
}
