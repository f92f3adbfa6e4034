/*
 * Pairs a room's numeric id with its name in public mutable fields.
 */
package com.galdetix.security.widget;

public class RoomStorage {

	public int RoomId;
	public String RoomName;
	
	public RoomStorage(final int id, final String name) {
		RoomId = id;
		RoomName = name;
	}
	
}
