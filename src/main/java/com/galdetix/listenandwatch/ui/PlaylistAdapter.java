/*
 * Album adapter for playlists whose only change is turning on the artist name shown for each
 * track.
 */
package com.galdetix.listenandwatch.ui;

import android.content.Context;

import com.galdetix.director.audio.Playlist;
import com.galdetix.director.data.Room;
import com.google.inject.Inject;

public class PlaylistAdapter extends AlbumAdapter {

    @Inject
    public PlaylistAdapter(Context context, Room room, Playlist album) {
        super(context, room, album);
        _showArtistNameForTracks = true;
    }
}
