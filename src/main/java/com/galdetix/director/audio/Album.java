/*
 * Describes an album in an audio library: its metadata, its songs, playback and membership in the
 * member library. Songs come from a SQLite database through loadSongs or from a retrieveSongs
 * request. Progress reaches OnAlbumUpdateListener callbacks, and the dirty and getting flags show
 * whether cached data is stale or still loading.
 */
package com.galdetix.director.audio;

import android.database.sqlite.SQLiteDatabase;

import com.galdetix.director.data.Result;
import com.galdetix.director.data.Results;

public interface Album extends Result
{
    /**
     * Has two callbacks, one while songs are being retrieved and one once they have arrived.
     */
    public interface OnAlbumUpdateListener
    {
        public void onAlbumSongsRetrieved(Album album);
        public void onAlbumRetrievingSongs(Album album);
    };

    public boolean addToMemberLibrary();
    public Song allSongsSong();
    public void flushSongs();
    public String getArtistName();
    public AudioLibrary getAudioLibrary();
    public String getDescription();
    public String getGenreName();
    public String getRecordLabel();
    public String getReleaseDate();
    public Song getSongAt(int index);
    public Song getSongWithId(String id);
    public Results<Song> getSongs();
    public boolean isGettingSongs();
    public boolean isInLibrary();
    public boolean isInfoDirty();
    public boolean isSongsDirty();
    public boolean loadSongs(SQLiteDatabase db);
    public int numSongs();
    public boolean play(boolean clearQueue);
    public boolean playCD();
    public boolean playSongAt(int index, boolean clearQueue);
    public boolean removeFromMemberLibrary();
    public void addOnSongsRetrievedListener(OnAlbumUpdateListener listener);
    public void removeOnSongsRetrievedListener(OnAlbumUpdateListener listener);
    /**
     * Takes the listener directly and returns a boolean; separate add and remove methods handle
     * any further listeners.
     */
    public boolean retrieveSongs(OnAlbumUpdateListener listener);
}
