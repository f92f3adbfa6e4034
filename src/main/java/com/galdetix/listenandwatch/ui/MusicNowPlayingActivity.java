/*
 * Shows the current room's now-playing screen: song, artist, album, source, track position,
 * elapsed and remaining time and cover art, along with play/pause, skip, shuffle, repeat and queue
 * buttons. updateRoomMediaControls redraws the whole screen. It runs on create and resume, and
 * again on the UI thread whenever the audio queue, a song, an album or a thumbnail reports new
 * data. It also starts those fetches when cached data is dirty, so the screen fills in over
 * several passes. The activity listens to the room's current audio queue from onResume and
 * onDirectorConnected and stops in onPause, while shuffle and repeat clicks go to an iPod device
 * when the room's current device is one and to the room's audio queue otherwise.
 */
package com.galdetix.listenandwatch.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import com.galdetix.commonui.activity.NavigationActivity;
import com.galdetix.director.audio.Album;
import com.galdetix.director.audio.AudioLibrary;
import com.galdetix.director.audio.AudioQueue;
import com.galdetix.director.audio.Song;
import com.galdetix.director.data.Result;
import com.galdetix.director.data.Room;
import com.galdetix.director.device.Device;
import com.galdetix.director.device.DigitalAudio;
import com.galdetix.director.device.iPod;
import com.galdetix.listenandwatch.R;

import java.util.Vector;

import javax.annotation.Nullable;

import roboguice.inject.InjectExtra;

/**
 * Every redraw caused by a queue, song, album or image callback is posted through runOnUiThread
 * before any view is touched.
 */
public class MusicNowPlayingActivity extends NavigationActivity implements
        AudioQueue.OnAudioQueueUpdateListener
{

    /**
     * Bound in getViewElements during onCreate; updateRoomMediaControls null-checks _sourceTitle
     * but writes the other text views directly.
     */
    private TextView _songTitle;
    private TextView _artistTitle;
    private TextView _albumTitle;
    private TextView _nextInfo;
    private TextView _sourceTitle;


    private ImageView _coverArt;
    private ImageView _playPause;
    private ImageView _skipBack;
    private ImageView _skipFwd;
    private ImageView _queue;
    private ImageView _shuffle;
    private ImageView _repeat;

    /**
     * Filled only from iPod data in updateRoomMediaControls; for other sources they get empty text
     * and are hidden.
     */
    private TextView _timeElapsed;
    private TextView _timeRemaining;
    
    
    /**
     * Optional room id extra; when it is present and the current project has that room, onCreate
     * makes it the current room, and null keeps the navigator's current room.
     */
    @InjectExtra(optional = true, value = "com.galdetix.ui.RoomId")
    @Nullable 
    private Integer _roomId;
    
    /**
     * Asks the current room's digital audio to refresh shuffle and repeat for all its audio
     * queues; returns false when the room has no digital audio or the request reports failure.
     * Only onDirectorConnected acts on the result; onCreate and onResume ignore it.
     */
    @SuppressWarnings("deprecation")
    private boolean getShuffleAndRepeatStates()
    {
        boolean succeeded = false;

        Room room = _navigator.getCurrentRoom();
        DigitalAudio digitalAudio = room.getDigitalAudio();
        if (digitalAudio != null)
        {
            succeeded = digitalAudio.getAllAudioQueuesShuffleAndRepeat();
        }
        
        return succeeded;
    }

    private void getViewElements()
    {
        _coverArt = (ImageView)findViewById(R.id.coverArt);
        _songTitle = (TextView)findViewById(R.id.songTitle);
        _artistTitle = (TextView)findViewById(R.id.artistTitle);
        _albumTitle = (TextView)findViewById(R.id.albumTitle);
        _nextInfo = (TextView)findViewById(R.id.trackInfo);
        _sourceTitle = (TextView)findViewById(R.id.sourceTitle);

        // Transport section
        _playPause = (ImageView)findViewById(R.id.playPause);
        _shuffle = (ImageView)findViewById(R.id.shuffle);
        _repeat = (ImageView)findViewById(R.id.repeat);
        _queue = (ImageView)findViewById(R.id.queue);
        
        // Time bar section.
        _timeElapsed = (TextView)findViewById(R.id.timeElapsed);
        _timeRemaining = (TextView)findViewById(R.id.timeRemaining);
    }

    /**
     * Returns early while views are not yet bound; shows the pause icon only in the playing state
     * and the play icon for every other state.
     */
    private void updateTransportControls()
    {

        if (_playPause == null)
        {
            return;
        }

        Room room = _navigator.getCurrentRoom();
        Room.PlayState state = room.getCurrentPlayState();
        if (state == Room.PlayState.playing)
        {
            _playPause.setImageResource(R.drawable.np_pause_button);
        }
        else
        {
            _playPause.setImageResource(R.drawable.np_play_button);
        }
    }

    // Set the inner content view for the base class
    @Override
    protected View getInnerContentView()
    {
        // Inflated without a parent; the navigation base class places this view inside its own
        // layout.
        return _layoutInflater.inflate(R.layout.music_now_playing_activity,
                null);
    }

    // This method gets called when an AudioQueue has been updated,
    // so we can refresh our media control icons and song information
    @Override
    public void onAudioQueueUpdated(AudioQueue audioQueue)
    {
        // The queue may report from another thread, so the full redraw is posted to the UI thread.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                updateRoomMediaControls();
            }
        });
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);               
        // Views must be bound before updateRoomMediaControls writes to them.
        getViewElements();
        getShuffleAndRepeatStates();
        updateRoomMediaControls();
        
        // A room id extra overrides the navigator's current room, but only if the project contains
        // that room.
        if (_roomId!=null)
        {
        	Room room = _navigator.getCurrentProject().roomWithID(_roomId);
        	if (room!=null)//if roomid exists but room does not, let onGoHome handle it
        	{
        		setCurrentRoom(room);
        	}
        }
        
        // Still no current room after applying the extra, so navigation falls back to home.
        if (_navigator.getCurrentRoom() == null)
        {
            onGoHome();
        }
    }

    @Override
    protected void onDirectorConnected()
    {
        super.onDirectorConnected();
        // Registers for queue updates once the director connection exists; if the room has no
        // current queue, no listener is added.
        AudioQueue audioQueue = _navigator.getCurrentRoom()
                .getCurrentAudioQueue();
        if (audioQueue != null)
        {
            audioQueue.addListener(this);
        }
        // A failed shuffle/repeat request, including a room without digital audio, sends the user
        // home through the nav-home handler.
        if (!getShuffleAndRepeatStates())
        {
            onNavHomeClicked(_navHome);
        }    		 
        
        
        
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Make sure we stop listening for AudioQueue updates since we
        // aren't in the foreground anymore
        AudioQueue audioQueue = _navigator.getCurrentRoom()
                .getCurrentAudioQueue();
        if (audioQueue != null)
        {
            audioQueue.removeListener(this);
        }

    }

    // Transport Handlers
    public void onPlayPauseClicked(View view)
    {
        Room room = _navigator.getCurrentRoom();

        // Toggles based on the room's reported state; the icon redrawn right after reflects
        // getCurrentPlayState at that moment, so it changes only once the room has updated that
        // state.
        if (room.getCurrentPlayState() == Room.PlayState.playing)
        {
            room.pause();
        }
        else
        {
            room.play();
        }
        updateTransportControls();
    }

    public void onQueueClicked(View view)
    {
        Intent intent = null;
        intent = new Intent(this, QueueActivity.class);
        // Opens the queue screen; the current room is read there from the shared navigator rather
        // than passed in the intent.
        startActivity(intent);
    }

    public void onRepeatClicked(View view)
    {
        Room room = _navigator.getCurrentRoom();

        // An iPod device cycles its own repeat state; any other device type, or no device found,
        // falls back to flipping the queue's repeat flag for this room, and with no queue nothing
        // happens.
        Device device = _director.getProject().deviceWithID(room.getCurrentDeviceID(), true, _director.getProjectDatabase());

        if(device!=null) {
            if(device.getDeviceType() == Device.DeviceType.iPodDeviceType) {
                iPod ipod = (iPod)device;

                ipod.toggleRepeat();

            } else {
                AudioQueue queue = room.getCurrentAudioQueue();
                if (queue != null)
                {
                    queue.changeRepeat(!queue.isRepeat(), room.getId());
                }

            }
        } else {
            AudioQueue queue = room.getCurrentAudioQueue();
            if (queue != null)
            {
                queue.changeRepeat(!queue.isRepeat(), room.getId());
            }

        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Make sure we listen for any changes to the AudioQueue while
        // we are in the foreground
        AudioQueue audioQueue = _navigator.getCurrentRoom()
                .getCurrentAudioQueue();
        if (audioQueue != null)
        {
            audioQueue.addListener(this);
        }

        // Get the shuffle and repeat states
        getShuffleAndRepeatStates();

        updateRoomMediaControls();
    }

    public void onShuffleClicked(View view)
    {
        Room room = _navigator.getCurrentRoom();
        // Same dispatch as onRepeatClicked: iPod devices toggle their own shuffle, otherwise the
        // queue's shuffle flag is inverted for this room id.
        Device device = _director.getProject().deviceWithID(room.getCurrentDeviceID(), true, _director.getProjectDatabase());

        if(device!=null) {
            if(device.getDeviceType() == Device.DeviceType.iPodDeviceType) {
                iPod ipod = (iPod)device;

                ipod.toggleShuffle();

            } else {
                AudioQueue queue = room.getCurrentAudioQueue();
                if (queue != null)
                {
                    queue.changeShuffle(!queue.isShuffle(), room.getId());
                }

            }
        } else {

            AudioQueue queue = room.getCurrentAudioQueue();
            if (queue != null)
            {
                queue.changeShuffle(!queue.isShuffle(), room.getId());
            }

        }
    }

    public void onSkipBackClicked(View view)
    {
        _navigator.getCurrentRoom().skipBack();
    }

    public void onSkipFwdClicked(View view)
    {
        _navigator.getCurrentRoom().skipForward();
    }
    
	@Override
	public void onStop()
	{
		super.onStop();
        // Resets the cover art to the default while stopped, so the previous image is not still
        // shown when the screen next appears.
        if(_coverArt != null) {
    		_coverArt.setImageResource(R.drawable.cover_art_default);
        }
	}

    // Routine for updating the transport control button states and message
    @Override
    protected void updateRoomMediaControls()
    {
        // Rebuilds every label, icon and visibility from the current room; reentered from async
        // callbacks, so each fetch below is guarded to avoid starting duplicates.
        super.updateRoomMediaControls();

        Room room = _navigator.getCurrentRoom();

        // Requests fresh room audio info only when it is dirty and no request is already in
        // flight.
        if (room.isAudioDirty() && !room.isGettingAudioInfo()) {
            room.getUpdatedAudioInfo();
        }

        DigitalAudio digitalAudio = room.getDigitalAudio();
        if (digitalAudio != null && digitalAudio.isDirty()) {
            digitalAudio.getUpdatedInfo();
        }

        updateTransportControls();

        // Display new track information
        Room.MediaInfo mediaInfo = room.getCurrentMediaInfo();
        // Defaults used when media info is missing; the time strings stay empty unless the iPod
        // branch fills them.
        String songTitle = "";
        String artistTitle = "";
        String albumTitle = "";
        String sourceTitle = "";
        String timeElapsed = "";
        String timeRemaining = "";
        int sourceType = 0;
        boolean internetAudio = room.isListeningToInternetAudio();

        if (mediaInfo != null)
        {
            songTitle = mediaInfo.getTitle();
            artistTitle = mediaInfo.getArtist();
            albumTitle = mediaInfo.getAlbum();
            sourceType = mediaInfo.getSource();
            // Only source value 1 gets the digital-audio source label; any other value leaves the
            // source title empty.
            if (sourceType == 1)
            {
                sourceTitle = getString(R.string.law_play_source_digital_audio);
            }
        }

        String colon = getString(R.string.law_common_colon);

        // A missing or empty title shows its label string followed by the colon string instead of
        // a blank line; the artist and album checks below do the same.
        if ((songTitle == null) || (songTitle.length() == 0))
        {
            songTitle = getString(R.string.law_music_song) + colon;
        }

        if ((artistTitle == null) || (artistTitle.length() == 0))
        {
            artistTitle = getString(R.string.law_music_artist) + colon;
        }

        if ((albumTitle == null) || (albumTitle.length() == 0))
        {
            albumTitle = getString(R.string.law_music_album) + colon;
        }

        // With the room powered off the source label is cleared and, below, hidden.
        if (!room.isPowerOn()) {
            sourceTitle = "";
        }

        _songTitle.setText(songTitle);
        _artistTitle.setText(artistTitle);
        _albumTitle.setText(albumTitle);
        if (_sourceTitle != null) {
            _sourceTitle.setText(sourceTitle);
            // The source view is removed from the layout whenever there is no source text.
            if (sourceTitle == null || sourceTitle.length() == 0) {
                _sourceTitle.setVisibility(View.GONE);
            } else {
                _sourceTitle.setVisibility(View.VISIBLE);
            }
        }
        // Display track info
        StringBuilder trackInfo = new StringBuilder("");
        // coverArt is taken only from a cached album thumbnail; coverArtSet records that one was
        // found and takes priority over the media-info URL below.
        Bitmap coverArt = null;
        boolean coverArtSet = false;

        // If we are not in internet audio, then we can process the queue

        AudioLibrary audioLibrary = room.getAudioLibrary();
        AudioQueue audioQueue = room.getCurrentAudioQueue();
        Result album = null;
        // Looked up once here and used both by the queue branch result and the iPod override
        // further down.
        Device device = _director.getProject().deviceWithID(room.getCurrentDeviceID(), true, _director.getProjectDatabase());
        // Queue data is used only outside internet audio, with a queue present and a non-zero
        // source type, so missing media info (source 0) skips this block.
        if ((!internetAudio) && 
                (audioQueue != null) &&
                    (sourceType != 0))
        {
            // If we haven't gotten queue info, ask for it
            if (audioQueue.isInfoDirty() && !audioQueue.isGettingInfo())
            {
                audioQueue.getDetailedInfo(room.getId(), this);
            }

            // See if shuffle or repeat is enabled
            if (audioQueue.isShuffle())
            {
                _shuffle.setImageResource(R.drawable.np_shuffle_on_button);
            }
            else
            {
                _shuffle.setImageResource(R.drawable.np_shuffle_button);
            }
            if (audioQueue.isRepeat())
            {
                _repeat.setImageResource(R.drawable.np_repeat_on_button);
            }
            else
            {
                _repeat.setImageResource(R.drawable.np_repeat_button);
            }
            // Examine current and next song ids to see if we need to get song info
            String currentSongId = audioQueue.getCurrentSongID();
            String nextSongId = audioQueue.getNextSongID();

            // One listener serves both the current and next song; each detail retrieval ends in a
            // full redraw on the UI thread.
            Song.OnSongUpdateListener listener = new Song.OnSongUpdateListener()
            {
                public void onDetailedSongRetrieved(Song song)
                {
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            updateRoomMediaControls();
                        }
                    });
                }
            };

            if (audioLibrary != null)
            {
                // Both songs are fetched so they are cached, but only the current song's album is
                // used here; dirty songs get their details retrieved.
                Song currentSong = audioLibrary.getSongWithId(currentSongId, true, listener);
                Song nextSong = audioLibrary.getSongWithId(nextSongId, true, listener);
                if (currentSong != null && currentSong.isDirty())
                {
                    currentSong.retrieveDetailedSong(listener);
                }
                if (nextSong != null && nextSong.isDirty())
                {
                    nextSong.retrieveDetailedSong(listener);
                }
                // If the album is not cached yet it is requested, and the redraw on arrival finds
                // it on the next pass.
                if ((currentSong != null) && (currentSong.getAlbumId() != null))
                {
                    // Get the album and see if there is any cover art for the
                    // current song
                    album = audioLibrary.getAlbumWithId(currentSong.getAlbumId());
                    if (album == null)
                    {
                        audioLibrary.retrieveAlbum(currentSong.getAlbumId(), new AudioLibrary.OnAlbumsUpdateListener()
                        {
                            @Override
                            public void onAlbumRetrieved(AudioLibrary audioLibrary, Album album)
                            {
                                runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        updateRoomMediaControls();
                                    }
                                });
                            }

                            @Override
                            public void onAlbumsRetrieved(AudioLibrary audioLibrary, Vector<Album> albums)
                            {
                                // Batch album results are not relevant to this single-album
                                // request and are ignored.
                                ;
                            }

                            @Override
                            public void onAllAlbumIdsRetrieved(AudioLibrary audioLibrary)
                            {
                                ;
                            }
                        });
                    }
                    else
                    {
                        // A thumbnail is downloaded when none exists, or when the current one is
                        // small and no download is running or has finished; any small thumbnail is
                        // still shown meanwhile.
                        coverArt = album.getThumbnailImage();
                        if ((coverArt == null)
                                || (!album.isLargeThumbnailImage()
                                    && !album.isDownloadingThumbnailImage()
                                    && !album.hasDownloadedThumbnailImage()))
                        {
                                album.downloadThumbnailImage(true,
                                        new Result.OnImageUpdateListener()
                                        {
                                            @Override
                                            public void onImageDownloaded(
                                                    Result result)
                                            {
                                                runOnUiThread(new Runnable()
                                                {
                                                    @Override
                                                    public void run()
                                                    {
                                                        updateRoomMediaControls();
                                                    }
                                                });
                                            }

                                            @Override
                                            public void onImageLoaded(Result result)
                                            {
                                                runOnUiThread(new Runnable()
                                                {
                                                    @Override
                                                    public void run()
                                                    {
                                                        updateRoomMediaControls();
                                                    }
                                                });
                                            }
                                        });
                        }
                        if (coverArt != null)
                        {
                            coverArtSet = true;
                        }
                    }
                }
            }


            // Show something like "3 of 23" if we know the number of songs in
            // this queue. Otherwise, just show the number of the current track
            int songCount = audioQueue.numSongs();
            // The queue index is zero-based, so index 2 with 23 songs shows "3 of 23"; with no
            // known count it shows the track label and "3".
            if (songCount > 0)
            {
                trackInfo.append(1L + audioQueue.getCurrentSongIndex());
                trackInfo.append(" ");
                trackInfo.append(getString(R.string.law_common_of));
                trackInfo.append(" ");
                trackInfo.append(audioQueue.numSongs());
            }
            else
            {
                trackInfo.append(getString(R.string.law_music_track));
                trackInfo.append(" ");
                trackInfo.append(1L + audioQueue.getCurrentSongIndex());
            }

        }

        // For an iPod device the device's own state replaces the queue-based icons, track text and
        // times, and the queue button and source label are hidden.
        if (device!=null) {
            // process the meta-data here
            if(device.getDeviceType() == Device.DeviceType.iPodDeviceType) {
                iPod ipod = (iPod)device;

                // shuffle icon will change based on the shuffle state
                iPod.iPodShuffleState shuffleState = ipod.getShuffleState();
                if(shuffleState==iPod.iPodShuffleState.shuffleOff) {
                    _shuffle.setImageResource(R.drawable.btn_ipod_shuffle_off);
                } else if(shuffleState==iPod.iPodShuffleState.shuffleSongs){
                    _shuffle.setImageResource(R.drawable.btn_ipod_shuffle_song);
                } else if(shuffleState==iPod.iPodShuffleState.shuffleAlbums) {
                    _shuffle.setImageResource(R.drawable.btn_ipod_shuffle_album);
                }

                // repeat icon will change based on the repeat state
                iPod.iPodRepeatState repeatState = ipod.getRepeatState();
                if(repeatState==iPod.iPodRepeatState.repeatOff) {
                    _repeat.setImageResource(R.drawable.btn_ipod_repeat_off);
                } else if(repeatState==iPod.iPodRepeatState.repeatOne){
                    _repeat.setImageResource(R.drawable.btn_ipod_repeat_one);
                } else if(repeatState==iPod.iPodRepeatState.repeatAll) {
                    _repeat.setImageResource(R.drawable.btn_ipod_repeat_all);
                }

                // there is no currently playing icon for ipods
                _queue.setVisibility(View.INVISIBLE);

                // Display the current track position
                int numSongs = ipod.getTotalSongsCount();
                int currentSongIndex = ipod.getCurrentSongIndex();

                // Discards any queue-based text; the iPod index is shown as reported, with no +1,
                // and a zero song count leaves the text empty.
                trackInfo = new StringBuilder("");
                if (numSongs > 0)
                {
                    trackInfo.append(Integer.toString(currentSongIndex));
                    trackInfo.append(" ");
                    trackInfo.append(getString(R.string.law_common_of));
                    trackInfo.append(" ");
                    trackInfo.append(Integer.toString(numSongs));
                }
                _nextInfo.setText(trackInfo.toString());

                timeElapsed = ipod.getElapsedTime();

                timeRemaining = ipod.getRemainingTime();

                if (_sourceTitle != null) {
                    _sourceTitle.setVisibility(View.GONE);
                }

            } else {
                _queue.setVisibility(View.VISIBLE);
                _nextInfo.setText(trackInfo.toString());
            }
        } else {
            _queue.setVisibility(View.VISIBLE);
            _nextInfo.setText(trackInfo.toString());
        }

        // Each time label is shown only when it has text, which in practice means the iPod branch
        // supplied it.
        if (_timeElapsed != null)
        {
            _timeElapsed.setText(timeElapsed);

            if ((timeElapsed == null) || (timeElapsed.length() == 0))
            {
                _timeElapsed.setVisibility(View.GONE);
            }
            else
            {
                _timeElapsed.setVisibility(View.VISIBLE);
            }
        }
        if (_timeRemaining != null)
        {
            _timeRemaining.setText(timeRemaining);

            if ((timeRemaining == null) || (timeRemaining.length() == 0))
            {
                _timeRemaining.setVisibility(View.GONE);
            }
            else
            {
                _timeRemaining.setVisibility(View.VISIBLE);
            }
        }
        
        
        // While the activity is inactive the default image is shown whatever art was found.
        if(!_isActive)
        {
        	_coverArt.setImageResource(R.drawable.cover_art_default);
        }
        else if (coverArtSet && coverArt != null)
        {
            _coverArt.setImageBitmap(coverArt);
        }
        else if (mediaInfo != null)
        {
			// Load the cover art from the media info URL, with the default as placeholder
			Picasso manager = Picasso
					.with(this);
			RequestCreator request = manager
					.load(mediaInfo.getImageUrl());
			request.placeholder(R.drawable.cover_art_default);
			request.into(_coverArt, null);
        }

        // Internet audio always hides the queue button, overriding the visibility set above.
        if (internetAudio) {
            _queue.setVisibility(View.INVISIBLE);
        }

    }

    @Override
    protected boolean getShowBackgroundImage()
    {
        // Turns off the navigation base class's background image for this screen.
        return false;
    }
    
    

}
