/*
 * Shows a grid of albums: the whole audio library of the navigator's current room, or, when an
 * artist id extra is given, that artist's albums, optionally narrowed to one genre. onCreate picks
 * the layout, resolves the artist and genre, and sets the progress bar from the artist's or
 * library's loading state. It then builds the adapter, which fetches the data and calls back
 * onResultsRetrieved so the empty-results label can be refreshed on the UI thread. Tapping an
 * album opens an AlbumWindow popup, and closeDialog dismisses it on destroy, on a tab change or on
 * back.
 */
package com.galdetix.listenandwatch.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galdetix.commonui.activity.SubTabActivity;
import com.galdetix.commonui.activity.TabActivityGroup;
import com.galdetix.commonui.navigator.Navigator;
import com.galdetix.director.audio.Album;
import com.galdetix.director.audio.Artist;
import com.galdetix.director.audio.AudioLibrary;
import com.galdetix.listenandwatch.R;
import com.google.inject.Inject;

import javax.annotation.Nullable;

import roboguice.inject.InjectExtra;

public class AlbumsGridActivity extends SubTabActivity implements AlbumsGridAdapter.OnGridAlbumsListener {
	private static final String TAG = "AlbumsGridActivity";
	private static final String EXTRA_ARTIST_ID = "ArtistId";
	private static final String EXTRA_GENRE_ID = "GenreId";
	@Inject protected Navigator _navigator;
	protected Artist _artist;
	@Nullable @InjectExtra(optional=true, value=EXTRA_ARTIST_ID) private String _artistId;
	@Nullable @InjectExtra(optional=true, value=EXTRA_GENRE_ID) private String _genreId;
	AlbumsGridAdapter _albumsAdapter;
	protected ProgressBar _progressBar;
	private TextView _noResultsText;
	AlbumWindow _albumWindow;

	/**
	 * Returns true only when a popup was showing and has just been dismissed, so onBack can report
	 * the back press as handled.
	 */
	private boolean closeDialog() {
		if (_albumWindow != null && _albumWindow.isShowing()) {
			_albumWindow.dismiss();
			return true;
		}
		return false;
	}
	
	protected AlbumsGridAdapter createListAdapter() {
		return new AlbumsGridAdapter(this, _progressBar, _navigator.getCurrentRoom(), _artist, this);
	}

	protected AudioLibrary getAudioLibrary() {
		return _navigator.getCurrentRoom().getAudioLibrary();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// An artist's album list uses the layout with a title
		if (_artistId == null) {
			setContentView(R.layout.my_music_grid_activity);
		} else {
			setContentView(R.layout.my_music_grid_activity_with_title);
		}
		_progressBar = findViewById(R.id.progressBar);
		_noResultsText = findViewById(R.id.no_results_label);
		// Without a current room there is no audio library to read, so the activity leaves through
		// onGoHome before the adapter is built, and _albumsAdapter stays null.
		if (_navigator.getCurrentRoom() == null) {
			onGoHome();
			return;
		}
		AudioLibrary audioLibrary = getAudioLibrary();
		// An empty artist id leaves _artist null, so the grid falls back to the library-wide album
		// list.
		if (_artistId != null && _artistId.length() > 0) {
			_artist = audioLibrary.getArtistWithId(_artistId);
		}
		if (_artist != null) {
			_artist.setIsBeingDisplayed(true);
			// The genre must be stored on the artist before the adapter is created, because the
			// adapter reads it to choose between genre albums and all albums. Passing null clears
			// any genre kept on the artist from an earlier screen.
			if (_genreId != null && _genreId.length() > 0) {
				_artist.setGenreForGenreAlbums(_genreId);
			} else {
				_artist.setGenreForGenreAlbums(null);
			}
		}
		// If the artist is not null, then the screen displaying is based upon the
		// artists list only.
		if (_artist != null) {
			// If a genre has been specififed, than the screen displaying is based
			// upon the genre albums list.
			if (_genreId == null) {
				if (_artist.isGettingAlbums() || _artist.isAlbumsDirty()) {
					_progressBar.setVisibility(View.VISIBLE);
				} else {
					_progressBar.setVisibility(View.INVISIBLE);
				}
			} else {
				String genre = _artist.getGenreForGenreAlbums();
				// Progress shows while genre albums load, while they are stale, or when the
				// artist's stored genre is missing or differs from the requested id.
				if (_artist.isGettingGenreAlbums() || _artist.isGenreAlbumsDirty() || genre == null || !genre.equals(_genreId)) {
					_progressBar.setVisibility(View.VISIBLE);
				} else {
					_progressBar.setVisibility(View.INVISIBLE);
				}
			}
			((TextView)findViewById(R.id.title)).setText(_artist.getName());
		} else {
			if (audioLibrary.isRetrievingAlbums() || audioLibrary.isAlbumsDirty()) {
				_progressBar.setVisibility(View.VISIBLE);
			} else {
				_progressBar.setVisibility(View.INVISIBLE);
			}
		}
		// The adapter is created only after _artist and its genre are set, because its constructor
		// may start retrieval for that source.
		_albumsAdapter = createListAdapter();
		GridView albumsGridView = findViewById(R.id.grid_view);
		albumsGridView.setAdapter(_albumsAdapter);
		albumsGridView.setFastScrollEnabled(true);
		albumsGridView.setOnItemClickListener(new GridView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				Album album = (Album) parent.getItemAtPosition(position);
				if (album != null) {
					// The popup is built on the parent activity and receives only the album id,
					// not the Album object.
					_albumWindow = new AlbumWindow(getParent(), _navigator.getCurrentRoom(), album.getId());
					_albumWindow.show(parent);
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		// The adapter is null if onCreate returned early because there was no room.
		if (_albumsAdapter != null) {
			_albumsAdapter.onDestroy();
		}
		if (_artist != null) {
			// Undoes the displayed flag that onCreate set on the artist.
			_artist.setIsBeingDisplayed(false);
		}
		closeDialog();
		super.onDestroy();
	}
	
	@Override
	public void onResultsRetrieved() {
		// The adapter calls this from its data callbacks, so the view update is posted to the UI
		// thread.
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				updateNoResultsText();
			}
		});
	}
	
	@Override
	public void setTabActivityGroup(TabActivityGroup tabActivityGroup) {
		super.setTabActivityGroup(tabActivityGroup);
		tabActivityGroup.addOnTabChangedListener(new TabActivityGroup.OnTabChangedListener() {
			@Override
			public void onTabChanged() {
				closeDialog();
			}

			@Override
			public boolean onBack() {
				return closeDialog();
			}
		});
	}

	/**
	 * The label shows only when the adapter exists, is not loading and has no items; in that case
	 * the progress bar is also hidden, since nothing more is pending.
	 */
	protected void updateNoResultsText() {
		boolean showNoResults = false;
		if (_albumsAdapter != null && !_albumsAdapter.isGettingResults() && _albumsAdapter.getCount() == 0) {
			showNoResults = true;
		}
		_noResultsText.setVisibility(showNoResults ? View.VISIBLE : View.INVISIBLE);
		if (showNoResults) {
			_progressBar.setVisibility(View.INVISIBLE);
		}
	}
}
