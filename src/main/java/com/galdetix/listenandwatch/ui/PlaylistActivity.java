/*
 * Reuses the album screen to show a playlist. It looks the entry up with
 * getPlaylistWithId(_albumId), lists it through a PlaylistAdapter and uses a playlist layout. The
 * title field is refreshed both in setupContent and on every resume, and it is set to an empty
 * string when no playlist matches the id.
 */
package com.galdetix.listenandwatch.ui;

import android.view.View;

import com.galdetix.director.audio.AudioLibrary;
import com.galdetix.director.audio.Playlist;
import com.galdetix.listenandwatch.R;

public class PlaylistActivity extends AlbumActivity {

    private static final String TAG = "PlaylistActivity";

    @Override
    protected View getInnerContentView() {
        return _layoutInflater.inflate(R.layout.playlist_list_activity, null);
    }

    @Override
    public void onResume() {
        // Runs after the superclass resume, so it sets the title last. A missing playlist leaves
        // an empty title.
        super.onResume();
        if (_album != null) {
            if (_albumTitle != null)
                _albumTitle.setText(_album.getName());
        }
        else {
            if (_albumTitle != null)
                _albumTitle.setText("");
        }
    }

    @Override
    protected void setupContent() {

        // Requires a current room. The lookup returns the playlist for _albumId, and the code
        // below handles a missing playlist.
        final AudioLibrary lib = _navigator.getCurrentRoom().getAudioLibrary();
        _album = lib.getPlaylistWithId(_albumId);
        getViewElements();
        // When the id matches no playlist, the cast and the adapter both receive null.
        Playlist playlist = (Playlist)_album;
        _listAdapter = new PlaylistAdapter(this, _navigator.getCurrentRoom(), playlist);
        _listAdapter.setProgressBar(_progressBar);
        _listAdapter.setSongSelectedListener(this);
        _listAdapter.addMediaUpdateListeners();
        _listView.setAdapter(_listAdapter);
        _listView.setOnItemClickListener(this);
        _listView.setFastScrollEnabled(true);
        if (_album != null) {
            _album.setIsBeingDisplayed(false);
            // The progress bar shows while songs are loading or marked dirty. INVISIBLE keeps the
            // bar's space in the layout.
            if(_album.isGettingSongs() || _album.isSongsDirty())
                _progressBar.setVisibility(View.VISIBLE);
            else
                _progressBar.setVisibility(View.INVISIBLE);
            if (_albumTitle != null)
                _albumTitle.setText(_album.getName());
        }
        else {
            if (_albumTitle != null)
                _albumTitle.setText("");
        }
    }

    @Override
    protected void updateAlbum() {
        // Looks the entry up as a playlist rather than as an album, using the same _albumId.
        AudioLibrary lib = _navigator.getCurrentRoom() != null
                ? _navigator.getCurrentRoom().getAudioLibrary() : null;
        // When the room or library is missing, the previously loaded _album is kept and marked displayed.
        if (lib != null)
            _album = lib.getPlaylistWithId(_albumId);
        if (_album != null)
            _album.setIsBeingDisplayed(true);
    }

    @Override
    protected boolean getShowBackgroundImage() {
        // Turns off the background image supplied by the base screen.
        return false;
    }
}
