/*
 * Turns the id elements of a camera list into room cameras. Text is captured only inside id tags.
 * On each id end tag, the id is resolved through the project and added to the room when the device
 * is a web cam. A security camera is also remembered and asked for updated info. setRoom must be
 * called before parsing, or nothing is added. setCameraNotificationListener reaches only cameras
 * already collected, so it belongs after parsing.
 */
package com.galdetix.director.parser;

import com.galdetix.director.data.DirectorRoom;
import com.galdetix.director.data.Project;
import com.galdetix.director.device.Device;
import com.galdetix.director.device.DirectorSecurityCamera;
import com.galdetix.director.device.DirectorWebCam;
import com.galdetix.util.IntegerUtil;

import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;

/**
 * Reads a room's camera list, &lt;cameras&gt;&lt;id/&gt;...&lt;/cameras&gt;, adding each camera device of the
 * project to the room and asking the controller for its properties. The listener set afterwards is
 * told when a camera's properties have arrived.
 */
public class CamerasParser extends ResponseParser
{
    public interface CameraNotificationListener
    {
        void OnComplete();
    }

    private DirectorRoom _room;
    /**
     * Security cameras found in this parse, kept so a listener set later can be attached to each.
     */
    private final Vector<DirectorSecurityCamera> _cameras = new Vector<DirectorSecurityCamera>();

    public void setRoom(DirectorRoom room)
    {
        _room = room;
    }

    public void setCameraNotificationListener(CameraNotificationListener listener)
    {
        for (DirectorSecurityCamera camera : _cameras)
        {
            camera.setCameraNotificationListener(listener);
        }
    }

    @Override
    public void didStartTag(String tag, XmlPullParser parser)
    {
        super.didStartTag(tag, parser);
        // Asks the base parser to keep text only for id elements, the one tag read here.
        setParseCurrentTag(tag.equalsIgnoreCase("id"));
    }

    @Override
    public void didEndTag(String tag, XmlPullParser parser)
    {
        if (tag.equalsIgnoreCase("id") && _room != null && _director != null && _director.getProject() != null)
        {
            Project project = _director.getProject();
            // An id that is not a number becomes -1 through IntegerUtil's default before the
            // project lookup.
            Device device = project.deviceWithID(IntegerUtil.parseInt(getCurrentText(), -1), true, _director.getProjectDatabase());
            if (device instanceof DirectorWebCam)
            {
                _room.addCamera((DirectorWebCam) device);
                // A security camera is a web cam too, so it is first added to the room and then
                // tracked for the listener.
                if (device instanceof DirectorSecurityCamera)
                {
                    _cameras.add((DirectorSecurityCamera) device);
                    ((DirectorSecurityCamera) device).getUpdatedInfo();
                }
            }
        }
        super.didEndTag(tag, parser);
    }
}
