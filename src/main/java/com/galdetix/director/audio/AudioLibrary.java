/*
 * Describes an audio library that caches albums, channels, artists, genres, playlists and songs
 * and fills those caches through asynchronous retrieval. Each media type follows the same pattern:
 * a supports flag, a retrieve call that takes a listener, dirty and retrieving flags, indexed and
 * by-id lookup, a count and a flush. Callbacks report completed retrievals, and the notify methods
 * pass a row offset to the media-update listeners. The library itself can be flushed as a whole,
 * and it keeps a displayed state that is raised and lowered through paired calls.
 */
package com.galdetix.director.audio;

import com.galdetix.director.data.Cache;
import com.galdetix.director.data.Flushable;
import com.galdetix.director.data.Results;

import java.util.Vector;

public interface AudioLibrary extends Flushable
{
    /**
     * Each callback gets the library and the row offset passed to the matching notify method near
     * the end of this interface.
     */
    public interface OnAudioMediaUpdateListener
    {
        public void onAlbumMediaUpdated(AudioLibrary library, int offset);
        public void onPlaylistMediaUpdated(AudioLibrary library, int offset);
        public void onSongMediaUpdated(AudioLibrary library, int offset);
    }

    /**
     * Listeners registered here receive the three media-updated callbacks.
     */
    public void addOnAudioMediaUpdatedListener(OnAudioMediaUpdateListener listener);
    public void removeOnAudioMediaUpdatedListener(OnAudioMediaUpdateListener listener);

    /////////////////////////////////////////////////////////////////////////////
    // Cache Interface
    /////////////////////////////////////////////////////////////////////////////

    public Cache getAlbumsCache();

    /////////////////////////////////////////////////////////////////////////////
    // Lookup Exists Interface
    //   Checks to see if there is any result for the given lookup key in the
    //     cached lookup map
    /////////////////////////////////////////////////////////////////////////////

    public boolean isAlbumInLookupMap(String id);

    /////////////////////////////////////////////////////////////////////////////
    // Album Interface
    /////////////////////////////////////////////////////////////////////////////

    public interface OnAlbumsUpdateListener
    {
        /**
         * Handles single-album retrieval, batch retrieval and the retrieval of all album ids.
         */
        public void onAlbumRetrieved(AudioLibrary library, Album album);
        public void onAlbumsRetrieved(AudioLibrary library, Vector<Album> albums);
        public void onAllAlbumIdsRetrieved(AudioLibrary library);
    }

    /**
     * The clearQueue flag decides whether adding replaces the play queue or appends to it.
     */
    public void addAlbum(Album album, boolean clearQueue);
    public void addOnAllAlbumIdsRetrievedListener(OnAlbumsUpdateListener listener);
    public void flushAlbums();
    public Album getAlbumAt(int index);
    public Album getAlbumWithId(String id);
    public Results<Album> getAlbums();
    /**
     * Returns a count rather than a flag, since several album requests can be in progress at once.
     */
    public int getNumAlbumsRetrieving();
    public boolean isAlbumsDirty();
    /**
     * Checks one album id, as distinct from isRetrievingAlbums, which covers album retrieval as a
     * whole.
     */
    public boolean isRetrievingAlbum(String id);
    public boolean isRetrievingAlbums();
    public int numAlbums();
    /**
     * Retrieves one album by id; the listener's onAlbumRetrieved callback takes a single Album.
     */
    public boolean retrieveAlbum(String albumId, OnAlbumsUpdateListener listener);
    /**
     * The batch form takes a Vector of ids; onAlbumsRetrieved hands back a Vector of albums.
     */
    public boolean retrieveAlbums(Vector<String> albumIds, OnAlbumsUpdateListener listener);
    /**
     * Reports through onAllAlbumIdsRetrieved, which carries only the library, so results are read
     * from the library afterwards.
     */
    public boolean retrieveAllAlbumIds(OnAlbumsUpdateListener listener);
    public boolean supportsAlbums();

    /////////////////////////////////////////////////////////////////////////////
    // Channel Interface
    /////////////////////////////////////////////////////////////////////////////

    public boolean supportsChannels();
    /**
     * Same pattern as the other media types, with supportsChannels as the flag.
     */
    public void addChannel(Channel channel, boolean clearQueue);
    public void addOnAllChannelsRetrievedListener(OnChannelsUpdateListener listener);
    public void flushChannels();
    public Channel getChannelAt(int index);
    public Channel getChannelWithId(String id);
    public Results<Channel> getChannels();
    public boolean isRetrievingChannels();
    public boolean isChannelsDirty();
    public int numChannels();
    /**
     * The listener interface is declared below this method, which Java allows for nested types.
     */
    public boolean retrieveAllChannels(OnChannelsUpdateListener listener);
    public interface OnChannelsUpdateListener
    {
        /**
         * Carries only the library; channels are then read through getChannels or the indexed
         * lookups.
         */
        public void onAllChannelsRetrieved(AudioLibrary library);
    }

    /////////////////////////////////////////////////////////////////////////////
    // Artist Interface
    /////////////////////////////////////////////////////////////////////////////

    public void addArtist(Artist artist, boolean clearQueue);
    /**
     * The artist calls follow the same pattern, with addArtist declared just above.
     */
    public void addOnAllArtistsRetrievedListener(OnArtistsUpdateListener listener);
    public void flushArtists();
    public Artist getArtistAt(int index);
    public Artist getArtistWithId(String id);
    public Results<Artist> getArtists();
    public boolean isArtistsDirty();
    public boolean isRetrievingArtists();
    public int numArtists();
    public boolean supportsArtists();
    /**
     * Completion is signalled through OnArtistsUpdateListener below.
     */
    public boolean retrieveAllArtists(OnArtistsUpdateListener listener);
    public interface OnArtistsUpdateListener
    {
        public void onAllArtistsRetrieved(AudioLibrary library);
    }

    /////////////////////////////////////////////////////////////////////////////
    // Genre Interface
    /////////////////////////////////////////////////////////////////////////////

    public void addGenre(Genre genre, boolean clearQueue);
    /**
     * The genre calls follow the same pattern, with addGenre declared just above.
     */
    public void addOnAllGenresRetrievedListener(OnGenresUpdateListener listener);
    public void flushGenres();
    public Genre getGenreAt(int index);
    /**
     * Looks a genre up by a string id, the same as the other by-id lookups.
     */
    public Genre getGenreWithId(String idStr);
    public Results<Genre> getGenres();
    public boolean isGenresDirty();
    public boolean isRetrievingGenres();
    public int numGenres();
    public boolean retrieveAllGenres(OnGenresUpdateListener listener);
    public boolean supportsGenres();
    public interface OnGenresUpdateListener
    {
        public void onAllGenresRetrieved(AudioLibrary library);
    }

    /////////////////////////////////////////////////////////////////////////////
    // Playlist Interface
    /////////////////////////////////////////////////////////////////////////////

    public interface OnPlaylistsUpdateListener
    {
        /**
         * Carries only the library, like the other all-items callbacks.
         */
        public void onAllPlaylistsRetrieved(AudioLibrary library);
    }

    /**
     * The clearQueue flag works as it does for the other add methods.
     */
    public void addPlaylist(Playlist playlist, boolean clearQueue);
    public void addOnAllPlaylistsRetrievedListener(OnPlaylistsUpdateListener listener);
    public void flushPlaylists();
    public Playlist getPlaylistAt(int index);
    public Playlist getPlaylistWithId(String id);
    public Results<Playlist> getPlaylists();
    public boolean isPlaylistsDirty();
    public boolean isRetrievingPlaylists();
    public int numPlaylists();
    public boolean retrieveAllPlaylists(OnPlaylistsUpdateListener listener);
    public boolean supportsPlaylists();

    /////////////////////////////////////////////////////////////////////////////
    // Song Interface
    /////////////////////////////////////////////////////////////////////////////

    public interface OnSongsUpdateListener
    {
        /**
         * Hands back the songs that were retrieved, as a Vector.
         */
        public void onSongsRetrieved(AudioLibrary library, Vector<Song> songs);
    }

    public Song allSongsSong();
    public void flushSongs();
    /**
     * triggerUpdate and a song-level listener let one lookup also request fresh data for that
     * song.
     */
    public Song getSongWithId(String libSongId, boolean triggerUpdate, Song.OnSongUpdateListener listener);
    /**
     * Takes a Vector of Song objects rather than ids, unlike retrieveAlbums.
     */
    public boolean retrieveSongs(Vector<Song> songs, OnSongsUpdateListener listener);
    public boolean supportsSongs();

    /////////////////////////////////////////////////////////////////////////////
    // Misc Interface
    /////////////////////////////////////////////////////////////////////////////

    public void decrementIsDisplayed();
    /**
     * Redeclares the flush method inherited from Flushable for the library as a whole.
     */
    @Override
    public void flush();
    public String getCurrentMediaType();
    public void incrementIsDisplayed();
    public boolean isBusy();
    public boolean isDisplayed();
    /**
     * The three notify methods pair with the three callbacks of OnAudioMediaUpdateListener,
     * passing rowOffset on as offset.
     */
    public void notifyAlbumMediaUpdated(int rowOffset);
    public void notifyPlaylistMediaUpdated(int rowOffset);
    public void notifySongMediaUpdated(int rowOffset);
    /**
     * The media type is kept as a string that is set and read here.
     */
    public void setCurrentMediaType(String mediaType);

}
