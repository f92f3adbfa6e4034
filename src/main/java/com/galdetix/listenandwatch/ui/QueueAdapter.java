/*
 * Turns the songs of an audio queue into numbered list rows, marking the one now playing. Rows are
 * recycled through a view holder kept in each view's tag. Drawing a row with missing details
 * requests them, but only while the list is idle and fewer than the cap are pending. The detail
 * callback lowers the pending count and refreshes the list on the UI thread. Scrolling updates the
 * stored scroll state, and returning to idle refreshes the list so rows skipped during the scroll
 * request their details.
 */
package com.galdetix.listenandwatch.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galdetix.director.audio.AudioQueue;
import com.galdetix.director.audio.Song;
import com.galdetix.director.data.Room;
import com.galdetix.listenandwatch.R;

public class QueueAdapter extends BaseAdapter implements AbsListView.OnScrollListener
{

    @SuppressWarnings("unused")
    private static final String TAG = "QueueAdapter";

    /**
     * Cached row subviews, stored in the row's tag so recycled rows skip findViewById.
     */
    private class Holder
    {
        public TextView song;
        public TextView artist;
        public ImageView isPlaying;
    }

    private final Context _context;
    private final LayoutInflater _layoutInflater;
    /**
     * Null makes the list empty: getCount returns 0 and getItem returns null.
     */
    private AudioQueue _audioQueue;

    /**
     * Pending detail requests: incremented in requestSongDetails and decremented in the detail
     * callback.
     */
    private int _numIndividualSongsBeingRetrieved = 0;

    /** Maximum number of individual songs to attempt to retrieve. */
    private static final int MAX_CONCURRENT_SONGS_TO_RETRIEVE = 99;

    /**
     * Latest scroll state reported by the list; detail requests are made only while it is idle.
     */
    private int _scrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;

    private ProgressBar _progressBar;

    private Room _currentRoom;

    public QueueAdapter(final Context context)
    {
        _context = context;
        _layoutInflater = LayoutInflater.from(_context);
    }

    public int getCount()
    {
        if (_audioQueue != null)
        {
            return _audioQueue.numSongs();
        }
        else
        {
            return 0;
        }
    }

    public Object getItem(final int position)
    {
        if (_audioQueue != null)
        {
            return _audioQueue.songAt(position);
        }
        else
        {
            return null;
        }
    }

    /**
     * Row ids are positions, matching the queue index used in getCount and getItem.
     */
    public long getItemId(final int position)
    {
        return position;
    }

    public View getView(final int position, View convertView, final ViewGroup parent)
    {
        final View v;
        final Holder h;

        // A fresh row is inflated and its holder attached only when there is no recycled view to
        // reuse.
        if (convertView == null)
        {
            v = _layoutInflater.inflate(R.layout.song_list_item, null);
            h = new Holder();

            h.song = (TextView)v.findViewById(R.id.song);
            h.artist = (TextView)v.findViewById(R.id.artist);
            h.isPlaying = (ImageView)v.findViewById(R.id.is_playing);

            v.setTag(h);
        }
        else
        {
            v = convertView;
            h = (Holder)v.getTag();
        }

        Song s = (Song)getItem(position);
        if (s != null)
        {
            // Drawing a row is the trigger for loading that song's details.
            requestSongDetails(s);

            // Numbering is 1-based: position 0 with name "Intro" shows "1. Intro"; a null name
            // shows only the number.
            h.song.setText((position + 1) + ". " + ((s.getName() != null) ? s.getName() : ""));
            h.artist.setText((s.getArtistName() != null) ? s.getArtistName() : "");

            boolean isNowPlaying = (_audioQueue.getCurrentSongIndex() == position);
            // Visibility and image change only when the now-playing state of this row changes; the
            // drawable is loaded once and reused.
            if (h.isPlaying.getVisibility() != (isNowPlaying ? View.VISIBLE : View.INVISIBLE))
            {
                h.isPlaying.setVisibility((isNowPlaying ? View.VISIBLE : View.INVISIBLE));
                if (npDrawable == null)
                {
                    npDrawable = _context.getResources().getDrawable(R.drawable.list_isnowplaying);
                }
                if (isNowPlaying)
                {
                    h.isPlaying.setImageDrawable(npDrawable);
                }
                else
                {
                    h.isPlaying.setImageDrawable(null);
                }
            }
        }

        return v;
    }

    /**
     * Asks for details only when they are missing, the list is idle, and fewer than 99 are
     * pending; for example, with 99 outstanding no new request starts until one returns.
     */
    private void requestSongDetails(Song song)
    {
        if ((!song.hasRetrievedDetailedSong())
            && (_scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
            && (_numIndividualSongsBeingRetrieved < MAX_CONCURRENT_SONGS_TO_RETRIEVE))
        {
            _numIndividualSongsBeingRetrieved++;
            song.retrieveDetailedSong(_songDetailListener);
        }
    }
    
    /**
     * Now-playing icon, loaded on first use by getView.
     */
    private Drawable npDrawable;

    private final Song.OnSongUpdateListener _songDetailListener = new Song.OnSongUpdateListener()
    {
        public void onDetailedSongRetrieved(Song song)
        {
            // The callback thread is not guaranteed, so the refresh is posted to the UI thread;
            // this requires the context to be an Activity.
            _numIndividualSongsBeingRetrieved--;

            ((Activity)_context).runOnUiThread(_runnable);
        }

        private final Runnable _runnable = new Runnable()
        {
            public void run()
            {
                // Redraws rows with the new details and syncs the spinner with whether the queue
                // is still loading songs.
                notifyDataSetChanged();
                if (_progressBar != null && _audioQueue != null)
                {
                    if (_audioQueue.isGettingSongs())
                    {
                        _progressBar.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        _progressBar.setVisibility(View.INVISIBLE);
                    }
                }
            }
        };
    };

    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
        int totalItemCount)
    {
    }

    public void onScrollStateChanged(AbsListView view, int scrollState)
    {
        _scrollState = scrollState;
        // Returning to idle redraws visible rows so getView can request details that were skipped
        // while scrolling.
        if (_scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
        {
            notifyDataSetChanged();
        }
    }

    public AudioQueue getAudioQueue()
    {
        return _audioQueue;
    }

    /**
     * Does not notify the list; callers follow with notifyDataSetChanged.
     */
    public void setAudioQueue(AudioQueue a)
    {
        _audioQueue = a;
    }

    public void setCurrentRoom(Room r)
    {
        _currentRoom = r;
    }

    public void setProgressBar(ProgressBar progressBar)
    {
        _progressBar = progressBar;
    }

}
