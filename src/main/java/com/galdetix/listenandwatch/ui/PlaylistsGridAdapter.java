/*
 * Adapts a room's playlists to a grid and supports fast scrolling by letter sections. If the
 * playlists are stale, the constructor shows progress and starts a retrieval whose callback builds
 * the sections, refreshes the grid and hides progress. Otherwise it builds the sections right
 * away. All these steps are posted to the UI thread, so the context must be an Activity whenever a
 * room is given. Sections are held in two fields: _sections lists the letters in lookup-map order,
 * and _alphaIndexer maps each letter to its first row.
 */
package com.galdetix.listenandwatch.ui;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.galdetix.director.audio.AudioLibrary;
import com.galdetix.director.audio.Playlist;
import com.galdetix.director.data.LookupAlpha;
import com.galdetix.director.data.LookupMap;
import com.galdetix.director.data.Results;
import com.galdetix.director.data.Room;
import com.galdetix.listenandwatch.R;

import java.util.HashMap;

public class PlaylistsGridAdapter extends BaseAdapter implements SectionIndexer {

    private final Context _context;
    private final LayoutInflater _layoutInflater;
    private final ProgressBar _progressBar;
    private final Room _room;
    private AudioLibrary _audioLibrary;
    private String[] _sections;
    private HashMap<String, Integer> _alphaIndexer;

    /**
     * With a null room there is no library, and the grid stays empty.
     */
    public PlaylistsGridAdapter(Context context, ProgressBar progressBar, Room room) {
        super();
        _context = context;
        _progressBar = progressBar;
        _room = room;
        _layoutInflater = LayoutInflater.from(context);
        _sections = new String[0];
        if (_room != null) {
            _audioLibrary = _room.getAudioLibrary();
            if (_audioLibrary.isPlaylistsDirty()) {
                ((Activity)_context).runOnUiThread(_showProgress);
                _audioLibrary.retrieveAllPlaylists(_playlistListener);
            } else {
                ((Activity)_context).runOnUiThread(_populateSectionAdapter);
                ((Activity)_context).runOnUiThread(_hideProgress);
            }
        }
    }

    @Override
    public int getCount() {
        // Reports zero while playlists are being retrieved or when there is no library.
        if (_audioLibrary == null || _audioLibrary.isRetrievingPlaylists()) {
            return 0;
        }
        return _audioLibrary.numPlaylists();
    }

    @Override
    public Object getItem(int position) {
        return _audioLibrary.getPlaylistAt(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * Returns 0 before the sections are built or for a letter missing from the map. The index must
     * lie within _sections.
     */
    @Override
    public int getPositionForSection(int index) {
        return _alphaIndexer != null && _alphaIndexer.containsKey(_sections[index]) ? _alphaIndexer.get(_sections[index]) : 0;
    }

    /**
     * Finds the last section whose start offset is at or before position, stopping at the first
     * one past it. With offsets A=0, B=5 and C=9, position 6 gives 1.
     */
    @Override
    public int getSectionForPosition(int position) {
        if (_alphaIndexer != null) {
            int count = -1;
            for (String section : _sections) {
                Integer offset = _alphaIndexer.get(section);
                // A letter with no stored offset counts as at or before the position. With no
                // sections at all, the loop never runs and -1 is returned.
                if (offset == null || offset <= position) {
                    ++count;
                } else {
                    break;
                }
            }
            return  count;
        }
        return 0;
    }

    @Override
    public Object[] getSections() {
        return _sections;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        Holder holder;
        if (view == null) {
            holder = new Holder();
            view = _layoutInflater.inflate(R.layout.my_music_grid_item, null);
            holder.name = (TextView) view.findViewById(R.id.name);
            view.setTag(holder);
        } else {
            holder = (Holder) view.getTag();
        }

        String albumName = ((Playlist) getItem(position)).getName();
        if (albumName == null) {
            // A playlist without a name shows as an empty label.
            albumName = "";
        }
        holder.name.setText(albumName);
        return view;
    }

    private static class Holder {
        TextView name;
    }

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
     * Rebuilds both section structures from the library's lookup map. A null entry leaves a null
     * slot in _sections at that index.
     */
    private final Runnable _populateSectionAdapter = new Runnable() {

        @Override
        public void run() {
            Results<Playlist> playlists = _audioLibrary.getPlaylists();
            if (playlists != null) {
                LookupMap lookupMap = playlists.getLookupMap();
                if (lookupMap != null) {
                    int count = lookupMap.numAlphas();
                    _sections = new String[count];
                    _alphaIndexer = new HashMap<String, Integer>();
                    for (int x = 0; x < count; x++) {
                        LookupAlpha alpha = lookupMap.getAlphaAt(x);
                        if (alpha != null) {
                            _alphaIndexer.put(alpha.getLetter(), alpha.getOffset());
                            _sections[x] = alpha.getLetter();
                        }
                    }
                }
            }
        }

    };

    /**
     * Posted in order: first the sections are rebuilt, then the grid is refreshed, then progress
     * is hidden.
     */
    private final AudioLibrary.OnPlaylistsUpdateListener _playlistListener = new AudioLibrary.OnPlaylistsUpdateListener() {

        @Override
        public void onAllPlaylistsRetrieved(AudioLibrary library) {
            ((Activity)_context).runOnUiThread(_populateSectionAdapter);
            ((Activity)_context).runOnUiThread(_notifyDataSetChanged);
            ((Activity)_context).runOnUiThread(_hideProgress);
        }

    };

}
