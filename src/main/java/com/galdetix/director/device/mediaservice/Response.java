/*
 * Base type for parsed parts of a media-service response, holding a map from child tag names to
 * their values and the director URL that attribute parsing uses. parseCollections fills that map
 * from one element's children, so setDirectorUrl has to be called before parsing for the URL to
 * take effect.
 */
package com.galdetix.director.device.mediaservice;

import com.galdetix.util.XmlParserUtils;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Response implements Serializable{
    
    /**
     * Values are either plain strings or lists of ValueWithAttributes, depending on whether
     * parseAttributes returned a value for that tag.
     */
    protected final Map<String, Object> mData = new HashMap<String, Object>();

    private String mDirectorUrl;
    
    public Map<String, Object> getData(){
        return mData;
    }

    public String getDirectorUrl(){
        return mDirectorUrl;
    }
    
    protected void parseCollections(final XmlPullParser parser) throws IOException, XmlPullParserException {

        List<ValueWithAttributes> list;
        final Map<String, List<ValueWithAttributes>> collections = new HashMap<String, List<ValueWithAttributes>>();

        while (parser.next() != XmlPullParser.END_TAG) {

            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            final String tag = parser.getName();
            final ValueWithAttributes newValue = MediaServiceHelper.parseAttributes(tag, parser, getDirectorUrl());
            if (newValue != null) {

                // The list is stored in mData once, when the tag is first seen, and later values
                // go into that same list, so repeated tags accumulate.
                if ((list = collections.get(tag)) == null) {
                    list = new ArrayList<ValueWithAttributes>();
                    collections.put(tag, list);
                    mData.put(tag, list);
                }

                list.add(newValue);

            } else {
                // Plain text children overwrite any earlier value that has the same tag name.
                final String value = XmlParserUtils.readTag(parser, tag);
                mData.put(tag, value);
            }

        }

    }

    public void setDirectorUrl(final String url) {
        mDirectorUrl = url;
    }

}
