/*
 * Runnable that copies an album's name and artist name into a row holder's two text views, writing
 * an empty string wherever either value is null.
 */
package com.galdetix.listenandwatch.ui;

import com.galdetix.director.audio.Album;

/**
 * Updates text in album rows.
 */
class AlbumTextUpdater implements Runnable
{
	    AlbumTextUpdater(Album album, AlbumsAdapter.AlbumHolder albumholder)
	    {
			 this.album = album;
			 this.albumHolder = albumholder;
	    }

	    /**
	     * Reads the album only when run, so a posted instance shows whatever values the album
	     * holds at that moment.
	     */
	    public void run() {
	        String name = album.getName();
	        if(name == null)
	            name = "";
	        albumHolder.holder.name.setText(name);
	        String artist = album.getArtistName();
	        if(artist == null)
	            artist = "";
	        albumHolder.holder.artist.setText(artist);
	    }
    private final Album album;
    private final AlbumsAdapter.AlbumHolder albumHolder;
}
