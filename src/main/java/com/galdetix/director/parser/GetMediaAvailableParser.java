/*
 * Gathers which media categories a room offers from a media-availability response, and how many
 * items each category has. didStartParsing clears all state. didStartTag turns on text capture for
 * the type, mp3 and count tags. didEndTag stores that text and, at each closing media tag, sets
 * the flag and count for the matching category. didEndParsing writes the TV, radio, movie and CD
 * flags onto the room of a RoomCommand request; the counts and the digital-audio flag stay in this
 * object.
 */
package com.galdetix.director.parser;

import com.galdetix.director.command.RoomCommand;
import com.galdetix.director.data.DirectorRoom;
import com.galdetix.director.data.Project;

import org.xmlpull.v1.XmlPullParser;

public class GetMediaAvailableParser extends ResponseParser
{
	private static final String						TAG						= "GetMediaAvailableParser";
	private boolean									_tvAvailable;
	private boolean									_radioAvailable;
	private boolean									_moviesAvailable;
	private boolean									_cdAudioAvailable;
	private boolean									_digitalAudioAvailable;
	private int										_tvCount;
	private int										_radioCount;
	private int										_moviesCount;
	private int										_cdAudioCount;
	private int										_digitalAudioCount;
										
	/**
	 * These hold the most recent type, mp3 and count values and are not cleared when a media
	 * element ends, so a media element without its own mp3 or count tag reuses the previous
	 * element's value.
	 */
	private String									_currentMP3Value;
	private String									_currentType;
	int												_currentCount;
										
	@Override							
	public void didEndParsing(XmlPullParser xpp)	
	{							
		try						
		{						
			super.didEndParsing(xpp);
								
			//	Perform some post processing on the data
			Project project = null;
			if (_director != null)
			{					
				project = _director.getProject();
			}					
								
			// If _director is null, project stays null and roomWithID throws; the catch below logs
			// it and the room keeps its old flags.
			if (_requestCommand != null && _requestCommand instanceof RoomCommand)
			{
				DirectorRoom room = (DirectorRoom)project.roomWithID(((RoomCommand)_requestCommand).getLocationID());
				if (room != null)
				{				
					room.setHasCDAudio(_cdAudioAvailable);
					room.setHasMovies(_moviesAvailable);
					room.setHasTVChannels(_tvAvailable);
					room.setHasRadioStations(_radioAvailable);
				}				
			}					
								
		}						
		catch (Exception e)		
		{						
			logError(GetMediaAvailableParser.class, e);
		}						
	}							
									
	@Override					
	public void didEndTag(String tagName, XmlPullParser xpp)
	{							
		try						
		{						
			if (tagName.equalsIgnoreCase("type"))
			{					
				_currentType = _currentTextBuilder.toString();
			}					
			else				
			if (tagName.equalsIgnoreCase("mp3"))
			{					
				_currentMP3Value = _currentTextBuilder.toString(); 
			}					
			else				
			if (tagName.equalsIgnoreCase("count"))
			{					
				// An empty count tag gives zero. Non-numeric text throws NumberFormatException,
				// which is caught, so _currentCount keeps its previous value.
				if (_currentTextBuilder.length() > 0)
				{				
					_currentCount = Integer.parseInt(_currentTextBuilder.toString());
				}				
				else			
				{				
					_currentCount = 0;
				}				
			}					
			else				
			if (tagName.equalsIgnoreCase("media") && _currentType != null)
			{					
				if (_currentType.equalsIgnoreCase("ALBUM"))
				{				
					// A plain ALBUM is split by its mp3 value: type ALBUM, mp3 "1", count 12 sets
					// digital audio with count 12, while a missing mp3 or any other number counts
					// as CD audio. A non-numeric mp3 throws, is caught, and neither flag is set.
					if (_currentMP3Value != null && Integer.parseInt(_currentMP3Value) == 1)
					{			
						_digitalAudioAvailable = true;
						_digitalAudioCount = _currentCount;
					}			
					else		
					{			
						_cdAudioAvailable = true;
						_cdAudioCount = _currentCount;
					}			
				}				
				else			
				if (_currentType.equalsIgnoreCase("ALBUM_CD"))
				{				
					_cdAudioAvailable = true;
					_cdAudioCount = _currentCount;
				}				
				else			
				if (_currentType.equalsIgnoreCase("ALBUM_MP3"))
				{				
					_digitalAudioAvailable = true;
					_digitalAudioCount = _currentCount;
				}				
				else			
				if (_currentType.equalsIgnoreCase("MOVIE"))
				{				
					_moviesAvailable = true;
					_moviesCount = _currentCount;
				}				
				else			
				if (_currentType.equalsIgnoreCase("BROADCAST_AUDIO"))
				{				
					_radioAvailable = true;
					_radioCount = _currentCount;
				}				
				else			
				if (_currentType.equalsIgnoreCase("BROADCAST_VIDEO"))
				{				
					_tvAvailable = true;
					_tvCount = _currentCount;
				}				
			}					
		}						
		catch (Exception e)		
		{						
			logError(GetMediaAvailableParser.class, e);
		}						
								
		// Called outside the try block, so the base class still handles the closing tag when
		// processing above failed.
		super.didEndTag(tagName, xpp);
	}							
									
	@Override					
	public void didStartParsing(XmlPullParser xpp)
	{							
		// The reset runs after the base class starts, so a reused parser does not carry flags,
		// counts or current values over from an earlier response.
		super.didStartParsing(xpp);
									
		_tvAvailable = false;
		_radioAvailable = false;
		_moviesAvailable = false;
		_cdAudioAvailable = false;
		_digitalAudioAvailable = false;
									
		_tvCount = 0;
		_radioCount = 0;
		_moviesCount = 0;
		_cdAudioCount = 0;
		_digitalAudioCount = 0;
									
		_currentMP3Value = null;
		_currentType = null;
		_currentCount = 0;
	}							
									
	@Override					
	public void didStartTag(String tagName, XmlPullParser xpp)
	{							
		try						
		{						
			super.didStartTag(tagName, xpp);
								
			// Text is captured only for these three leaf tags; media is only a closing marker and
			// needs no text.
			if (tagName.equalsIgnoreCase("type") ||
				tagName.equalsIgnoreCase("count") ||
				tagName.equalsIgnoreCase("mp3"))
			{					
				setParseCurrentTag(true);
			}					
		}						
		catch (Exception e)		
		{						
			logError(GetMediaAvailableParser.class, e);
		}						

	}							
}
