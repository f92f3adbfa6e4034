/*
 * Builds CustomButtonScreen objects from screen elements and, when parsing ends, hands the whole
 * list to the project. A screen opens on its start tag and is stored on its end tag. While a
 * screen is open, _inButton decides whether an id or name belongs to the current button or to the
 * screen. Button fields are gathered separately until the button end tag creates the
 * DirectorCustomButton. Tags outside any screen are ignored.
 */
package com.galdetix.director.parser;

import com.galdetix.director.data.CustomButtonScreen;
import com.galdetix.director.data.DirectorCustomButton;
import com.galdetix.director.data.DirectorProject;
import com.galdetix.util.IntegerUtil;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the custom-button screens of the reply to GET_ALL_SCREENS, &lt;screens&gt;&lt;screen&gt;&lt;id/&gt;
 * (its corner, 1 to 4)&lt;room_id/&gt;&lt;name/&gt;&lt;button&gt;&lt;id/&gt;&lt;name/&gt;&lt;/button&gt;...&lt;/screen&gt;...,
 * and gives them to the project, which hands each to its room.
 */
public class CustomButtonsParser extends ResponseParser
{
    private final List<CustomButtonScreen> _screens = new ArrayList<CustomButtonScreen>();
    /**
     * Screen being read; it is null between screens, which makes didEndTag ignore stray tags.
     */
    private CustomButtonScreen _screen;
    private boolean _inButton;
    private int _buttonId;
    private String _buttonName;

    @Override
    public void didStartTag(String tag, XmlPullParser parser)
    {
        super.didStartTag(tag, parser);
        if (tag.equalsIgnoreCase("screen"))
        {
            _screen = new CustomButtonScreen();
        }
        else if (_screen != null && tag.equalsIgnoreCase("button"))
        {
            // Button fields are reset here. Without this, a button missing an id or name would
            // carry the previous button's values; with it, they become -1 and null.
            _inButton = true;
            _buttonId = -1;
            _buttonName = null;
        }
        setParseCurrentTag(true);
    }

    @Override
    public void didEndTag(String tag, XmlPullParser parser)
    {
        if (_screen != null)
        {
            if (tag.equalsIgnoreCase("id") && _inButton)
            {
                _buttonId = IntegerUtil.parseInt(getCurrentText(), -1);
            }
            else if (tag.equalsIgnoreCase("id"))
            {
                _screen.setScreenID(IntegerUtil.parseInt(getCurrentText(), -1));
            }
            else if (tag.equalsIgnoreCase("room_id"))
            {
                _screen.setRoomID(IntegerUtil.parseInt(getCurrentText(), -1));
            }
            else if (tag.equalsIgnoreCase("name") && _inButton)
            {
                _buttonName = getCurrentText();
            }
            else if (tag.equalsIgnoreCase("name"))
            {
                _screen.setScreenName(getCurrentText());
            }
            else if (tag.equalsIgnoreCase("button"))
            {
                // The button takes the screen's room id as set so far. A room_id that comes after
                // the button in the screen leaves the button with the room id the screen had
                // before, which for a new screen is its initial value.
                _screen.addButton(new DirectorCustomButton(_director, _buttonId, _buttonName, _screen.getRoomID()));
                _inButton = false;
            }
            else if (tag.equalsIgnoreCase("screen"))
            {
                // Only screens closed by a screen end tag reach the list; an unclosed one is
                // dropped.
                _screens.add(_screen);
                _screen = null;
            }
        }
        super.didEndTag(tag, parser);
    }

    @Override
    public void didEndParsing(XmlPullParser parser)
    {
        super.didEndParsing(parser);
        DirectorProject project = _director.getProject();
        if (project != null)
        {
            // The project is skipped when none is loaded, and the screens are then lost.
            project.setCustomButtonScreens(_screens);
        }
    }
}
