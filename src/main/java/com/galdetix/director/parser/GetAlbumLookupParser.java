/*
 * Builds a lookup map of album index entries from an XML response and installs it in the audio
 * library stored in the request command's metadata. didStartParsing resets the state, the tag
 * callbacks fill one entry per alpha element, and didEndParsing hands over the finished map.
 */
package com.galdetix.director.parser;

import com.galdetix.director.audio.DirectorAudioLibrary;
import com.galdetix.director.data.DirectorLookupAlpha;
import com.galdetix.director.data.DirectorLookupMap;
import com.galdetix.util.IntegerUtil;

import org.xmlpull.v1.XmlPullParser;

public class GetAlbumLookupParser extends ResponseParser
{
	private DirectorLookupAlpha _currentAlpha;
	private DirectorLookupMap _lookupMap;
	
	public void didEndParsing(XmlPullParser parser)
	{
		// The "audio-library" metadata must be set on the request, or the next line fails.
		DirectorAudioLibrary audioLibrary = (DirectorAudioLibrary)_requestCommand.getMetaData("audio-library");
		audioLibrary.setAlbumsLookupMap(_lookupMap);
		audioLibrary.setAlbumLookupDirty(false);
		audioLibrary.setIsUpdatingAlbumLookup(false);
		super.didEndParsing(parser);
	}
	
	public void didEndTag(String tag, XmlPullParser parser)
	{
		if (tag.equalsIgnoreCase("alpha")) {
			// An entry joins the map only when its alpha element closes; letter, offset or count
			// text outside an alpha element is ignored because no entry is open.
			if (_currentAlpha != null) {
				_lookupMap.addAlpha(_currentAlpha);
				_currentAlpha = null;
			}
		}
		else if (tag.equalsIgnoreCase("letter")) {
			if (_currentAlpha != null && _currentTextBuilder != null) {
				_currentAlpha.setLetter(_currentTextBuilder.toString());
			}
		}
		else if (tag.equalsIgnoreCase("offset")) {
			if (_currentAlpha != null && _currentTextBuilder != null) {
				// The offset is shifted down by one, so a response value of 1 is stored as 0.
				_currentAlpha.setOffset(IntegerUtil.parseInt(_currentTextBuilder.toString()) - 1);
			}
		}
		else if (tag.equalsIgnoreCase("count")) {
			if (_currentAlpha != null && _currentTextBuilder != null) {
				_currentAlpha.setCount(IntegerUtil.parseInt(_currentTextBuilder.toString()));
			}
		}
		super.didEndTag(tag, parser);
	}
	
	public void didStartParsing(XmlPullParser parser)
	{
		super.didStartParsing(parser);
		_currentAlpha = null;
		_lookupMap = new DirectorLookupMap();
	}
	
	public void didStartTag(String tag, XmlPullParser parser)
	{
		super.didStartTag(tag, parser);
		if (tag.equalsIgnoreCase("alpha")) {
			_currentAlpha = new DirectorLookupAlpha();
		}
		else if (tag.equalsIgnoreCase("letter") || tag.equalsIgnoreCase("offset") || tag.equalsIgnoreCase("count")) {
			// Marks only these three tags for text capture, which is what fills the inherited
			// _currentTextBuilder read in didEndTag.
			setParseCurrentTag(true);
		}
	}
}
