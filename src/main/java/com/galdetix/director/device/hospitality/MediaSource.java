/*
 * An immutable record of one media source: id, name and type are set once in the constructor.
 * Nothing here checks or interprets the type string.
 */
package com.galdetix.director.device.hospitality;

/**
 * A media source a room can wake up to or fall asleep with, as the wakeup agent lists them.
 */
public class MediaSource
{
    private final int _id;
    private final String _name;
    private final String _type;

    public MediaSource(int id, String name, String type)
    {
        _id = id;
        _name = name;
        _type = type;
    }

    public int getId()
    {
        return _id;
    }

    public String getName()
    {
        return _name;
    }

    public String getType()
    {
        return _type;
    }
}
