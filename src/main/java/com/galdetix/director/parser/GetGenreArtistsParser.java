/*
 * Keeps GetArtistsParser's reading but changes where artists go and how parsing ends. add puts
 * each artist into the request's genre and into the library with false as addArtist's second
 * argument. The end clears the genre's dirty and updating flags and calls onArtistsRetrieved on a
 * matching genre listener, without calling the base end.
 */
package com.galdetix.director.parser;

import com.galdetix.director.audio.DirectorArtist;
import com.galdetix.director.audio.DirectorAudioLibrary;
import com.galdetix.director.audio.DirectorGenre;
import com.galdetix.director.audio.Genre;

import org.xmlpull.v1.XmlPullParser;

/**
 * Reads a genre's artist list, in the form GetArtistsParser reads, into the genre of the request (and
 * the library's artists kept out of its list, where the albums screen finds them) and tells the
 * request's listener when done.
 */
public class GetGenreArtistsParser extends GetArtistsParser
{
	@Override
	protected void add(DirectorArtist artist) {
		((DirectorGenre) _requestCommand.getMetaData("genre")).addArtist(artist);
		((DirectorAudioLibrary) _requestCommand.getMetaData("audio-library")).addArtist(artist, false);
	}

	/**
	 * Ends as a genre's list: the library's artists, which GetArtistsParser's end marks read, are
	 * not these.
	 */
	@Override
	public void didEndParsing(XmlPullParser parser) {
		// Unlike the base class, genre and library are used without null checks, so both must be
		// in the request metadata or a NullPointerException follows.
		DirectorGenre genre = (DirectorGenre) _requestCommand.getMetaData("genre");
		genre.setArtistsDirty(false);
		genre.setIsUpdatingArtists(false);
		Object listener = _requestCommand.getMetaData("listener");
		if (listener instanceof Genre.OnGenreUpdateListener) {
			((Genre.OnGenreUpdateListener) listener).onArtistsRetrieved(genre);
		}
	}
}
