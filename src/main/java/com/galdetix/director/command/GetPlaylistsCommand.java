package com.galdetix.director.command;

/**
 * Lists the playlists of the room's audio library (category playlist). No parser reads the reply.
 */
public class GetPlaylistsCommand extends RoomCommand {
	@Override
	public String getCommandString(long seq) {
		return SendToDeviceCommand.mediaQuery(seq, _locationID, "GET_AUDIO_MEDIA", MEDIA_QUERY_TYPE_ALBUM_MP3, "playlist", "");
	}
}
