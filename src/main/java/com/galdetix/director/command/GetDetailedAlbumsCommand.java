/*
 * Joins the album ids into one comma-separated ids param, so ids 7, 9 and 12 become "7,9,12"; an
 * empty vector sends an empty ids value.
 */
package com.galdetix.director.command;

import android.text.TextUtils;

import java.util.Vector;

/**
 * Asks for the details of the given albums (category albums, ids comma-separated); the reply goes to GetAlbumsParser.
 */
public class GetDetailedAlbumsCommand extends RoomCommand {
	private String _mediaQueryType = MEDIA_QUERY_TYPE_ALBUM_MP3;
	private Vector<String> _albumIds = new Vector<String>();

	public GetDetailedAlbumsCommand() {
		_expectsResponse = true;
		_responseType = 0x17;
	}

	@Override
	public String getCommandString(long seq) {
		return SendToDeviceCommand.mediaQuery(seq, _locationID, "GET_AUDIO_MEDIA", _mediaQueryType, "albums", SendToDeviceCommand.param("ids", "STRING", TextUtils.join(",", _albumIds)));
	}

	public void setMediaQueryType(String type) {
		_mediaQueryType = type;
	}

	/**
	 * Stores the caller's vector itself, not a copy, so changes made to it before the request text
	 * is built appear in the request.
	 */
	public void setAlbumIds(Vector<String> albumIds) {
		_albumIds = albumIds;
	}
}
