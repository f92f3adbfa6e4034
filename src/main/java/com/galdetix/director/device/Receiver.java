/*
 * Models a receiver device that learns its surround sound modes from a "Full Capabilities"
 * capability string and can switch to one of them. When that capability arrives, addCapability
 * runs an XML pull parser over the value through a CapabilitiesParser. The parser's start, text
 * and end callbacks build one SurroundSoundMode per surround_mode element and hand each to
 * addSurroundSoundMode. Modes are kept in a lazily created HashIndex keyed by id, which the
 * getters read by id or by position. activateSurroundSoundMode sends the chosen id back as a
 * SET_SURROUND_MODE command, and errors are logged rather than thrown.
 */
package com.galdetix.director.device;

import com.galdetix.director.data.HashIndex;
import com.galdetix.util.IntegerUtil;
import com.galdetix.util.Ln;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class Receiver extends DirectorDevice
{
   /**
    * Holds one mode: the numeric id that activateSurroundSoundMode sends and a display name, both
    * filled by CapabilitiesParser from the child id and name elements.
    */
   public class SurroundSoundMode
   {
      public int id;
      public String name;
   }

   // CLASS METHODS

   public boolean activateSurroundSoundMode(SurroundSoundMode inMode)
   {
      if (inMode == null)
      {
         return false;
      }

      try
      {
         // The mode id is embedded as a static INT value in the param XML, and the two flags are
         // passed to sendCommand unchanged; any exception is logged and the method returns false.
         return this.sendCommand("SET_SURROUND_MODE", true, false, "<param><name>SURROUND_MODE</name><value  type=\"INT\"><static>" + inMode.id + "</static></value></param>");
      }
      catch (Exception e)
      {
         Ln.e(e);
      }

      return false;
   }

   @Override
   public void addCapability(String inName, String inValue)
   {
      // The base class stores every capability first, and only the "Full Capabilities" entry is
      // parsed further, so a parse failure is logged but the stored capability stays.
      super.addCapability(inName, inValue);

      try
      {
         if (inName.equals("Full Capabilities"))
         {
            CapabilitiesParser parser = new CapabilitiesParser();

            // A new factory and pull parser are made on each call, so no parser state carries over
            // between capability updates.
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser xpp = factory.newPullParser();

            xpp.setInput(new StringReader(inValue));

            parser.parse(xpp);
         }
      }
      catch (Exception e)
      {
         Ln.e(e);
      }
   }

   public void addSurroundSoundMode(SurroundSoundMode inMode)
   {
      if (inMode == null)
      {
         return;
      }

      try
      {
         // Locking on the receiver makes the null check, creation and put one step, so two
         // concurrent adds cannot each create a separate index.
         synchronized (this)
         {
            if (_surroundSoundModes == null)
            {
               _surroundSoundModes = new HashIndex<Integer, SurroundSoundMode>();
            }

            // Keyed by id; a mode whose XML had no id element keeps the int default of 0 and is
            // stored under key 0.
            _surroundSoundModes.put(inMode.id, inMode);
         }
      }
      catch (Exception e)
      {
         Ln.e(e);
      }
   }

   // OVERRIDDEN PROPERTIES
   @Override
   public DeviceType getDeviceType()
   {
      return DeviceType.receiverDeviceType;
   }

   /**
    * Returns 0 until the first mode is added, so callers can loop getSurroundSoundModeAt from 0 to
    * this count without checking for null.
    */
   public int getNumSurroundSoundModes()
   {
      if (_surroundSoundModes != null)
      {
         return _surroundSoundModes.size();
      }

      return 0;
   }

   public SurroundSoundMode getSurroundSoundMode(int inId)
   {
      if (_surroundSoundModes != null)
      {
         return _surroundSoundModes.get(inId);
      }

      return null;
   }

   /**
    * Position-based lookup for listing modes in order; returns null while no modes have been
    * parsed.
    */
   public SurroundSoundMode getSurroundSoundModeAt(int inIndex)
   {
      if (_surroundSoundModes != null)
      {
         return _surroundSoundModes.elementAt(inIndex);
      }

      return null;
   }

   private HashIndex<Integer, SurroundSoundMode> _surroundSoundModes;

   @Override
   public String getDefaultDisplayIconName()
   {
      return "listen_btnico_receiver";
   }

   /**
    * Event-driven parser: parse walks the pull events and dispatches them to the did* callbacks,
    * text is buffered in _currentTextBuilder from a start tag until the next end tag, and end tags
    * consume that buffer.
    */
   protected class CapabilitiesParser
   {
      protected boolean _parseCurrentTagText;
      protected StringBuilder _currentTextBuilder;

      // PRIVATE PROPERTIES
      private boolean _isParsingSurroundModes;
      /**
       * Non-null only between a surround_mode start tag and its end tag; id and name end tags
       * outside that span are ignored.
       */
      private SurroundSoundMode _currentSurroundMode;

      // CLASS METHODS
      public void didEndParsing(XmlPullParser inParser)
      {
         // Override to handle the completion of entire XMl Documents
      }

      public void didEndTag(String inTag, XmlPullParser inParser)
      {
         try
         {
            // For <surround_mode><id>3</id><name>Stereo</name></surround_mode>, the id end tag
            // sets id 3 from the buffer, the name end tag sets "Stereo", and the surround_mode end
            // tag stores the finished mode and clears it.
            if (inTag.equalsIgnoreCase("surround_modes"))
            {
               _isParsingSurroundModes = false;
            }
            else if (inTag.equalsIgnoreCase("surround_mode"))
            {
               if (_currentSurroundMode != null)
               {
                  Receiver.this.addSurroundSoundMode(_currentSurroundMode);
                  _currentSurroundMode = null;
               }
            }
            else if (inTag.equalsIgnoreCase("id"))
            {
               if (_currentSurroundMode != null && _currentTextBuilder != null)
               {
                  _currentSurroundMode.id = IntegerUtil.parseInt(_currentTextBuilder.toString());
               }
            }
            else if (inTag.equalsIgnoreCase("name"))
            {
               if (_currentSurroundMode != null && _currentTextBuilder != null)
               {
                  _currentSurroundMode.name = _currentTextBuilder.toString();
               }
            }

            // Always reset the currentTextBuilder
            _currentTextBuilder.setLength(0);
         }
         catch (Exception e)
         {
            Ln.e(e);
         }

      }

      public void didFindText(XmlPullParser inParser)
      {
         try
         {
            // Text is collected only after a start tag has enabled it; parse and didStartParsing
            // turn the flag off, so text before the first tag is dropped.
            if (_parseCurrentTagText)
            {
               String text = inParser.getText();
               _currentTextBuilder.append(text);

            }
         }
         catch (Exception e)
         {
            Ln.e(e);
         }
      }

      public void didStartParsing(XmlPullParser inParser)
      {
         try
         {
            if (_currentTextBuilder == null)
            {
               _currentTextBuilder = new StringBuilder("");
            }
            else
            {
               _currentTextBuilder.setLength(0);
            }

            _parseCurrentTagText = false;
         }
         catch (Exception e)
         {
            Ln.e(e);
         }
      }

      public void didStartTag(String inTag, XmlPullParser inParser)
      {
         try
         {
            if (inTag.equalsIgnoreCase("surround_modes"))
            {
               _isParsingSurroundModes = true;
            }
            else if (inTag.equalsIgnoreCase("surround_mode"))
            {
               _currentSurroundMode = new SurroundSoundMode();
            }

            // Each start tag turns collection on and clears the buffer, so a parent's text before
            // a child tag is discarded and only the innermost element's text reaches its end tag.
            setParseCurrentTag(true);
         }
         catch (Exception e)
         {
            Ln.e(e);
         }
      }

      /**
       * The loop ends at END_DOCUMENT or right after the closing c4soap tag, and didEndParsing
       * runs in both cases; XmlPullParserException is logged here, while IOException goes to the
       * caller.
       */
      public void parse(XmlPullParser inParser) throws IOException
      {
         try
         {
            if (_currentTextBuilder == null)
            {
               _currentTextBuilder = new StringBuilder("");
            }

            _parseCurrentTagText = false;

            // Notify we are starting parsing
            this.didStartParsing(inParser);

            // Begins with the parser's current event, so the START_DOCUMENT event is seen before
            // the first call to next.
            int eventType = inParser.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT)
            {
               if (eventType == XmlPullParser.START_TAG)
               {
                  this.didStartTag(inParser.getName(), inParser);
               }
               else if (eventType == XmlPullParser.END_TAG)
               {
                  String tagName = inParser.getName();

                  this.didEndTag(tagName, inParser);

                  if (tagName.equalsIgnoreCase("c4soap"))
                  {
                     break;
                  }
               }
               else if (eventType == XmlPullParser.TEXT)
               {
                  this.didFindText(inParser);
               }

               eventType = inParser.next();
            }

            this.didEndParsing(inParser);
         }
         catch (XmlPullParserException e)
         {
            Ln.e(e);
         }
      }

      /**
       * Also clears the buffer, which therefore has to exist before this is called; parse creates
       * it first.
       */
      protected void setParseCurrentTag(boolean inParse)
      {
         _parseCurrentTagText = inParse;
         _currentTextBuilder.setLength(0);
      }
   }
}
