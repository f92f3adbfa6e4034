/*
 * Reuses every album request and action for a playlist, changing only the media type of its track
 * requests and the type sent with play and library actions.
 */
package com.galdetix.director.audio;

/**
 * A playlist of a room's audio library: an album whose songs the user put together.
 */
public class DirectorPlaylist extends DirectorAlbum implements Playlist
{
	@Override
	protected String getMediaType()
	{
		return "PLAYLIST";
	}

	@Override
	protected String getResultType()
	{
		return "playlist";
	}
}
