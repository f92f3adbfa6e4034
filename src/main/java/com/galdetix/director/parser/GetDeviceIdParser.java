/*
 * Reads a device-id lookup response and stores the intercom, navigator and controller ids it finds
 * on the current project and its intercom agent. didStartParsing fetches the project and agent
 * from the director. didStartTag marks which kind of proxy element is open, and didEndTag parses
 * that element's text as an integer and stores it. A controller id also triggers a bindings
 * request for that controller. didEndParsing then either notifies the request's listener or
 * resends the same request with a broader lookup method, so one lookup can take several round
 * trips.
 */
package com.galdetix.director.parser;

import com.galdetix.director.Director.OnDeviceIdUpdateListener;
import com.galdetix.director.command.CommandFactory;
import com.galdetix.director.command.GetBindingsByDeviceCommand;
import com.galdetix.director.command.GetDeviceIdCommand.DeviceRequestMethod;
import com.galdetix.director.data.DirectorProject;
import com.galdetix.director.device.IntercomAgent;
import com.galdetix.util.Ln;

import org.xmlpull.v1.XmlPullParser;

public class GetDeviceIdParser extends ResponseParser{
    /**
     * Filled from the director in didStartParsing; each use below checks it for null first.
     */
    private DirectorProject _project;
    private IntercomAgent _agent = null;
    /**
     * Each flag is raised in didStartTag for the proxy type just opened and lowered in didEndTag
     * once that proxy's id is read; didEndTag tests them in the order intercom, navigator,
     * controller.
     */
    private boolean _foundIntercomId = false;
    private boolean _foundDeviceId = false;
    private boolean _foundControllerId = false;
    /**
     * _endDeviceIdSearch turns true once a navigator id is stored and is reset at each parse
     * start; _needsDefaultRoomId turns true when a controller id is found, and together they
     * decide in didEndParsing whether the search is over.
     */
    private boolean _endDeviceIdSearch = false;
    private boolean _needsDefaultRoomId = false;
    private DeviceRequestMethod _requestType = DeviceRequestMethod.IP;

    @Override
    public void didEndParsing(XmlPullParser p) {
    	RESPONSE_PARSER_LOGGER.traceS(new StringBuilder("RECEIVED device id: ")
    			.append(_completeXMLParsed.toString())
    			.toString());
    	try{
            DeviceRequestMethod type = (DeviceRequestMethod) _requestCommand.getMetaData("method");
            // The listener is notified in four cases: the navigator id was found and no controller
            // was reported, there is no director to resend through, or the method is missing or
            // already IP, the last fallback. Otherwise the request goes out again.
            if ((_endDeviceIdSearch && !_needsDefaultRoomId) || _director == null || type == null || type == DeviceRequestMethod.IP) {
                Object controllerListener = _requestCommand.getMetaData("listener");
                if (controllerListener != null && controllerListener instanceof OnDeviceIdUpdateListener) {
                    OnDeviceIdUpdateListener listener = (OnDeviceIdUpdateListener) controllerListener;

                    listener.onDeviceIdRetrieved(_director);
                }
            } else {
                // Navigator id not found with this method: fall back from UUID to HOST, otherwise to IP
                RESPONSE_PARSER_LOGGER.debugS("Did not find NavigatorDeviceId by type:  " + type);
                // Example: a UUID request whose response has no uidevice proxy is resent as HOST.
                // If that also fails, or for any other method, it is resent as IP, and an IP
                // response always ends the chain at the listener.
                if (type == DeviceRequestMethod.UUID) {
                    _requestCommand.addMetaData("method", DeviceRequestMethod.HOST);
                } else {
                    _requestCommand.addMetaData("method", DeviceRequestMethod.IP);
                }
                // The same command object is reused, so its listener metadata travels with the
                // retry.
                _director.sendCommand(_requestCommand);
            }
        }catch(Exception e){
            logError(GetDeviceIdParser.class, e);
        }

        super.didEndParsing(p);
    }

    @Override
    public void didEndTag(String name, XmlPullParser p) {

        // Only elements that collected text are handled; an empty proxy element leaves its flag
        // raised until a later proxy end.
        if(_currentTextBuilder.length() > 0){
            String text = _currentTextBuilder.toString();

            if(name.equalsIgnoreCase("proxy")){
                if(_foundIntercomId){
                    // The proxy text must be a decimal integer, or Integer.parseInt throws
                    // NumberFormatException.
                    int deviceId = Integer.parseInt(text);
                    Ln.w(GetDeviceIdParser.class.getSimpleName()
                    		, String.format("Intercom proxy of %d found", deviceId)
                    );
                    if(_project != null) {
                        _project.setIntercomId(deviceId);
                        Ln.w(GetDeviceIdParser.class.getSimpleName()
                        		, new StringBuilder("IntercomDevice id was set to: ")
                        			.append(_project.getIntercomId())
                        			.toString()
                        );
                    }
                    if(_agent != null) {
                        _agent.setIntercomDeviceId(deviceId);
                        if(_director == null || _project == null) {
                            Ln.w(GetDeviceIdParser.class.getSimpleName()
                            		, new StringBuilder("IntercomDevice id on agent was set to: ")
                            			.append(_agent.getIntercomDeviceId())
                            			.toString()
                            );
                        } else {
                            Ln.w(GetDeviceIdParser.class.getSimpleName()
                            		, new StringBuilder("IntercomDevice on agent set to: ")
                            			.append(_project.deviceWithID(_agent.getIntercomDeviceId(), true, _director.getProjectDatabase()))
                            			.toString()
                            );
                        }
                    } else {
                        Ln.w(GetDeviceIdParser.class.getSimpleName()
                        	, "Intercom DeviceId was not set. Agent is null"
                        );
                    }
                    // Lowered here so a later proxy of another type is not read as an intercom id.
                    _foundIntercomId = false;
                }else if(_foundDeviceId){
                    int deviceId = Integer.parseInt(text);
                    Ln.w(GetDeviceIdParser.class.getSimpleName()
                    		, String.format("NavigatorDeviceId of %d found", deviceId)
                    );
                    if(_project != null) {
                        _project.setNavigatorId(deviceId);
                        Ln.w(GetDeviceIdParser.class.getSimpleName()
                        		, new StringBuilder("Navigator device is: ")
                        			.append(_project.getNavigatorDevice())
                        			.toString()
                        );
                    } else {
                        Ln.w(GetDeviceIdParser.class.getSimpleName()
                        	, "NavigatorDeviceId was not set. Project is null");
                    }
                    _foundDeviceId = false;
                    _endDeviceIdSearch = true;
                }else if (_foundControllerId){
                    int controllerId = Integer.parseInt(text);
                    Ln.w(GetDeviceIdParser.class.getSimpleName()
                    		, String.format("ControllerDeviceId of %d found", controllerId));
                    if(_project != null) {
                        _project.setControllerId(controllerId);
                        Ln.w(GetDeviceIdParser.class.getSimpleName()
                        		, new StringBuilder("Controllerdevice is: ")
                        			.append(_project.deviceWithID(controllerId, true, _director.getProjectDatabase()))
                        			.toString()
                        );
                    } else {
                        Ln.w(GetDeviceIdParser.class.getSimpleName()
                        	, "ControllerDeviceId was not set. Project is null"
                        );
                    }

                    _foundControllerId = false;
                    // This keeps didEndParsing from ending the search on the navigator id alone,
                    // unless the method is already IP.
                    _needsDefaultRoomId = true;
                    // Request the controller's bindings, passing the listener on
                    if(_director != null) {
                        // The bindings request uses the controller id as its location and carries
                        // the original request's listener, if any.
                        GetBindingsByDeviceCommand c = CommandFactory.GetBindingsByDeviceProvider.get();
                        c.setLocationID(controllerId);
                        Object listener = _requestCommand.getMetaData("listener");
                        if(listener != null) {
                            c.addMetaData("listener",listener);
                        }
                        _director.sendCommand(c);
                    }
                }
            }
        }

        super.didEndTag(name, p);
    }


    @Override
    public void didStartParsing(XmlPullParser p){
        super.didStartParsing(p);
        // Only this flag is reset per parse, so an earlier response's navigator find cannot end
        // this one's search.
        _endDeviceIdSearch = false;

        if(_director != null)   _project = _director.getProject();
        if(_project != null)    _agent = _project.getIntercomAgent();
    }

    @Override
    public void didStartTag(String name, XmlPullParser p){
        try{
            super.didStartTag(name, p);
            // The type attribute is compared case-insensitively for intercom but case-sensitively
            // for uidevice and controller. A proxy without a type attribute makes
            // getAttributeValue return null, and the exception that follows is caught and logged
            // below.
            if(name.equalsIgnoreCase("proxy")){
                String proxyType = p.getAttributeValue(null, "type");
                if(proxyType.equalsIgnoreCase("intercom")){
                    setParseCurrentTag(true);
                    _foundIntercomId = true;
                }else if(proxyType.equals("uidevice")){
                    setParseCurrentTag(true);
                    _foundDeviceId = true;
                } else if (proxyType.equals("controller")) {
                    setParseCurrentTag(true);
                    _foundControllerId = true;
                }
            }
        }catch(Exception e){
            logError(GetDeviceIdParser.class, e);
        }
    }

    public void setRequestMethod(DeviceRequestMethod v){
        _requestType = v;
    }

}
