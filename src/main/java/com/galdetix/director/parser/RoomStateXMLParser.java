/*
 * Reads a room's hidden flag from an XML response. Text is gathered only inside RoomHidden
 * elements and turned into a boolean when that element closes. The flag is reset to false at the
 * start of each parse, so a missing element reads as not hidden. The room ID is never taken from
 * the XML; callers set it and read it back.
 */
package com.galdetix.director.parser;

import com.galdetix.util.BooleanUtil;

import org.xmlpull.v1.XmlPullParser;

public class RoomStateXMLParser extends ResponseParser
{
  private String   _roomID      = null;

  // FIELDS
  private boolean _isRoomHidden;

  @Override
  public void didEndTag(String elementName, XmlPullParser xmlParser)
  {
    if (elementName.equalsIgnoreCase("RoomHidden"))
    {
      // Uses the text the base class gathered since the matching start tag.
      _isRoomHidden = BooleanUtil.parseBoolean(_currentTextBuilder.toString());
    }
    super.didEndTag(elementName, xmlParser);
  }

  @Override
  public void didStartParsing(XmlPullParser xmlParser)
  {
    // The default is set here so a parser used for a second response does not keep the previous
    // flag.
    super.didStartParsing(xmlParser);

    // Defaults
    _isRoomHidden = false;
  }

  @Override
  public void didStartTag(String elementName, XmlPullParser xmlParser)
  {
    super.didStartTag(elementName, xmlParser);

    if (elementName.equalsIgnoreCase("RoomHidden"))
    {
      // Tell the parser to aggregate all the character values
      setParseCurrentTag(true);
    }
    // in all other cases do not aggregate values
    else
    {
      // Turning gathering off for every other tag keeps the text of other elements out of the
      // RoomHidden value.
      setParseCurrentTag(false);
    }
  }

  public boolean getIsRoomHidden()
  {
    return _isRoomHidden;
  }

  // getter methods

  public String getRoomID()
  {
    return _roomID;
  }

  // setter methods

  public void setRoomID(String id)
  {
    _roomID = id;
  }
}
