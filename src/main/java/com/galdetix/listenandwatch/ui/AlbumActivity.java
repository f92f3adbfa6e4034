/*
 * Shows the songs of one album, looked up by the album-id extra in the current room's audio
 * library, and plays a song or the whole album in the order the user picks. onCreate goes home
 * when there is no room; otherwise setupContent resolves the album, wires an AlbumAdapter into the
 * list and fills the title, artist and cover art. onResume and onPause (and onDestroy) mirror each
 * other: they mark the album as displayed or not and attach or detach the adapter's songs
 * listener. Taps set _selectedSongIndex, showPlayOptions opens a dialog, and onClick plays the
 * selection and clears the index.
 */
package com.galdetix.listenandwatch.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galdetix.commonui.activity.NavigationActivity;
import com.galdetix.commonui.navigator.Navigator;
import com.galdetix.director.audio.Album;
import com.galdetix.director.audio.AudioLibrary;
import com.galdetix.director.data.Identifiable;
import com.galdetix.director.data.Result;
import com.galdetix.listenandwatch.R;
import com.galdetix.util.Ln;
import com.google.inject.Inject;

import javax.annotation.Nullable;

import roboguice.inject.InjectExtra;

public class AlbumActivity extends NavigationActivity implements AdapterView.OnItemClickListener, AlbumAdapter.OnAlbumSongSelectedListener, DialogInterface.OnClickListener
{
    public static final String EXTRA_ALBUM_ID = "AlbumId";
    public static final String EXTRA_SHOW_ADD_OPTIONS = "ShowAddOptions";

    private static final String TAG = "AlbumActivity";
    /**
     * Sentinel stored in _selectedSongIndex when the whole album is chosen; it is negative, so it
     * cannot clash with a song position, and it differs from -1, which means nothing is selected.
     */
    private static final int ALL_SONGS_INDEX = -22;

    protected ImageView _albumCoverArt;
    protected TextView _albumTitle;
    protected TextView _artistTitle;
    protected ListView _listView;
    protected ProgressBar _progressBar;

    protected AlbumAdapter _listAdapter;

    //Extras
    @InjectExtra(EXTRA_ALBUM_ID)
    protected String _albumId;

    /**
     * Optional extra that may stay null; onResume treats null as false before passing it to the
     * adapter.
     */
    @Nullable
    @InjectExtra(value = EXTRA_SHOW_ADD_OPTIONS, optional = true)
    protected Boolean _isShowAddOptions;

    // Data
    protected Album _album;

    protected TextView _noResultsText;

    /**
     * Carries the chosen song position from the tap to the dialog's onClick; -1 after a play,
     * ALL_SONGS_INDEX for the whole album.
     */
    private int _selectedSongIndex;
    /**
     * Kept so it can be dismissed before instance state is saved or restored.
     */
    private Dialog _playOptionsDialog;

    @Inject
    protected Navigator _navigator;

    @Override
    protected View getInnerContentView()
    {
        View content = _layoutInflater.inflate(R.layout.album_activity, null);
        return content;
    }

    protected void getViewElements()
    {
        _listView = (ListView) findViewById(R.id.list_view);
        _progressBar = (ProgressBar) findViewById(R.id.progressBar);
        _albumTitle = (TextView) findViewById(R.id.name);
        _artistTitle = (TextView) findViewById(R.id.artistName);
        _albumCoverArt = (ImageView) findViewById(R.id.coverArt);
        _noResultsText = (TextView) findViewById(R.id.no_results_label);
    }

    /**
     * Does nothing when there is no room or no album is found, so the view fields and _listAdapter
     * stay null; later lifecycle methods null-check them for that reason.
     */
    protected void setupContent()
    {
        if (_navigator.getCurrentRoom() != null)
        {
            updateAlbum();
            if (_album != null)
            {
                _album.setIsBeingDisplayed(true);
                getViewElements();

                _listAdapter = new AlbumAdapter(this, _navigator.getCurrentRoom(), _album);
                _listAdapter.setProgressBar(_progressBar);
                _listAdapter.setSongSelectedListener(this);
                // The adapter registers its own media listeners here; onDestroy releases it
                // through finish().
                _listAdapter.addMediaUpdateListeners();

                _listView.setAdapter(_listAdapter);
                _listView.setOnItemClickListener(this);
                _listView.setFastScrollEnabled(true);

                if (_albumTitle != null)
                    _albumTitle.setText(_album.getName());
                if (_artistTitle != null)
                    _artistTitle.setText(_album.getArtistName());
                updateAlbumCoverArt();
                if (_album != null)
                {
                    _album.setIsBeingDisplayed(true);
                    // The spinner stays visible while songs are still being fetched or are marked
                    // dirty and will be fetched again.
                    if (_album.isGettingSongs() || _album.isSongsDirty())
                    {
                        _progressBar.setVisibility(ProgressBar.VISIBLE);
                    }
                    else
                    {
                        _progressBar.setVisibility(ProgressBar.INVISIBLE);
                    }
                }
            }
        }
    }

    /**
     * If there is no room or no audio library, _album keeps its previous value.
     */
    protected void updateAlbum()
    {
        AudioLibrary audioLibrary = _navigator.getCurrentRoom() != null
                ? _navigator.getCurrentRoom().getAudioLibrary() : null;
        if (audioLibrary != null)
        {
            _album = audioLibrary.getAlbumWithId(_albumId);
        }
        if (_album != null)
        {
            _album.setIsBeingDisplayed(true);
        }
    }

    /**
     * The label shows only when an adapter exists, is not fetching and has zero rows, so an empty
     * list is not reported while a fetch is still running.
     */
    protected void updateNoResultsText()
    {
        boolean showNoResultsText = _listAdapter != null && !_listAdapter.isGettingResults() &&
                                    _listAdapter.getCount() == 0;
        _noResultsText.setVisibility(showNoResultsText ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Albums without thumbnail support keep whatever image is showing. Otherwise it uses the
     * in-memory bitmap, then the cached one, and asks for a download when none exists or when a
     * landscape screen has only the small thumbnail.
     */
    private void updateAlbumCoverArt()
    {
        if (_album.getSupportsThumbnailImage())
        {
            Bitmap bitmap = _album.getThumbnailImage();

            if (bitmap == null)
            {
                _album.loadCachedThumbnailImage();
                bitmap = _album.getThumbnailImage();
            }

            // Any orientation other than portrait, including square or undefined, counts as
            // landscape here.
            boolean isLandscape = getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT;
            // Example: landscape with a small cached thumbnail gives a non-null bitmap, so the
            // small image is shown at once and a large download is still requested; its callback
            // replaces the image when it arrives.
            if ((isLandscape && !_album.isLargeThumbnailImage()) || bitmap == null)
            {
                _album.downloadThumbnailImage(isLandscape, new Result.OnImageUpdateListener() {
                    public void onImageDownloaded(final Result song)
                    {
                        // The callback can arrive on another thread, so the view update is posted
                        // to the UI thread.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                // If the activity is no longer active when the download ends, the
                                // default thumbnail goes in instead of the new bitmap.
                                if (_isActive) {
                                    if (_album.getThumbnailImage() != null) {
                                        _albumCoverArt.setImageBitmap(_album.getThumbnailImage());
                                    }
                                }
                                else {
                                    //Reset the image when off the display
                                    _albumCoverArt.setImageResource( R.drawable.cover_art_thumb_default );
                                }
                            }
                        });
                    }
                    public void onImageLoaded(Result song)
                    {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                if (_album.getThumbnailImage() != null) {
                                    _albumCoverArt.setImageBitmap(_album.getThumbnailImage());
                                }
                            }
                        });
                    }
                });
            }

            if (bitmap != null)
            {
                _albumCoverArt.setImageBitmap(_album.getThumbnailImage());
            }
            else
            {
                // The placeholder is sized to the orientation: the full cover default in
                // landscape, the thumbnail default in portrait.
                if (isLandscape)
                {
                    _albumCoverArt.setImageResource(R.drawable.cover_art_default);
                }
                else
                {
                    _albumCoverArt.setImageResource(R.drawable.cover_art_thumb_default);
                }

            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Without a room there is nothing to show, so no content is built and the user is sent
        // home.
        if (_navigator.getCurrentRoom() == null)
        {
            onGoHome();
        }
        else
        {
            setupContent();
        }
    }

    @Override
    protected void onDirectorConnected()
    {
        // After the connection the album is looked up again; if the library has no album with this
        // id, the activity navigates home.
        updateAlbum();
        if (_album == null)
        {
            onNavHomeClicked(null);
        }
        else if (_albumCoverArt != null)
        {
            updateAlbumCoverArt();
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Undoes what onResume set up: the album is no longer marked displayed and the adapter's
        // songs listener is detached, so song updates stop reaching the paused list.
        if (_album != null)
        {
            _album.setIsBeingDisplayed(false);
            if (_listAdapter != null && _listAdapter.getAlbumUpdatelistener() != null)
            {
                _album.removeOnSongsRetrievedListener(_listAdapter.getAlbumUpdatelistener());
            }
        }
        // The cover reset runs on a background executor because it sleeps before touching the
        // view.
        _director.executeInBackground(_flushCoverArtRunnable);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The album is looked up by id again on every resume, then re-marked as displayed and its
        // songs listener re-attached, pairing with onPause.
        updateAlbum();

        if (_album != null)
        {
            if (_albumCoverArt != null)
            {
                updateAlbumCoverArt();
            }
            _album.setIsBeingDisplayed(true);
            if(_listAdapter != null && _listAdapter.getAlbumUpdatelistener() != null)
            {
                _album.addOnSongsRetrievedListener(_listAdapter.getAlbumUpdatelistener());
            }
        }
        if (_listAdapter != null)
        {
            // The add-options flag is applied and the rows rebuilt on each resume.
            _listAdapter.setShowAddOptions((_isShowAddOptions != null ? _isShowAddOptions : false));
            _listAdapter.updateListItems();
        }
    }

    @Override
    public void onDestroy()
    {
        // Same detachment as onPause, plus finish() on the adapter before the superclass tears the
        // activity down.
        if (_album != null)
        {
            _album.setIsBeingDisplayed(false);

            if (_listAdapter != null && _listAdapter.getAlbumUpdatelistener() != null)
            {
                _album.removeOnSongsRetrievedListener(_listAdapter.getAlbumUpdatelistener());
            }
        }
        if (_listAdapter != null)
        {
            _listAdapter.finish();
        }
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState)
    {
        // The play dialog is dismissed and its id removed so it is not recreated with the
        // activity; the selected index is not saved, so the selection is lost too.
        if (_playOptionsDialog != null && _playOptionsDialog.isShowing())
        {
            _playOptionsDialog.dismiss();
            removeDialog(MyMusicActivity.PLAY_OPTIONS_DIALOG);
        }
        super.onRestoreInstanceState(inState);
    }

    @Override
    protected void onSaveInstanceState(Bundle out)
    {
        if (_playOptionsDialog != null && _playOptionsDialog.isShowing())
        {
            _playOptionsDialog.dismiss();
            removeDialog(MyMusicActivity.PLAY_OPTIONS_DIALOG);
        }
        super.onSaveInstanceState(out);
    }

    @Override
    protected boolean getShowBackgroundImage()
    {
        return false;
    }

    // Resets the cover art to the default after a delay if the activity is no longer active
    private final Runnable _flushCoverArtRunnable = new Runnable()
    {
        public void run()
        {
            try
            {
                // The four-second delay means a quick pause and resume keeps the cover; an
                // interrupted sleep is only logged, and the reset check still runs.
                Thread.sleep(4000L);
            }
            catch (InterruptedException e)
            {
                Ln.e(TAG, Ln.getStackTraceString(e));
            }
            runOnUiThread(new Runnable()
            {
                public void run()
                {
                    // The view is reset only if the activity is still inactive when the delay
                    // ends.
                    if( !_isActive && _albumCoverArt != null )
                        _albumCoverArt.setImageResource( R.drawable.cover_art_thumb_default );
                }
            });
        }
    };

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int index, long id)
    {
        // With more than one song, row 0 is an extra "all songs" row and song rows shift down by
        // one. Example: five songs, tap row 3 gives song index 2 and tap row 0 gives
        // ALL_SONGS_INDEX; with one song, row 0 is song 0.
        boolean showAllSongs = _album.numSongs() > 1;

        if (showAllSongs)
        {
            if (index == 0)
            {
                _selectedSongIndex = ALL_SONGS_INDEX;
            }
            else
            {
                _selectedSongIndex = index - 1;
            }
        }
        else
        {
            _selectedSongIndex = index;
        }

        String trackName = null;

        if (_selectedSongIndex == ALL_SONGS_INDEX)
        {
            trackName = getResources().getString(R.string.dir_all_songs);
        }
        else if (_selectedSongIndex > -1)
        {
            if (_album != null)
            {
                Identifiable song = _album.getSongAt(_selectedSongIndex);
                if (song != null)
                {
                    trackName = song.getName();
                }
            }
        }

        // The name only decides whether the dialog opens; showPlayOptions works out the title
        // again itself.
        if (trackName != null)
        {
            showPlayOptions();
        }
    }

    @Override
    public void onResultsRetrieved()
    {
        // The adapter may report results off the UI thread, so the label update is posted there.
        runOnUiThread(new Runnable() {
            public void run()
            {
                updateNoResultsText();
            }
        });
    }

    @Override
    public void onSongSelected(Album album, int index)
    {
        _selectedSongIndex = index;
        showPlayOptions();
    }

    @Override
    public void onAllSongsSelected(Album album)
    {
        _selectedSongIndex = ALL_SONGS_INDEX;
        showPlayOptions();
    }

    public void onClick(DialogInterface dialog, int which)
    {
        boolean shuffle = false;
        // Button 0 plays shuffled and button 1 plays in order; any other button returns without
        // playing and leaves the selection as it was.
        switch (which)
        {
        case 0:
            shuffle = true;
            break;
        case 1:
            shuffle = false;
            break;
        default:
            return;
        }
        if (_selectedSongIndex == ALL_SONGS_INDEX)
        {
            _album.play(shuffle);
        }
        else
        {
            _album.playSongAt(_selectedSongIndex, shuffle);
        }

        // Cleared so a later dialog without a fresh selection falls back to the generic title.
        _selectedSongIndex = -1;
    }

    public void showPlayOptions()
    {
        // Falls back to the generic play title when the index is -1 or no song exists at that
        // position.
        String trackName = getResources().getString(R.string.law_common_play);
        if (_selectedSongIndex == ALL_SONGS_INDEX)
        {
            trackName = getResources().getString(R.string.dir_all_songs);
        }
        else if (_selectedSongIndex > -1)
        {
            if (_album != null)
            {
                Identifiable song = _album.getSongAt(_selectedSongIndex);
                if (song != null)
                {
                    trackName = song.getName();
                }
            }
        }
        _playOptionsDialog = MyMusicActivity.createPlayOptionsDialog(this, this, trackName);
        _playOptionsDialog.show();
    }

    public Album getAlbum()
    {
        return _album;
    }

    public void setAlbum(Album album)
    {
        // The next updateAlbum call, on resume or connection, replaces this value whenever the
        // library has an album with the id.
        _album = album;
    }
}
