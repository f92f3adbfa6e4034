/*
 * Gathers one variable from the param elements of an event or reply. Once the document ends, it
 * hands the variable to the project device whose id matches the iddevice param, or else to the
 * location with that id. The value type comes from the value param's type attribute at its start
 * tag, and the value text arrives at its end tag. _didHandleVariable is cleared with the other
 * state in didStartParsing and records whether a device or location took the variable.
 */
package com.galdetix.director.parser;

import com.galdetix.director.data.DirectorLocation;
import com.galdetix.director.data.Project;
import com.galdetix.director.data.Variable;
import com.galdetix.director.device.DirectorDevice;
import com.galdetix.util.IntegerUtil;

import org.xmlpull.v1.XmlPullParser;

/**
 * Reads a variable from an event or a GetVariable reply, given as params
 * (iddevice, idvariable, name, value; the value param's type attribute is the variable type), and
 * delivers it to the device with that id or, failing that, to the location. A reply to a request of
 * ours counts as a value retrieval.
 */
public class OnVariableChangedParser extends ResponseParser
{
    protected Variable _variable;
    protected StringBuilder _variableValue;
    protected boolean _didHandleVariable;
    private String _paramName;

    @Override
    public void didStartParsing(XmlPullParser parser)
    {
        super.didStartParsing(parser);
        _variable = new Variable();
        _variableValue = new StringBuilder();
        _didHandleVariable = false;
    }

    @Override
    public void didStartTag(String tag, XmlPullParser parser)
    {
        super.didStartTag(tag, parser);
        if (tag.equalsIgnoreCase("param"))
        {
            // Only param elements collect text; any other start tag, including one nested inside a
            // param, turns collection off through super.
            _paramName = parser.getAttributeValue(null, "name");
            if ("value".equalsIgnoreCase(_paramName))
            {
                _variable.setType(parser.getAttributeValue(null, "type"));
            }
            setParseCurrentTag(true);
        }
    }

    @Override
    public void didEndTag(String tag, XmlPullParser parser)
    {
        if (tag.equalsIgnoreCase("param") && _paramName != null)
        {
            if (_paramName.equalsIgnoreCase("iddevice"))
            {
                _variable.setDeviceID(IntegerUtil.parseInt(getCurrentText()));
            }
            else if (_paramName.equalsIgnoreCase("idvariable"))
            {
                _variable.setId(IntegerUtil.parseInt(getCurrentText()));
            }
            else if (_paramName.equalsIgnoreCase("name"))
            {
                _variable.setName(getCurrentText());
            }
            else if (_paramName.equalsIgnoreCase("value"))
            {
                // Appends the untrimmed buffer, unlike getCurrentText, so the value keeps its
                // whitespace. This must run before super.didEndTag empties the buffer, and several
                // value params would be joined end to end.
                _variableValue.append(_currentTextBuilder);
            }
            _paramName = null;
        }
        super.didEndTag(tag, parser);
    }

    @Override
    public void didEndParsing(XmlPullParser parser)
    {
        // Nothing is delivered without a director and a project, and the variable then stays
        // unhandled.
        if (!_didHandleVariable && _director != null && _director.getProject() != null)
        {
            _variable.setValue(_variableValue.toString());
            // True only when a request command was attached to this parser.
            boolean isRetrieval = _requestCommand != null;
            Project project = _director.getProject();
            DirectorDevice dev = (DirectorDevice) project.deviceWithID(_variable.getDeviceID(), false, _director.getProjectDatabase());
            if (dev != null)
            {
                dev.onVariableChanged(_variable, isRetrieval);
                _didHandleVariable = true;
            }
            else
            {
                // The location lookup reuses the iddevice value, because the params carry a single
                // id for either target.
                DirectorLocation loc = (DirectorLocation) project.locationWithID(_variable.getDeviceID());
                if (loc != null)
                {
                    loc.onVariableChanged(_variable, isRetrieval);
                    _didHandleVariable = true;
                }
            }
        }
        super.didEndParsing(parser);
    }
}
