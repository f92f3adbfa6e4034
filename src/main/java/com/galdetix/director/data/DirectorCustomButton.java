/*
 * Holds one button's fixed identity and turns press and release into commands for the director.
 * The identity is the director, the button id, the name and the room. Both pressButton and
 * releaseButton go through send, which fills a command from the factory and hands it to the
 * director. The screen id is the only state that changes after construction, and it is set from
 * outside through setButtonScreenID. flush does nothing here.
 */
package com.galdetix.director.data;

import com.galdetix.director.Control4;
import com.galdetix.director.Control4Director;
import com.galdetix.director.command.CommandFactory;
import com.galdetix.director.command.Parameter;
import com.galdetix.director.command.SendToDeviceCommand;

/**
 * A button of a custom-button screen. Pressing and releasing it sends PRESS and RELEASE, with its
 * BUTTON_ID and its room's ROOM_ID, to the custom-buttons agent, which runs what the button is
 * programmed to do.
 */
public class DirectorCustomButton implements CustomButton
{
	private final Control4Director	_director;
	private final int				_buttonID;
	private final String			_name;
	private final int				_roomID;
	/**
	 * Stays -1 until setButtonScreenID places the button on a screen.
	 */
	private int						_buttonScreenID	= -1;

	public DirectorCustomButton( Control4Director director, int buttonID, String name, int roomID )
	{
		_director = director;
		_buttonID = buttonID;
		_name = name;
		_roomID = roomID;
	}

	public void flush()
	{
	}

	public int getButtonID()
	{
		return _buttonID;
	}

	public int getButtonScreenID()
	{
		return _buttonScreenID;
	}

	public String getButtonTitleIdentifier()
	{
		// The title identifier is just the button id as text, so button 12 gives "12".
		return String.valueOf( _buttonID );
	}

	public String getName()
	{
		return _name;
	}

	public int getRoomID()
	{
		return _roomID;
	}

	public void pressButton()
	{
		send( "PRESS" );
	}

	public void releaseButton()
	{
		send( "RELEASE" );
	}

	public void setButtonScreenID( int screenID )
	{
		_buttonScreenID = screenID;
	}

	private void send( String command )
	{
		// Every press or release fills in the command the provider returns, so the two sends share
		// no fields set here.
		SendToDeviceCommand deviceCommand = CommandFactory.SendToDeviceProvider.get();
		deviceCommand.setCommand( command );
		deviceCommand.setDeviceOrRoomID( Control4.CustomButtons_ID );
		// The outer command goes to the custom-buttons agent, and the room id goes inside it.
		deviceCommand.setRoomIDForInnerCommand( _roomID );
		deviceCommand.setExtraParameters( new Parameter( "BUTTON_ID", _buttonID ) );
		deviceCommand.setAsync( true );
		_director.sendCommand( deviceCommand );
	}
}
