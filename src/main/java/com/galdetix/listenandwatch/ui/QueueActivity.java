/*
 * Shows the current room's audio queue and lets the user jump to a song, toggle repeat and
 * shuffle, clear the queue, or save it as a playlist. updateRoomMediaControls is the central
 * refresh. It requests stale room and queue data, attaches or detaches the adapter, and redraws
 * the buttons, spinner, scroll position and no-results label. A queue update listener is added on
 * resume and on director connection and removed on pause; each update posts that refresh to the UI
 * thread. The clear and save buttons open managed dialogs by id, and onCreateDialog builds them;
 * the save path goes from a chooser dialog to a name-entry dialog.
 */
package com.galdetix.listenandwatch.ui;

import android.app.Dialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.galdetix.android.ui.dialog.C4Dialog;
import com.galdetix.android.ui.recycler.RvAdapter;
import com.galdetix.commonui.activity.NavigationActivity;
import com.galdetix.director.audio.AudioQueue;
import com.galdetix.director.data.Room;
import com.galdetix.director.device.DigitalAudio;
import com.galdetix.listenandwatch.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QueueActivity extends NavigationActivity
{

    /**
     * Index of the last song the list was scrolled to, or -1 for none; it stops refreshes from
     * re-selecting the same row.
     */
    private int _scrolledToIndex = -1;

    private QueueAdapter _queueAdapter;
    private ImageButton _repeat;
    private ImageButton _shuffle;
    private Button _save;
    private Button _clear;
    private ListView _listView;
    private ProgressBar _progress;
    private TextView _noResultsText;

    /**
     * Ids for showDialog/onCreateDialog; the save chooser leads to SAVE_PLAYLIST_DIALOG.
     */
    private static final int SAVE_PLAYLIST_DIALOG = 1000;
    private static final int CLEAR_QUEUE_DIALOG = 1001;
    private static final int SAVE_PLAYLIST_DIALOG_CHOOSER = 1002;
    private static final int CONTROL4_PLAYLIST = 0;
    private final AdapterView.OnItemClickListener _queueItemClickedListener = new AdapterView.OnItemClickListener()
    {
        public void onItemClick(
            final AdapterView<?> parent,
            final View v,
            final int position,
            final long id)
        {
            // List positions match queue indices, so a tap asks the queue to jump to that song in
            // the current room.
            _queueAdapter.getAudioQueue().goToSongAt(position, _navigator.getCurrentRoom().getId());
        }

    };

    /**
     * Returns the digital audio's combined shuffle/repeat result, or false when the room has no
     * digital audio; onDirectorConnected sends the user home on false.
     */
    private boolean getShuffleAndRepeatStates()
    {
        final DigitalAudio da = _navigator.getCurrentRoom().getDigitalAudio();
        if (da != null)
        {
            return da.getAllAudioQueuesShuffleAndRepeat();
        }
        else
        {
            return false;
        }
    }

    @Override
    protected View getInnerContentView()
    {
        View innerContentView = _layoutInflater.inflate(R.layout.queue_activity, null);
        return innerContentView;
    }

    @Override
    public void onCreate(Bundle savedState)
    {
        super.onCreate(savedState);

        final Room room = _navigator.getCurrentRoom();
        // Without a room nothing below can be built, so leave for home before any view is wired.
        if (room == null)
        {
            onGoHome();
            return;
        }
        _queueAdapter = new QueueAdapter(this);

        _noResultsText = (TextView)findViewById(R.id.no_results_label);

        _listView = (ListView)findViewById(R.id.list);
        _listView.setAdapter(_queueAdapter);
        // The adapter also listens to scrolling, so it can hold back song-detail requests until
        // the list is idle.
        _listView.setOnScrollListener(_queueAdapter);
        _listView.setOnItemClickListener(_queueItemClickedListener);

        AudioQueue aq = room.getCurrentAudioQueue();
        if (aq != null)
        {
            // Starts the list at the currently playing song and records it, so the first
            // updateRoomMediaControls does not scroll again.
            int firstVisiblePosition = (int)aq.getCurrentSongIndex();
            _scrolledToIndex = firstVisiblePosition;
            _listView.requestFocusFromTouch();
            _listView.setSelection(firstVisiblePosition);
        }

        _repeat = (ImageButton)findViewById(R.id.repeat);
        _repeat.setOnClickListener(_repeatClickedListener);
        _shuffle = (ImageButton)findViewById(R.id.shuffle);
        _shuffle.setOnClickListener(_shuffleClickedListener);
        _clear = (Button)findViewById(R.id.clear);
        _clear.setOnClickListener(_clearClickedListener);
        _save = (Button)findViewById(R.id.save);
        _save.setOnClickListener(_saveClickedListener);

        _progress = (ProgressBar)findViewById(R.id.progress);
        // Shared with the adapter, which also toggles it when song details arrive.
        _queueAdapter.setProgressBar(_progress);

        // First full refresh of controls, adapter contents and label.
        updateRoomMediaControls();

    }

    /**
     * Asks for confirmation only when a queue exists; the actual clearing happens in the
     * CLEAR_QUEUE_DIALOG positive button.
     */
    private final View.OnClickListener _clearClickedListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            final Room room = _navigator.getCurrentRoom();
            final AudioQueue aq = room.getCurrentAudioQueue();
            if (aq != null)
            {
                showDialog(CLEAR_QUEUE_DIALOG);
            }
        }
    };

    /**
     * Opens the chooser dialog only when there is a queue to save.
     */
    private final View.OnClickListener _saveClickedListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            final Room room = _navigator.getCurrentRoom();
            final AudioQueue aq = room.getCurrentAudioQueue();
            if (aq != null)
            {
                showDialog(SAVE_PLAYLIST_DIALOG_CHOOSER);
            }
        }
    };

    /**
     * Called when queue data changes, and also passed to getDetailedInfo. One shared Runnable
     * refreshes the adapter and controls on the UI thread.
     */
    private final AudioQueue.OnAudioQueueUpdateListener _getAudioQueueDetailedInfoListener =
        new AudioQueue.OnAudioQueueUpdateListener()
        {

            private final Runnable _runnable = new Runnable()
            {
                public void run()
                {
                    _queueAdapter.notifyDataSetChanged();
                    updateRoomMediaControls();
                }
            };

            public void onAudioQueueUpdated(AudioQueue audioQueue)
            {
                runOnUiThread(_runnable);
            }

        };

    /**
     * Builds each managed dialog by id; unknown ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case SAVE_PLAYLIST_DIALOG:
                final View v = getLayoutInflater().inflate(R.layout.save_playlist_dialog, null);
                C4Dialog.C4DialogBuilder b = new C4Dialog.C4DialogBuilder(this, v);
                b.setTitle(R.string.law_save_playlist_title);
                final TextView playlistNameText = (TextView)v.findViewById(R.id.playlist_name);
                b.setPositiveButton(R.string.law_save_playlist_button,
                    new C4Dialog.C4DialogListener()
                    {
                        public void onClick(Dialog dialog, View view)
                        {
                            // The name is read when the button is pressed, not when the dialog is
                            // built, so it holds whatever the user typed.
                            final String name = playlistNameText.getText().toString();

                            final Room room = _navigator.getCurrentRoom();
                            final AudioQueue aq = room.getCurrentAudioQueue();
                            if (aq != null)
                            {
                                aq.saveAsPlaylist(name);
                            }

                            // Dismisses even when there is no queue and nothing was saved.
                            dialog.dismiss();
                        }
                    });
                return b.create();
            case CLEAR_QUEUE_DIALOG:
                C4Dialog.C4SimpleDialogBuilder simpleBuilder = new C4Dialog.C4SimpleDialogBuilder(this);
                simpleBuilder.setTitle(R.string.law_queue_clear_title)
                    .setMessage(R.string.law_queue_clear_prompt)
                    .setPositiveButton(android.R.string.ok, new C4Dialog.C4DialogListener()
                    {
                        public void onClick(Dialog dialog, View view)
                        {
                            final Room room = _navigator.getCurrentRoom();
                            final AudioQueue aq = room.getCurrentAudioQueue();
                            if (aq != null)
                            {
                                // After clearing, the list is refreshed and the screen navigates
                                // back, since there is nothing left to show.
                                aq.clearQueue(_navigator.getCurrentRoom().getId());
                                _queueAdapter.notifyDataSetChanged();
                                onNavBackClicked(null);
                            }
                        }
                    })
                    .setNegativeTitle(android.R.string.cancel);

                return simpleBuilder.create();
            // A chooser listing the available save destinations; each title has a matching
            // description at the same index.
            case SAVE_PLAYLIST_DIALOG_CHOOSER:
                final Resources res = getResources();

                final String[] titles = new String[] {
                    res.getString(R.string.law_playlist_control4)
                };

                final String[] descriptions = new String[] {
                    res.getString(R.string.law_playlist_control4_desc)
                };

                RvAdapter.OnItemClickListener<String> itemClickListener =
                    new RvAdapter.OnItemClickListener<String>()
                    {
                        @Override
                        public void onItemClicked(View v, String item)
                        {
                            // Items are matched by their title text, so only the playlist entry
                            // opens the name-entry dialog.
                            if (item.equals(res.getString(R.string.law_playlist_control4)))
                            {
                                showDialog(SAVE_PLAYLIST_DIALOG);
                            }
                        }
                    };

                C4Dialog.C4DialogBuilder builder = new C4Dialog.C4DialogBuilder(this, titles, itemClickListener);
                builder
                    .setTitle(R.string.law_save_playlist_title)
                    .setNegativeTitle(R.string.com_cancel);

                // Build list items for simple adapter
                String[] from = {"text1", "text2"};
                int[] to = {R.id.text1, R.id.text2};
                List<Map<String, String>> items = new ArrayList<Map<String, String>>();
                for (int index = 0; index < titles.length; index++)
                {
                    Map<String, String> item = new HashMap<String, String>();
                    item.put("text1", titles[index]);
                    item.put("text2", descriptions[index]);
                    items.add(item);
                }

                new SimpleAdapter(this, items,
                    R.layout.simple_list_item_2, from, to);

                return builder.create();
        }
        return super.onCreateDialog(id);
    }

    /** Click listener for repeat button. */
    private final View.OnClickListener _repeatClickedListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            final Room currentRoom = _navigator.getCurrentRoom();

            final AudioQueue audioQueue = currentRoom.getCurrentAudioQueue();

            if (audioQueue != null)
            {
                audioQueue.changeRepeat(!audioQueue.isRepeat(), currentRoom.getId());
            }

        }
    };

    /** Click listener for shuffle button. */
    private final View.OnClickListener _shuffleClickedListener = new View.OnClickListener()
    {

        public void onClick(View v)
        {
            final Room currentRoom = _navigator.getCurrentRoom();

            final AudioQueue audioQueue = currentRoom.getCurrentAudioQueue();

            if (audioQueue != null)
            {
                // Toggles shuffle the same way repeat is toggled; the image again follows on the
                // next refresh.
                audioQueue.changeShuffle(!audioQueue.isShuffle(), currentRoom.getId());
            }
        }
    };

    @Override
    protected void onDirectorConnected()
    {
        super.onDirectorConnected();
        // Starts receiving queue updates once connected, then goes home if
        // getShuffleAndRepeatStates returns false.
        AudioQueue audioQueue = _navigator.getCurrentRoom().getCurrentAudioQueue();
        if (audioQueue != null)
        {
            audioQueue.addListener(_getAudioQueueDetailedInfoListener);
        }
        if (!getShuffleAndRepeatStates())
        {
            onNavHomeClicked(_navHome);
        }
    }

    @Override
    public void onPause()
    {
        // Removes the listener added in onResume, so no updates are posted while paused.
        AudioQueue audioQueue = _navigator.getCurrentRoom().getCurrentAudioQueue();
        if (audioQueue != null)
        {
            audioQueue.removeListener(_getAudioQueueDetailedInfoListener);
        }
        super.onPause();
    }

    @Override
    public void onResume()
    {
        AudioQueue audioQueue = _navigator.getCurrentRoom().getCurrentAudioQueue();
        if (audioQueue != null)
        {
            audioQueue.addListener(_getAudioQueueDetailedInfoListener);
        }
        // The result is discarded here; only onDirectorConnected acts on it.
        getShuffleAndRepeatStates();
        super.onResume();
    }

    /**
     * Refreshes everything on screen from the room's current state; called at creation and after
     * each queue update.
     */
    @Override
    protected void updateRoomMediaControls()
    {
        super.updateRoomMediaControls();

        final Room room = _navigator.getCurrentRoom();
        // Requests fresh room audio info only when it is stale and no request is already running.
        if (room.isAudioDirty() && !room.isGettingAudioInfo())
        {
            room.getUpdatedAudioInfo();
        }

        final DigitalAudio da = room.getDigitalAudio();
        if ((da != null) && da.isDirty())
        {
            da.getUpdatedInfo();
        }

        final AudioQueue aq = room.getCurrentAudioQueue();

        // While the room plays internet audio, the queue list is emptied by removing the adapter
        // and its queue, and the label is shown instead.
        boolean showNoInternetMessage = room.isListeningToInternetAudio();
        if (showNoInternetMessage)
        {
            if (_noResultsText != null)
            {
                _noResultsText.setVisibility(View.VISIBLE);
            }
            _listView.setAdapter(null);
        }

        if (showNoInternetMessage)
        {
            _queueAdapter.setAudioQueue(null);
        }
        else
        {
            _queueAdapter.setAudioQueue(aq);
            // Reattaches the adapter if an earlier internet-audio refresh removed it.
            if (_listView.getAdapter() == null)
            {
                _listView.setAdapter(_queueAdapter);
            }
        }

        _queueAdapter.setCurrentRoom(room);
        _queueAdapter.notifyDataSetChanged();

        if ((aq != null) && !showNoInternetMessage)
        {
            // Fetches detailed queue info only when it is stale and not already loading; the
            // listener triggers another refresh when it arrives.
            if (aq.isInfoDirty() && !aq.isGettingInfo())
            {
                aq.getDetailedInfo(room.getId(), _getAudioQueueDetailedInfoListener);
            }

            if (aq.isShuffle())
            {
                _shuffle.setImageResource(R.drawable.btn_shuffle_on);
            }
            else
            {
                _shuffle.setImageResource(R.drawable.btn_shuffle_off);
            }

            if (aq.isRepeat())
            {
                _repeat.setImageResource(R.drawable.btn_repeat_on);
            }
            else
            {
                _repeat.setImageResource(R.drawable.btn_repeat_off);
            }

            if (aq.isGettingSongs())
            {
                _progress.setVisibility(View.VISIBLE);
            }
            else
            {
                _progress.setVisibility(View.INVISIBLE);
            }

            // Scrolls only when the playing index changes. For example, with index 5 and
            // _scrolledToIndex 5 nothing happens; when the song advances to 6, row 6 is selected
            // once.
            int index = (int)aq.getCurrentSongIndex();
            if (index != _scrolledToIndex)
            {
                int firstVisiblePosition = (int)aq.getCurrentSongIndex();
                _scrolledToIndex = firstVisiblePosition;
                _listView.requestFocusFromTouch();
                _listView.setSelection(firstVisiblePosition);
            }

            // Show the no results label once the queue info is retrieved and holds no songs
            if (!aq.isInfoDirty() && !aq.isGettingInfo() && aq.numSongs() == 0)
            {
                if (_noResultsText != null)
                {
                    _noResultsText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (_noResultsText != null)
                {
                    _noResultsText.setVisibility(View.INVISIBLE);
                }
            }
        }
        else
        {
            // No queue, or internet audio playing: show the label over the empty list.
            if (_noResultsText != null)
            {
                _noResultsText.setVisibility(View.VISIBLE);
            }
        }

    }

}
