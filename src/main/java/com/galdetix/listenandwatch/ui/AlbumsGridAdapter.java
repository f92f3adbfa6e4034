/*
 * Feeds the album grid from one of three sources: an artist's genre albums when the artist has a
 * non-empty genre set, otherwise the artist's albums, or else the room's whole library. The
 * constructor registers a media listener and calls updateListItems, which either starts retrieval
 * with the listeners below or builds the fast-scroll section index. For the library, album ids
 * arrive first and album details are then fetched in batches through _queuedIds, a queue that is
 * also the lock for itself and _isRetrievingQueuedAlbums. Callbacks post Runnables to the
 * activity's UI thread to rebuild the sections, refresh the grid, hide the progress bar and notify
 * the OnGridAlbumsListener. The owner must call onDestroy to unregister the media listener.
 */
package com.galdetix.listenandwatch.ui;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.galdetix.director.audio.Album;
import com.galdetix.director.audio.Artist;
import com.galdetix.director.audio.AudioLibrary;
import com.galdetix.director.data.Identifiable;
import com.galdetix.director.data.LookupAlpha;
import com.galdetix.director.data.LookupMap;
import com.galdetix.director.data.Result;
import com.galdetix.director.data.Results;
import com.galdetix.director.data.Room;
import com.galdetix.listenandwatch.R;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Vector;

public class AlbumsGridAdapter extends BaseAdapter implements SectionIndexer {
	private static final String TAG = "AlbumsGridAdapter";
	/**
	 * Sets how many leading album positions are queued once the ids arrive, and bounds the queue
	 * that getView fills.
	 */
	private static final int MAX_BATCH_SIZE = 15;
	protected final Room _room;
	private final LayoutInflater _layoutInflater;
	private final Context _context;
	private final ProgressBar _progressBar;
	protected OnGridAlbumsListener _albumSelectedListener;
	private final Artist _artist;
	/**
	 * Section letters in lookup-map order; the array starts empty and is replaced whenever
	 * _populateSectionAdapter runs.
	 */
	private String[] _sections;
	/**
	 * Maps each section letter to the grid position where that letter starts; it stays null until
	 * a lookup map is first read.
	 */
	private HashMap<String, Integer> _alphaIndexer;
	protected AudioLibrary _audioLibrary;
	private final Queue<String> _queuedIds;
	/**
	 * Set while a batch request is outstanding; getView only sends a new batch while it is false.
	 */
	private boolean _isRetrievingQueuedAlbums;
	
	private final Runnable _showProgress = new Runnable() {
		@Override
		public void run() {
			if (_progressBar != null) {
				_progressBar.setVisibility(View.VISIBLE);
			}
		}
	};
	
	private final Runnable _hideProgress = new Runnable() {
		@Override
		public void run() {
			if (_progressBar != null) {
				_progressBar.setVisibility(View.INVISIBLE);
			}
		}
	};
	
	private final Runnable _notifyDataSetChanged = new Runnable() {
		@Override
		public void run() {
			notifyDataSetChanged();
		}
	};
	
	/**
	 * After refreshing the grid, this re-runs updateListItems, which starts a new retrieval if the
	 * media change left the list dirty.
	 */
	private final Runnable _notifyDataSetChangedForMedia = new Runnable() {
		@Override
		public void run() {
			notifyDataSetChanged();
			updateListItems();
		}
	};
	
	/**
	 * Reads the same source that getCount uses, so the section offsets match grid positions. Any
	 * slot whose alpha is null stays null in _sections.
	 */
	private final Runnable _populateSectionAdapter = new Runnable() {
		@Override
		public void run() {
			Results<Album> albums = null;
			if (_artist != null) {
				// check to see if we have a genre to search on
				if (_artist.getGenreForGenreAlbums() != null && _artist.getGenreForGenreAlbums().length() > 0) {
					albums = _artist.getGenreAlbums();
				} else {
					albums = _artist.getAlbums();
				}
			} else {
				albums = _audioLibrary.getAlbums();
			}
			if (albums != null) {
			LookupMap lookupMap = albums.getLookupMap();
				if (lookupMap != null) {
					final int numAlphas = lookupMap.numAlphas();
					_sections = new String[numAlphas];
					_alphaIndexer = new HashMap<>();
					for (int i = 0; i < numAlphas; ++i) {
						final LookupAlpha alpha = lookupMap.getAlphaAt(i);
						if (alpha != null) {
							_alphaIndexer.put(alpha.getLetter(), alpha.getOffset());
							_sections[i] = alpha.getLetter();
						}
					}
				}
			}
		}
	};

	private final AudioLibrary.OnAlbumsUpdateListener _albumsListener = new AudioLibrary.OnAlbumsUpdateListener() {

		@Override
		public void onAlbumRetrieved(AudioLibrary library, Album album) {
			synchronized (_queuedIds) {
				_isRetrievingQueuedAlbums = false;
				_queuedIds.remove(album.getId());
				downloadImage(album);
			}
			((Activity)_context).runOnUiThread(_notifyDataSetChanged);
			if (_progressBar.getVisibility() == View.VISIBLE) {
				((Activity)_context).runOnUiThread(_hideProgress);
			}
		}

		@Override
		public void onAlbumsRetrieved(AudioLibrary library, Vector<Album> albums) {
			synchronized (_queuedIds) {
				_isRetrievingQueuedAlbums = false;
				for (Album album : albums) {
					_queuedIds.remove(album.getId());
					downloadImage(album);
				}
			}
			((Activity)_context).runOnUiThread(_notifyDataSetChanged);
			if (_progressBar.getVisibility() == View.VISIBLE) {
				((Activity)_context).runOnUiThread(_hideProgress);
			}
			OnGridAlbumsListener listener = _albumSelectedListener;
			if (listener != null) {
				listener.onResultsRetrieved();
			}
		}

		@Override
		public void onAllAlbumIdsRetrieved(AudioLibrary library) {
			synchronized (_queuedIds) {
				for (int i = 0; i < MAX_BATCH_SIZE; i++) {
					Identifiable album = _audioLibrary.getAlbumAt(i);
					if (album != null) {
						_queuedIds.offer(album.getId());
					}
				}
			}
			// Called after the synchronized block; getPendingAlbums takes the lock itself to
			// snapshot the queue.
			getPendingAlbums();
			((Activity)_context).runOnUiThread(_populateSectionAdapter);
			((Activity)_context).runOnUiThread(_notifyDataSetChanged);
			OnGridAlbumsListener listener = _albumSelectedListener;
			if (listener != null) {
				listener.onResultsRetrieved();
			}
		}

	};
	
	final Artist.OnArtistUpdateListener _artistListener = new Artist.OnArtistUpdateListener() {

		@Override
		public void onArtistAlbumsRetrieved(Artist artist) {
			((Activity)_context).runOnUiThread(_populateSectionAdapter);
			((Activity)_context).runOnUiThread(_notifyDataSetChanged);
			if (_progressBar.getVisibility() == View.VISIBLE) {
				((Activity)_context).runOnUiThread(_hideProgress);
			}
			OnGridAlbumsListener listener = _albumSelectedListener;
			if (listener != null) {
				listener.onResultsRetrieved();
			}
		}

		@Override
		public void onArtistGenreAlbumsRetrieved(Artist artist, String genre) {
			((Activity)_context).runOnUiThread(_populateSectionAdapter);
			((Activity)_context).runOnUiThread(_notifyDataSetChanged);
			if (_progressBar.getVisibility() == View.VISIBLE) {
				((Activity)_context).runOnUiThread(_hideProgress);
			}
			OnGridAlbumsListener listener = _albumSelectedListener;
			if (listener != null) {
				listener.onResultsRetrieved();
			}
		}
		
	};
	
	private final Result.OnImageUpdateListener _imageListener = new Result.OnImageUpdateListener() {
		
		// The grid is refreshed and the result marked as displayed only once a thumbnail actually
		// exists.
		private void refreshImage(Result result) {
			synchronized (_queuedIds) {
				if (result.getThumbnailImage() != null) {
					result.setIsBeingDisplayed(true);
					((Activity)_context).runOnUiThread(_notifyDataSetChanged);
				}
			}
		}
		
		@Override
		public void onImageDownloaded(Result result) {
			refreshImage(result);
		}
		
		@Override
		public void onImageLoaded(Result result) {
			refreshImage(result);
		}
	};
	
	private final AudioLibrary.OnAudioMediaUpdateListener _mediaUpdateListener = new AudioLibrary.OnAudioMediaUpdateListener() {

		@Override
		public void onSongMediaUpdated(AudioLibrary library, int mediaType) {}

		@Override
		public void onAlbumMediaUpdated(AudioLibrary library, int mediaType) {
			if (_context != null && _context instanceof Activity) {
				((Activity)_context).runOnUiThread(_notifyDataSetChangedForMedia);
				((Activity)_context).runOnUiThread(_hideProgress);
			}
		}

		@Override
		public void onPlaylistMediaUpdated(AudioLibrary library, int mediaType) {}
		
	};
	
	/**
	 * Tries the cached thumbnail first, and starts a download only when there is still no image
	 * and none is running or finished, so repeated callbacks do not start duplicate downloads.
	 */
	private void downloadImage(Album album) {
		if (album.getThumbnailImage() == null) {
			album.loadCachedThumbnailImage();
		}
		if (album.getThumbnailImage() == null && !album.isDownloadingThumbnailImage() && !album.hasDownloadedThumbnailImage()) {
			album.downloadThumbnailImage(true, _imageListener);
		}	
	}

	/**
	 * Copies and empties the queue under the lock and sets the in-flight flag; an empty queue
	 * returns without changing the flag. When getView calls this, it already holds the same lock,
	 * which Java monitors allow.
	 */
	private void getPendingAlbums() {
		Vector<String> list = null;
		synchronized (_queuedIds) {
			if (_queuedIds.isEmpty()) {
				return;
			}
			_isRetrievingQueuedAlbums = true;
			list = new Vector<>();
			for (String id : _queuedIds) {
				list.add(id);
			}
			_queuedIds.clear();
		}
		_audioLibrary.retrieveAlbums(list, _albumsListener);
	}
	
	public AlbumsGridAdapter(Context context, ProgressBar progressBar, Room room, Artist artist, OnGridAlbumsListener listener) {
		_context = context;
		_progressBar = progressBar;
		_room = room;
		_artist = artist;
		_albumSelectedListener = listener;
		_layoutInflater = LayoutInflater.from(context);
		_sections = new String[] {};
		_queuedIds = new LinkedList<>();
		// A null room means there is no library, no listener and no retrieval.
		if (_room != null) {
			_audioLibrary = getAudioLibrary();
			if (_audioLibrary != null) {
				_audioLibrary.addOnAudioMediaUpdatedListener(_mediaUpdateListener);
			}
			updateListItems();
		}
	}

	/**
	 * Replaces the receiver of onResultsRetrieved; null stops those notifications.
	 */
	public void OnAlbumsListener(OnGridAlbumsListener listener) {
		_albumSelectedListener = listener;
	}

	public OnGridAlbumsListener getAlbumsListener() {
		return _albumSelectedListener;
	}

	/**
	 * Re-reads the library from the room on each call, keeping the last value when the room is
	 * null.
	 */
	protected AudioLibrary getAudioLibrary() {
		if (_room != null) {
			_audioLibrary = _room.getAudioLibrary();
		}
		return _audioLibrary;
	}
	
	@Override
	public int getCount() {
		// Returns 0 while the chosen source is loading, so the grid never shows a half-filled
		// list.
		if (_artist != null) {
			// check to see if we have a genre to search on
			if (_artist.getGenreForGenreAlbums() != null && _artist.getGenreForGenreAlbums().length() > 0) {
				if (_artist.isGettingGenreAlbums()) {
					return 0;
				}
				return _artist.numGenreAlbums();
			}
			if (_artist.isGettingAlbums()) {
				return 0;
			}
			return _artist.numAlbums();
		}
		if (_audioLibrary == null || _audioLibrary.isRetrievingAlbums()) {
			return 0;
		}
		return _audioLibrary.numAlbums();
	}

	@Override
	public Object getItem(int position) {
		if (_artist != null) {
			// check to see if we have a genre to search on
			if (_artist.getGenreForGenreAlbums() != null && _artist.getGenreForGenreAlbums().length() > 0) {
				return _artist.getGenreAlbumAt(position);
			}
			return _artist.getAlbumAt(position);
		}
		return _audioLibrary.getAlbumAt(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id; hasStableIds returns true.
		return position;
	}

	@Override
	public int getPositionForSection(int section) {
		// An out-of-range or unknown section gives 0. For example, with sections {"A","B"} and B
		// starting at 12, section 1 gives 12 and section 5 gives 0.
		int positionForSection = 0;
		boolean hasChildren = _sections.length > section;
		if (_alphaIndexer != null && hasChildren
				&& _alphaIndexer.containsKey(_sections[section])) {
			Integer item = _alphaIndexer.get(_sections[section]);
			if (item != null) {
				positionForSection = item;
			}
		}
		return positionForSection;
	}

	/**
	 * Finds the last of the leading sections whose start offset is at or before position, stopping
	 * at the first one past it. This depends on the sections being in ascending offset order.
	 */
	@Override
	public int getSectionForPosition(int position) {
		// Example: with A at 0, B at 5 and C at 9, position 7 passes A (i=0) and B (i=1), then
		// stops at C because 9 > 7, so it returns 1.
		int sectionForPosition = 0;
		if (_alphaIndexer != null) {
			for (int i = 0, length = _sections.length; i < length; ++i) {
				Integer item = _alphaIndexer.get(_sections[i]);
				if (item != null && item <= position) {
					sectionForPosition = i;
				} else {
					break;
				}
			}
		}
		return sectionForPosition;
	}

	@Override
	public Object[] getSections() {
		return _sections;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View viewHolder = convertView;
		Holder holder;
		if (viewHolder == null) {
			holder = new Holder();
			viewHolder = _layoutInflater.inflate(R.layout.album_grid_item, null);
			holder.albumCover = viewHolder.findViewById(R.id.album_cover);
			holder.albumName = viewHolder.findViewById(R.id.album_name);
			holder.artistName = viewHolder.findViewById(R.id.artist_name);
			// If the cover already carries an album id as its tag, that album is flagged as no
			// longer displayed.
			if (holder.albumCover.getTag() != null) {
				String tag = (String) holder.albumCover.getTag();
				Result album = _audioLibrary.getAlbumWithId(tag);
				if (album != null) {
					album.setIsBeingDisplayed(false);
				}
			}
			viewHolder.setTag(holder);
		} else {
			holder = (Holder) viewHolder.getTag();
		}
		Album album = (Album) getItem(position);
		// The cover's tag records which album it currently shows.
		holder.albumCover.setTag(album.getId());
		if (album.isInfoDirty()) {
			// Queue the album for a batched info request, keeping the queue bounded
			synchronized (_queuedIds) {
				// When the size is above 15, the oldest id is dropped before the new one is added,
				// so the queue holds at most 16 ids, all from recently bound cells.
				if (_queuedIds.size() > MAX_BATCH_SIZE) {
					_queuedIds.poll();
				}
				_queuedIds.offer(album.getId());
				// While a request is in flight, new ids wait in the queue until a later getView
				// runs after a callback has cleared the flag.
				if (!_isRetrievingQueuedAlbums) {
					getPendingAlbums();
				}
			}
			// A placeholder cover and blank text are shown until the album's details arrive.
			holder.albumCover.setImageResource(R.drawable.cover_art_thumb_default);
			holder.albumName.setText("");
			holder.artistName.setText("");
		} else {

			// The default cover is set first, so a recycled cell never keeps the previous album's
			// image when no thumbnail is available.
			holder.albumCover.setImageResource(R.drawable.cover_art_thumb_default);
			if (album.getSupportsThumbnailImage()) {
				if (album.getThumbnailImage() == null) {
					album.loadCachedThumbnailImage();
				}
				if (album.getThumbnailImage() != null) {
					holder.albumCover.setImageBitmap(album.getThumbnailImage());
				}
			}
			String sAlbumName = album.getName();
			sAlbumName = (sAlbumName == null) ? "" : sAlbumName;
			holder.albumName.setText(sAlbumName);
			String sArtistName = album.getArtistName();
			sArtistName = (sArtistName == null) ? "" : sArtistName;
			holder.artistName.setText(sArtistName);
		}
		return viewHolder;
	}

	/**
	 * Uses the same source selection as getCount and getItem.
	 */
	public boolean isGettingResults() {
		// check to see if we are searching an artist or the whole library
		if (_artist != null) {
			// check to see if we have a genre to search on
			if (_artist.getGenreForGenreAlbums() != null && _artist.getGenreForGenreAlbums().length() > 0) {
				return _artist.isGettingGenreAlbums();
			}
			return _artist.isGettingAlbums();
		}
		return (_audioLibrary != null && _audioLibrary.isRetrievingAlbums());
	}

	public void onDestroy() {
		if (_audioLibrary != null) {
			_audioLibrary.removeOnAudioMediaUpdatedListener(_mediaUpdateListener);
		}
	}
	
	public void updateListItems() {
		if (_room != null) {
			if (_artist != null) {
				// Retrieval starts only when the chosen list is dirty and not already being
				// fetched, so repeated calls do not issue duplicate requests; a list that is ready
				// just rebuilds the sections and hides the progress bar.
				boolean bIsGenreList = (_artist.getGenreForGenreAlbums() != null && _artist.getGenreForGenreAlbums().length() > 0);
				if ((!bIsGenreList && _artist.isAlbumsDirty()) || (bIsGenreList && _artist.isGenreAlbumsDirty())) {
					if (bIsGenreList) {
						if (_artist.isGenreAlbumsDirty() && !_artist.isGettingGenreAlbums()) {
							((Activity)_context).runOnUiThread(_showProgress);
							_artist.retrieveAllGenreAlbums(_artist.getGenreForGenreAlbums(), _artistListener);
						}
					} else {
						if (_artist.isAlbumsDirty() && !_artist.isGettingAlbums()) {
							((Activity)_context).runOnUiThread(_showProgress);
							_artist.retrieveAllAlbums(_artistListener);
						}
					}
				} else {
					((Activity)_context).runOnUiThread(_populateSectionAdapter);
					((Activity)_context).runOnUiThread(_hideProgress);
				}
			} else {
				// For the library, only the ids are requested here; onAllAlbumIdsRetrieved then
				// queues the first batch of details.
				if (_audioLibrary.isAlbumsDirty()) {
					((Activity)_context).runOnUiThread(_showProgress);
					_audioLibrary.retrieveAllAlbumIds(_albumsListener);
				} else {
					((Activity)_context).runOnUiThread(_populateSectionAdapter);
					((Activity)_context).runOnUiThread(_hideProgress);
				}
			}
		}
	}

	/**
	 * Caches a cell's child views as the cell's tag, so a recycled cell skips the lookups.
	 */
	private static class Holder {
		ImageView albumCover;
		TextView albumName;
		TextView artistName;
	}
	
	/**
	 * Tells the owner that a retrieval finished, so it can update its empty-results state.
	 */
	public interface OnGridAlbumsListener {
		void onResultsRetrieved();
	}
}
