/*
 * Shows a list of albums: either those of one artist named by an extra, optionally narrowed to a
 * genre, or every album in the current room's audio library. The artist and library are resolved
 * again in onCreate, onStart and onResume. An AlbumsAdapter from createListAdapter feeds the list
 * and reports back through the album-selected and lookup callbacks. Tapping a row opens
 * AlbumActivity. The play buttons record a selection and open a dialog through the tab activity
 * group, and the dialog's choice arrives in onClick to play or queue the album or the artist's
 * songs.
 */
package com.galdetix.listenandwatch.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galdetix.commonui.activity.SubTabActivity;
import com.galdetix.commonui.navigator.Navigator;
import com.galdetix.director.audio.Album;
import com.galdetix.director.audio.Artist;
import com.galdetix.director.audio.AudioLibrary;
import com.galdetix.director.data.Identifiable;
import com.galdetix.listenandwatch.R;
import com.galdetix.util.Ln;
import com.google.inject.Inject;

import javax.annotation.Nullable;

import roboguice.inject.InjectExtra;

/**
 * Lists the albums of an artist or all albums
 */
public class AlbumsActivity extends SubTabActivity implements AdapterView.OnItemClickListener,
        AlbumsAdapter.OnAlbumSelectedListener, DialogInterface.OnClickListener {

    private static final String TAG = "AlbumsActivity";

    protected static final String EXTRA_ARTIST_ID = "ArtistId";
    protected static final String EXTRA_GENRE_ID = "GenreId";
    /**
     * Sentinel stored in _selectedAlbumIndex for play all, distinct from the -1 stored for a
     * single album.
     */
    private static final int ALL_SONGS_INDEX = -22;
    @Inject protected Navigator _navigator;
    @Nullable
    @InjectExtra(value = EXTRA_ARTIST_ID, optional = true)
    private String _artistId;
    @Nullable
    @InjectExtra(value = EXTRA_GENRE_ID, optional = true)
    private String _genreId;
    protected Artist _artist;
    protected AudioLibrary _audioLibrary;
    protected AlbumsAdapter _listAdapter;
    private AmazingListView _listView;
    private ProgressBar _progressBar;
    private Album _selectedAlbum;
    private int _selectedSongIndex;
    private TextView _title;
    private TextView _noResultsText;

    /**
     * Flips on each onLookupMapReady call so the list width changes every time.
     */
    private boolean listViewToggleFlag = false;

    private int _selectedAlbumIndex;

    /**
     * Does nothing without a current room. _artist is replaced only when an artist id extra is
     * present, so an artist set through setArtist otherwise stays. The genre filter is set from
     * the extra or cleared with null.
     */
    private void updateAudioLibraryAndArtist() {
        if (_navigator.getCurrentRoom() == null) {
            return;
        }
        _audioLibrary = getAudioLibrary();
        if (_artistId != null && _artistId.length() > 0) { // if ID passed in via extras
            _artist = _audioLibrary.getArtistWithId(_artistId);
        }
        if (_artist != null) {
            _artist.setIsBeingDisplayed(true);
            if (_genreId != null && _genreId.length() > 0) {
                _artist.setGenreForGenreAlbums(_genreId);
            } else {
                _artist.setGenreForGenreAlbums(null);
            }
        }
    }

    /**
     * Called once in onCreate after the artist is resolved; _artist is null for the all-albums
     * list. Subclasses may override it to supply another adapter.
     */
    protected AlbumsAdapter createListAdapter() {
        return new AlbumsAdapter(this, _navigator.getCurrentRoom(), _artist, _navigator.getDirector(), this);
    }

    /**
     * Get the artist associated with this activity
     */
    public Artist getArtist() {
        return _artist;
    }

    /**
     * Requires a current room; the caller in this class checks for one first.
     */
    protected AudioLibrary getAudioLibrary() {
        return _navigator.getCurrentRoom().getAudioLibrary();
    }

    /**
     * Choice 0 passes queue=true and choice 1 passes queue=false; any other choice returns without
     * playing or clearing the selection. The artist is played only when one is shown and play all
     * was chosen; otherwise the selected album is played, so play all with no artist plays
     * nothing.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {

        boolean queue = true;
        switch (which) {
        case 0:
            queue = true;
            break;
        case 1:
            queue = false;
            break;
        default:
            return;
        }
        Artist artist = null;
        Album album = _selectedAlbum;
        if ((_artist != null) && (_selectedAlbumIndex == ALL_SONGS_INDEX)) {
            artist = _artist;
            album = null;
        }
        if (artist != null) {
            artist.play(queue, null);
        }
        if (album != null) {
            album.play(queue);
        }
        // The selection is cleared after use so a later dialog cannot replay it.
        _selectedSongIndex = -1;
        _selectedAlbum = null;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        updateAudioLibraryAndArtist();

        // An artist page uses the layout with a title; the all-albums page uses the artist list
        // layout.
        if (_artist == null) {
            setContentView(R.layout.artists_list_activity);
        } else {
            setContentView(R.layout.list_activity_with_title);
        }

        // Views are looked up before the room check, so they are assigned even when the activity
        // leaves at once.
        _listView = (AmazingListView) findViewById(R.id.list_view);
        _progressBar = (ProgressBar) findViewById(R.id.progressBar);
        _title = (TextView) findViewById(R.id.title);
        _noResultsText = (TextView) findViewById(R.id.no_results_label);

        if (_navigator.getCurrentRoom() == null) {
            // If no room... go back to home.
            onGoHome();
            return;
        }

        // The adapter listens for media updates from here until finish() is called in onDestroy.
        _listAdapter = createListAdapter();
        _listAdapter.setNavigator(_navigator);
        _listAdapter.setProgressBar(_progressBar);
        _listAdapter.setAlbumSelectedListener(this);
        _listAdapter.addMediaUpdateListeners();
        _listView.setAdapter(_listAdapter);
        _listView.setOnItemClickListener(this);
        _listView.setFastScrollEnabled(true);

        if (_artist != null) {
            if (_genreId == null) {
                if (_artist.isGettingAlbums() || _artist.isAlbumsDirty()) {
                    _progressBar.setVisibility(View.VISIBLE);
                } else {
                    _progressBar.setVisibility(View.INVISIBLE);
                }
            } else {
                // With a genre, the list also counts as loading when the artist's stored genre
                // differs from the requested one, e.g. a stored "rock" against a requested "jazz",
                // since the cached genre albums would then belong to the other genre.
                String genre = _artist.getGenreForGenreAlbums();
                if (_artist.isGettingGenreAlbums() || _artist.isGenreAlbumsDirty() || genre == null || !genre.equals(_genreId)) {
                    _progressBar.setVisibility(View.VISIBLE);
                } else {
                    _progressBar.setVisibility(View.INVISIBLE);
                }
            }
            if (_title != null) {
                _title.setText(_artist.getName());
            } else {
                setTitle(_artist.getName());
            }
            _listView.setPinnedHeaderView(null); // we don't split albums into
            // sections
        } else {
            if (_audioLibrary.isRetrievingAlbums() || _audioLibrary.isAlbumsDirty()) {
                _progressBar.setVisibility(View.VISIBLE);
            } else {
                _progressBar.setVisibility(View.INVISIBLE);
            }
            // Sections may not be built yet; onLookupMapReady sets the header again once they are.
            String[] sections = _listAdapter.getSections();
            if (sections != null && sections.length != 0) {
                _listView.setPinnedHeaderView(LayoutInflater.from(this).inflate(R.layout.item_header, _listView, false));
            } else {
                _listView.setPinnedHeaderView(null);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (_listAdapter != null) {
            _listAdapter.finish();
        }
        _listAdapter = null;
        // The adapter is detached after finish(), and the artist's displayed flag is cleared to
        // undo the one set in updateAudioLibraryAndArtist.
        _listView.setAdapter(null);
        if (_artist != null) {
            _artist.setIsBeingDisplayed(false);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (_artist != null) {
            _selectedSongIndex = position;
        } else {
            _selectedSongIndex = position;
        }

        // Both branches above store the position in the same way. The tapped album's id goes to
        // AlbumActivity under the "AlbumId" extra.
        Album album = (Album) _listAdapter.getItem(position);
        Intent intent = new Intent(this, AlbumActivity.class);
        intent.putExtra("AlbumId", album.getId());
        startActivity(intent);
    }

    /**
     * Called when the adapter's section index is ready. Headers are pinned only on the all-albums
     * list and only when it has sections. Fast scroll is turned off and on again so the scroller
     * is rebuilt with the new sections.
     */
    @Override
    public void onLookupMapReady(String[] sections) {
        if (_artist != null) {
            _listView.setPinnedHeaderView(null);
        } else {
            if (sections == null || sections.length == 0) {
                _listView.setPinnedHeaderView(null);
            } else {
                _listView.setPinnedHeaderView(LayoutInflater.from(this).inflate(R.layout.item_header, _listView, false));
            }
        }
        _listView.setFastScrollEnabled(false);
        _listView.setFastScrollEnabled(true);
        // FrameLayout params are used for the all-albums layout and LinearLayout params for the
        // artist layout. For a list 480 pixels wide, the first call sets a width of 479 and the
        // next sets MATCH_PARENT.
        if (_artist == null) {
            // The width alternates between MATCH_PARENT and the current width minus one. Each
            // call therefore changes the layout params and forces a new layout.
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(listViewToggleFlag ? FrameLayout.LayoutParams.MATCH_PARENT : _listView.getWidth() -1, FrameLayout.LayoutParams.WRAP_CONTENT);
            _listView.setLayoutParams(lp);
        } else {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(listViewToggleFlag ? LinearLayout.LayoutParams.MATCH_PARENT : _listView.getWidth() -1,  LinearLayout.LayoutParams.WRAP_CONTENT);
            _listView.setLayoutParams(lp);
        }
        listViewToggleFlag = !listViewToggleFlag;
    }

    @Override
    public void onLowMemory() {
        Ln.w("AlbumsActivity", "*** Albums Activity is Low on Memory.");
        super.onLowMemory();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (_listAdapter != null) {
            _listAdapter.onPause();
        }
    }

    /** Clicked on the play option for a specific album */
    @Override
    public void onPlayAlbumSelected(Album album) {
        // -1 marks a single-album selection for onClick.
        _selectedAlbum = album;
        _selectedAlbumIndex = -1;
        showPlayOptions();
    }

    /** Clicked on the play option for all albums listed */
    @Override
    public void onPlayAllAlbumsSelected() {
        _selectedAlbum = null;
        _selectedAlbumIndex = ALL_SONGS_INDEX;
        showPlayOptions();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    public void onResultsRetrieved() {
        // Posted to the UI thread because it changes a view.
        runOnUiThread(new Runnable() {
            public void run() {
                updateNoResultsText();
            }
        });
    }

    /**
     * Refreshes the artist each time the activity returns. With no artist the title view is
     * cleared, but the window title is left as it is.
     */
    @Override
    protected void onResume() {
        updateAudioLibraryAndArtist();
        Identifiable identifiable = _artist;
        String name = (identifiable != null) ? identifiable.getName() : "";

        if (_title != null) {
            _title.setText(name);
        } else if (name != null && name.length() > 0) {
            setTitle(name);
        }

        // The adapter resumes before its items are reloaded.
        if (_listAdapter != null) {
            _listAdapter.onResume();
            _listAdapter.updateListItems();
        }
        super.onResume();
    }

    /**
     * Runs the same title refresh as onResume; here the adapter only reloads its items.
     */
    @Override
    protected void onStart() {
        updateAudioLibraryAndArtist();

        Identifiable identifiable = _artist;
        String name = (identifiable != null) ? identifiable.getName() : "";

        if (_title != null) {
            _title.setText(name);
        } else if (name != null && name.length() > 0) {
            setTitle(name);
        }
        if (_listAdapter != null) {
            _listAdapter.updateListItems();
        }
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (_listAdapter != null) {
            _listAdapter.onStop();
        }
    }

    public void setArtist(Artist artist) {
        _artist = artist;
    }

    public void showPlayOptions() {
        // The group's dialog title is the selected album's name, or the generic play string for
        // play all. Without a tab activity group no dialog is shown.
        if (_tabActivityGroup != null && _tabActivityGroup instanceof MusicTabActivityGroup) {
            String playString = getResources().getString(R.string.law_common_play);
            Identifiable album = _selectedAlbum;
            if (album != null) {
                playString = album.getName();
            }
            ((MusicTabActivityGroup) _tabActivityGroup).setPlayOptionsTitle(playString);
        }
        if (_tabActivityGroup != null) {
            _tabActivityGroup.showDialog(MyMusicActivity.PLAY_OPTIONS_DIALOG);
        }
    }

    protected void updateNoResultsText() {
        // The label shows only when the adapter exists, has finished fetching and holds no rows;
        // while a fetch is running it stays hidden.
        boolean noResults = (_listAdapter != null && !_listAdapter.isGettingResults() && _listAdapter.getCount() == 0);
        _noResultsText.setVisibility(noResults ? View.VISIBLE : View.INVISIBLE);
    }
}
