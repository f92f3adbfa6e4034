/*
 * Holds one variable's id, owning device, name, type and raw string value, and turns an XML value
 * into a tag-to-text map on the first lookup. setValue drops the cached map, so the next
 * getXmlTagsAndValues call parses the new value again. getXMLTagValue always reads through that
 * map. innerText walks forward from a start tag to its matching end tag and keeps count of nested
 * elements of the same name.
 */
package com.galdetix.director.data;

import java.util.HashMap;

/**
 * One variable of a device or room, as an event or a GetVariable reply delivers it. An XML value
 * is also read as a map from each element name to its inner text: the first (outermost) element of
 * a name wins, and nested markup is kept as it is.
 */
public class Variable
{
    /**
     * Both ids start at -1 until set, so an unset id reads as -1 and not 0.
     */
    private int _id = -1;
    private int _deviceID = -1;
    private String _name;
    private String _type;
    private String _value;
    private HashMap<String, String> _xmlTagsAndValues;

    public int getId()
    {
        return _id;
    }

    public void setId(int id)
    {
        _id = id;
    }

    public int getDeviceID()
    {
        return _deviceID;
    }

    public void setDeviceID(int deviceID)
    {
        _deviceID = deviceID;
    }

    public String getName()
    {
        return _name;
    }

    public void setName(String name)
    {
        _name = name;
    }

    public String getType()
    {
        return _type;
    }

    public void setType(String type)
    {
        _type = type;
    }

    public String getValue()
    {
        return _value;
    }

    public void setValue(String value)
    {
        _value = value;
        // Dropping the parsed map makes it rebuild from the new value; without this, lookups would
        // return the tags of the old value.
        _xmlTagsAndValues = null;
    }

    public String getXMLTagValue(String tag)
    {
        return getXmlTagsAndValues().get(tag);
    }

    public HashMap<String, String> getXmlTagsAndValues()
    {
        if (_xmlTagsAndValues == null)
        {
            _xmlTagsAndValues = new HashMap<String, String>();
            // A null value parses as empty text, which gives an empty map.
            String xml = _value != null ? _value : "";
            int start = xml.indexOf('<');
            // The check start + 1 < length keeps charAt(start + 1) below in range.
            while (start >= 0 && start + 1 < xml.length())
            {
                int close = xml.indexOf('>', start);
                char first = xml.charAt(start + 1);
                // A '<' with no '>' after it ends the scan, and any later text is ignored.
                if (close < 0)
                {
                    break;
                }
                // End tags, <?...?> declarations and <!...> comments or CDATA are not start tags,
                // so they are skipped.
                if (first != '/' && first != '?' && first != '!')
                {
                    // A self-closing tag maps to an empty string. The key is the first word inside
                    // the brackets, so attributes are dropped: <item id="3"> gives the key item.
                    boolean empty = xml.charAt(close - 1) == '/';
                    String tag = xml.substring(start + 1, empty ? close - 1 : close).trim().split("\\s+")[0];
                    String inner = empty ? "" : innerText(xml, tag, close + 1);
                    // A null inner text means the element never closes, so it gets no entry.
                    if (inner != null && !_xmlTagsAndValues.containsKey(tag))
                    {
                        _xmlTagsAndValues.put(tag, inner);
                    }
                }
                // The scan continues from the end of this tag and not past the element, so nested
                // elements get their own entries too.
                start = xml.indexOf('<', close);
            }
        }
        return _xmlTagsAndValues;
    }

    /**
     * The text from from up to the end tag that closes the element, counting nested elements of
     * the same name; null when it is never closed. Leaf text has its entities decoded.
     */
    private static String innerText(String xml, String tag, int from)
    {
        // depth counts the open elements of this name still to close; the start tag already counts
        // as one.
        int depth = 1;
        int lt = xml.indexOf('<', from);
        while (lt >= 0)
        {
            int gt = xml.indexOf('>', lt);
            if (gt < 0)
            {
                break;
            }
            String body = xml.substring(lt + 1, gt).trim();
            // The && means depth only drops on an end tag of this name. For <a><a>x</a></a>,
            // scanning from just after the first <a>: the inner <a> raises depth to 2, the first
            // </a> lowers it to 1, and the second </a> brings it to 0, so <a>x</a> is returned.
            if (body.equals("/" + tag) && --depth == 0)
            {
                String inner = xml.substring(from, lt);
                // Inner text that contains markup is returned raw. Only leaf text is
                // entity-decoded, and &amp; is replaced last so &amp;lt; becomes &lt; rather than
                // <.
                if (inner.indexOf('<') >= 0)
                {
                    return inner;
                }
                return inner.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
            }
            // A self-closing tag of the same name leaves depth alone, since it needs no end tag.
            if (!body.endsWith("/") && body.split("\\s+")[0].equals(tag))
            {
                depth++;
            }
            lt = xml.indexOf('<', gt);
        }
        return null;
    }

    @Override
    public String toString()
    {
        return "Variable " + _id + " (" + _name + ") of " + _deviceID + ": " + _value;
    }
}
