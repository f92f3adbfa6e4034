/*
 * Holds one screen's buttons in insertion order, with a second map keyed by title identifier so
 * each identifier appears once. Buttons receive the screen's ID as they are added. flush() flushes
 * every button and then empties the screen.
 */
package com.galdetix.director.data;

import com.galdetix.util.Ln;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

public class CustomButtonScreen implements Flushable
{
	// Instance Variables
	private Vector<CustomButton>	_buttons		= new Vector<CustomButton>();
	private HashMap<String, CustomButton> _buttonsHash = new HashMap<String, CustomButton>();
	private int			_screenID		= -1;
	private String		_screenName		= null;
	private int			_roomID			= -1;

	// Methods
	public void addButton( CustomButton b )
	{
		if ( b == null )
			return;

		if ( _buttons == null )
			_buttons = new Vector<CustomButton>();

		if ( _buttonsHash == null )
			_buttonsHash = new HashMap<String, CustomButton>();

		// A button whose title identifier is already present is silently dropped, so the first one
		// added is kept.
		if ( buttonWithTitleIdentifier( b.getButtonTitleIdentifier() ) != null )
			return;

		// The button takes the screen ID current at this moment, so set the screen ID before
		// adding; later setScreenID calls do not reach buttons already added.
		b.setButtonScreenID(_screenID);
		_buttons.add( b );
		_buttonsHash.put( b.getButtonTitleIdentifier(), b );
	}

	public CustomButton buttonAtIndex( int i )
	{
		CustomButton b = null;

		try
		{
			// Negative or too-large indexes give null rather than an exception.
			if ( i < 0 || i >= numberOfButtons() )
				b = null;
			else
				b = _buttons.elementAt( i );
		}
		catch ( Exception e )
		{
			Ln.e( e );
		}

		return b;
	}

	public CustomButton buttonWithTitleIdentifier( String s )
	{
		return _buttonsHash.get(s);
	}

	public void flush()
	{
		if ( _buttons != null )
		{
			Iterator<CustomButton> itAllButtons =  _buttons.iterator();
			while ( itAllButtons.hasNext() )
				itAllButtons.next().flush();
			// Both collections are emptied after flushing, leaving the screen with no buttons but
			// ready for new adds.
			_buttons.clear();
		}

		if ( _buttonsHash != null )
		{
			_buttonsHash.clear();
		}
	}

	public int getRoomID()
	{
		return _roomID;
	}

	public int getScreenID()
	{
		return _screenID;
	}

	public String getScreenName()
	{
		return _screenName;
	}

	public int numberOfButtons()
	{
		return _buttons.size();
	}

	public void setRoomID( int id )
	{
		_roomID = id;
	}

	public void setScreenID( int screenID )
	{
		_screenID = screenID;
	}
	
	public void setScreenName( String s )
	{
		_screenName = s;
	}
}
