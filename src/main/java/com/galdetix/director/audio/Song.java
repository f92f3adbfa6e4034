/*
 * Describes a track that can be played, added to or removed from the member library, and filled in
 * later with detailed data, with OnSongUpdateListener called once that detailed data has been
 * retrieved.
 */
package com.galdetix.director.audio;

import com.galdetix.director.data.Result;

public interface Song extends Result {
    String getAlbumId();
    String getArtistName();
    int getSource();
    String getPlaybackSecondsString();
    int getTrackIndex();

    boolean isInLibrary();
    boolean addToMemberLibrary();
    boolean removeFromMemberLibrary();

    boolean play(boolean playNow);
    boolean playFromCD();
    boolean isDirty();

    boolean isGettingDetailedSong();

    public boolean retrieveDetailedSong(OnSongUpdateListener listener);
    public boolean hasRetrievedDetailedSong();
    public void addSongUpdateListener(OnSongUpdateListener listener);

    public static interface OnSongUpdateListener {
        public void onDetailedSongRetrieved(Song song);
    }
}
