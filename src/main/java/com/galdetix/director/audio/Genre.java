/*
 * Describes a music-library genre whose artists and several editorial lists are fetched on demand
 * and reported through listeners. Every list except the base artist list follows the same shape: a
 * getter for the current Results, a method that adds a listener, a retrieve call that takes a
 * listener and returns a boolean, dirty and in-progress queries, a support query and a flush. Each
 * list has its own nested one-method callback interface that receives the genre.
 */
package com.galdetix.director.audio;

import com.galdetix.director.data.Result;
import com.galdetix.director.data.Results;

public interface Genre extends Result {
    /**
     * Interface fields are implicitly public, static and final, so this is one shared constant
     * string for all implementations.
     */
    static final String emptyGenreName = "(Empty)";

    /**
     * The base artist list has no support query or flush, unlike the lists below;
     * retrieveAllArtists takes the listener, while addArtistsRetrievedListener only registers one.
     */
    Results<Artist> getArtists();
    boolean retrieveAllArtists(OnGenreUpdateListener listener);
    void addArtistsRetrievedListener(OnGenreUpdateListener listener);
    int numArtists();
    Artist getArtistWithId(String id);
    Artist getArtistAt(int index);

    boolean isArtistsDirty();
    boolean isGettingArtists();
    boolean isInLibrary();

    /**
     * From here on, each list repeats the same seven methods in the same order: getter, add
     * listener, retrieve, dirty, in progress, support and flush.
     */
    Results<Channel> getChannels();
    void addChannelsListener(OnGenreChannelsUpdateListener aListener);
    boolean retrieveChannels(OnGenreChannelsUpdateListener aListener);
    boolean isChannelsDirty();
    boolean isGettingChannels();
    boolean getSupportsChannels();
    void flushChannels();

    Results<Artist> getKeyArtists();
    void addKeyArtistsListener(OnGenreKeyArtistsUpdateListener aListener);
    boolean retrieveKeyArtists(OnGenreKeyArtistsUpdateListener aListener);
    boolean isKeyArtistsDirty();
    boolean isGettingKeyArtists();
    boolean getSupportsKeyArtists();
    void flushKeyArtists();

    Results<Artist> getTopArtists();
    void addTopArtistsListener(OnGenreTopArtistsUpdateListener aListener);
    boolean retrieveTopArtists(OnGenreTopArtistsUpdateListener aListener);
    boolean isTopArtistsDirty();
    boolean isGettingTopArtists();
    boolean getSupportsTopArtists();
    void flushTopArtists();

    Results<Album> getKeyAlbums();
    void addKeyAlbumsListener(OnGenreKeyAlbumsUpdateListener aListener);
    boolean retrieveKeyAlbums(OnGenreKeyAlbumsUpdateListener aListener);
    boolean isKeyAlbumsDirty();
    boolean isGettingKeyAlbums();
    boolean getSupportsKeyAlbums();
    void flushKeyAlbums();

    Results<Album> getNewAlbums();
    void addNewAlbumsListener(OnGenreNewAlbumsUpdateListener aListener);
    boolean retrieveNewAlbums(OnGenreNewAlbumsUpdateListener aListener);
    boolean isNewAlbumsDirty();
    boolean isGettingNewAlbums();
    boolean getSupportsNewAlbums();
    void flushNewAlbums();

    Results<Album> getTopAlbums();
    void addTopAlbumsListener(OnGenreTopAlbumsUpdateListener aListener);
    boolean retrieveTopAlbums(OnGenreTopAlbumsUpdateListener aListener);
    boolean isTopAlbumsDirty();
    boolean isGettingTopAlbums();
    boolean getSupportsTopAlbums();
    void flushTopAlbums();

    Results<Song> getTopTracks();
    void addTopTracksListener(OnGenreTopTracksUpdateListener aListener);
    boolean retrieveTopTracks(OnGenreTopTracksUpdateListener aListener);
    boolean isTopTracksDirty();
    boolean isGettingTopTracks();
    boolean getSupportsTopTracks();
    void flushTopTracks();

    Results<Song> getSamplerTracks();
    void addSamplerTracksListener(OnGenreSamplerTracksUpdateListener aListener);
    boolean retrieveSamplerTracks(OnGenreSamplerTracksUpdateListener aListener);
    boolean isSamplerTracksDirty();
    boolean isGettingSamplerTracks();
    boolean getSupportsSamplerTracks();
    void flushSamplerTracks();

    Results<Playlist> getPlaylists();
    void addPlaylistsListener(OnGenrePlaylistsUpdateListener aListener);
    boolean retrievePlaylists(OnGenrePlaylistsUpdateListener aListener);
    boolean isPlaylistsDirty();
    boolean isGettingPlaylists();
    boolean getSupportsPlaylists();
    void flushPlaylists();

    /**
     * Sub-genres come back as Genre results, so child genres expose this same interface.
     */
    Results<Genre> getSubGenres();
    void addSubGenresListener(OnGenreSubGenresUpdateListener aListener);
    boolean retrieveSubGenres(OnGenreSubGenresUpdateListener aListener);
    boolean isSubGenresDirty();
    boolean isGettingSubGenres();
    boolean getSupportsSubGenres();
    void flushSubGenres();

    /**
     * Each callback has a single method, so a lambda can implement it, and it passes back the
     * genre whose list was retrieved.
     */
    public static interface OnGenreUpdateListener {
        void onArtistsRetrieved(Genre genre);
    }

    public static interface OnGenreChannelsUpdateListener {
        void onGenreChannelsRetrieved(Genre aGenre);
    }

    public static interface OnGenrePlaylistsUpdateListener {
        void onGenrePlaylistsRetrieved(Genre aGenre);
    }

    public static interface OnGenreNewAlbumsUpdateListener {
        void onGenreNewAlbumsRetrieved(Genre aGenre);
    }

    public static interface OnGenreKeyAlbumsUpdateListener {
        void onGenreKeyAlbumsRetrieved(Genre aGenre);
    }

    public static interface OnGenreKeyArtistsUpdateListener {
        void onGenreKeyArtistsRetrieved(Genre aGenre);
    }

    public static interface OnGenreSamplerTracksUpdateListener {
        void onGenreSamplerTracksRetrieved(Genre aGenre);
    }

    public static interface OnGenreTopTracksUpdateListener {
        void onGenreTopTracksRetrieved(Genre aGenre);
    }

    public static interface OnGenreTopAlbumsUpdateListener {
        void onGenreTopAlbumsRetrieved(Genre aGenre);
    }

    public static interface OnGenreTopArtistsUpdateListener {
        void onGenreTopArtistsRetrieved(Genre aGenre);
    }

    /**
     * Its method is named onSubGenresRetrieved rather than following the onGenre prefix the other
     * callbacks use, so implementers must match this exact name.
     */
    public static interface OnGenreSubGenresUpdateListener {
        void onSubGenresRetrieved(Genre aGenre);
    }
}
