/*
 * Parses a dashboard-changed event into a queue id and a list of item strings; the constructor
 * sets the event type to DASHBOARD_CHANGED.
 */
package com.galdetix.director.device.mediaservice;

import com.galdetix.util.XmlParserUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DashboardChangedEvent extends Event
{

    private static final String QUEUEID_TAG = "QueueId";
    private static final String ITEMS_TAG = "Items";

    private int mQueueId = 0;
    private String[] mItems = null;

    public DashboardChangedEvent()
    {
        mEventType = Event.EventType.DASHBOARD_CHANGED;
    }

    public String[] getItems()
    {
        return mItems;
    }

    public int getQueueId()
    {
        return mQueueId;
    }

    @Override
    public void parse( XmlPullParser parser ) throws IOException, XmlPullParserException
    {
        while( parser.next() != XmlPullParser.END_TAG )
        {
            if( parser.getEventType() != XmlPullParser.START_TAG )
            {
                continue;
            }

            String name = parser.getName();
            // Nothing is consumed here, so the ARGS children are read by the following passes of
            // this loop, and the ARGS end tag is the END_TAG that stops it.
            if( XmlParserUtils.isCorrectTag( "ARGS", name ) )
            {
                // Descend into the arguments element
            }
            else if( XmlParserUtils.isCorrectTag( QUEUEID_TAG, name ) )
            {
                // Non-numeric text makes Integer.parseInt throw NumberFormatException out of
                // parse; the id stays 0 when the tag is absent.
                mQueueId = Integer.parseInt( XmlParserUtils.readTag( parser, name ) );
            }
            else if( XmlParserUtils.isCorrectTag( ITEMS_TAG, name ) )
            {
                String itemsValue = XmlParserUtils.readTag( parser, name );
                if( itemsValue != null )
                {
                    // Items are separated by spaces, so "a b" becomes two entries; mItems stays
                    // null when the tag is missing or reads null.
                    mItems = itemsValue.split( " " );
                }
            }
            else
            {
                XmlParserUtils.skip( parser );
            }
        }
    }
}
