package com.galdetix.commonui.util;

import com.galdetix.util.RoomKeyCommand;

public class KeyboardMap
{
	/**
	 * No key mappings are defined, so this always returns null.
	 */
	public static RoomKeyCommand.Command translateKeyToRoomCommand( int keyCode )
	{
		// Callers treat null as no command, so RoomCommandUtils reaches no listeners.
		return null;
	}
}
