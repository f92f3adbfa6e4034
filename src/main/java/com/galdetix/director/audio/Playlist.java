package com.galdetix.director.audio;

/**
 * This is a Playlist in the Music Library.
 *
 */
public interface Playlist extends Album {

}
