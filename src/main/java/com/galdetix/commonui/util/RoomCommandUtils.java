package com.galdetix.commonui.util;

import android.view.KeyEvent;

import com.galdetix.util.RoomKeyCommand;

import java.util.List;

public class RoomCommandUtils 
{
	/**
	 * Translates the key to a room command and passes it to the listeners in order. Returns true
	 * as soon as one listener handles it, false otherwise.
	 * 
	 */
	public static boolean sendCommandToListeners( List<OnRoomKeyListener> listeners, int keyCode, int action ) 
	{
		// A null or empty list returns false without translating the key.
		if( listeners != null && listeners.size() != 0 )
		{
			RoomKeyCommand.Command command = KeyboardMap.translateKeyToRoomCommand( keyCode );
			if( command != null )
			{
				// Listeners are asked in list order. The first one returning true stops the loop.
				for( OnRoomKeyListener listener : listeners )
				{
					if( listener.onKeyCommand( command, action ) )
					{
						return true;
					}
				}
			}
		}

		return false;
	}

	/**
	 * Gets if a character is a enter/ok key
	 */
	public static boolean isOSDEnter( int keyCode )
	{
		// DPAD center, Enter and numpad Enter all count as OK.
		return keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER;
	}

	/**
	* The listener interface to notify when a command has been given
	* 
	*/
	public interface OnRoomKeyListener
	{
		boolean onKeyCommand( RoomKeyCommand.Command command, int action );
	}
}
