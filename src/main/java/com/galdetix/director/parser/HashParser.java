/*
 * Flattens an XML response into a map from element name to captured text, running the
 * XmlPullParser event loop itself. parse resets the text buffer and lets didStartParsing make a
 * fresh map. It then passes start, end and text events to the did* hooks until the document ends
 * or the c4soap or first element closes. A repeated element name keeps only the last value.
 */
package com.galdetix.director.parser;

import java.io.IOException;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class HashParser extends ResponseParser
{
    /**
     * Null until the first parse begins; each parse replaces it with a new map, so a map obtained
     * earlier keeps its old entries.
     */
    private HashMap<String, String> _xmlTagsAndValues;
    /**
     * Name of the first start tag in the current parse; the loop ends at the first end tag with
     * exactly this name, which for a nested element of the same name is the inner one.
     */
    private String _firstTag;
    
    public HashParser()
    {
        super();
    }
        
    @Override
    public void didEndTag(String name, XmlPullParser xpp)
    {
        String value = this.getCurrentText();
        if ( value != null )
        {
            _xmlTagsAndValues.put(name, value);
        }
        
        super.didEndTag(name, xpp);
    }
    
    @Override
    public void didStartParsing(XmlPullParser xpp)
    {
        super.didStartParsing(xpp);
        _xmlTagsAndValues = new HashMap<String, String>();
        _firstTag = null;
    }
    
    @Override
    public void didStartTag(String name, XmlPullParser xpp)
    {
        super.didStartTag(name, xpp);
        setParseCurrentTag(true);
    }

    public HashMap<String, String> getXmlTagsAndValues()
    {
        return _xmlTagsAndValues;
    }

    @Override
    public void parse(XmlPullParser xpp)
    {
        try
        {
            if( this._currentTextBuilder == null )
                this._currentTextBuilder = new StringBuilder();
            else
                this._currentTextBuilder.setLength( 0 );
            // Text capture is on before any hook runs, and didStartTag turns it on again for every
            // tag, so any element's text can end up in the map.
            this._parseCurrentTagText = true;
            
            didStartParsing(xpp);

            int eventType = xpp.getEventType(); 
            while (eventType != XmlPullParser.END_DOCUMENT)
            {  
                if(eventType == XmlPullParser.START_TAG) {  
                    String tag = xpp.getName();
                    if ( _firstTag == null )
                    	_firstTag = tag;
                    didStartTag(tag, xpp);
                }
                else if ( eventType == XmlPullParser.END_TAG )
                {
                    String tag = xpp.getName();
                    didEndTag(tag, xpp);
                    // stop once the soap envelope or the outermost element is closed
                    if ( tag.equalsIgnoreCase("c4soap") || tag.equals( _firstTag ))
                    	break;
                }
                else if ( eventType == XmlPullParser.TEXT )
                {
                    didFindText(xpp);
                }
                eventType = xpp.next();
            } 

            didEndParsing(xpp);
        }
        catch (XmlPullParserException ex) { logError(HashParser.class, ex); }
        catch (IOException ex) { throw sneakyThrow(ex); }
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // The cast is erased at runtime, so the checked exception is thrown unchanged; the
        // RuntimeException return type only lets callers write throw sneakyThrow(ex).
        throw (T) thrown;
    }
}
