/*
 * Fills a video library's genre list from a response of genre tags, using the same flow as the
 * director parser. The library comes from the request's "video-library" metadata, or else from the
 * room of a RoomCommand. Opening genre tags create a genre and capture its text. Closing tags name
 * the genre and merge it into the library by name. The end of parsing clears the library's genre
 * dirty and retrieving flags.
 */
package com.galdetix.director.parser;

import com.galdetix.director.command.RoomCommand;
import com.galdetix.director.data.Room;
import com.galdetix.director.video.DirectorMovieGenre;
import com.galdetix.director.video.DirectorVideoLibrary;
import com.google.inject.Inject;
import com.google.inject.Provider;

import org.xmlpull.v1.XmlPullParser;

public class GetMovieGenresParser extends ResponseParser
{
	@Inject private Provider<DirectorMovieGenre>	_genreProvider;
	private DirectorVideoLibrary					_videoLibrary;
	private DirectorMovieGenre						_currentGenre;
	
	@Override
	public void didEndParsing(XmlPullParser xpp) 
	{
		// Throws if no library was found when parsing started, which also skips the base class's
		// end-of-parsing step.
		_videoLibrary.setGenresDirty(false);
		_videoLibrary.setIsRetrievingGenres(false);
		super.didEndParsing(xpp);
	}
	
	@Override
	public void didEndTag(String tagName, XmlPullParser xpp) 
	{
		if (tagName.equalsIgnoreCase("genre"))
		{
			if (_currentGenre != null)
			{
				String name = this.getCurrentText();
				// A genre with no text is stored as "(Empty)", so all such genres collapse into
				// one entry.
				if (name == null || name.length() == 0)
					name = "(Empty)";
				_currentGenre.setName(name);
				// The name doubles as the id, so a repeated "Drama" tag is absorbed into the
				// existing "Drama" genre instead of being added again.
				_currentGenre.setId(_currentGenre.getName());
				
				// if a genre with the same already exists, absorb the new
				// object into the existing object
				DirectorMovieGenre existingGenre = 
					(DirectorMovieGenre)_videoLibrary.getGenreWithId(_currentGenre.getId());
				if (existingGenre != null)
				{		
					existingGenre.absorb(_currentGenre);
					_currentGenre = existingGenre;
				}
				else
				{
					_videoLibrary.addGenre(_currentGenre);
				}				
				// Reset so only text inside a freshly opened genre tag can create or update an
				// entry.
				_currentGenre = null;
			}
		}
		super.didEndTag(tagName, xpp);
	}
	
	@Override
	public void didStartParsing(XmlPullParser xpp) 
	{
		super.didStartParsing(xpp);
		_currentGenre = null;

		// Get the current video library from the request command passed to this parser object
		if (_requestCommand != null)
		{
			_videoLibrary = (DirectorVideoLibrary)_requestCommand.getMetaData("video-library");
		}
				
		// we couldn't find a reference to a video library, so try assuming the current room
		if (_videoLibrary == null && (_requestCommand != null && _requestCommand instanceof RoomCommand))
		{
			RoomCommand cmd = (RoomCommand)_requestCommand;
			Room room = _director.getProject().roomWithID(cmd.getLocationID());
			if (room != null)
			{
				_videoLibrary = (DirectorVideoLibrary)room.getVideoLibrary();
			}			
		}
	}
	
	@Override
	public void didStartTag(String tagName, XmlPullParser xpp) 
	{
		super.didStartTag(tagName, xpp);
		
		if (tagName.equalsIgnoreCase("genre"))
		{
			// Each opening genre tag gets its own new object from the provider.
			_currentGenre = _genreProvider.get();
			this.setParseCurrentTag(true);				
		}
	}
}
