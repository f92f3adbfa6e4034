/*
 * Parses one media-service response string into typed parts, keyed by element name, and records
 * the response's NAVID match, sequence number and error text. parse reads the XML with a pull
 * parser and hands each recognised element to a new Response subclass, passing on the director URL
 * where one is set. The getters cast the stored part and return null when it is absent; the has
 * methods test for presence. Call setDirectorUrl before parse so that the parts receive the URL.
 */
package com.galdetix.director.device.mediaservice;

import com.galdetix.director.data.Variable;
import com.galdetix.util.Ln;
import com.galdetix.util.XmlParserUtils;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ResponseBundle implements Serializable{

    protected static final String      RESPONSE_TAG    = "RESPONSE";
    protected static final String      DATA_TAG        = "DATA";
    protected static final String      NAVID_TAG       = "NAVID";
    protected static final String      SEQ_TAG         = "SEQ";
    protected static final String      ERROR_TAG       = "ERROR";

    /**
     * Keyed by element name; a later element with the same name replaces the earlier part.
     */
    private Map<String, Response>      mResponses;
    /**
     * The no-arg constructor sets this to the empty string, so such a bundle matches only a NAVID
     * whose text equals that.
     */
    private String                     mNavId = null;
    private Integer                    mSeq;
    private String                     mError;
    private boolean                    mIsOurNav = false;
    private String                     mDirectorUrl;

    public ResponseBundle() {
        mResponses = new HashMap<String, Response>();
        mNavId = "";
    }

    /**
     * Sets the nav id that a response's NAVID must equal for isOurNav to become true.
     */
    public ResponseBundle(final String navId) {
        this();
        mNavId = navId;
    }

    /**
     * Builds a bundle that already holds a Tabs part, without parsing anything.
     */
    public ResponseBundle(final ResponseTabs tabs) {
        this();
        mResponses.put("Tabs", tabs);
    }

    public ResponseAlphaMap getAlphaMap() {
        // The cast relies on parse storing only a ResponseAlphaMap under this key; returns null
        // when there is none.
        return (ResponseAlphaMap) mResponses.get(ResponseAlphaMap.TAG);
    }

    public ResponseCollection getCollection() {
        return (ResponseCollection) mResponses.get(ResponseCollection.TAG);
    }

    public ResponseDetail getDetail() {
        return (ResponseDetail) mResponses.get(ResponseDetail.TAG);
    }

    public String getError() {
        return mError;
    }

    public ResponseList getList() {
        return (ResponseList) mResponses.get(ResponseList.TAG);
    }

    public ResponseNextScreen getNextScreen() {
        return (ResponseNextScreen) mResponses.get(ResponseNextScreen.TAG);
    }

    public ResponsePage getPage() {
        return (ResponsePage) mResponses.get(ResponsePage.TAG);
    }

    public ResponseRefreshScreen getRefreshScreen() {
        return (ResponseRefreshScreen) mResponses.get(ResponseRefreshScreen.TAG);
    }

    public ResponseReplaceScreen getReplaceScreen() {
        return (ResponseReplaceScreen) mResponses.get("ReplaceScreen");
    }

    public Integer getSeq() {
        return mSeq;
    }

    public ResponseSettings getSettings() {
        return (ResponseSettings) mResponses.get("Settings");
    }

    public ResponseTabs getTabs() {
        return (ResponseTabs) mResponses.get("Tabs");
    }

    public boolean hasAlphaMap() {
        return mResponses.containsKey(ResponseAlphaMap.TAG);
    }

    public boolean hasCollection() {
        return mResponses.containsKey(ResponseCollection.TAG);
    }

    public boolean hasDetail() {
        return mResponses.containsKey(ResponseDetail.TAG);
    }

    public boolean hasList() {
        return mResponses.containsKey(ResponseList.TAG);
    }

    public boolean hasNextScreen() {
        return mResponses.containsKey(ResponseNextScreen.TAG);
    }

    public boolean hasPage() {
        return mResponses.containsKey(ResponsePage.TAG);
    }

    public boolean hasRefreshScreen() {
        // True only when a RefreshScreen part exists and its parsed flag is set.
        return mResponses.containsKey(ResponseRefreshScreen.TAG)
                && ((ResponseRefreshScreen) mResponses.get(ResponseRefreshScreen.TAG)).refreshScreen();
    }

    public boolean hasRemoveScreen() {
        // True only when a RemoveScreen part exists and its parsed flag is set.
        return mResponses.containsKey(ResponseRemoveScreen.TAG)
                && ((ResponseRemoveScreen) mResponses.get(ResponseRemoveScreen.TAG)).refreshScreen();
    }

    public boolean hasReplaceScreen() {
        return mResponses.containsKey("ReplaceScreen");
    }

    public boolean hasSettings() {
        return mResponses.containsKey("Settings");
    }

    public boolean hasTabs() {
        return mResponses.containsKey("Tabs");
    }

    public boolean isOurNav() {
        return mIsOurNav;
    }

    // parse the response into the various objects
    public void parse(final Variable responseVar) {
        // Each newline character is replaced with the platform line separator before parsing.
        final String response = responseVar.getValue().replaceAll("\\n", System.getProperty("line.separator"));

        try {
            final XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            final XmlPullParser parser = factory.newPullParser();
            parser.setInput(new StringReader(response));
            // Reads the whole document; RESPONSE and DATA are entered rather than skipped, so the
            // elements they contain are matched here.
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                final String tag = parser.getName();
                if (XmlParserUtils.isCorrectTag(RESPONSE_TAG, tag)) {
                    // empty on purpose
                } else if (XmlParserUtils.isCorrectTag(DATA_TAG, tag)) {
                    // empty on purpose
                } else if (XmlParserUtils.isCorrectTag(ResponseNextScreen.TAG, tag)) {
                    final ResponseNextScreen nextScreen = new ResponseNextScreen();
                    // Each part gets the director URL before parse, since its attribute and URL
                    // handling reads it during parsing.
                    nextScreen.setDirectorUrl(mDirectorUrl);
                    nextScreen.parse(parser);
                    mResponses.put(ResponseNextScreen.TAG, nextScreen);
                } else if (XmlParserUtils.isCorrectTag(ResponseList.TAG, tag)) {
                    final ResponseList list = new ResponseList();
                    list.setDirectorUrl(mDirectorUrl);
                    list.parse(parser);
                    mResponses.put(ResponseList.TAG, list);
                } else if (XmlParserUtils.isCorrectTag(ResponseDetail.TAG, tag)) {
                    final ResponseDetail detail = new ResponseDetail();
                    detail.setDirectorUrl(mDirectorUrl);
                    detail.parse(parser);
                    mResponses.put(ResponseDetail.TAG, detail);
                } else if (XmlParserUtils.isCorrectTag(ResponseAlphaMap.TAG, tag)) {
                    final ResponseAlphaMap alphaMap = new ResponseAlphaMap();
                    alphaMap.setDirectorUrl(mDirectorUrl);
                    alphaMap.parse(parser);
                    mResponses.put(ResponseAlphaMap.TAG, alphaMap);
                } else if (XmlParserUtils.isCorrectTag("Settings", tag)) {
                    final ResponseSettings settings = new ResponseSettings();
                    settings.setDirectorUrl(mDirectorUrl);
                    settings.parse(parser);
                    mResponses.put("Settings", settings);
                } else if (XmlParserUtils.isCorrectTag(ResponseCollection.TAG, tag)) {
                    final ResponseCollection collection = new ResponseCollection();
                    collection.setDirectorUrl(mDirectorUrl);
                    collection.parse(parser);
                    mResponses.put(ResponseCollection.TAG, collection);
                } else if (XmlParserUtils.isCorrectTag(ResponsePage.TAG, tag)) {
                    final ResponsePage page = new ResponsePage();
                    page.setDirectorUrl(mDirectorUrl);
                    page.parse(parser);
                    mResponses.put(ResponsePage.TAG, page);
                } else if (XmlParserUtils.isCorrectTag(NAVID_TAG, tag)) {
                    final String respNavId = XmlParserUtils.readTag(parser, tag);
                    // A matching NAVID sets mIsOurNav; a mismatch ends parsing at once, leaving
                    // mIsOurNav false while keeping the parts already read.
                    if (mNavId.equals(respNavId)) {
                        mIsOurNav = true;
                    } else {
                        return;
                    }
                } else if (XmlParserUtils.isCorrectTag(ResponseRefreshScreen.TAG, tag)) {
                    final ResponseRefreshScreen refreshScreen = new ResponseRefreshScreen();
                    refreshScreen.setDirectorUrl(mDirectorUrl);
                    refreshScreen.parse(parser);
                    mResponses.put(ResponseRefreshScreen.TAG, refreshScreen);
                } else if (XmlParserUtils.isCorrectTag(SEQ_TAG, tag)) {
                    // A non-numeric SEQ throws NumberFormatException out of parse, since only
                    // parser and I/O exceptions are caught here.
                    mSeq = Integer.valueOf(XmlParserUtils.readTag(parser, tag));
                } else if (XmlParserUtils.isCorrectTag(ERROR_TAG, tag)) {
                    mError = XmlParserUtils.readTag(parser, tag);
                } else if (XmlParserUtils.isCorrectTag("Tabs", tag)) {
                    final ResponseTabs tabs = new ResponseTabs();
                    tabs.setDirectorUrl(mDirectorUrl);
                    tabs.parse(parser);
                    mResponses.put("Tabs", tabs);
                } else if (XmlParserUtils.isCorrectTag("ReplaceScreen", tag)) {
                    final ResponseReplaceScreen replaceScreen = new ResponseReplaceScreen();
                    replaceScreen.parse(parser);
                    mResponses.put("ReplaceScreen", replaceScreen);
                } else if (XmlParserUtils.isCorrectTag(ResponseRemoveScreen.TAG, tag)) {
                    final ResponseRemoveScreen removeScreen = new ResponseRemoveScreen();
                    removeScreen.parse(parser);
                    mResponses.put(ResponseRemoveScreen.TAG, removeScreen);
                } else {
                    // Unknown elements are skipped whole, so their children are never matched as
                    // top-level parts.
                    XmlParserUtils.skip(parser);
                }
            }
        } catch (final XmlPullParserException e) {
            Ln.e("Media Service Proxy", "Could not parse Media Service Proxy response, error: " + e.getMessage());
        } catch (final IOException e) {
            Ln.e("Media Service Proxy", "Error reading response string");
        }
    }

    public void setDirectorUrl(final String url) {
        mDirectorUrl = url;
    }

}
