/*
 * Shows the songs of one playlist, found by the id from the launching intent in the current room's
 * audio library, and asks via a dialog how to play the chosen song or the whole list. onCreate and
 * onResume look up the playlist, and onCreate wires a PlaylistAdapter to the list view. Row taps,
 * or callbacks from the adapter, first store a selection in _selectedSongIndex and then call
 * showPlayOptions. The dialog's click handler acts on that stored selection and resets it.
 * onResume registers the adapter's songs listener, and onPause and onDestroy remove it and clear
 * the playlist's displayed flag.
 */
package com.galdetix.listenandwatch.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galdetix.commonui.activity.SubTabActivity;
import com.galdetix.commonui.navigator.Navigator;
import com.galdetix.director.audio.Album;
import com.galdetix.director.audio.AudioLibrary;
import com.galdetix.director.audio.Playlist;
import com.galdetix.director.data.Identifiable;
import com.galdetix.listenandwatch.R;
import com.google.inject.Inject;

import javax.annotation.Nullable;

import roboguice.inject.InjectExtra;

public class PlaylistSubTabActivity extends SubTabActivity implements AdapterView.OnItemClickListener, AlbumAdapter.OnAlbumSongSelectedListener,
        DialogInterface.OnClickListener {
    /**
     * Playlist id taken from the intent extra; updateAlbum passes it to getPlaylistWithId on each
     * lookup.
     */
    @InjectExtra(EXTRA_ALBUM_ID)
    protected String _albumId;

    /**
     * Marks the whole playlist as the selection. It is negative, so it never clashes with a real
     * song index, and it differs from -1, which means nothing is selected.
     */
    private static final int ALL_SONGS_INDEX = -22;
    public static final String EXTRA_ALBUM_ID = "AlbumId";
    public static final String EXTRA_SHOW_ADD_OPTIONS = "ShowAddOptions";
    private static final String TAG = "PlaylistSubTabActivity";

    @Inject
    protected Navigator _navigator;

    protected Album _album;
    protected AlbumAdapter _listAdapter;

    protected ListView _listView;
    protected ProgressBar _progressBar;
    private TextView _noResultsText;

    protected TextView _albumTitle;
    protected TextView _artistTitle;
    protected ImageView _albumCoverArt;

    /**
     * Optional extra, so it is null when the intent omits it; onResume treats null as false.
     */
    @Nullable
    @InjectExtra(value = EXTRA_SHOW_ADD_OPTIONS, optional = true)
    protected Boolean _isShowAddOptions;

    /**
     * Written before the play options dialog opens and read when one of its choices is clicked, so
     * it carries the selection across the dialog.
     */
    private int _selectedSongIndex;
    private Dialog _playOptionsDialog;

    public Album getAlbum() {
        return _album;
    }

    protected void getViewElements() {
        _listView = (ListView) findViewById(R.id.list_view);
        _progressBar = (ProgressBar) findViewById(R.id.progressBar);
        _albumTitle = (TextView) findViewById(R.id.name);
        _artistTitle = (TextView) findViewById(R.id.artistName);
        _albumCoverArt = (ImageView) findViewById(R.id.coverArt);
        _noResultsText = (TextView) findViewById(R.id.no_results_label);
    }

    /**
     * Adapter callback for the all-songs entry; it uses the same dialog path as a single song.
     */
    @Override
    public void onAllSongsSelected(Album album) {
        _selectedSongIndex = ALL_SONGS_INDEX;
        showPlayOptions();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        boolean play = true;
        // The first dialog choice (which 0) passes true and the second (which 1) passes false. Any
        // other value returns early and leaves the selection unchanged.
        switch (which) {
            case 0:
                play = true;
                break;
            case 1:
                play = false;
                break;
            default:
                return;
        }
        if (_selectedSongIndex == ALL_SONGS_INDEX) {
            _album.play(play);
        } else {
            _album.playSongAt(_selectedSongIndex, play);
        }
        // Clears the selection so a later dialog click without a new selection does not replay
        // this one.
        _selectedSongIndex = -1;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without a current room there is nothing to show, so go back home.
        if (_navigator.getCurrentRoom() == null) {
            // Return right away, because every step below reads the current room.
            onGoHome();
            return;
        }

        setContentView(R.layout.playlist_list_activity);
        updateAlbum();
        if (_album != null) {
            _album.setIsBeingDisplayed(true);
            getViewElements();
            // The cast relies on _album holding a Playlist, which is what updateAlbum stores from
            // getPlaylistWithId.
            _listAdapter = new PlaylistAdapter(this, _navigator.getCurrentRoom(), (Playlist) _album);
            _listAdapter.setProgressBar(_progressBar);
            _listAdapter.setSongSelectedListener(this);
            _listView.setAdapter(_listAdapter);
            _listView.setOnItemClickListener(this);
            _listView.setFastScrollEnabled(true);
            if (_albumTitle != null) {
                _albumTitle.setText(_album.getName());
            }
            if (_artistTitle != null) {
                _artistTitle.setText(_album.getArtistName());
            }
            if (_album != null) {
                _album.setIsBeingDisplayed(true);
                // The spinner stays visible while songs are still being fetched or are marked
                // stale.
                if (_album.isGettingSongs() || _album.isSongsDirty()) {
                    _progressBar.setVisibility(View.VISIBLE);
                } else {
                    _progressBar.setVisibility(View.INVISIBLE);
                }
            }
        }
        getViewElements();
    }

    @Override
    protected void onDestroy() {
            if (_album != null) {
            _album.setIsBeingDisplayed(false);
            if (_listAdapter != null) {
                if (_listAdapter.getAlbumUpdatelistener() != null) {
                    _album.removeOnSongsRetrievedListener(_listAdapter.getAlbumUpdatelistener());
                }
            }
        }
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        String audioInfoTitle = null;

        // With more than one song, row 0 is treated as the all-songs entry and each song row is
        // shifted by one. With three songs, pos 0 selects all and pos 2 gives index 1. With a
        // single song, pos 0 gives index 0.
        boolean hasAllSongs = _album.numSongs() > 1;
        if (hasAllSongs) {
            if (pos == 0) {
                _selectedSongIndex = ALL_SONGS_INDEX;
            } else {
                _selectedSongIndex = pos - 1;
            }
        } else {
            _selectedSongIndex = pos;
        }

        if (_selectedSongIndex == ALL_SONGS_INDEX) {
            audioInfoTitle = getResources().getString(R.string.dir_all_songs);
        } else if (_selectedSongIndex > -1) {
            if (_album != null) {
                Identifiable song = _album.getSongAt(_selectedSongIndex);
                if (song != null) {
                    audioInfoTitle = song.getName();
                }
            }
        }
        // The dialog opens only when a title was resolved, so a row with no song at that index
        // does nothing.
        if (audioInfoTitle != null) {
            showPlayOptions();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (_album != null) {
            _album.setIsBeingDisplayed(false);
            if (_listAdapter != null) {
                if (_listAdapter.getAlbumUpdatelistener() != null) {
                    _album.removeOnSongsRetrievedListener(_listAdapter.getAlbumUpdatelistener());
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (_playOptionsDialog != null) {
            if (_playOptionsDialog.isShowing()) {
                _playOptionsDialog.dismiss();
                removeDialog(MyMusicActivity.PLAY_OPTIONS_DIALOG);
            }
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResultsRetrieved() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                updateNoResultsText();
            }

        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Looks the playlist up again on every resume so the screen follows the current room's
        // library. The listener added here is removed in onPause.
        updateAlbum();
        if (_album != null) {
            _album.setIsBeingDisplayed(true);
            if (_listAdapter != null) {
                if (_listAdapter.getAlbumUpdatelistener() != null) {
                    _album.addOnSongsRetrievedListener(_listAdapter.getAlbumUpdatelistener());
                }
            }
        }
        if (_listAdapter != null) {
            // The add buttons are shown only when the extra was given as true.
            _listAdapter.setShowAddOptions(_isShowAddOptions != null ? _isShowAddOptions : false);
            _listAdapter.updateListItems();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        if (_playOptionsDialog != null) {
            if (_playOptionsDialog.isShowing()) {
                _playOptionsDialog.dismiss();
                removeDialog(MyMusicActivity.PLAY_OPTIONS_DIALOG);
            }
        }
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onSongSelected(Album album, int index) {
        _selectedSongIndex = index;
        showPlayOptions();
    }

    public void setAlbum(Album album) {
        _album = album;
    }

    /**
     * Does nothing unless the activity is hosted in a tab group. The title is the generic play
     * string unless the selection is all songs or resolves to a song with that index, in which
     * case the list or song name is used.
     */
    public void showPlayOptions() {
        if (_tabActivityGroup != null) {
            if (_tabActivityGroup instanceof MusicTabActivityGroup) {
                String playOptionsTitle = getResources().getString(R.string.law_common_play);
                if (_selectedSongIndex == ALL_SONGS_INDEX) {
                    playOptionsTitle = getResources().getString(R.string.dir_all_songs);
                } else if (_selectedSongIndex > -1) {
                    if (_album != null) {
                        Identifiable song = _album.getSongAt(_selectedSongIndex);
                        if (song != null) {
                            playOptionsTitle = song.getName();
                        }
                    }
                }
                ((MusicTabActivityGroup)_tabActivityGroup).setPlayOptionsTitle(playOptionsTitle);
            }
            String playOptionsTitle = getResources().getString(R.string.law_common_play);
            if (_selectedSongIndex == ALL_SONGS_INDEX) {
                playOptionsTitle = getResources().getString(R.string.dir_all_songs);
            } else if (_selectedSongIndex > -1) {
                if (_album != null) {
                    Identifiable song = _album.getSongAt(_selectedSongIndex);
                    if (song != null) {
                        playOptionsTitle = song.getName();
                    }
                }
            }
            // Passing this as the click listener sends the dialog's choices to onClick above.
            _playOptionsDialog = MyMusicActivity.createPlayOptionsDialog(this, this, playOptionsTitle);
            _playOptionsDialog.show();
        }
    }

    /**
     * Needs a non-null current room. If the room has no audio library, _album keeps its previous
     * value.
     */
    protected void updateAlbum() {
        AudioLibrary audioLibrary = _navigator.getCurrentRoom().getAudioLibrary();
        if (audioLibrary != null) {
            _album = audioLibrary.getPlaylistWithId(_albumId);
        }
        if (_album != null) {
            _album.setIsBeingDisplayed(true);
        }
    }

    protected void updateNoResultsText() {
        // The label counts as "no results" only when an adapter exists, is not fetching, and has
        // zero rows.
        boolean isNoResults = _listAdapter != null && !_listAdapter.isGettingResults() && _listAdapter.getCount() == 0;
        _noResultsText.setVisibility(isNoResults ? View.VISIBLE : View.INVISIBLE);
    }
}
