/*
 * Adapts a room's audio-library playlists to a list in which each row has a name, a play button
 * and an optional add button. The constructor fetches the library and calls updateListItems. If
 * the playlists are stale, that method shows progress and then either starts a retrieval or joins
 * one already running. The retrieval callback refreshes the rows on the UI thread, hides progress
 * and notifies the selection listener. The media update listener, which callers attach with
 * addMediaUpdateListeners and detach with removeMediaUpdateListeners, does the same refresh. The
 * context must be an Activity, because the runOnUiThread calls cast it.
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
import android.widget.TextView;
import android.widget.Toast;

import com.galdetix.director.audio.AudioLibrary;
import com.galdetix.director.audio.Playlist;
import com.galdetix.director.data.Room;
import com.galdetix.listenandwatch.R;
import com.google.inject.Inject;

public class PlaylistsAdapter extends BaseAdapter {

    private static final String TAG = "PlaylistsAdapter";
    protected final Context _context;
    private final LayoutInflater _layoutInflater;
    protected final Room _room;
    private final Object[] _sections;
    protected AudioLibrary _audioLibrary;

    protected OnPlaylistSelectedListener _playlistSelectedListener;
    private ProgressBar _progressBar;

    /**
     * Reacts only to playlist updates; album and song updates are ignored.
     */
    private final AudioLibrary.OnAudioMediaUpdateListener _mediaUpdateListener = new AudioLibrary.OnAudioMediaUpdateListener() {

        @Override
        public void onAlbumMediaUpdated(AudioLibrary library, int libraryType) {
        }

        @Override
        public void onPlaylistMediaUpdated(AudioLibrary library, int libraryType) {
            // A non-Activity context cannot post to the UI thread, so the update is skipped in
            // that case.
            if (_context != null && _context instanceof Activity) {
                ((Activity)_context).runOnUiThread(_notifyDataSetChanged);
                ((Activity)_context).runOnUiThread(_hideProgress);
            }
        }

        @Override
        public void onSongMediaUpdated(AudioLibrary library, int libraryType) {
        }

    };

    @Inject
    public PlaylistsAdapter(Context context, Room room) {
        super();
        _layoutInflater = LayoutInflater.from(context);
        _sections = new String[0];
        _room = room;
        _context = context;
        getAudioLibrary();
        updateListItems();
    }

    public void addMediaUpdateListeners() {
        if (_audioLibrary != null) {
            _audioLibrary.addOnAudioMediaUpdatedListener(_mediaUpdateListener);
        }
    }

    /**
     * Row holder that is also set as the tag of each button. Its position is rewritten on every
     * bind, so clicks on a recycled row resolve to the playlist now shown in it.
     */
    public class Holder {
        public int position;
        TextView name;
        ImageView play;
        ImageView add;
    }

    /**
     * When no selection listener is set, the playlist is played directly with true.
     */
    private final View.OnClickListener _playClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            Holder holder = (Holder) view.getTag();
            Playlist p = (Playlist) PlaylistsAdapter.this.getItem(holder.position);
            if (_playlistSelectedListener != null) {
                _playlistSelectedListener.onPlayPlaylistSelected(p);
            } else {
                p.play(true);
            }
        }
    };

    /**
     * The boolean returned by addToMemberLibrary picks between the success toast and the failure
     * toast.
     */
    private final View.OnClickListener _addClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            Holder holder = (Holder) view.getTag();
            Playlist p = (Playlist) PlaylistsAdapter.this.getItem(holder.position);
            if (p.addToMemberLibrary()) {
                String text = p.getName() + " " + _context.getString(R.string.law_album_added_to_library);
                Toast.makeText(_context, text, Toast.LENGTH_SHORT).show();
            } else {
                String text = _context.getString(R.string.law_album_unable_to_add) + " " + p.getName() + " " + _context.getString(R.string.law_album_to_library);
                Toast.makeText(_context, text, Toast.LENGTH_SHORT).show();
            }
        }
    };

    protected AudioLibrary getAudioLibrary() {
        if (_room != null) {
            _audioLibrary = _room.getAudioLibrary();
        }
        return _audioLibrary;
    }

    protected Context getContext() {
        return _context;
    }

    @Override
    public int getCount() {
        // Reports zero rows while a retrieval is running, so the list stays empty until the
        // completion callback refreshes it.
        if (!_audioLibrary.isRetrievingPlaylists()) {
            return _audioLibrary.numPlaylists();
        }
        return 0;
    }

    @Override
    public Object getItem(int position) {
        return _audioLibrary.getPlaylistAt(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public OnPlaylistSelectedListener getPlaylistSelectedListener() {
        return _playlistSelectedListener;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        Holder holder;
        if (view == null) {
            view = _layoutInflater.inflate(R.layout.playlist_list_item, null);
            holder = new Holder();
            holder.play = (ImageView)view.findViewById(R.id.playlist_play);
            holder.play.setOnClickListener(_playClickListener);
            holder.add = (ImageView)view.findViewById(R.id.playlist_add);
            if (holder.add != null) {
                holder.add.setOnClickListener(_addClickListener);
            }
            holder.name = (TextView) view.findViewById(R.id.playlist_name);

            view.setTag(holder);
        } else {
            holder = (Holder) view.getTag();
        }
        // Position and tags are set on every call, not just at inflation, because recycled views
        // arrive here with stale values.
        holder.position = position;
        holder.play.setTag(holder);
        if (holder.add != null) {
            holder.add.setTag(holder);
        }
        Playlist playlist = (Playlist) getItem(position);
        // For a missing playlist only the name is blanked; button visibility is left untouched.
        if (playlist != null) {
            holder.name.setText(playlist.getName());
            holder.play.setVisibility(View.VISIBLE);
            if (holder.add != null) {
                holder.add.setVisibility(getShowAddOptions() ? View.VISIBLE : View.GONE);
            }
        } else {
            holder.name.setText("");
        }

        return view;
    }

    public void hideProgress() {
        if (_progressBar != null) {
            _progressBar.setVisibility(View.INVISIBLE);
        }
    }

    public boolean isGettingResults() {
        if (_audioLibrary != null) {
            return _audioLibrary.isRetrievingPlaylists();
        }
        return false;
    }

    public void removeMediaUpdateListeners() {
        if (_audioLibrary != null) {
            _audioLibrary.removeOnAudioMediaUpdatedListener(_mediaUpdateListener);
        }
    }

    public void setPlaylistSelectedListener(OnPlaylistSelectedListener playlistSelectedListener) {
        _playlistSelectedListener = playlistSelectedListener;
    }

    public void setProgressBar(ProgressBar progressBar) {
        _progressBar = progressBar;
    }

    public void showProgress() {
        if (_progressBar != null) {
            _progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Requires a non-null library and an Activity context. When the playlists are not stale, this
     * only hides progress.
     */
    public void updateListItems() {
        boolean isUpdated = !_audioLibrary.isPlaylistsDirty();
        if (!isUpdated) {
            ((Activity)getContext()).runOnUiThread(_showProgress);
            AudioLibrary.OnPlaylistsUpdateListener listener = new AudioLibrary.OnPlaylistsUpdateListener() {

                @Override
                public void onAllPlaylistsRetrieved(AudioLibrary library) {
                    ((Activity)getContext()).runOnUiThread(_notifyDataSetChanged);
                    ((Activity)getContext()).runOnUiThread(_hideProgress);
                    if (_playlistSelectedListener != null) {
                        _playlistSelectedListener.onResultsRetrieved();
                    }
                }

            };
            // Joins a retrieval that is already running instead of starting a second one.
            if (!_audioLibrary.isRetrievingPlaylists()) {
                _audioLibrary.retrieveAllPlaylists(listener);
            } else {
                _audioLibrary.addOnAllPlaylistsRetrievedListener(listener);
            }
        }

        if (isUpdated) {
            ((Activity)getContext()).runOnUiThread(_hideProgress);
        }
    }

    /**
     * After refreshing, updateListItems runs again to check the stale flag. If the playlists are
     * current, that call only hides progress.
     */
    protected final Runnable _notifyDataSetChanged = new Runnable() {

        @Override
        public void run() {
            notifyDataSetChanged();
            updateListItems();
        }

    };

    protected final Runnable _showProgress = new Runnable() {

        @Override
        public void run() {
            showProgress();
        }

    };

    protected final Runnable _hideProgress = new Runnable() {

        @Override
        public void run() {
            hideProgress();
        }

    };

    /**
     * Implemented by the host screen to handle play taps and to be told when retrieval finishes.
     */
    public interface OnPlaylistSelectedListener {

        public void onPlayPlaylistSelected(Playlist playlist);

        public abstract void onResultsRetrieved();

    }

    /**
     * The base adapter never shows the add button; a subclass overrides this to return true.
     */
    protected boolean getShowAddOptions() {
        return false;
    }
}
