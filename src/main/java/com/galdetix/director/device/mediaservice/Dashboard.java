/*
 * Holds the dashboard's transport controls keyed by id. parse reads each Transport child into a
 * DashboardTransport and stores it, and getTransportById looks one up, returning null when no
 * transport has that id.
 */
package com.galdetix.director.device.mediaservice;

import com.galdetix.util.XmlParserUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Dashboard
{

    private static final String TRANSPORT_TAG = "Transport";

    private final Map<String, DashboardTransport> mTransportMap;

    public Dashboard()
    {
        mTransportMap = new HashMap<String, DashboardTransport>();
    }

    public DashboardTransport getTransportById( String transportId )
    {
        return mTransportMap.get( transportId );
    }

    public void parse( XmlPullParser parser ) throws IOException, XmlPullParserException
    {
        while( parser.next() != XmlPullParser.END_TAG )
        {
            if( parser.getEventType() != XmlPullParser.START_TAG )
            {
                continue;
            }

            String name = parser.getName();
            if( XmlParserUtils.isCorrectTag( TRANSPORT_TAG, name ) )
            {
                DashboardTransport transport = new DashboardTransport();
                transport.parse( parser );
                // A later transport with the same id replaces the earlier one, and a transport
                // with no Id is stored under the null key.
                mTransportMap.put( transport.getId(), transport );
            }
            else
            {
                XmlParserUtils.skip( parser );
            }
        }
    }
}
