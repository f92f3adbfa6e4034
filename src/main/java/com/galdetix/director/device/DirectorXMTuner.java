/*
 * Models a tuner device on top of DirectorTuner, keeping lists of channels and categories keyed by
 * number and tracking the current channel name, category name, song title and artist. Device
 * variables arrive through onVariableChanged and onDataToUI. Channel lists, category lists and
 * song info come in as XML strings, and each kind is walked by its own pull-parser helper class.
 * The channel and category helpers call back into addChannel and addCategory on the enclosing
 * tuner. getUpdatedInfo requests the variables that the switch handles, and applyXMChannel sends a
 * select command built from a channel's number.
 */
package com.galdetix.director.device;

import com.galdetix.director.data.HashIndex;
import com.galdetix.director.data.Variable;
import com.galdetix.util.Ln;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class DirectorXMTuner extends DirectorTuner implements XMTuner {

	private static final String TAG = "xmTunerTag";
	/**
	 * Variable IDs that onVariableChanged switches on; getUpdatedInfo requests 1006, 1007 and 1008
	 * through these names.
	 */
	private static final int CHANNEL_INFO_VARIABLE_ID = 1005;
	private static final int LAST_CHANNEL_VARIABLE_ID = 1001;	
	private static final int SONG_INFO_VARIABLE_ID = 1004;
	private static final int XM_AVAILABLE_CHANNELS_VARIABLE_ID = 1006;
	private static final int XM_CATEGORIES_VARIABLE_ID = 1007;
	private static final int XM_CATEGORY_NAME_VARIABLE_ID = 1008;
	private static final int SDARS_ID_VARIABLE_ID = 1002;
	private static final int SIGNAL_STRENGTH_VARIABLE_ID = 1003;
	
	private static final boolean CHECK_CHANNEL_FOR_XM_SONG_INFO_ON_DATA_TO_UI = false;
	private static final boolean CHECK_CHANNEL_FOR_VARIABLE_1004 = false;
	private static final boolean CHECK_CHANNEL_FOR_VARIABLE_1005 = false;
	
	/**
	 * Walks a channel-list document and builds one XMChannel for each xmchanneldetails element,
	 * handing each finished one to the tuner's addChannel. For example,
	 * <xmchanneldetails><channel>12</channel><name>Hits</name><category>3</category></xmchanneldetails>
	 * gives number "12", name "Hits" and categoryNumber "3", stored under key "12".
	 */
	protected class XMChannelsParser
	{
		/**
		 * Channel being filled; it is null between xmchanneldetails elements, so leaf tags outside
		 * one are ignored.
		 */
		XMTuner.XMChannel _currentChannel;

		protected boolean _parseCurrentTagText;
		/**
		 * Holds only the text since the last start or end tag, because it is emptied at every tag
		 * boundary; when a leaf tag closes, it therefore contains just that tag's own text.
		 */
		protected StringBuilder _currentTextBuilder;
		
		public XMChannelsParser()
		{
		}
		
		/**
		 * Needs _currentTextBuilder to exist already; parse and didStartParsing create it before
		 * any tag event can reach here.
		 */
		protected void setParseCurrentTag(boolean parse)
		{
			_parseCurrentTagText = parse;
			_currentTextBuilder.setLength(0);
		}

		public void didStartParsing(XmlPullParser parser)
		{
			if (_currentTextBuilder == null)
			{
				_currentTextBuilder = new StringBuilder("");
			}
			else
			{
				_currentTextBuilder.setLength(0);
			}
			
			_parseCurrentTagText = false;
		}
		
		/**
		 * Every start tag, not only the data tags, turns collection on and empties the buffer, so
		 * once the first tag is seen, text is collected for the rest of the document.
		 */
		public void didStartTag(String tag, XmlPullParser parser)
		{
		    if(tag.equalsIgnoreCase("xmchanneldetails")) 
		    {
		    	_currentChannel = new XMChannel();
		    }
		    
		    // start parsing text for this tag.
		    setParseCurrentTag(true);
		}

		public void didFindText(XmlPullParser parser)
		{
			// Pieces are appended rather than assigned, so all text events before the closing tag
			// are joined.
			if (_parseCurrentTagText == true)
			{
				String text = parser.getText();
				_currentTextBuilder.append(text);
			}
		}
		
		/**
		 * Tag names match case-insensitively, and a closing leaf tag with no open channel is
		 * dropped. The buffer is emptied afterwards whichever tag closed.
		 */
		public void didEndTag(String tagName, XmlPullParser parser)
		{
		    // store the collected text in the current channel, or add the finished channel.
			
			if (tagName.equalsIgnoreCase("xmchanneldetails"))
			{
				if (_currentChannel != null)
				{
					// A channel is handed over only when its element closes, so a document that
					// ends inside an element never stores that last channel.
					addChannel(_currentChannel);
					_currentChannel = null;
				}
			}
			else if (tagName.equalsIgnoreCase("channel"))
			{
				if (_currentChannel != null && _currentTextBuilder != null)
				{
					_currentChannel.number = _currentTextBuilder.toString();
				}
			}
			else if (tagName.equalsIgnoreCase("name"))
			{
				if (_currentChannel != null && _currentTextBuilder != null)
				{
					_currentChannel.name = _currentTextBuilder.toString();
				}
			}
			else if (tagName.equalsIgnoreCase("category"))
			{
				if (_currentChannel != null && _currentTextBuilder != null)
				{
					_currentChannel.categoryNumber = _currentTextBuilder.toString();
				}
			}

		    _currentTextBuilder.setLength(0);
		}

		public void didEndParsing(XmlPullParser parser)
		{
			// we're done now.
		}
		
	    /**
	     * Drives the callbacks from the parser's current event until END_DOCUMENT or a closing
	     * c4soap or channels tag. An XmlPullParserException is logged and swallowed, which keeps
	     * any channels added before the error; an IOException propagates to the caller.
	     */
	    public void parse(XmlPullParser parser) throws IOException 
	    {
	        try 
	        {
				if (_currentTextBuilder == null)
				{
					_currentTextBuilder = new StringBuilder("");
				}
				
				_parseCurrentTagText = false;
				
				didStartParsing(parser);
				
				// Starts from the current event instead of calling next first, so both a freshly
				// set input at START_DOCUMENT and a parser already on a tag are handled.
				int eventType = parser.getEventType();
				while (eventType != XmlPullParser.END_DOCUMENT)
				{
					if(eventType == XmlPullParser.START_TAG) 
					{
						String startTagName = parser.getName();
						didStartTag(startTagName, parser);
					} 
					else if (eventType == XmlPullParser.END_TAG)
					{
						String tagName = parser.getName();
						
						// didEndTag runs before the stop checks, so the closing tag still gets its
						// own handling on the last event.
						didEndTag(tagName, parser);
						
						// if this tag closes the channel list all the parsing is done!
						if (tagName.equalsIgnoreCase("c4soap"))
						{
							break;
						}
						else if (tagName.equalsIgnoreCase("channels"))
						{
							break;
						}
					} 
					else if (eventType == XmlPullParser.TEXT)
					{
						didFindText(parser);
					}
					
					eventType = parser.next();
				}
				
				didEndParsing(parser);				
	        }
	        catch (XmlPullParserException e) 
	        {
				Ln.e(TAG, e.toString() );
	      }
	    }
	}

	/**
	 * Same walk as XMChannelsParser, but for a category list. Each category element becomes an
	 * XMCategory filled from its number and name leaves and is passed to addCategory, and the walk
	 * stops at a closing c4soap or xmcategories tag. For example,
	 * <category><number>3</number><name>Pop</name></category> is stored under "3".
	 */
	protected class XMCategoriesParser
	{
		XMTuner.XMCategory _currentCategory;

		protected boolean _parseCurrentTagText;
		protected StringBuilder _currentTextBuilder;
		
		public XMCategoriesParser()
		{
		}
		
		protected void setParseCurrentTag(boolean parse)
		{
			_parseCurrentTagText = parse;
			_currentTextBuilder.setLength(0);
		}

		public void didStartParsing(XmlPullParser parser)
		{
			if (_currentTextBuilder == null)
			{
				_currentTextBuilder = new StringBuilder("");
			}
			else
			{
				_currentTextBuilder.setLength(0);
			}
			
			_parseCurrentTagText = false;
		}
		
		public void didStartTag(String tag, XmlPullParser parser)
		{
		    if(tag.equalsIgnoreCase("category")) 
		    {
		    	_currentCategory = new XMCategory();
		    }
		    
		    // start parsing text for this tag.
		    setParseCurrentTag(true);
		}

		public void didFindText(XmlPullParser parser)
		{
			if (_parseCurrentTagText == true)
			{
				String text = parser.getText();
				_currentTextBuilder.append(text);
			}
		}
		
		public void didEndTag(String tagName, XmlPullParser parser)
		{
		    // store the collected text in the current category, or add the finished category.
			
			if (tagName.equalsIgnoreCase("category"))
			{
				// A category is handed over only when its element closes; a category tag that
				// closes with no open object adds nothing.
				if (_currentCategory != null)
				{
					addCategory(_currentCategory);
					_currentCategory = null;
				}
			}
			else if (tagName.equalsIgnoreCase("number"))
			{
				if (_currentCategory != null && _currentTextBuilder != null)
				{
					_currentCategory.number = _currentTextBuilder.toString();
				}
			}
			else if (tagName.equalsIgnoreCase("name"))
			{
				if (_currentCategory != null && _currentTextBuilder != null)
				{
					_currentCategory.name = _currentTextBuilder.toString();
				}
			}

		    _currentTextBuilder.setLength(0);
		}

		public void didEndParsing(XmlPullParser parser)
		{
			// we're done now.
		}
		
	    /**
	     * Same loop and error handling as the channel walker, except that the logged message also
	     * names the class and method.
	     */
	    public void parse(XmlPullParser parser) throws IOException 
	    {
	        try 
	        {
				if (_currentTextBuilder == null)
				{
					_currentTextBuilder = new StringBuilder("");
				}
				
				_parseCurrentTagText = false;
				
				didStartParsing(parser);
				
				int eventType = parser.getEventType();
				while (eventType != XmlPullParser.END_DOCUMENT)
				{
					if(eventType == XmlPullParser.START_TAG) 
					{
						String startTagName = parser.getName();
						didStartTag(startTagName, parser);
					} 
					else if (eventType == XmlPullParser.END_TAG)
					{
						String tagName = parser.getName();
						
						didEndTag(tagName, parser);
						
						// if this tag closes the category list all the parsing is done!
						if (tagName.equalsIgnoreCase("c4soap"))
						{
							break;
						}
						else if (tagName.equalsIgnoreCase("xmcategories"))
						{
							break;
						}
					} 
					else if (eventType == XmlPullParser.TEXT)
					{
						didFindText(parser);
					}
					
					eventType = parser.next();
				}
				
				didEndParsing(parser);				
	        }
	        catch (XmlPullParserException e) 
	        {			
				Ln.e(TAG, "DirectorXMTuner : parse() exception: " + e.toString() );
	      }
	    }
	}
	/**
	 * Pulls channel and name leaf values out of a song-info document into _channel and _name. It
	 * keeps the text of the last closing channel and name tags read before the loop stops, without
	 * checking which element encloses them.
	 */
	protected class XMSongInfoParser
	{
		protected boolean _isParsingSong = false;
		
		/**
		 * Null until a name tag closes; onDataToUI copies only non-null values, so a document
		 * without the tag leaves the stored song name unchanged.
		 */
		protected String _name = null;
		protected String _channel = null;
		
		protected boolean _parseCurrentTagText;
		protected StringBuilder _currentTextBuilder;
		
		public XMSongInfoParser()
		{
		}
		
		protected void setParseCurrentTag(boolean parse)
		{
			_parseCurrentTagText = parse;
			_currentTextBuilder.setLength(0);
		}

		public void didStartParsing(XmlPullParser parser)
		{
			if (_currentTextBuilder == null)
			{
				_currentTextBuilder = new StringBuilder("");
			}
			else
			{
				_currentTextBuilder.setLength(0);
			}
			
			_parseCurrentTagText = false;
		}
		
		public void didStartTag(String tag, XmlPullParser parser)
		{
		    // Both spellings of the song-info element are accepted, here and in didEndTag.
		    if(tag.equalsIgnoreCase("xmsonginfo") || tag.equalsIgnoreCase("xm_song_info")) 
		    {
		    	_isParsingSong = true;
		    }
		    
		    // start parsing text for this tag.
		    setParseCurrentTag(true);
		}

		public void didFindText(XmlPullParser parser)
		{
			if (_parseCurrentTagText == true)
			{
				String text = parser.getText();
				_currentTextBuilder.append(text);
			}
		}
		
		public void didEndTag(String tagName, XmlPullParser parser)
		{
		    // store the collected text for the channel or name, or end the song info.
			
			if (tagName.equalsIgnoreCase("xmsonginfo") || tagName.equalsIgnoreCase("xm_song_info"))
			{
				_isParsingSong = false;
			}
			else if (tagName.equalsIgnoreCase("channel"))
			{
				if (_currentTextBuilder != null)
				{
					_channel = _currentTextBuilder.toString();
				}
			}
			else if (tagName.equalsIgnoreCase("name"))
			{
				if (_currentTextBuilder != null)
				{
					_name = _currentTextBuilder.toString();
				}
			}

		    _currentTextBuilder.setLength(0);
		}

		public void didEndParsing(XmlPullParser parser)
		{
			// we're done now.
		}
		
	    /**
	     * Only the xm_song_info spelling ends the loop, together with a closing current_state or
	     * c4soap tag; a closing xmsonginfo tag lets the walk go on.
	     */
	    public void parse(XmlPullParser parser) throws IOException 
	    {
	        try 
	        {
				if (_currentTextBuilder == null)
				{
					_currentTextBuilder = new StringBuilder("");
				}
				
				_parseCurrentTagText = false;
				
				didStartParsing(parser);
				
				int eventType = parser.getEventType();
				while (eventType != XmlPullParser.END_DOCUMENT)
				{
					if(eventType == XmlPullParser.START_TAG) 
					{
						String startTagName = parser.getName();
						didStartTag(startTagName, parser);
					} 
					else if (eventType == XmlPullParser.END_TAG)
					{
						String tagName = parser.getName();
						
						didEndTag(tagName, parser);
						
						// if this tag closes the song info all the parsing is done!
						if (tagName.equalsIgnoreCase("c4soap"))
						{
							break;
						}
						else if (tagName.equalsIgnoreCase("xm_song_info"))
						{
							break;
						}
						else if (tagName.equalsIgnoreCase("current_state"))
						{
							break;
						}
					} 
					else if (eventType == XmlPullParser.TEXT)
					{
						didFindText(parser);
					}
					
					eventType = parser.next();
				}
				
				didEndParsing(parser);				
	        }
	        catch (XmlPullParserException e) 
	        {
				Ln.e(TAG, e.toString() );
	      }
	    }
	}

	/**
	 * Channels keyed by their number string, filled through addChannel and cleared before each
	 * reparse of variable 1006; null until the first channel is added.
	 */
	private HashIndex<String, XMChannel> _channels;
	private HashIndex<String, XMChannel> _channelsByCategory;
	/**
	 * Categories keyed by number, filled through addCategory; null until the first one is added.
	 */
	private HashIndex<String, XMCategory> _categories;
	
	/**
	 * Set only from the category tag of the channel-info variable 1005.
	 */
	private String _currentCategoryName;
	
	public DirectorXMTuner()
	{
		
	}
	
	private void setCurrentCategoryName(String categoryName)
	{
		_currentCategoryName = categoryName;
	}

	public void addCategory(XMCategory category)
	{
		// The index is created lazily, which is why every getter treats a null index as empty.
		if (_categories == null)
		{
			_categories = new HashIndex<String, XMCategory>();
		}
		
		_categories.put(category.number, category);
	}
	
	public void addChannel(XMChannel channel)
	{
		if (_channels == null)
		{
			_channels = new HashIndex<String, XMChannel>();
		}
		
		_channels.put(channel.number, channel);
	}
	
	/**
	 * Wraps the channel number in a single INT param element. Number "12" gives
	 * <param><name>CHANNEL</name><value type="INT"><static>12</static></value></param>, which is
	 * sent with XM_SELECT_CHANNEL.
	 */
	@Override
	public void applyXMChannel(XMChannel channel) 
	{
		StringBuilder sb = new StringBuilder();
		sb.append("<param><name>CHANNEL</name><value type=\"INT\"><static>");
		sb.append(channel.number);
		sb.append("</static></value></param>");
		sendCommand("XM_SELECT_CHANNEL", true, true, sb.toString());
	}

	@Override
	public ArrayList<XMCategory> getCategories() 
	{
		if (_categories != null)
		{
			return _categories.getList();
		}
		
		return null;
	}

	/**
	 * Returns null when nothing has been loaded; an out-of-range index is left to HashIndex to
	 * handle.
	 */
	@Override
	public XMCategory getCategoryAt(int index) 
	{
		if (_categories != null)
		{
			return _categories.elementAt(index);
		}
		
		return null;
	}

	@Override
	public XMCategory getCategoryFor(String number) 
	{
		if (_categories != null)
		{
			return _categories.get(number);
		}
		
		return null;
	}

	@Override
	public XMChannel getChannelAt(int index) 
	{
		if (_channels != null)
		{
			return _channels.elementAt(index);
		}
		
		return null;
	}

	@Override
	public XMChannel getChannelFor(String number) 
	{
		if (_channels != null)
		{
			return _channels.get(number);
		}
		
		return null;
	}

	/**
	 * Returns null, not an empty list, when no channel has been added yet.
	 */
	@Override
	public ArrayList<XMChannel> getChannels() {
		if (_channels != null)
		{
			return _channels.getList();
		}
		
		return null;
	}

	/**
	 * Scans the channel index by position and keeps channels whose categoryNumber equals the
	 * argument exactly, case-sensitively. It returns an empty list, never null, for a null
	 * category or when no channels are loaded. With channel 12 in category "3" and channel 20 in
	 * category "5", asking for "3" returns only channel 12.
	 */
	@Override
	public ArrayList<XMChannel> getChannelsForCategory(String categoryNumber) 
	{
		ArrayList<XMChannel> channelList = new ArrayList<XMChannel>();
		
		if (categoryNumber == null) return channelList;
		
		int numChannels = getNumChannels();
		
        for (int i = 0; i < numChannels; i++) 
        {
            XMChannel channel = getChannelAt(i);
            if (channel != null) 
            {
                String channelCatNum = channel.categoryNumber;
                if (channelCatNum != null && channelCatNum.equals(categoryNumber)) 
                {
                    channelList.add(channel);
                }
            }
        }
		
		return channelList;
	}

    @Override
    public String getCurrentCategoryName() {
        return _currentCategoryName;
    }

    @Override
    public DeviceType getDeviceType()
    {
        return DeviceType.xmTunerDeviceType;
    }
    
	@Override
	public int getNumCategories() 
	{
		if (_categories != null)
		{
			return _categories.size();
		}
		
		return 0;
	}

	@Override
	public int getNumChannels() 
	{
		if (_channels != null)
		{
			return _channels.size();
		}
		
		return 0;
	}

	/**
	 * After the base refresh, requests the channel list, the category list and the category name
	 * variables, whose IDs match cases in onVariableChanged, and then sends GET_CATEGORY_NAME.
	 */
	@Override
	public void getUpdatedInfo() 
	{
		super.getUpdatedInfo();
		
		// get the list of available channels with their category numbers.
		getVariable(XM_AVAILABLE_CHANNELS_VARIABLE_ID);

		// get the categories, each containing a number and a name.
		getVariable(XM_CATEGORIES_VARIABLE_ID);
		
		// get the current category name.
		getVariable(XM_CATEGORY_NAME_VARIABLE_ID);

		sendCommand("GET_CATEGORY_NAME");
	}

    /**
     * Handles song info carried inside current_state and otherwise defers to the base class. When
     * song info is present, the listener is notified here and the base handler is skipped.
     */
    @Override
    public void onDataToUI(Variable var, boolean isCurrentVariable)
    {
        if (var == null) return;

        boolean didLoadSong = false;
        
        // XM Tuner stores song name and artist name in the current_state.
        String currentState = var.getXMLTagValue("current_state");
        if (currentState != null)
        {
            // inside the current state check xm_song_info.
            String xmSongInfo = var.getXMLTagValue("xmsonginfo");
            // Falls back to the underscore spelling when xmsonginfo is absent or empty.
            if (xmSongInfo == null || xmSongInfo.length() == 0)
            {
                xmSongInfo = var.getXMLTagValue("xm_song_info");
            }
            
            if (xmSongInfo != null && xmSongInfo.length() > 0)
            {
                try
                {
                    // Create the parser.
                    XMSongInfoParser parser = new XMSongInfoParser();

                    // Create a new instance of the pull parser.
                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                    XmlPullParser pullParser = factory.newPullParser();

                    // provide the pull parser with the xml content and parse the XML document.
                    StringReader inStream = new StringReader(var.getValue());
                    pullParser.setInput(inStream);
                    parser.parse(pullParser);

                    // keep the parsed song name and channel.
                    if (parser._name != null)
                    {
                        _psn = parser._name;
                    }
                    if (parser._channel != null)
                    {
                        _lastChannel = parser._channel;
                    }
                }
                catch (XmlPullParserException e)
                {
                    e.printStackTrace();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
                // Set after the catch blocks, so a parse error still counts as loaded and still
                // bypasses the base handler.
                didLoadSong = true;
            }
        }

        if (didLoadSong == true)
        {
            if (_onUpdateListener != null)
            {
                _onUpdateListener.onDeviceUpdated(this);
            }
        }
        else
        {
            super.onDataToUI(var, isCurrentVariable);
        }
    }

	/**
	 * Updates tuner state by variable ID. Every listed case, including those that change nothing
	 * (1002, 1003, 1008), counts as processed and notifies the listener; any other ID is only
	 * logged.
	 */
	@Override
	public void onVariableChanged(Variable var, boolean isCurrentVariable) 
	{
	    if (var == null) return;
	    
	    boolean processedVariable = true;
		
		switch(var.getId())
		{
		case CHANNEL_INFO_VARIABLE_ID:
		    {
    			String xmChannel = var.getXMLTagValue("channel");
    			String xmName = var.getXMLTagValue("name");
    			String xmCategory = var.getXMLTagValue("category");
    			
    			// Only a present name replaces the channel name, and an absent category likewise
    			// leaves the current category name as it was.
    			if (xmName != null)
    			{
    				Ln.v(TAG, "* XM Tuner setting current channel name to: " + xmName + " from channelInfo variable.  For: " + getName());
    				_channelName = xmName;
    			}
    			
    			// also set the current category name using the name from this variable.
    			if (xmCategory != null)
    			{
    			    setCurrentCategoryName(xmCategory);
    			}
		    }
		    
		    break;
		case SDARS_ID_VARIABLE_ID:
            break;
        case LAST_CHANNEL_VARIABLE_ID:
        	// Stores the raw variable value as the last channel, without parsing it.
        	_lastChannel = var.getValue();
            break;
		case SIGNAL_STRENGTH_VARIABLE_ID:
			break;
		case SONG_INFO_VARIABLE_ID:
		    {
		        String artist = var.getXMLTagValue("artist");
		        String title = var.getXMLTagValue("title");
		        String channel = var.getXMLTagValue("channel");
		        
		        // Artist and title are assigned even when the lookups return null, so a missing
		        // value clears what was stored; the channel value read above is not stored.
		        _currentArtist = artist;
		        _psn = title;
		    }
			break;
		case XM_AVAILABLE_CHANNELS_VARIABLE_ID:
			{
				// The old list is cleared before parsing, so after a failed parse only the
				// channels added before the error remain.
				if (_channels != null)
				{
					_channels.clear();
				}
				
				try
				{
		            // Create the parser.
					XMChannelsParser parser = new XMChannelsParser();

					// Create a new instance of the pull parser.
		            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		            XmlPullParser pullParser = factory.newPullParser();

                    // strip ampersands before parsing.
                    String stringToParse = var.getValue();
                    // "&amp;" is removed first and then any lone "&", so "Rock &amp; Pop" is
                    // stored as "Rock  Pop" and the parser never meets an entity reference.
                    stringToParse = stringToParse.replace("&amp;", "");
                    stringToParse = stringToParse.replace("&", "");

		            StringReader inStream = new StringReader(stringToParse);
		            pullParser.setInput(inStream);				
	
		            // The walker calls addChannel on this tuner, refilling _channels.
		            parser.parse(pullParser);
				}
		        catch (XmlPullParserException e) 
		        {
		            e.printStackTrace();
		        }
		        catch (IOException e) 
		        {
					e.printStackTrace();
				}

		        break;
			}
        case XM_CATEGORIES_VARIABLE_ID:
        	{
	        	// Cleared first for the same reason as the channel list: a reparse fully replaces
	        	// the categories.
	        	if (_categories != null)
	        	{
	        		_categories.clear();
	        	}
	        	
				try
				{
		            // Create the parser.
					XMCategoriesParser parser = new XMCategoriesParser();

					// Create a new instance of the pull parser.
		            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		            XmlPullParser pullParser = factory.newPullParser();

                    // strip ampersands before parsing.
                    String stringToParse = var.getValue();
                    // Category names lose ampersands the same way channel names do above.
                    stringToParse = stringToParse.replace("&amp;", "");
                    stringToParse = stringToParse.replace("&", "");

		            StringReader inStream = new StringReader(stringToParse);
		            pullParser.setInput(inStream);				
	
		            parser.parse(pullParser);
				}
		        catch (XmlPullParserException e) 
		        {
		            e.printStackTrace();
		        }
		        catch (IOException e) 
		        {
					e.printStackTrace();
				}

		        break;
        	}
        // Counted as processed without reading the value; the current category name is set only
        // from variable 1005.
        case XM_CATEGORY_NAME_VARIABLE_ID:
        	break;
		    
		default:
		    Ln.v(TAG, "* Ignoring XMTuner onVariableChanged for " + var +
		            ", for Tuner: " + getName());
		    processedVariable = false;
		    break;
		}
		
		// Only handled IDs reach the listener, so an unknown variable causes no update callback.
		if (processedVariable == true)
		{
			if (_onUpdateListener != null)
			{
				_onUpdateListener.onDeviceUpdated(this);
			}
		}
	}

    @Override
    public String getDefaultDisplayIconName() {
        return "listen_btnico_xmtuner";
    }

}
