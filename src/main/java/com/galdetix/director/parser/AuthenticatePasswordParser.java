/*
 * Decides authentication by which of the fail or success tags opens last in the response. It then
 * records on the Director whether authentication succeeded and that a password attempt was made.
 */
package com.galdetix.director.parser;

import org.xmlpull.v1.XmlPullParser;

public class AuthenticatePasswordParser extends ResponseParser {

    private static final String SUCCESS_TAG = "success";
    private static final String FAIL_TAG    = "fail";
    
    /**
     * Starts false, so a response with neither tag counts as authenticated. Tag names here are
     * matched case-sensitively.
     */
    private boolean  mFailed = false;
    

    @Override
    public void didEndParsing(XmlPullParser parser)
    {
        super.didEndParsing(parser);
        _director.setIsAuthenticated(!mFailed);
        _director.setHasAuthenticatedPassword(true); // tried to authenticate
    }
    
    @Override
    public void didStartTag(String tag, XmlPullParser parser)
    {
        super.didStartTag(tag, parser);
        if (FAIL_TAG.equals(tag)) {
            mFailed = true;
        } else if (SUCCESS_TAG.equals(tag)) {
            mFailed = false;
        }
    }

}
