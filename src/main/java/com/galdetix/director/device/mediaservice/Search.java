/*
 * Parses a Search element into a list of search filters and an optional search history. parse
 * dispatches the Filters and History children and skips anything else. getList and getHistory
 * expose the results, and the history stays null when no History element is present.
 */
package com.galdetix.director.device.mediaservice;

import com.galdetix.util.XmlParserUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Search {

    public static final String FILTERS_TAG = "Filters";
    public static final String HISTORY_TAG = "History";

    private final List< SearchFilter > mFilters;
    private SearchHistory mSearchHistory;

    public Search() {
        mFilters = new ArrayList< SearchFilter >();
    }

    /**
     * Treats every child element of Filters as a SearchFilter. SearchFilter.parse requires the tag
     * name SearchFilter, so any other child makes it throw XmlPullParserException.
     */
    private void parseSearchFilter( XmlPullParser parser ) throws IOException, XmlPullParserException {
        while ( parser.next() != XmlPullParser.END_TAG ) {
            if (parser.getEventType() != XmlPullParser.START_TAG) continue;
            SearchFilter searchFilter = new SearchFilter(  );
            searchFilter.parse( parser );
            mFilters.add( searchFilter );
        }
    }

    public SearchHistory getHistory() {
        return mSearchHistory;
    }

    /**
     * The internal list itself is returned. Filters from every Filters block are appended, in
     * document order.
     */
    public List< SearchFilter > getList() {
        return mFilters;
    }

    public void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require( XmlPullParser.START_TAG, null, "Search" );
        while ( parser.next() != XmlPullParser.END_TAG ) {
            if ( parser.getEventType() != XmlPullParser.START_TAG ) continue;
            String name = parser.getName();

            if( XmlParserUtils.isCorrectTag(FILTERS_TAG, name) ) {
                parseSearchFilter( parser );
            } else if( XmlParserUtils.isCorrectTag(HISTORY_TAG, name) ) {
                // A later History element replaces the one parsed before it.
                mSearchHistory = new SearchHistory();
                mSearchHistory.parse( parser );
            } else {
                XmlParserUtils.skip( parser );
            }
        }
    }
}
