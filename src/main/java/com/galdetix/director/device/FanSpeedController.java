/*
 * Drives a fan through the light-device base, with fan speed exposed as intensity. Toggle and
 * speed changes go through sendFanCommand, which sends only while a director is set and connected.
 * getUpdatedInfo sends GET_SETUP and GET_STATE requests, and both responses, along with variable
 * updates passed to onDataToUI, are fed into one shared FanParser. That parser stores
 * current_speed in mIntensity and preset_speed in mPreset. When a document has been parsed, it
 * notifies the update listener and then the current room.
 */
package com.galdetix.director.device;

import com.galdetix.director.command.DeviceCommand;
import com.galdetix.director.data.DirectorRoom;
import com.galdetix.director.data.Project;
import com.galdetix.director.data.Variable;
import com.galdetix.director.parser.ResponseParser;
import com.galdetix.util.Ln;
import com.galdetix.util.StringUtil;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class FanSpeedController extends LightBase
{
	private static final String TAG = "FanSpeedController";

	@Override
	public String getDefaultCreateXML()
	{
		return null;
	}

	@Override
	public DeviceType getDeviceType() 
	{
		return DeviceType.fanDeviceType;
	}
	
	/**
	 * Switching and toggling do the same thing here: both send TOGGLE.
	 */
	@Override
	public boolean switchLight()
	{
		return toggleLight();
	}
	
	@Override
	public boolean toggleLight()
	{
	    return sendFanCommand("TOGGLE");
	}
	
	/**
	 * Returns the cached speed last parsed from a current_speed tag; it sends no request.
	 */
	@Override
	public int getIntensity()
	{
		return mIntensity;
	}

	
	/**
	 * The listener is called first and then the current room's lights. An exception from either is
	 * logged and swallowed, so finishing a parse never throws to its caller.
	 */
	private void notifyUpdate()
	{
		try
		{
			if(_onUpdateListener != null)
			{
				_onUpdateListener.onDeviceUpdated(this);
			}
			if(_director != null)
			{
				Project p = (Project)_director.getProject();
				if(p != null)
				{
					DirectorRoom room = (DirectorRoom)p.getCurrentRoom();
					if(room != null)
					{
						room.onRoomLightsChanged();
					}
				}
			}
		}
		catch (Exception e)
		{
			Ln.e(TAG, e);
		}
	}
	
	/**
	 * The commands and the parser are created once per controller and reused, and both commands
	 * return the same parser, so setup and state responses write into the same fields.
	 */
	private FanSetupCommand mFanSetupCommand = new FanSetupCommand();
	private FanStateCommand mFanStateCommand = new FanStateCommand();
	private FanParser mFanParser = new FanParser();

	
	/**
	 * Returns false without sending when there is no director or it is disconnected. An exception
	 * thrown by sendCommand is logged and also reported as false.
	 */
	private boolean sendFanCommand(String cmd)
	{
		if (_director != null && _director.isConnected())
		{
		 try 
		 { 
			 return sendCommand(cmd, true, false); 
		 } 
		 catch (Exception e) 
		 { 
			 Ln.e(TAG, e); 
		 }
		}
		return false;
	}
	
	/**
	 * Same connection check and error handling as the single-argument form, with an XML parameter
	 * block passed along.
	 */
	private boolean sendFanCommand(String cmd, String param)
	{
		if (_director != null && _director.isConnected())
		{
		 try 
		 { 
			 return sendCommand(cmd, true, false, param); 
		 } 
		 catch (Exception e) 
		 { 
			 Ln.e(TAG, e); 
		 }
		}
		return false;
	}
	
	/**
	 * Builds one INTEGER parameter named SPEED; for example, 3 becomes <static>3</static>. The
	 * value is not range-checked, and the device is marked changed only when the send reports
	 * success.
	 */
	@Override
	public boolean changeIntensity(int newIntensity)
	{
		if(_director == null) { return false; }

		String param = "<param>" +
		"<name>SPEED</name>" + 
		"<value type=\"INTEGER\">" +
		"<static>" + newIntensity + "</static>" + 
		"</value></param>";

		try 
    	{
			boolean success = sendFanCommand("SET_SPEED", param);
			if(success)
			{
				setChanged(true);
			}
			return success;
		}
		catch(Exception ex)
		{
			Ln.e(TAG, ex);
		}
		return false;
	}
	
	/**
	 * The setup and state requests share one try block with the superclass update, so an exception
	 * there skips both requests.
	 */
	@Override
	public void getUpdatedInfo()
	{
		try {
			super.getUpdatedInfo();
			if(_director != null){
				_director.sendCommand(mFanSetupCommand);
				_director.sendCommand(mFanStateCommand);
			}
		} catch(Exception ex){
			Ln.e(TAG, ex);
		}
	}
	
	/**
	 * The variable's value is passed through StringUtil.encodeAttributeValues and then through the
	 * shared parser. Parse errors are logged, and intValChanged is not used.
	 */
	@Override
	public void onDataToUI(Variable var, boolean intValChanged)
	{
		try 
		{
			XmlPullParser xpp = XmlPullParserFactory.newInstance().newPullParser();
			xpp.setInput(new StringReader(StringUtil.encodeAttributeValues(var.getValue())));
			try 
			{
				mFanParser.parse(xpp);
			} 
			catch (IOException e) 
			{
				Ln.e(TAG, e);
			}
		} 
		catch (XmlPullParserException e) 
		{
			Ln.e(TAG, e);
		}
	}
	
	/**
	 * The protocol id is fetched only while it is still -1, so it is not fetched again once it is
	 * known.
	 */
	@Override
	public void onFinishedLoadingCapabilities() 
	{
		super.onFinishedLoadingCapabilities();
		if(_protocolDeviceId == -1)
		{
			retrieveProtocolId();
		}
	}
	
	/**
	 * Base for the fan requests: each one expects a response and routes it to mFanParser.
	 */
	private abstract class FanCommand extends DeviceCommand
	{
		@Override
		public ResponseParser getParser()
		{
			return mFanParser;
		}
		
		@Override
		public boolean requiresResponse()
		{
			return true;
		}
		
		@Override
		public int getResponseType() {
			return 12;
		}
	}
	
	/**
	 * Wraps GET_SETUP, with empty params, in a SendToDevice envelope that carries the sequence
	 * number and this device's id.
	 */
	private class FanSetupCommand extends FanCommand
	{
		@Override
		public String getCommandString(long seqNum)
		{
			return "<c4soap name=\"SendToDevice\" async=\"0\" seq=\"" + seqNum + "\"><param name=\"iddevice\" type=\"number\">"
					+ getId() + "</param><param name=\"data\" type=\"string\"><devicecommand><command>GET_SETUP</command><params></params></devicecommand></param></c4soap>";
		}
	}
	
	/**
	 * The same envelope as the setup request, but with the GET_STATE command.
	 */
	private class FanStateCommand extends FanCommand
	{
		@Override
		public String getCommandString(long seqNum)
		{
			return "<c4soap name=\"SendToDevice\" async=\"0\" seq=\"" + seqNum + "\"><param name=\"iddevice\" type=\"number\">"
					+ getId() + "</param><param name=\"data\" type=\"string\"><devicecommand><command>GET_STATE</command><params></params></devicecommand></param></c4soap>";
		}
	}
	
	/**
	 * Constant names must match the XML tag names exactly, because didEndTag looks them up with
	 * case-sensitive valueOf. Only current_speed and preset_speed change any state.
	 */
	enum fanParseTag
	{
		speeds_count,
		speed_names,
		can_reverse,
		can_set_preset,
		preset_speed,
		fan_setup,
		fan_state,
		current_speed,
		is_reversed,
		c4soap
	}
	
	private class FanParser extends ResponseParser
	{
		/**
		 * Runs once per parsed document, so each response produces a single update notification.
		 */
		@Override
		public void didEndParsing(XmlPullParser xpp) 
		{
			super.didEndParsing(xpp);

			FanSpeedController.this.notifyUpdate();
		}

		/**
		 * Asks the base parser to collect text for every tag, including ones that are later
		 * ignored.
		 */
		@Override
		public void didStartTag(String tagName, XmlPullParser xpp)
		{
			setParseCurrentTag(true);
		}
		
		/**
		 * Tags with no text are skipped. For example, <current_speed>2</current_speed> sets
		 * mIntensity to 2. Non-numeric text, or a tag missing from fanParseTag, throws inside the
		 * try; the exception is logged and the previous value is kept.
		 */
		@Override
		public void didEndTag(String tagName, XmlPullParser xpp)
		{
			String parsedText = _currentTextBuilder.toString();
			if (parsedText.length() > 0) 
			{
				parsedText = _currentTextBuilder.toString();
				try 
				{
					switch(fanParseTag.valueOf(tagName))
					{
					case current_speed:
						mIntensity = Integer.parseInt(parsedText);
						break;
					case preset_speed:
						mPreset = Integer.parseInt(parsedText);
						break;
					}
				}
				catch (Exception e) 
				{
					Ln.e(TAG, e);
				}
			}
		}
	}
	
}
