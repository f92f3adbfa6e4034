/*
 * An immutable id and name pair for one entry of a media source, set once in the constructor and
 * only read afterward.
 */
package com.galdetix.director.device.hospitality;

/**
 * One item (station, playlist...) of a media source, as the wakeup agent lists them.
 */
public class MediaItem
{
    private final int _id;
    private final String _name;

    public MediaItem(int id, String name)
    {
        _id = id;
        _name = name;
    }

    public int getId()
    {
        return _id;
    }

    public String getName()
    {
        return _name;
    }
}
