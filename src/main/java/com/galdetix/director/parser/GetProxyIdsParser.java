/*
 * Reads a response made of iditem elements, each with an id attribute and proxy children holding
 * integer ids, and for each iditem passes its id and the collected proxy ids to the listener in
 * the command metadata. didStartTag opens an item and starts a new list, didEndTag adds each proxy
 * value and fires the callback when the item closes. An _id of -1 marks that no item is open, so
 * proxy tags outside an item are ignored.
 */
package com.galdetix.director.parser;

import com.galdetix.director.command.GetProxyIdsCommand;
import com.galdetix.util.IntegerUtil;

import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class GetProxyIdsParser extends ResponseParser
{
    /**
     * -1 while no iditem is open or when the item's id attribute did not parse.
     */
    private int _id;
    private List<Integer> _arrayIds;

    public GetProxyIdsParser()
    {
    	super();
    	_id =-1;
    	_arrayIds = null;
    }
    
	/* (non-Javadoc)
	 * @see com.galdetix.director.parser.ResponseParser#didEndTag(java.lang.String, org.xmlpull.v1.XmlPullParser)
	 */
	@Override
	public void didEndTag(String tag, XmlPullParser xpp)
	{	
		try
		{
			if (tag.equals("proxy") && _id != -1)
			{
				// Empty text is passed as an empty string with default -1, and a result of -1 is
				// skipped, so -1 can never appear in the list.
				int val = IntegerUtil.parseInt(_currentTextBuilder.length() > 0 ? _currentTextBuilder.toString() : "", -1);
				
				if (val != -1)
				{
					_arrayIds.add(val);
				}
				
			}
			else if (tag.equalsIgnoreCase("iditem") && _id != -1)
			{
				// all of the children have been added
				// call the callback
    	        GetProxyIdsCommand.ProxyListListener listener = (GetProxyIdsCommand.ProxyListListener) getCommand().getMetaData("listener");
    	        if (listener != null)
    	        {
    	        	// Each item gets its own list, created in didStartTag.
    	        	listener.onGetProxyIds(_id, _arrayIds);
    	        }

                // Closes the item so proxy tags after it are ignored until the next iditem opens.
                _id = -1;
			}
			
		}
		catch(Exception e)
		{
			// Errors are logged and super.didEndTag still runs, so the base parser keeps its state
			// in step.
			logError(GetProxyIdsParser.class, e);
		}		
		super.didEndTag(tag, xpp);
	}
	
	/* (non-Javadoc)
	 * @see com.galdetix.director.parser.ResponseParser#didStartTag(java.lang.String, org.xmlpull.v1.XmlPullParser)
	 */
	@Override
	public void didStartTag(String tag, XmlPullParser xpp)
	{
		try 
		{
			super.didStartTag(tag, xpp);
			if (tag.equalsIgnoreCase("iditem"))
			{
				// A missing or unparsable id gives -1, and then the whole item, its proxies and
				// its callback are skipped.
				_id = IntegerUtil.parseInt(xpp.getAttributeValue(null, "id"), -1);
				_arrayIds = new ArrayList<Integer>();
				setParseCurrentTag(true);				
			}
			else if (tag.equalsIgnoreCase("proxy"))
			{
                setParseCurrentTag(true);
			}
		}
		catch(Exception e)
		{
			logError(GetProxyIdsParser.class, e);
		}
	}
}
