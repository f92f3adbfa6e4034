/*
 * Shows one album in a popup: its name, artist, cover and song list, with a progress bar while
 * songs load. The constructor looks the album up in the room's audio library and registers for
 * media updates. show() sizes the popup to an anchor view and draws the album. It then either
 * draws the cached songs or requests them through _albumUpdatelistener, whose callbacks redraw on
 * the UI thread. A media update that touches this album or one of its songs dismisses the popup,
 * and dismissal unregisters the media listener.
 */
package com.galdetix.listenandwatch.ui;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galdetix.director.audio.Album;
import com.galdetix.director.audio.AudioLibrary;
import com.galdetix.director.audio.DirectorAlbum;
import com.galdetix.director.data.Room;
import com.galdetix.listenandwatch.R;

import java.util.Vector;

public class AlbumWindow {

    /**
     * When an album arrives from the library it becomes the shown album, its header and list are
     * drawn on the UI thread, and its songs are requested with the song listener; the two bulk
     * callbacks do nothing. The cast requires the context to be an Activity.
     */
    private final AudioLibrary.OnAlbumsUpdateListener _albumsListener = new AudioLibrary.OnAlbumsUpdateListener() {

        @Override
        public void onAlbumRetrieved(AudioLibrary audioLibrary, Album album) {
            _album = album;
            ((Activity) _context).runOnUiThread(new Runnable() {@Override public void run() {
                    displayAlbum();
                }
            });
            _album.retrieveSongs(_albumUpdatelistener);
        }

        @Override
        public void onAlbumsRetrieved(AudioLibrary audioLibrary, Vector<Album> albums) {
        }

        @Override
        public void onAllAlbumIdsRetrieved(AudioLibrary audioLibrary) {
        }

    };

    /**
     * Both callbacks post their view changes with runOnUiThread. Once songs arrive the count and
     * list are refreshed and the spinner is removed with GONE.
     */
    private final Album.OnAlbumUpdateListener _albumUpdatelistener = new Album.OnAlbumUpdateListener() {

        @Override
        public void onAlbumRetrievingSongs(Album album) {
            ((Activity) _context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    _progressBar.setVisibility(View.VISIBLE);
                }
            });
        }

        @Override
        public void onAlbumSongsRetrieved(Album album) {
            ((Activity) _context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // displaySongs uses _adapter, so displayAlbum must have run first, as show()
                    // does before requesting songs.
                    displaySongs();
                    _progressBar.setVisibility(View.GONE);
                }
            });
        }

    };

    private final static String TAG = "AlbumWindow";
    private final Context _context;
    private final PopupWindow _window;
    private Album _album;
    private final AudioLibrary _audioLibrary;
    private final WindowManager _windowManager;
    private final FrameLayout _root;
    private AlbumPopupAdapter _adapter;
    private final ProgressBar _progressBar;

    /**
     * Kept so that an adapter created later by displayAlbum gets the same setting.
     */
    private boolean _showAddOptions = false;

    /**
     * Closes the popup when the library reports a change to the shown album or to one of its
     * songs, so the popup does not keep showing the old data.
     */
    private final AudioLibrary.OnAudioMediaUpdateListener _mediaUpdateListener = new AudioLibrary.OnAudioMediaUpdateListener(){

        @Override
        public void onAlbumMediaUpdated(AudioLibrary audioLibrary, int albumId) {
            if (_album != null && _context != null
                    && _window != null && _context instanceof Activity) {
                // filter by album id.
                if (albumId == -1 || _album.getId().equalsIgnoreCase(Integer.toString(albumId))) {
                    ((Activity) _context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (_window != null && _window.isShowing()) {
                                _window.dismiss();
                            }
                        }
                    });
                }
            }
        }

        @Override
        public void onPlaylistMediaUpdated(AudioLibrary audioLibrary, int playlistId) {
            // don't care
        }

        @Override
        public void onSongMediaUpdated(AudioLibrary audioLibrary, int songId) {
            if (_album != null && _context != null
                    && _window != null && _context instanceof Activity) {
                // filter by song id.
                if (_album.getSongWithId(Integer.toString(songId)) != null)
                {
                    ((DirectorAlbum) _album).setSongsDirty(true);
                    ((Activity) _context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (_window != null && _window.isShowing()) {
                                _window.dismiss();
                            }
                        }
                    });
                }
            }
        }

    };

    /**
     * Unregistering on dismiss stops further media callbacks to this window.
     */
    private final PopupWindow.OnDismissListener _popupDismissListener =
            new PopupWindow.OnDismissListener() {

        @Override
        public void onDismiss() {
            if (_audioLibrary != null) {
                _audioLibrary.removeOnAudioMediaUpdatedListener(_mediaUpdateListener);
            }
        }
    };

    /**
     * If there is no library or no album with that id, _album stays null and show() returns
     * without showing anything. The media listener is registered here and removed by the dismiss
     * listener.
     */
    public AlbumWindow(Context context, Room room, String albumId) {
        _context = context;
        _window = new PopupWindow(context);
        _windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        _audioLibrary = room.getAudioLibrary();
        if (_audioLibrary != null) {
            _album = _audioLibrary.getAlbumWithId(albumId);
            _audioLibrary.addOnAudioMediaUpdatedListener(_mediaUpdateListener);
        }

        if (_album != null) {
            _album.setIsBeingDisplayed(true);
        }

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        _root = (FrameLayout) inflater.inflate(R.layout.album_popup, null);
        _window.setContentView(_root);
        _window.setTouchable(true);
        // The popup does not take focus and outside touches do not close it; it is closed through
        // dismiss() or a media update.
        _window.setFocusable(false);
        _window.setOutsideTouchable(false);
        _window.setOnDismissListener(_popupDismissListener);

        _progressBar = (ProgressBar) _root.findViewById(R.id.progress);
    }

    /**
     * Fills the header and builds a new adapter for the list each time it runs. A thumbnail
     * missing in memory is first loaded from the cache; if it is still missing, the cover view
     * keeps whatever image it had.
     */
    private void displayAlbum() {
        TextView albumNameView = (TextView) _root.findViewById(R.id.album_name);
        TextView artistNameView = (TextView) _root.findViewById(R.id.artist_name);
        albumNameView.setText(_album.getName());
        artistNameView.setText(_album.getArtistName());

        if (_album.getThumbnailImage() == null) {
            _album.loadCachedThumbnailImage();
        }
        if (_album.getThumbnailImage() != null) {
            ImageView imageView = (ImageView) _root.findViewById(R.id.album_cover);
            imageView.setImageBitmap(_album.getThumbnailImage());
        }
        ListView listView = (ListView)_root.findViewById(R.id.song_list);
        _adapter = new AlbumPopupAdapter(_context, _album);
        _adapter.setShowAddOptions(_showAddOptions);
        listView.setAdapter(_adapter);
    }

    /**
     * Any count up to 1 uses the single-song string, and larger counts use the formatted string,
     * e.g. 12 songs. If songs are still being fetched, the listener is attached again so the list
     * refreshes when the fetch completes.
     */
    private void displaySongs() {
        TextView textNumSongs = (TextView) _root.findViewById(R.id.song_count);
        if(_album.numSongs() > 1) {
            textNumSongs.setText(_context.getString(R.string.law_album_number_of_songs, _album.numSongs()));
        } else {
            textNumSongs.setText(R.string.law_album_one_song);
        }
        if(_album.isGettingSongs()) {
            _album.addOnSongsRetrievedListener(_albumUpdatelistener);
        }
        _adapter.setShowAddOptions(_showAddOptions);
        _adapter.notifyDataSetChanged();
    }

    public void dismiss() {
        _window.dismiss();
    }

    public boolean isShowing() {
        return _window.isShowing();
    }

    /**
     * Takes effect at once when an adapter exists, and otherwise on the next displayAlbum.
     */
    public void setShowAddOptions(boolean showAddOptions) {
        _showAddOptions = showAddOptions;
        if (_adapter != null) {
            _adapter.setShowAddOptions(_showAddOptions);
        }
    }

    /**
     * Places the popup at the anchor's window coordinates with the anchor's exact width and
     * height, so it covers the anchor.
     */
    public void show(View anchor) {
        if (_album == null) {
            return;
        }
        int[] location = new int[2];
        anchor.getLocationInWindow(location);

        _window.setWidth(anchor.getWidth());
        _window.setHeight(anchor.getHeight());
        _window.showAtLocation(anchor, Gravity.TOP | Gravity.LEFT, location[0], location[1]);
        _progressBar.setVisibility(View.VISIBLE);
        // With dirty songs, the header is drawn now and the songs are fetched, and the spinner
        // stays until the callback; a fetch that is already running is not started again.
        // Otherwise the cached songs are drawn at once.
        if (_album.isSongsDirty()) {
            _progressBar.setVisibility(View.VISIBLE);
            displayAlbum();
            if (!_album.isGettingSongs()) {
                _album.retrieveSongs(_albumUpdatelistener);
            }
        } else {
            displayAlbum();
            displaySongs();
            // INVISIBLE keeps the spinner's space, unlike the GONE used after a fetch.
            _progressBar.setVisibility(View.INVISIBLE);
        }
    }
}
