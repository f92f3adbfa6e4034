/*
 * Builds the current project's intercom device list from a device list response, feeding each
 * device to the project's intercom agent. didStartParsing looks up the project and its agent, and
 * opening device_list clears the agent's list. Closing a deviceId element fetches the project's
 * device with that id, or makes a new one, and registers it with the agent. The property elements
 * that close afterwards are written into that same device through _currentIntercom. Closing an
 * exdevice element marks the device as external, and once parsing ends with a non-empty response
 * the raw XML is traced and the agent is told the list is complete.
 */
package com.galdetix.director.parser;

import android.util.Log;

import intercom.logging.IntercomLogFormat;

import com.galdetix.director.Director;
import com.galdetix.director.data.DirectorProject;
import com.galdetix.director.device.IntercomAgent;
import com.galdetix.director.device.IntercomDevice;
import com.google.inject.Inject;
import com.google.inject.Provider;

import org.xmlpull.v1.XmlPullParser;

public class IntercomParser extends ResponseParser
{
	/**
	 * Log tag for the debug message written when parsing starts.
	 */
	protected static final String TAG = "IntercomParser";
    /**
     * Stays null when there is no director or project; then didEndTag skips every field assignment
     * and didEndParsing sends no completion notice.
     */
    private IntercomAgent _agent = null;

    //IntercomParser.tagProtocolId
    protected static final String tagProtocolId = "protocolId";
    //IntercomParser.tagExcludeFromNav
    protected static final String tagExcludeFromNav = "excludeFromNav";
    //IntercomParser.tagHasCamera
    protected static final String tagHasCamera = "hasCamera";
    //IntercomParser.tagHasDisplay
    protected static final String tagHasDisplay = "hasDisplay";
	//IntercomParser.tagHasButtons
    protected static final String tagHasButtons = "hasButtons";
    //IntercomParser.tagUseMicrophone
    protected static final String tagUseMicrophone = "useMicrophone";
    //IntercomParser.tagUseSpeaker
    protected static final String tagUseSpeaker = "useSpeaker";
    //IntercomParser.tagUseRinger
    protected static final String tagUseRinger = "useRinger";
    //IntercomParser.tagIsDoorstation
    protected static final String tagIsDoorstation = "isDoorStation";
    //IntercomParser.tagIsMobileUser
    protected static final String tagIsMobileUser = "isMobileUser";
    //IntercomParser.tagCanSetAEC
    protected static final String tagCanSetAEC = "canSetAEC";
    //IntercomParser.tagHasHiDef
    protected static final String tagHasHiDef = "hasHighDefinition";
    //IntercomParser.tagHasDialPad
    protected static final String tagHasDialPad = "hasDialPadUI";
    //IntercomParser.tagHasMcastEmedia
    protected static final String tagHasMcastEmedia = "hasMcastEmedia";
    //IntercomParser.tagDriverArchType
    protected static final String tagDriverArchType = "driverArchType";
    //IntercomParser.tagUseAtlCamera
    protected static final String tagUseAtlCamera = "useAltCamera";
    //IntercomParser.tagAltCameraName
    protected static final String tagAltCameraName = "altCameraName";
    //IntercomParser.tagAltCameraDevId
    protected static final String tagAltCameraDevId = "altCameraDevId";
    //IntercomParser.tagAltCameraProxyId
    protected static final String tagAltCameraProxyId = "altCameraProxyId";
    //IntercomParser.tagDisplayName
    protected static final String tagDisplayName = "displayName";
    //IntercomParser.tagCallerId
    protected static final String tagCallerId = "callerId";
    //IntercomParser.tagSipUserName
    protected static final String tagSipUserName = "sipUserName";
    //IntercomParser.tagSipAOR
    protected static final String tagSipAOR = "sipAOR";
    //IntercomParser.tagDeviceId
    protected static final String tagDeviceId = "deviceId";
    //IntercomParser.tagExDeviceList
    protected static final String tagExDeviceList = "exdevice_list";
    //IntercomParser.tagDeviceProps
    protected static final String tagDeviceProps = "device_props";
    //IntercomParser.tagExDevice
    protected static final String tagExDevice = "exdevice";
    //IntercomParser.tagDeviceList
    protected static final String tagDeviceList = "device_list";
    
    /**
     * Device that property elements are written to; it only changes when a deviceId element
     * closes, so each device's deviceId element must close before its property elements.
     */
    IntercomDevice _currentIntercom;
    
    /**
     * Filled by Guice field injection when an injector creates or injects this parser.
     */
    @Inject
    private Provider<Director> _directorProvider;
    /**
     * Taken from the director at each parse start; if _director is null it keeps the project from
     * an earlier parse.
     */
    private DirectorProject _project;

    public IntercomParser()
    {
    }

    @Override
    public void didEndParsing(XmlPullParser xpp)
    {
    	super.didEndParsing(xpp);
    	// An empty response neither logs the XML nor tells the agent the list is finished.
    	if( _completeXMLParsed != null && _completeXMLParsed.length() > 0 ) 
    	{
                RESPONSE_PARSER_LOGGER.traceS(IntercomLogFormat.newBuilder("RECEIVED DEVICE_LIST: ").append(_completeXMLParsed.toString()).toString());
            if(_agent != null)
            	_agent.finishedAddingIntercomDevices();
    	}
    }
    
    @Override
    public void didEndTag(String name, XmlPullParser xpp)
    {    	
    	if( _agent != null )
    	{
    		// An element with no captured text yields the empty string; Boolean.parseBoolean turns
    		// that into false, while Integer.parseInt throws NumberFormatException out of this
    		// method.
    		String value = "";
    		if ( _currentTextBuilder.length() > 0 ) 
    			value = _currentTextBuilder.toString();
    		if( name.equalsIgnoreCase( tagExDevice ) )
    		{
    			// exdevice closes after its child elements, so isDoorStation has already been read
    			// here; a door station therefore gets buttons even if its hasButtons element said
    			// false.
    			_currentIntercom.setIsExternal(true);
    			_currentIntercom.setExDirector(_director);
                // all doorstations have buttons
                if( _currentIntercom.getIsDoorStation() )
                	_currentIntercom.setHasButtons( true );
    		}
    		else if( name.equalsIgnoreCase( tagDeviceId ) )
    		{
    			int devId = Integer.parseInt(value);
    	        // Reuses the device the project already knows for this id, falling back to a fresh
    	        // IntercomDevice when there is no project or no match; the device is handed to the
    	        // agent as soon as its id is known, before any of its property elements are read.
    	        _currentIntercom = ((_project != null)? (IntercomDevice)_project.deviceWithID(devId, true, _director.getProjectDatabase() ) : null);
    	        if( _currentIntercom == null )
    	        	_currentIntercom = new IntercomDevice();
    			// The id is set even on a device found by that id, so a newly made device also
    			// carries it.
    			_currentIntercom.setId(devId);
    			_currentIntercom.getDeviceProperties();
    			_currentIntercom.getDeviceState();
    	        _agent.addIntercom(_currentIntercom);
    		}
    		else if( name.equalsIgnoreCase( tagDeviceId ) )
			{
    			_currentIntercom.setProxyDeviceId(Integer.parseInt(value));
			}
			else if ( name.equalsIgnoreCase(tagExcludeFromNav) )
			{
				// Boolean.parseBoolean is true only for true in any letter case, so a value such
				// as 1 or yes sets false.
				_currentIntercom.setExcludeFromNav(Boolean.parseBoolean(value));
			}
			else if ( name.equalsIgnoreCase(tagProtocolId) )
			{
				_currentIntercom.setProtocolDeviceId(Integer.parseInt(value));
			}
			else if ( name.equalsIgnoreCase(tagHasCamera) )
			{
				_currentIntercom.setHasCamera(Boolean.parseBoolean(value));
			}
			else if ( name.equalsIgnoreCase(tagHasDisplay) )
			{
				_currentIntercom.setHasDisplay(Boolean.parseBoolean(value));
			}
			else if ( name.equalsIgnoreCase(tagHasButtons) )
			{
				_currentIntercom.setHasButtons(Boolean.parseBoolean(value));
			}
			else if ( name.equalsIgnoreCase(tagUseMicrophone) )
			{
				_currentIntercom.setUseMicrophone(Boolean.parseBoolean(value));
			}
			else if ( name.equalsIgnoreCase(tagUseSpeaker) )
			{
				_currentIntercom.setUseSpeaker(Boolean.parseBoolean(value));
			}
			else if ( name.equalsIgnoreCase(tagUseRinger) )
			{
				_currentIntercom.setUseRinger(Boolean.parseBoolean(value));
			}
			else if ( name.equalsIgnoreCase(tagIsDoorstation) )
			{
				_currentIntercom.setIsDoorStation(Boolean.parseBoolean(value));
			}
			else if ( name.equalsIgnoreCase(tagIsMobileUser) )
			{
				_currentIntercom.setIsMobileUser(Boolean.parseBoolean(value));
			}
			else if ( name.equalsIgnoreCase(tagCanSetAEC) )
			{
				_currentIntercom.setCanSetAEC(Boolean.parseBoolean(value));
			}
			else if ( name.equalsIgnoreCase(tagHasHiDef) )
			{
				_currentIntercom.setHasHighDefVideo(Boolean.parseBoolean(value));
			}
			else if ( name.equalsIgnoreCase(tagHasDialPad) )
			{
				_currentIntercom.setHasDialPadUI(Boolean.parseBoolean(value));
			}
			else if ( name.equalsIgnoreCase(tagHasMcastEmedia) )
			{
				_currentIntercom.setHasMcastEmedia(Boolean.parseBoolean(value));
			}
			else if ( name.equalsIgnoreCase(tagDriverArchType) )
			{
				// driverArchType, altCameraDevId and altCameraProxyId are parsed as decimal
				// integers, so a non-numeric value throws.
				_currentIntercom.setDriverArchType(Integer.parseInt(value));
			}
			else if ( name.equalsIgnoreCase(tagUseAtlCamera) )
			{
				_currentIntercom.setUseAlternateCamera(Boolean.parseBoolean(value));
			}
			else if ( name.equalsIgnoreCase(tagAltCameraName) )
			{
				_currentIntercom.setAlternateCameraName(value);
			}
			else if ( name.equalsIgnoreCase(tagAltCameraDevId) )
			{
				_currentIntercom.setAlternateCameraDeviceId(Integer.parseInt(value));
			}
			else if ( name.equalsIgnoreCase(tagAltCameraProxyId) )
			{
				_currentIntercom.setAlternateCameraProxyId(Integer.parseInt(value));
				// Supplying an alternate camera proxy id also switches video sending on.
				_currentIntercom.setSendVideo(true);
			}
			else if ( name.equalsIgnoreCase(tagDisplayName) )
			{
				_currentIntercom.setDisplayName(value);
			}
			else if ( name.equalsIgnoreCase(tagCallerId) )
			{
				// callerId writes the display name too, so whichever of displayName and callerId
				// closes later wins.
				_currentIntercom.setDisplayName(value);
			}
			else if ( name.equalsIgnoreCase(tagSipUserName) )
			{
				_currentIntercom.setSipUserName(value);
			}
			else if ( name.equalsIgnoreCase(tagSipAOR) )
			{
				_currentIntercom.setSipAOR(value);
			}
    	}
    	
        super.didEndTag(name, xpp);
    }

    @Override
    public void didStartParsing(XmlPullParser xpp)
    {
    	Log.d(TAG, "didStartParsing");
        super.didStartParsing(xpp);
        // The project and agent are resolved once per parse, after the base setup, and reused by
        // every tag callback that follows.
        if( _director != null )
        {
            _project = _director.getProject();
        }
        if( _project != null )
        {
        	_agent = _project.getIntercomAgent();
        }
    }
    
    @Override
    public void didStartTag(String name, XmlPullParser xpp)
    {
    	super.didStartTag(name, xpp);
        if ( name.equalsIgnoreCase(tagDeviceList) )
        {
        	// Opening device_list empties the agent's list, so the devices of this response are
        	// added to a cleared list.
        	if( _agent != null )
        		_agent.clearIntercomList();
        	setParseCurrentTag(true);
        }
    	else if( name.equalsIgnoreCase(tagExDeviceList) )
    	{
        	setParseCurrentTag(true);
    	}
		else if ( name.equalsIgnoreCase(tagDeviceProps) )
		{
    		setParseCurrentTag(true);
		}
		else if ( name.equalsIgnoreCase(tagDeviceId) ||
				  name.equalsIgnoreCase(tagExDevice) ||
				  name.equalsIgnoreCase(tagExcludeFromNav) ||
				  name.equalsIgnoreCase(tagProtocolId) ||
				  name.equalsIgnoreCase(tagHasCamera) ||
				  name.equalsIgnoreCase(tagHasDisplay) ||
				  name.equalsIgnoreCase(tagHasButtons) ||
				  name.equalsIgnoreCase(tagUseMicrophone) ||
				  name.equalsIgnoreCase(tagUseSpeaker) ||
				  name.equalsIgnoreCase(tagUseRinger) ||
				  name.equalsIgnoreCase(tagIsDoorstation) ||
				  name.equalsIgnoreCase(tagIsMobileUser) ||
				  name.equalsIgnoreCase(tagCanSetAEC) ||
				  name.equalsIgnoreCase(tagHasHiDef) ||
				  name.equalsIgnoreCase(tagHasDialPad) ||
				  name.equalsIgnoreCase(tagHasMcastEmedia) ||
				  name.equalsIgnoreCase(tagDriverArchType) ||
				  name.equalsIgnoreCase(tagDisplayName) ||
				  name.equalsIgnoreCase(tagCallerId) ||
				  name.equalsIgnoreCase("sipUserName") || 
				  name.equalsIgnoreCase(tagUseAtlCamera) ||
				  name.equalsIgnoreCase(tagAltCameraName) ||
				  name.equalsIgnoreCase(tagAltCameraDevId) ||
				  name.equalsIgnoreCase(tagAltCameraProxyId) ||
				  name.equalsIgnoreCase(tagSipAOR))
        {
			// Only the container and property elements named in these branches turn on text
			// capture here; the literal sipUserName matches tagSipUserName.
			setParseCurrentTag(true);
        }
    }

}
