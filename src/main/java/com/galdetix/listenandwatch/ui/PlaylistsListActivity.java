/*
 * Shows the current room's playlists in a list and lets the user open one or play it. The adapter
 * supplies the rows. Tapping a row starts PlaylistActivity for that playlist. The adapter's play
 * action stores the chosen playlist in _playlistSelected and opens a dialog through the hosting
 * tab group. That dialog's click callback then plays the playlist or queues it, and clears the
 * selection. Subclasses can change the layout, adapter, library and genre handling by overriding
 * the protected hooks that onCreate calls.
 */
package com.galdetix.listenandwatch.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galdetix.commonui.activity.SubTabActivity;
import com.galdetix.commonui.navigator.Navigator;
import com.galdetix.director.audio.AudioLibrary;
import com.galdetix.director.audio.Genre;
import com.galdetix.director.audio.Playlist;
import com.galdetix.listenandwatch.R;
import com.google.inject.Inject;

import javax.annotation.Nullable;

import roboguice.inject.InjectExtra;

/**
 * Presents a list of Playlist items.
 */
public class PlaylistsListActivity extends SubTabActivity
    implements AdapterView.OnItemClickListener, PlaylistsAdapter.OnPlaylistSelectedListener,
        DialogInterface.OnClickListener
{
    private static final String TAG = "PlaylistsListActivity";

    /**
     * Intent extra key whose value is injected into _genreId when present.
     */
    public static final String EXTRA_GENRE_ID = "genreId";

    /** The list view which holds the playlists */
    private ListView _listView;

    /** The adapter which supplies playlists to the list view */
    protected PlaylistsAdapter _listAdapter;

    /** The progress bar while getting playlists */
    private ProgressBar _progressBar;

    /**
     * Looked up in onCreate; this class never writes to it, and the empty updateGenre hook leaves
     * it to subclasses.
     */
    protected TextView _genreTitle;

    /**
     * Shown only by updateNoResultsText, when the adapter has finished fetching and has no rows.
     */
    private TextView _noResultsText;

    /** Genre id from extras */
    @Nullable @InjectExtra(value=EXTRA_GENRE_ID,optional=true) protected String _genreId;

    /** The Genre object */
    protected Genre _genre;

    /**
     * Supplies the current room; onCreate and the adapter hooks all depend on it being non-null.
     */
    @Inject protected Navigator _navigator;

    /**
     * Playlist picked from a row's play action, held until the play-options dialog answers and
     * then reset to null.
     */
    private Playlist _playlistSelected;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must run before the findViewById calls below, or they would find no views.
        setUpContentView();

        // view
        _listView = (ListView) findViewById(R.id.list_view);
        _progressBar = (ProgressBar) findViewById(R.id.progressBar);
        _genreTitle = (TextView)findViewById(R.id.title);
        _noResultsText = (TextView) findViewById(R.id.no_results_label);

        // Without a room there is no library or adapter, so go home and stop before _listAdapter
        // is created; onDestroy checks for that null.
        if (_navigator.getCurrentRoom() == null)
        {
            onGoHome();
            return;
        }
        // Runs before createListAdapter, so any state a subclass sets here is ready when its
        // adapter is built.
        updateGenre();

        // adapter
        _listAdapter = createListAdapter();
        _listAdapter.setProgressBar(_progressBar);
        _listAdapter.setPlaylistSelectedListener(this);
        // Paired with removeMediaUpdateListeners in onDestroy so the adapter stops receiving
        // updates once the activity is gone.
        _listAdapter.addMediaUpdateListeners();

        _listView.setAdapter(_listAdapter);
        _listView.setOnItemClickListener(this);
        _listView.setFastScrollEnabled(true);

        AudioLibrary library = getAudioLibrary();
        // The spinner shows while playlists are being fetched or are marked dirty, and is hidden
        // otherwise.
        if (library.isRetrievingPlaylists() || library.isPlaylistsDirty())
        {
            _progressBar.setVisibility(View.VISIBLE);
        }
        else
        {
            _progressBar.setVisibility(View.INVISIBLE);
        }
    }

    protected AudioLibrary getAudioLibrary()
    {
        return _navigator.getCurrentRoom().getAudioLibrary();
    }

    protected PlaylistsAdapter createListAdapter()
    {
        return new PlaylistsAdapter(this, _navigator.getCurrentRoom());
    }

    protected void updateGenre() {}

    @Override
    protected void onDestroy()
    {
        if(_listAdapter != null) {
            _listAdapter.removeMediaUpdateListeners();
        }
        super.onDestroy();
    }

    @Override
    public void onItemClick(
        final AdapterView<?> parent,
        final View view,
        final int position,
        final long id)
    {
        Playlist playlist = (Playlist) _listAdapter.getItem(position);

        Intent intent = new Intent(this, PlaylistActivity.class);
        // The playlist's id is passed under the "AlbumId" extra key.
        intent.putExtra("AlbumId", playlist.getId());
        startActivity(intent);
    }

    @Override
    public void onPlayPlaylistSelected(Playlist playlist)
    {
        // Stored before showPlayOptions so the dialog title can use this playlist's name and
        // onClick knows what to play.
        _playlistSelected = playlist;
        showPlayOptions();
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        if (_playlistSelected == null)
        {
            return;
        }
        
        boolean playImmediately = true;
        // Option 0 plays now (play(true)) and option 1 adds to the queue (play(false)); any other
        // index returns early and leaves the selection set.
        switch (which)
        {
            case 0:
                // play
                playImmediately = true;
                break;
            case 1:
                // add
                playImmediately = false;
                break;
            default:
                return;
        }
        
        _playlistSelected.play(playImmediately);
        
        // Cleared so a later dialog click without a new selection is ignored by the null check
        // above.
        _playlistSelected = null;
    }

    protected void setUpContentView()
    {
        setContentView(R.layout.playlists_list_activity);
    }

    /**
     * Shows the play options dialog
     */
    public void showPlayOptions()
    {
        // The dialog only appears when hosted in a tab group; inside a MusicTabActivityGroup its
        // title is the playlist name, or the common "play" string if nothing is selected.
        if(_tabActivityGroup != null) {
            if (_tabActivityGroup instanceof MusicTabActivityGroup)
            {
                String playOptionsTitle = getResources().getString(R.string.law_common_play);
                if (_playlistSelected != null)
                {
                    playOptionsTitle = _playlistSelected.getName();
                }
                ((MusicTabActivityGroup)_tabActivityGroup).setPlayOptionsTitle(playOptionsTitle);
            }
            _tabActivityGroup.showDialog(MyMusicActivity.PLAY_OPTIONS_DIALOG);
        }
    }

    @Override
    public void onResultsRetrieved()
    {
        // Posted to the UI thread because updateNoResultsText changes view visibility.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                updateNoResultsText();
            }
        });
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // force listAdapter to update
        _listAdapter.updateListItems();
    }

    protected void updateNoResultsText()
    {
        // The label shows only when an adapter exists, it is not fetching, and it has no rows; for
        // example, a finished fetch with 0 items shows it, while the same count during a fetch
        // does not.
        final boolean visible = _listAdapter != null && !_listAdapter.isGettingResults() && _listAdapter.getCount() <= 0;
        _noResultsText.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }
}
