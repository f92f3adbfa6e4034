/*
 * Describes an artist in an audio library. It keeps two album collections, all albums and albums
 * in one genre, each with its own retrieve, flush, dirty, getting, count and lookup methods. The
 * genre those albums belong to is set and read separately. Each kind of asynchronous lookup has
 * its own one-callback listener interface that receives the artist.
 */
package com.galdetix.director.audio;

import com.galdetix.director.data.Result;
import com.galdetix.director.data.Results;

public interface Artist extends Result
{
    // Retrieval types
    public interface OnArtistUpdateListener
    {
        public void onArtistAlbumsRetrieved(Artist artist);
        /**
         * Passes the genre along with the artist, so one listener can tell retrievals for
         * different genres apart.
         */
        public void onArtistGenreAlbumsRetrieved(Artist artist, String genre);
    }

    public interface OnArtistSamplerListener
    {
        public void onArtistSamplerTracksRetrieved(Artist artist);
    }

    public interface OnArtistTopTracksListener
    {
        public void onArtistTopTracksRetrieved(Artist artist);
    }

    public interface OnArtistTopAlbumsListener
    {
        public void onArtistTopAlbumsRetrieved(Artist artist);
    }

    public interface OnRelatedArtistsListener
    {
        public void onRelatedArtistsRetrieved(Artist artist);
    }

    // String used as the name of an artist who has one or more albums that don't specify the artist.
    public static final String emptyArtistName = "(Empty)";

    /**
     * Only album listeners can be added; the sampler, top-track, top-album and related-artist
     * listeners appear in no method here.
     */
    public void addAlbumsRetrievedListener(OnArtistUpdateListener listener);
    public void flushAlbums();
    public void flushGenreAlbums();
    public Album getAlbumAt(int index);
    public Album getAlbumWithId(String id);
    public Results<Album> getAlbums();
    public Album getGenreAlbumAt(int index);
    public Album getGenreAlbumWithId(String id);
    public Results<Album> getGenreAlbums();
    public String getGenreForGenreAlbums();
    public boolean isAlbumsDirty();
    public boolean isGenreAlbumsDirty();
    public boolean isGettingAlbums();
    public boolean isGettingGenreAlbums();
    public boolean isInLibrary();
    public int numAlbums();
    public int numGenreAlbums();
    /**
     * The genre argument lets playback be limited to a single genre.
     */
    public boolean play(boolean clearQueue, String genre);
    public boolean retrieveAllAlbums(OnArtistUpdateListener listener);
    /**
     * The genre is passed in with the listener, separate from setGenreForGenreAlbums.
     */
    public boolean retrieveAllGenreAlbums(String genre, OnArtistUpdateListener listener);
    public void setGenreForGenreAlbums(String genre);

}
