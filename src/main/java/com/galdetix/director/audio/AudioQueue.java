/*
 * Describes a play queue tied to a set of rooms. It covers playback control (shuffle, repeat,
 * clearing, jumping to a song), detailed retrieval of the queue, and state reported through
 * QueueState. Queue updates reach OnAudioQueueUpdateListener through addListener and
 * removeListener.
 */
package com.galdetix.director.audio;

import java.util.Vector;

public interface AudioQueue
{
    /**
     * unknownState comes first, so its ordinal is 0.
     */
    public enum QueueState { unknownState, playState, pausedState, stoppedState }
    public interface OnAudioQueueUpdateListener
    {
        public void onAudioQueueUpdated(AudioQueue audioQueue);
    }

    /////////////////////////////////////////////////////////////////////////////
    // Control Queue Interface
    /////////////////////////////////////////////////////////////////////////////

    public boolean changeShuffle(boolean enabled, int roomId);
    public boolean changeRepeat(boolean enabled, int roomId);
    public boolean clearQueue(int roomId);
    /**
     * Jumps to a song by id and source; goToSongAt jumps by position.
     */
    public boolean goToSong(String foundId, int source, int songsSource);
    public boolean goToSongAt(int index, int songsSource);
    public boolean isRepeat();
    public boolean isShuffle();
    public String queueDescription();
    public boolean saveAsPlaylist(String name);

    /////////////////////////////////////////////////////////////////////////////
    // Details Queue Interface
    /////////////////////////////////////////////////////////////////////////////

    public boolean getDetailedInfo(int rowCount, OnAudioQueueUpdateListener listener);
    public boolean getDetailedSongs(int rowCount, OnAudioQueueUpdateListener listener);

    /////////////////////////////////////////////////////////////////////////////
    // Misc Queue Interface
    /////////////////////////////////////////////////////////////////////////////

    public Song currentSong();
    public boolean areSongsDirty();
    public void flushSongs();
    public void addListener(OnAudioQueueUpdateListener listener);
    public void removeListener(OnAudioQueueUpdateListener listener);
    public String getCurrentSongID();
    /**
     * Returns a long while songAt takes an int, so the index must be narrowed before it is used
     * there.
     */
    public long getCurrentSongIndex();
    public int getCurrentSongSource();
    public int getId();
    public String getName();
    public String getNextSongID();
    public int getNextSongSource();
    public QueueState getState();
    /**
     * The rooms this queue serves, as a Vector of Integer ids.
     */
    public Vector<Integer> getRoomIDs();
    public boolean isInfoDirty();
    public boolean isGettingInfo();
    public boolean isGettingSongs();
    public int numSongs();
    public Song songAt(int index);

}
