/*
 * Describes one dashboard transport button. parse reads its id and button type as text and builds
 * a Command for each press, release and release-outside child present. A command missing from the
 * XML leaves its getter returning null.
 */
package com.galdetix.director.device.mediaservice;

import com.galdetix.util.XmlParserUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DashboardTransport
{
    /**
     * The fields are package-private, so code in the same package can read or set them directly;
     * parse leaves absent ones null.
     */
    String mId;
    String mButtonType;
    Command mPressCommand;
    Command mReleaseCommand;
    Command mReleaseOutsideCommand;

    public String getButtonType()
    {
        return mButtonType;
    }

    public String getId()
    {
        return mId;
    }

    public Command getPressCommand()
    {
        return mPressCommand;
    }

    public Command getReleaseCommand()
    {
        return mReleaseCommand;
    }

    public Command getReleaseOutsideCommand()
    {
        return mReleaseOutsideCommand;
    }

    /**
     * Called on the Transport start tag. Command.parse reads each command child up to that child's
     * end tag, so this loop stops at the Transport end tag.
     */
    public void parse( XmlPullParser parser ) throws IOException, XmlPullParserException
    {
        while( parser.next() != XmlPullParser.END_TAG )
        {
            if( parser.getEventType() != XmlPullParser.START_TAG )
            {
                continue;
            }

            String name = parser.getName();
            if( XmlParserUtils.isCorrectTag( "Id", name ) )
            {
                mId = XmlParserUtils.readTag( parser, name );
            }
            else if( XmlParserUtils.isCorrectTag( "ButtonType", name ) )
            {
                mButtonType = XmlParserUtils.readTag( parser, name );
            }
            else if( XmlParserUtils.isCorrectTag( "PressCommand", name ) )
            {
                mPressCommand = new Command();
                mPressCommand.parse( parser );
            }
            else if( XmlParserUtils.isCorrectTag( "ReleaseCommand", name ) )
            {
                mReleaseCommand = new Command();
                mReleaseCommand.parse( parser );
            }
            else if( XmlParserUtils.isCorrectTag( "ReleaseOutsideCommand", name ) )
            {
                mReleaseOutsideCommand = new Command();
                mReleaseOutsideCommand.parse( parser );
            }
            else
            {
                // Unknown children are skipped whole, so tags inside them are not read as
                // transport fields.
                XmlParserUtils.skip( parser );
            }
        }
    }

}
