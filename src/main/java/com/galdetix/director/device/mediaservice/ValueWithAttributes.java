/*
 * Holds one element's text and a map of attribute names to values. The map is created once and
 * returned directly, so callers can change it, and addAttribute with a name already present
 * replaces the earlier value.
 */
package com.galdetix.director.device.mediaservice;

import java.util.HashMap;
import java.util.Map;

/**
 * The text of a media service element together with the element's attributes, e.g. an image URL
 * with its width and height.
 */
public class ValueWithAttributes
{
    private String mValue;
    private final Map<String, String> mAttributes = new HashMap<String, String>();

    public String getValue()
    {
        return mValue;
    }

    public void setValue(String value)
    {
        mValue = value;
    }

    public Map<String, String> getAttributes()
    {
        return mAttributes;
    }

    public void addAttribute(String name, String value)
    {
        mAttributes.put(name, value);
    }
}
