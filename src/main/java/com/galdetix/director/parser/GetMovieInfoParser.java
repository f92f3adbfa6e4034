/*
 * Fills one movie's detailed information from a movie-info response. When the movie tag opens, the
 * parser uses the movie object passed in the request's "movie" metadata, so that existing object
 * is updated in place, or else a new one from the provider. Text is captured for every tag, and
 * each closing field tag passes its text to the matching setter. When the movie tag closes, the
 * parser marks the info as fetched, stores it in the director's media database and drops its
 * reference.
 */
package com.galdetix.director.parser;

import com.galdetix.director.video.DirectorMovie;
import com.galdetix.util.IntegerUtil;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class GetMovieInfoParser extends ResponseParser
{
	@Inject private Provider<DirectorMovie> _movieProvider;
	/**
	 * Non-null only between an opening and a closing movie tag. Field tags outside that span reach
	 * the setters with null and throw, because this method has no catch.
	 */
	private DirectorMovie					_movie = null;
	
	public GetMovieInfoParser()
    {
		super();
	}
	
	@Override
	public void didEndTag(String tagName, XmlPullParser xpp) 
	{
    	if (tagName.equalsIgnoreCase("movie"))
		{
			if (_movie != null)
			{
				// These flags are cleared before storing, so the stored copy already shows that
				// its details are current and no fetch is running.
				_movie.setDetailedInfoDirty(false);
				_movie.setGettingInfo(false);
				_movie.storeInfo(_director.getMediaDatabase());
				_movie = null;
			}			
		}
		else if (tagName.equalsIgnoreCase("id"))
		{
			_movie.setId(this.getCurrentText());
		}
		else if (tagName.equalsIgnoreCase("title"))
		{
			_movie.setName(this.getCurrentText());
		}
		else if (tagName.equalsIgnoreCase("device_id"))
		{
			_movie.setDeviceId(IntegerUtil.parseInt(this.getCurrentText()));
		}
		else if (tagName.equalsIgnoreCase("rating"))
		{
			_movie.setRating(this.getCurrentText());
		}
		else if (tagName.equalsIgnoreCase("genre"))
		{
			_movie.setGenre(this.getCurrentText());
		}
		else if (tagName.equalsIgnoreCase("location"))
		{
			_movie.setLocation(this.getCurrentText());
		}
		else if (tagName.equalsIgnoreCase("img"))
		{
			_movie.setThumbnailImageId(this.getCurrentText());
		}
		else if (tagName.equalsIgnoreCase("length"))
		{
			_movie.setDuration(this.getCurrentText());
		}
		else if (tagName.equalsIgnoreCase("description"))
		{
			_movie.setDescription(this.getCurrentText());
		}
		else if (tagName.equalsIgnoreCase("release_company"))
		{
			_movie.setCompany(this.getCurrentText());
		}
		else if (tagName.equalsIgnoreCase("release_date"))
		{
			_movie.setReleaseDate(this.getCurrentText());
		}
		else if (tagName.equalsIgnoreCase("directors"))
		{
			// Empty or missing text leaves the movie's current director list unchanged.
			String val = this.getCurrentText();
			if (val != null && val.length() > 0)
			{
				// Splitting "A; B ;C" on semicolons gives A, B and C after trimming. "A;;B" keeps
				// an empty middle name. Text of only ";" splits into no tokens, so the list passed
				// on is null.
				String[] tokens = val.split(";");
				ArrayList<String> directors = null;
				
				if (tokens.length > 0)
				{
					directors = new ArrayList<String>();
					for (String directorName : tokens)
					{
						directorName = directorName.trim();
						directors.add(directorName);
					}
				}
				
				_movie.setDirectors(directors);
			}
		}
		else if (tagName.equalsIgnoreCase("cast"))
		{
			// The cast list follows the same rules as directors: semicolon-separated, each name
			// trimmed, and blank text leaves the old list in place.
			String val = this.getCurrentText();
			if (val != null && val.length() > 0)
			{
				String[] tokens = val.split(";");
				ArrayList<String> cast = null;
				
				if (tokens.length > 0)
				{
					cast = new ArrayList<String>();
					for (String actorName : tokens)
					{
						actorName = actorName.trim();
						cast.add(actorName);
					}
				}
				
				_movie.setActors(cast);
			}
		}
    	super.didEndTag(tagName, xpp);
	}
	
	@Override
	public void didStartTag(String tagName, XmlPullParser xpp) 
	{
		super.didStartTag(tagName, xpp);
    	if (tagName.equalsIgnoreCase("movie"))
		{
    		// Needs a request command; without one this call throws before any movie is created.
    		_movie = (DirectorMovie)_requestCommand.getMetaData("movie");
    		if (_movie == null)
    		{
    			_movie = _movieProvider.get();
    		}
		}
		
		// collect the text of every tag
		this.setParseCurrentTag(true);			
	}
}
