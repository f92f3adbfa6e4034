/*
 * Base for commands aimed at one room, holding its location ID and shared media query type names
 * for subclasses. The location ID stays 0 until it is set.
 */
package com.galdetix.director.command;

public abstract class RoomCommand extends Command {
    /**
     * Plain string constants; nothing in this class reads them itself.
     */
    public static final String MEDIA_QUERY_TYPE_ALBUM = "ALBUM";
    public static final String MEDIA_QUERY_TYPE_ALBUM_ALPHA = "ALBUM_ALPHA";
    public static final String MEDIA_QUERY_TYPE_ALBUM_CD = "ALBUM_CD";
    public static final String MEDIA_QUERY_TYPE_ALBUM_ID = "ALBUM_ID";
    public static final String MEDIA_QUERY_TYPE_ALBUM_MP3 = "ALBUM_MP3";
    public static final String MEDIA_QUERY_TYPE_PLAYLIST = "PLAYLIST";
    public static final String MEDIA_QUERY_TYPE_SONG = "SONG";

    /** Room Location ID **/
    protected int _locationID = 0;

    public int getLocationID() {
        return _locationID;
    }

    public void setLocationID(int locationID) {
        this._locationID = locationID;
    }
}
