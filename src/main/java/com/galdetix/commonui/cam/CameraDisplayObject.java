/*
 * Mutable holder for a camera's id, scale and boolean mode, set together by the constructor and
 * changed singly by the setters, with no checks on any value.
 */
package com.galdetix.commonui.cam;

public class CameraDisplayObject
{
    public CameraDisplayObject(int id, int scale, boolean mode)
    {
        _id = id;
        _scale = scale;
        _mode = mode;
    }

    public int getId()
    {
        return _id;
    }

    public void setId(int _id)
    {
        this._id = _id;
    }

    public boolean getMode()
    {
        return _mode;
    }

    public void setMode(boolean _mode)
    {
        this._mode = _mode;
    }

    public int getScale()
    {
        return _scale;
    }

    public void setScale(int _scale)
    {
        this._scale = _scale;
    }

    private int _id;
    private boolean _mode;
    private int _scale;
}
