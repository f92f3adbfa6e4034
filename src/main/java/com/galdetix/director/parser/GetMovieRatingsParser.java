package com.galdetix.director.parser;

import com.galdetix.director.command.RoomCommand;
import com.galdetix.director.data.Room;
import com.galdetix.director.video.DirectorMovieRating;
import com.galdetix.director.video.DirectorVideoLibrary;
import com.google.inject.Inject;
import com.google.inject.Provider;

import org.xmlpull.v1.XmlPullParser;

/**
 * Fills a video library's rating list from a response of rating tags, using the same flow as the
 * director and genre parsers. didStartParsing finds the library from the request's "video-library"
 * metadata, or else from the video library of a RoomCommand's room. Each rating tag yields a new
 * rating object named by its text, with the name also used as its id. That rating is either
 * absorbed into an existing rating with the same id or added as a new one. didEndParsing clears
 * the library's ratings dirty and retrieving flags.
 */
public class GetMovieRatingsParser extends ResponseParser
{
	@Inject private Provider<DirectorMovieRating>	_ratingProvider;
	private DirectorVideoLibrary					_videoLibrary;
	private DirectorMovieRating						_currentRating;
	
	@Override
	public void didEndParsing(XmlPullParser xpp) 
	{
		// Needs the library chosen in didStartParsing; a null library throws here.
		_videoLibrary.setRatingsDirty(false);
		_videoLibrary.setIsRetrievingRatings(false);
		super.didEndParsing(xpp);
	}
	
	@Override
	public void didEndTag(String tagName, XmlPullParser xpp) 
	{
		if (tagName.equalsIgnoreCase("rating"))
		{
			if (_currentRating != null)
			{
				String name = this.getCurrentText();
				// A rating with no text is stored as "(Empty)"; several empty ratings become one
				// entry.
				if (name == null || name.length() == 0)
					name = "(Empty)";
				_currentRating.setName(name);
				// With the id equal to the name, two "PG" tags leave one PG rating in the library,
				// the second absorbed into the first.
				_currentRating.setId(_currentRating.getName());
				
				// if a rating with the same already exists, absorb the new
				// object into the existing object
				DirectorMovieRating existingRating = 
					(DirectorMovieRating)_videoLibrary.getRatingWithId(_currentRating.getId());
				if (existingRating != null)
				{		
					existingRating.absorb(_currentRating);
					_currentRating = existingRating;
				}
				else
				{				
					_videoLibrary.addRating(_currentRating);
				}
				// Cleared so the next rating starts only from a new opening tag.
				_currentRating = null;
			}
		}
		super.didEndTag(tagName, xpp);
	}
	
	@Override
	public void didStartParsing(XmlPullParser xpp) 
	{
		super.didStartParsing(xpp);
		_currentRating = null;
		
		// Get the current video library from the request command passed to this parser object
		if (_requestCommand != null)
		{
			// Metadata that is not a DirectorVideoLibrary makes this cast throw.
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
		
		if (tagName.equalsIgnoreCase("rating"))
		{
			// A fresh rating is created at every opening rating tag, even when it later merges
			// into an existing one.
			_currentRating = _ratingProvider.get();
			this.setParseCurrentTag(true);				
		}
	}
}
