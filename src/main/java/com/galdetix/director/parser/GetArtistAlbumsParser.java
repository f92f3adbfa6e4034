/*
 * Parses one artist's album list, using the album handling inherited from GetAlbumsParser. As each
 * album's id closes, the album is matched to the library's instance with that id, or added to the
 * library, and then linked to the artist, either plainly or under the requested genre. At the end,
 * the matching dirty and in-progress flags on the artist are cleared, and an
 * Artist.OnArtistUpdateListener is told which list arrived.
 */
package com.galdetix.director.parser;

import com.galdetix.director.audio.Artist;
import com.galdetix.director.audio.DirectorAlbum;
import com.galdetix.director.audio.DirectorArtist;
import com.galdetix.director.audio.DirectorAudioLibrary;

import org.xmlpull.v1.XmlPullParser;

public class GetArtistAlbumsParser extends GetAlbumsParser
{
	private DirectorArtist _artist;
	
	public void didEndParsing(XmlPullParser parser)
	{
		// With no "artist" metadata, no flags are cleared and no listener is called.
		if (_artist != null) {
			Object listener = _requestCommand.getMetaData("listener");
			
			String genreId = (String)_requestCommand.getMetaData("genreId");
			// An absent or empty genreId means the plain album list; didEndTag uses the same test,
			// so the flags cleared here belong to the list it filled.
			if (genreId == null || genreId.length() <= 0) {
				_artist.setAlbumsDirty(false);
				_artist.setIsGettingAlbums(false);
				if (listener != null && listener instanceof Artist.OnArtistUpdateListener) {
					((Artist.OnArtistUpdateListener)listener).onArtistAlbumsRetrieved(_artist);
				}
			}
			else {
				_artist.setGenreAlbumsDirty(false);
				_artist.setIsGettingGenreAlbums(false);
				if (listener != null && listener instanceof Artist.OnArtistUpdateListener) {
					((Artist.OnArtistUpdateListener)listener).onArtistGenreAlbumsRetrieved(_artist, genreId);
				}
			}
		}
		super.didEndParsing(parser);
	}
	
	public void didEndTag(String tag, XmlPullParser parser)
	{
		if (tag.equalsIgnoreCase("id")) {
			if (_currentAlbum != null && _currentTextBuilder != null) {
				String albumId = _currentTextBuilder.toString();
				_currentAlbum.setId(albumId);
				// The artist gets the library's shared instance when one exists, so each album id
				// maps to one object even if the response repeats it.
				DirectorAlbum currentAlbum = _currentAlbum;
				
				// Reuse the album already in the audio library, or add the new one to it
				DirectorAudioLibrary audioLibrary = (DirectorAudioLibrary)_requestCommand.getMetaData("audio-library");
				if (audioLibrary != null) {
					DirectorAlbum existingAlbum = (DirectorAlbum)audioLibrary.getAlbumWithId(_currentAlbum.getId());
					if (existingAlbum != null) {
						// The album already exists in the library, so use that instance
						currentAlbum = existingAlbum;
					}
					else {
						audioLibrary.addAlbum(_currentAlbum, false);
					}
				}
				
				// Link the album to the artist, per genre when a genre id was requested
				if (_artist != null) {
					String genreId = (String)_requestCommand.getMetaData("genreId");
					if (genreId == null || genreId.length() <= 0) {
						_artist.addAlbum(currentAlbum);
					}
					else {
						_artist.addGenreAlbum(currentAlbum, genreId);
					}
				}
			}
		}
		super.didEndTag(tag, parser);
	}
	
	public void didStartParsing(XmlPullParser parser)
	{
		super.didStartParsing(parser);
		_artist = (DirectorArtist)_requestCommand.getMetaData("artist");
		// Clears the inherited _audioLibrary field after the superclass setup; this class reads
		// the library from metadata in didEndTag instead.
		_audioLibrary = null;
	}
}
