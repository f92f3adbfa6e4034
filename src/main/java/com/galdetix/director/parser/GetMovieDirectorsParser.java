/*
 * Fills a video library's director list from a response of director tags. didStartParsing finds
 * the library, first in the request's "video-library" metadata and otherwise in the video library
 * of the room named by a RoomCommand. Each opening director tag creates a fresh director and turns
 * on text capture. Each closing tag names that director, uses the name as its id, and merges it
 * into the library. didEndParsing then marks the library's directors as no longer dirty and no
 * longer being retrieved.
 */
package com.galdetix.director.parser;

import com.galdetix.director.command.RoomCommand;
import com.galdetix.director.data.Room;
import com.galdetix.director.video.DirectorMovieDirector;
import com.galdetix.director.video.DirectorVideoLibrary;
import com.google.inject.Inject;
import com.google.inject.Provider;

import org.xmlpull.v1.XmlPullParser;

public class GetMovieDirectorsParser extends ResponseParser
{
	@Inject private Provider<DirectorMovieDirector>	_directorProvider;
	private DirectorVideoLibrary					_videoLibrary;
	private DirectorMovieDirector					_currentDirector;
	
	@Override
	public void didEndParsing(XmlPullParser xpp) 
	{
		// Relies on didStartParsing having found a library; if none was found this call throws
		// before the base class finishes parsing.
		_videoLibrary.setDirectorsDirty(false);
		_videoLibrary.setIsRetrievingDirectors(false);
		super.didEndParsing(xpp);
	}
	
	@Override
	public void didEndTag(String tagName, XmlPullParser xpp) 
	{
		if (tagName.equalsIgnoreCase("director"))
		{
			if (_currentDirector != null)
			{
				String name = this.getCurrentText();
				// Blank names all become "(Empty)", so every blank director shares one entry.
				if (name == null || name.length() == 0)
					name = "(Empty)";
				_currentDirector.setName(name);
				// The id is the name, so duplicates are matched by name: two "Smith" tags give one
				// library entry, with the second absorbed into the first.
				_currentDirector.setId(_currentDirector.getName());
				
				// if a director with the same already exists, absorb the new
				// object into the existing object
				DirectorMovieDirector existingDirector = 
					(DirectorMovieDirector)_videoLibrary.getDirectorWithId(_currentDirector.getId());
				if (existingDirector != null)
				{
					existingDirector.absorb(_currentDirector);					
					_currentDirector = existingDirector;
				}
				else
				{
					_videoLibrary.addDirector(_currentDirector);
				}				
				// Cleared after each merge, so a closing director tag without a matching opening
				// tag is skipped.
				_currentDirector = null;
			}
		}
		super.didEndTag(tagName, xpp);
	}
	
	@Override
	public void didStartParsing(XmlPullParser xpp) 
	{
		super.didStartParsing(xpp);
		_currentDirector = null;
		
		// Get the current video library from the request command passed to this parser object
		if (_requestCommand != null)
		{
			// The metadata must be a DirectorVideoLibrary or null; any other type makes this cast
			// throw.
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
		
		if (tagName.equalsIgnoreCase("director"))
		{
			_currentDirector = _directorProvider.get();
			this.setParseCurrentTag(true);				
		}
	}
}
