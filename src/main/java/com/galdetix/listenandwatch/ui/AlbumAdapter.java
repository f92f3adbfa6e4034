/*
 * Feeds a list view with an album's songs, adding a leading "all songs" row whenever the album
 * holds more than one song. updateListItems asks the album for its songs with
 * _albumUpdatelistener. When they arrive, that listener posts a refresh to the UI thread, sends
 * songs still missing a name (or an artist, when artists are shown) to the audio library for
 * details through _songsListener, and shows or hides the shared progress bar. The media-update
 * listener marks the album or playlist dirty when the library reports a change, so the next
 * refresh fetches it again. Row clicks turn list positions into song indexes and go to the
 * selection listener or the member library. The context must be an Activity, since the callbacks
 * cast it to post work to the UI thread.
 */
package com.galdetix.listenandwatch.ui;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galdetix.director.audio.Album;
import com.galdetix.director.audio.Album.OnAlbumUpdateListener;
import com.galdetix.director.audio.AudioLibrary;
import com.galdetix.director.audio.DirectorAlbum;
import com.galdetix.director.audio.DirectorPlaylist;
import com.galdetix.director.audio.Song;
import com.galdetix.director.data.Room;
import com.galdetix.listenandwatch.R;
import com.galdetix.util.Ln;
import com.google.inject.Inject;

import java.util.Vector;

public class AlbumAdapter extends BaseAdapter implements OnScrollListener {
	private static final String TAG = "AlbumAdapter";

	/**
	 * callback for select song listener
	 */
	public interface OnAlbumSongSelectedListener {
		/**
		 * album method for select all songs
		 * @param album
		 */
		void onAllSongsSelected(Album album);

		/**
		 * album song selected
		 * @param album the album
		 * @param playPosition track index - 0 based
		 */
		void onSongSelected(Album album, int playPosition);

		/**
		 * callback for results retrieved
		 */
		void onResultsRetrieved();
	}

	/**
	 * class to hold row information
	 */
	public class Holder {
		TextView name;
		TextView artist;
		/**
		 * List position of the row, counting the "all" row. The click listeners read it from the
		 * view tag and subtract one when _hasAllOptionFirst is set.
		 */
		public int position;
		ImageView play;
		ImageView add;
	}

  /**
   * True only when the album has more than one song. It is recomputed in _notifyDataSetChanged and
   * updateListItems, and it shifts every mapping from position to song index by one.
   */
  private boolean _hasAllOptionFirst = false;
  /**
   * Set while a detail request for incomplete songs is outstanding. It is cleared by
   * _songsListener or when retrieveSongs declines the request, and while set it keeps
   * updateListItems from hiding the progress bar.
   */
  private boolean _isGettingSongDetails = false;

	protected int _scrollState = OnScrollListener.SCROLL_STATE_IDLE;

	/**
	 * Passed to album.retrieveSongs and addOnSongsRetrievedListener. Its callbacks make every view
	 * change through runOnUiThread rather than touching views directly.
	 */
	private final OnAlbumUpdateListener _albumUpdatelistener = new OnAlbumUpdateListener() {

		@Override
		public void onAlbumRetrievingSongs(Album album) {
			((Activity) getContext()).runOnUiThread(_showProgress);
		}

		@Override
		public void onAlbumSongsRetrieved(Album album) {
			((Activity) getContext()).runOnUiThread(_notifyDataSetChanged);

			boolean isGettingAlbumSongDetails = false;

			if (album != null) {
				// Update any dirty songs that need their detailed information retrieved
				int numSongs = album.numSongs();
				Vector<Song> dirtySongs = new Vector<Song>();
				for (int i = 0; i < numSongs; i++) {
					Song song = album.getSongAt(i);
          // A song is considered only if it is dirty and lacks a name or an artist. The checks
          // below then request it only for an empty name, or for an empty artist when artist names
          // are shown. Example: with _showArtistNameForTracks false, a dirty song named "X" with a
          // null artist passes this test but is not requested.
          if (song != null && song.isDirty() && (song.getName() == null || song.getArtistName() == null)) {
          	boolean retrieveSongDetails = false;
          	if (song.getName() == null || song.getName().length() == 0) {
          		retrieveSongDetails = true;
          	} else if (_showArtistNameForTracks && (song.getArtistName() == null || song.getArtistName().length() == 0)) {
          		retrieveSongDetails = true;
          	}

          	if (retrieveSongDetails) {
	            dirtySongs.add(song);
            }
	        }
				}
				if (dirtySongs.size() > 0) {
					AudioLibrary audioLibrary = _room.getAudioLibrary();
					if (audioLibrary != null) {
						_isGettingSongDetails = true;
						// The return value tells whether the request was started. When it is false
						// the flag is reset so the progress bar can be hidden.
						isGettingAlbumSongDetails = audioLibrary.retrieveSongs(dirtySongs, _songsListener);
						if (!isGettingAlbumSongDetails) {
  						_isGettingSongDetails = false;
            }
					}
				}
			}

			// The progress bar stays visible while either the album's song list or the song
			// details are still loading.
			if (album.isGettingSongs() || isGettingAlbumSongDetails  || _isGettingSongDetails) {
				((Activity) getContext()).runOnUiThread(_showProgress);
			} else {
				((Activity) getContext()).runOnUiThread(_hideProgress);
			}

			// Lets the owner react once each batch of album songs has been handled.
			if (_songSelectedListener != null)
				_songSelectedListener.onResultsRetrieved();
		}
	};

	private final LayoutInflater _layoutInflater;
	private OnAlbumSongSelectedListener _songSelectedListener;
	protected Album _album;
	protected AudioLibrary _audioLibrary;
	protected final Context _context;
	protected final Room _room;
	protected boolean _showArtistNameForTracks = false;

	protected boolean _showAddOptions = false;

	private ProgressBar _progressBar;

	/**
	 * Maps the tapped row to a selection callback. Example: with the "all" row present, row 0
	 * calls onAllSongsSelected and row 3 calls onSongSelected(album, 2).
	 */
	private final View.OnClickListener _playClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// With no selection listener, taps are ignored.
			if (_songSelectedListener == null)
				return;

			Holder holder = (Holder) v.getTag();
			int playPosition = holder.position;

			if (_hasAllOptionFirst && holder.position == 0) {
				_songSelectedListener.onAllSongsSelected(_album);
			} else {
				if (_hasAllOptionFirst)
					playPosition--;

				if (_songSelectedListener != null)
					_songSelectedListener.onSongSelected(_album, playPosition);
			}
		}
	};

	private final View.OnClickListener _addClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			Holder holder = (Holder) v.getTag();
			int playPosition = holder.position;

			if (_hasAllOptionFirst && holder.position == 0) {
				// Row 0, when it is the "all" row, adds the whole album. Any other row adds the
				// single song at the shifted index, and a toast reports the outcome either way.
				boolean isSuccess = _album.addToMemberLibrary();
				if (isSuccess)
					showAddedAlbumToMemberLibrary(_album);
				else
					showUnableToAddAlbumToMemberLibrary(_album);
			} else {
				if (_hasAllOptionFirst)
					playPosition--;

				// getSongAt may return null for this index, in which case nothing is added and no
				// toast is shown.
				Song song = _album.getSongAt(playPosition);
				if (song != null) {
					boolean isSuccess = song.addToMemberLibrary();
					if (isSuccess)
						showAddedSongToMemberLibrary(song);
					else
						showUnableToAddSongToMemberLibrary(song);
				}
			}
		}
	};

	private final AudioLibrary.OnAudioMediaUpdateListener _mediaUpdateListener = new AudioLibrary.OnAudioMediaUpdateListener() {

		// The numeric id is compared with _album.getId() as a decimal string, ignoring case. Only
		// a DirectorAlbum with a matching id is marked dirty, so the refresh that follows fetches
		// its songs again.
		public void onAlbumMediaUpdated(AudioLibrary audioLibrary, int albumId) {
			if ((_album != null) && (_album instanceof DirectorAlbum)
					&& (_album.getId().equalsIgnoreCase(Integer.toString(albumId)))) {
				((DirectorAlbum) _album).setSongsDirty(true);
				if ((_context != null) && (_context instanceof Activity)) {
					((Activity) _context).runOnUiThread(_notifyDataSetChanged);
					((Activity) _context).runOnUiThread(_hideProgress);
				}
			}
		}

		public void onPlaylistMediaUpdated(AudioLibrary audioLibrary, int playlistId) {
			// Same as the album case, but for a DirectorPlaylist whose id matches.
			if ((_album != null) && (_album instanceof DirectorPlaylist)
					&& (_album.getId().equalsIgnoreCase(Integer.toString(playlistId)))) {
				((DirectorPlaylist) _album).setSongsDirty(true);
				if ((_context != null) && (_context instanceof Activity)) {
					((Activity) _context).runOnUiThread(_notifyDataSetChanged);
					((Activity) _context).runOnUiThread(_hideProgress);
				}
			}
		}

		// Song-level media updates are ignored here.
		public void onSongMediaUpdated(AudioLibrary audioLibrary, int songId) { }
	};

  /**
   * Recomputes the "all" row flag before notifyDataSetChanged so that getCount sees the new size.
   * It then runs updateListItems, which starts a new fetch if the album is dirty.
   */
  private final Runnable _notifyDataSetChanged = new Runnable() {
    public void run() {
      // Determine whether to display the "Play All" list item
      if (_album.numSongs() > 1)
        _hasAllOptionFirst = true;
      else
        _hasAllOptionFirst = false;
      notifyDataSetChanged();
      updateListItems();
    }
  };

  private final Runnable _showProgress = new Runnable() {
    @Override
    public void run() {
      showProgress();
    }
  };

  private final Runnable _hideProgress = new Runnable() {
    @Override
    public void run() {
      hideProgress();
    }
  };

  private final Song.OnSongUpdateListener _songListener = new Song.OnSongUpdateListener() {
    @Override
    public void onDetailedSongRetrieved(final Song song) {
      ((Activity) getContext()).runOnUiThread(new Runnable() {
        public void run() {
          notifyDataSetChanged();
        }
      });
    }
  };

  private final AudioLibrary.OnSongsUpdateListener _songsListener = new AudioLibrary.OnSongsUpdateListener() {
    public void onSongsRetrieved(AudioLibrary audioLibrary, Vector<Song> songs) {
      // Cleared before the refresh and hide are posted, so later progress checks see details as
      // finished.
      _isGettingSongDetails = false;

      ((Activity) getContext()).runOnUiThread(new Runnable() {
        public void run() {
          notifyDataSetChanged();
        }
      });
      ((Activity) getContext()).runOnUiThread(_hideProgress);
    }
  };

	/**
	 * constructor usually from injection
	 *
	 * @param context
	 * @param room
	 * @param album
	 */
	@Inject
	public AlbumAdapter(Context context, Room room, Album album) {
		// The audio library is taken from the album only when room is non-null. Otherwise
		// _audioLibrary stays null and the add/remove listener methods do nothing.
		_context = context;
		_layoutInflater = LayoutInflater.from(context);
		_room = room;
		_album = album;
		if (_room != null)
			_audioLibrary = _album.getAudioLibrary();
	}


	/**
	 * Registers for library media updates. It must be paired with finish or
	 * removeMediaUpdateListeners.
	 */
	public void addMediaUpdateListeners() {
		if (_audioLibrary != null)
			_audioLibrary.addOnAudioMediaUpdatedListener(_mediaUpdateListener);
	}

	/**
	 * Cleanup listeners
	 */
	public void finish() {
		removeMediaUpdateListeners();
	}

	public OnAlbumUpdateListener getAlbumUpdatelistener() {
		return _albumUpdatelistener;
	}

	protected Context getContext() {
		return _context;
	}

	@Override
	public int getCount() {
		// While a dirty album is being fetched again, the list shows no rows rather than the old
		// songs.
		if (_album.isGettingSongs() && _album.isSongsDirty())
			return 0;

		// add one for the "all" option
		int size = _album.numSongs();
		// Example: 5 songs give 6 rows; 1 song gives 1 row and no "all" row.
		return (_hasAllOptionFirst ? size + 1 : size);
	}

	@Override
	public Object getItem(int position) {
		Song song = null;

		int index = position;
		// With the "all" row present, row 0 returns the album's allSongsSong placeholder and other
		// rows move back one index. A null result is logged and returned as is.
		if (position == 0 && _hasAllOptionFirst) {
			song = _album.allSongsSong();
		} else {
			if (_hasAllOptionFirst)
				index--;
			song = _album.getSongAt(index);
		}
		if (song == null) {
      Ln.i(TAG, "null object return for item " + position + " in AlbumAdapter.");
    }

		return song;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		// Returns 1 for the "all" row and for songs lacking the second-line detail, matching the
		// layout chosen in getView, and 0 otherwise.
		// Values must stay below getViewTypeCount.
		if (position == 0 && _hasAllOptionFirst)
			return 1;

		Song item = (Song) getItem(position);

		if (item != null) {
			if (_showArtistNameForTracks) {
				String artist = item.getArtistName();
				if ((artist == null) || (artist.length() == 0))
					return 1;
			} else if (item.getPlaybackSecondsString() == null) {
				return 1;
			}
		}

		return 0;
	}

	/**
	 * @return OnAlbumSongSelectedListener listener
	 */
	public OnAlbumSongSelectedListener getSongSelectedListener() {
		return _songSelectedListener;
	}

	@Override
	public int getViewTypeCount() {
		// Type 0 is the two-line song_list_item and type 1 is single_line_song_list_item.
		return 2;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// Chooses the layout by the same rule as getItemViewType. The two must agree so that a
		// recycled view always has the layout its row needs.
		boolean isSingleLineItem = ((position == 0) && _hasAllOptionFirst)? true : false;
		if (!isSingleLineItem) {
			Song item = (Song) getItem(position);
			if (item == null) {
				isSingleLineItem = false;
			} else {
				if (_showArtistNameForTracks) {
					isSingleLineItem = ((item.getArtistName() == null) || (item.getArtistName().length() == 0))? true : false;
				} else {
					isSingleLineItem = ((item.getPlaybackSecondsString() == null))? true : false;
				}
			}
		}

		Holder holder;
		// A holder is built only when a view is inflated; a recycled view brings its holder in its
		// tag.
		if (view == null) {
			if (!isSingleLineItem) {
				view = _layoutInflater.inflate(R.layout.song_list_item, null);
			} else {
				view = _layoutInflater.inflate(R.layout.single_line_song_list_item, null);
			}
			
			holder = new Holder();
			holder.play = (ImageView) view.findViewById(R.id.song_play);
			// The click listeners are set once per view and read the position from the holder at
			// click time, so a recycled row only needs holder.position updated.
			holder.play.setOnClickListener(_playClickListener);
			holder.add = (ImageView) view.findViewById(R.id.add);
			if (holder.add != null)
				holder.add.setOnClickListener(_addClickListener);
			holder.name = (TextView) view.findViewById(R.id.song);
			holder.artist = (TextView) view.findViewById(R.id.artist);
			view.setTag(holder);
		} else {
			holder = (Holder) view.getTag();
		}

		// save the index of the song to play as the tag
		holder.position = position;
		holder.play.setTag(holder);
		if (holder.add != null)
			holder.add.setTag(holder);

		if (position == 0 && _hasAllOptionFirst) {
			holder.name.setText(R.string.dir_all_songs);
			if (holder.artist != null)
				holder.artist.setText("");
		} else {
			Song song = (Song) getItem(position);
			if (song != null) {
				String name = song.getName();
				String detail = null;
        // The second line shows either the artist or the playback time, depending on
        // _showArtistNameForTracks.
        if (_showArtistNameForTracks) {
        	detail = song.getArtistName(); 
        } else {
        	detail = song.getPlaybackSecondsString();
        }
				if ((detail != null) && (detail.length() > 0)) {
					holder.name.setText((name != null ? name : ""));
					holder.artist.setText(detail);
				} else {
					holder.name.setText((name != null ? name : ""));
					if (holder.artist != null)
						holder.artist.setText("");
				}
				if (holder.play != null)
					holder.play.setEnabled((name != null && name.length() > 0));
			} else {
				holder.name.setText("");
				if (holder.artist != null)
					holder.artist.setText("");
				if (holder.play != null)
					holder.play.setEnabled(false);
			}
		}

		if (holder.add != null)
			holder.add.setVisibility((_showAddOptions ? View.VISIBLE : View.GONE));

		return view;
	}

	public void hideProgress() {
		if (_progressBar != null)
			_progressBar.setVisibility(View.INVISIBLE);
	}

	public boolean isGettingResults() {
		// Returns false when there is no album.
		return (_album != null && _album.isGettingSongs());
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Records the latest scroll state in _scrollState.
		_scrollState = scrollState;

		if (view.getVisibility() == View.VISIBLE && scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
		}
	}

	public void removeMediaUpdateListeners() {
		if (_audioLibrary != null) {
			_audioLibrary.removeOnAudioMediaUpdatedListener(_mediaUpdateListener);
		}
	}


	/**
	 * The progress bar is optional; showProgress and hideProgress do nothing while it is null.
	 */
	public void setProgressBar(ProgressBar progressBar) {
		_progressBar = progressBar;
	}

	public void setShowAddOptions(boolean showAddOptions) {
		_showAddOptions = showAddOptions;
	}

	public void setSongSelectedListener(OnAlbumSongSelectedListener listener) {
		_songSelectedListener = listener;
	}

	public void showAddedAlbumToMemberLibrary(Album album) {
		String message = album.getName() + " " + _context.getString(R.string.law_album_added_to_library);
		Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
	}

	public void showAddedSongToMemberLibrary(Song song) {
		String message = song.getName() + " " + _context.getString(R.string.law_album_added_to_library);
		Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
	}

	public void showProgress() {
		if (_progressBar != null)
			_progressBar.setVisibility(View.VISIBLE);
	}

	public void showUnableToAddAlbumToMemberLibrary(Album album) {
		String message = _context.getString(R.string.law_album_unable_to_add) + " " + album.getName() + " "
				+ _context.getString(R.string.law_album_to_library);
		Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
	}

	public void showUnableToAddSongToMemberLibrary(Song song) {
		String message = _context.getString(R.string.law_album_unable_to_add) + " " + song.getName() + " "
				+ _context.getString(R.string.law_album_to_library);
		Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
	}

	public void updateListItems() {
    boolean isGettingAlbumSongs = false;

		// For a dirty album, this shows progress and either starts a fetch or joins one already
		// running by registering the same listener. Either way the songs arrive through
		// _albumUpdatelistener.
		if (_album.isSongsDirty()) {
			((Activity) getContext()).runOnUiThread(_showProgress);

			if (_album.isGettingSongs() == false) {
				// Get the list of songs for the album
				if (_album.isSongsDirty()) {
					// A false return is only logged.
					if (!_album.retrieveSongs(_albumUpdatelistener)) {
						Ln.e("AlbumAdapter", "Unable to retrieve songs for album " + _album);
					}
				}
			} else {
				_album.addOnSongsRetrievedListener(_albumUpdatelistener);
			}
      isGettingAlbumSongs = true;
		}

		// Determine whether to display the "Play All" list item
		if (_album.numSongs() > 1)
			_hasAllOptionFirst = true;
		else
			_hasAllOptionFirst = false;

		// Progress is hidden only when neither the album's song list nor song details are loading.
		if (!isGettingAlbumSongs && !_isGettingSongDetails) {
			((Activity) getContext()).runOnUiThread(_hideProgress);
		}
	}
}
