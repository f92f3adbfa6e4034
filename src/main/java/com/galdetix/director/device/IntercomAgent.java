/*
 * Keeps the client-side list of intercom devices and intercom groups for one intercom controller,
 * and talks to that controller through SendToDevice commands sent via _director. Setting the
 * intercom device id, directly or from setId, registers for events and calls getUpdatedInfo, which
 * requests the normal and extended device lists, the group list and the manual answer timeout.
 * Group replies are read by the inner GroupListParser and GroupDeviceListParser. Both fill
 * _intercomGroupList by resolving deviceIds against devices already in the device list (added
 * through addIntercom), so devices must be known before the groups that reference them are parsed.
 * Group edits are sent as XML parameter strings and return sendCommand's result, and listeners
 * hear about devices, groups, group members and single-device updates through the two listener
 * interfaces.
 */
package com.galdetix.director.device;

import android.text.TextUtils;

import com.galdetix.director.Control4;
import com.galdetix.director.Director;
import com.galdetix.director.command.Command;
import com.galdetix.director.command.CommandFactory;
import com.galdetix.director.command.IntercomDeviceListCommand;
import com.galdetix.director.command.SendToDeviceCommand;
import com.galdetix.director.data.DirectorProject;
import com.galdetix.director.data.Location;
import com.galdetix.director.data.Project;
import com.galdetix.director.data.Variable;
import com.galdetix.director.parser.ResponseParser;
import com.galdetix.util.Ln;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class IntercomAgent extends DirectorDevice implements Device.OnDeviceUpdateListener
{
    public final static String TAG = "IntercomAgent";
    
    /**
     * Notified by finishedAddingIntercomDevices, by both group parsers when they finish, and by
     * onDeviceUpdated.
     */
    private List<IntercomAgentListener> _listeners = new ArrayList<IntercomAgentListener>();
    /**
     * Only told the device count, from finishedAddingIntercomDevices.
     */
    private List<IntercomDevicesAddedListener> _devicesAddedListener = new ArrayList<IntercomDevicesAddedListener>();
    private List<IntercomDevice> _intercomDeviceList = new ArrayList<IntercomDevice>();
    /**
     * Guarded by synchronizing on the list itself, because the parsers rebuild it while the
     * getters read it.
     */
    private List<IntercomGroup> _intercomGroupList = new ArrayList<IntercomGroup>();
    private int _manualWaitTimeout = 40; //Default timeout that can be overridden with the callGetManualAnswerTimeout
    /**
     * Id of the intercom sub-device that the list and group queries are addressed to. It stays 0
     * until setIntercomDeviceId runs, and setId only fills it while it is still not positive.
     */
    private int intercomDeviceId;
    
    /**
     * Keys looked for in onDataToUI; seeing either one triggers a fresh request for both device
     * lists.
     */
    public static final String INTERCOM_DEVICE_CHANGED_TAG =    "IntercomDeviceChanged";
    public static final String EXTERNAL_DEVICE_CHANGED_TAG =    "ExternalDeviceChanged";
    
    /**
     * Callbacks for the results of the various queries; the group callbacks run from inside the
     * response parsers.
     */
    public static interface IntercomAgentListener
    {
        void            receivedDevices(IntercomAgent intercomAgent);
        void            receivedGroups(IntercomAgent intercomAgent);
        void            receivedIntercomListForGroup(IntercomGroup intercomGroup);
        public void     intercomUpdated(IntercomDevice device);
    }
    
    public static interface IntercomDevicesAddedListener
    {
        void            onIntercomsFound(int nIntercoms);
    }
    
    /**
     * Returns a new list, so callers may change it without touching the agent's list. Null entries
     * and devices flagged getExcludeFromNav are dropped; getCompleteIntercomList keeps the flagged
     * ones.
     */
    public List<IntercomDevice> getIntercomList()
    {
        List<IntercomDevice> returnList = new ArrayList<IntercomDevice>();
        for(IntercomDevice device: _intercomDeviceList) {
            if( device != null && !device.getExcludeFromNav() ) {
                returnList.add( device );
            }
        }
        return returnList;
    }
    
    public List<IntercomDevice> getCompleteIntercomList()
    {
        List<IntercomDevice> returnList = new ArrayList<IntercomDevice>();
        for(IntercomDevice device: _intercomDeviceList) {
         if( device != null) {
             returnList.add( device );
         }
     }
     return returnList;
    }

    /**
     * If devices are already known, finishedAddingIntercomDevices runs at once so a late
     * subscriber still gets a count. That call notifies every registered listener of both kinds,
     * not only the new one.
     */
    public void addIntercomDeviceListener(IntercomDevicesAddedListener listener) {
        this._devicesAddedListener.add(listener);
        if ( this._intercomDeviceList.size() != 0 ) {
            finishedAddingIntercomDevices();
        }
    }
    public void removeIntercomAgentListener(IntercomAgentListener listener)
    {
    	this._listeners.remove(listener);
    }
    public void addIntercomAgentListener(IntercomAgentListener listener)
    {
        this._listeners.add(listener);
    }
    
    /**
     * The contains check keeps the list free of duplicates, but the update listener and event
     * registration are still run on every call, even for a device already in the list.
     */
    public void addIntercom(IntercomDevice intercom)
    {
        if (!this._intercomDeviceList.contains(intercom))
        {
            this._intercomDeviceList.add(intercom);
        }
        intercom.addOnUpdateListener(this);
        intercom.registerForEvents();
    }

    public int getIntercomDeviceId() {
        return intercomDeviceId;
    }

    /**
     * Besides storing the id, this registers for events and starts a full refresh, so each call
     * sends four requests.
     */
    public void setIntercomDeviceId(int intercomDeviceId) {
        this.intercomDeviceId = intercomDeviceId;
        registerForEvents();
        getUpdatedInfo();
    }

    /**
     * The device lists are requested before the group list because the group parser only attaches
     * deviceIds that match devices already in _intercomDeviceList; devices unknown at that point
     * are left out of the group.
     */
    @Override
    public void getUpdatedInfo()
    {
        this.callGetDeviceList();
        callGetDeviceListEx();
        callGetGroupList();
        callGetManualAnswerTimeout();
    }
    
    public void callGetDeviceList()
    {
        try
        {
            // GET_DEVICE_LIST and GET_EXDEVICE_LIST are sent the same way and differ only in the
            // command string. Their responses are handled by the command object from the factory,
            // not by this class. Any exception is logged and swallowed, so callers get no failure
            // signal.
            IntercomDeviceListCommand dc = CommandFactory.GetIntercomDeviceListProvider.get();
            dc.setCommand("GET_DEVICE_LIST");
            dc.setAsync(false);
            dc.setDeviceOrRoomID(this.getIntercomDeviceId());
            
            _director.sendCommand(dc);
        }
        catch (Exception exc)
        {
            Ln.e(exc);
        }
    }
    
    
    public void callGetDeviceListEx()
    {
        try
        {
            IntercomDeviceListCommand dc = CommandFactory.GetIntercomDeviceListProvider.get();
            dc.setCommand("GET_EXDEVICE_LIST");
            dc.setAsync(false);
            dc.setDeviceOrRoomID(this.getIntercomDeviceId());
            
            _director.sendCommand(dc);
        }
        catch (Exception exc)
        {
            Ln.e(exc);
        }
    }

    /**
     * A SendToDevice command whose reply is read by GroupListParser instead of the default parser.
     */
    class GroupListCommand extends SendToDeviceCommand
    {
        @Override
        public ResponseParser getParser()
        {
            return new GroupListParser();
        }

        @Override
        public boolean requiresResponse() { return true; }
        
        /**
         * The command goes inside a root param nested within the data param. For example, with
         * _async false, sequence 7, device 12 and command GET_GROUP_LIST, the string starts with
         * <c4soap name="SendToDevice" async="0" seq="7"> and carries
         * <command>GET_GROUP_LIST</command> inside the nested params.
         */
        @Override
        public String getCommandString(long sequenceID)
        {
            String data = "<c4soap name=\"" + (_async ? "SendToDeviceAsync" : "SendToDevice") + "\" async=\"" + (_async ? 1 : 0) + "\" seq=\"" + sequenceID + "\">";
            data += "<param name=\"iddevice\" type=\"number\">" + this._deviceOrRoomID + "</param>";
            data += "<param name=\"data\" type=\"xml\">";
            data += "<param name=\"root\" type=\"xml\">";
            data += "<command>" + _command + "</command>";
            data += "</param></param></c4soap>";
            return data;
        }
    }
    
    /**
     * Carries the group id through to its parser, so the reply can be matched to an existing
     * group.
     */
    class GroupDeviceListCommand extends SendToDeviceCommand
    {
        int _groupId;
        public GroupDeviceListCommand(int groupId) {
            super();
            _groupId = groupId;
        }
        
        @Override
        public ResponseParser getParser()
        {
            return new GroupDeviceListParser( _groupId );
        }

        @Override
        public boolean requiresResponse() { return true; }
    }
    
    /**
     * Rebuilds _intercomGroupList from a reply shaped like
     * <groups><group><groupId>3</groupId><name>Upstairs</name><device><deviceId>12</deviceId><name>Hall</name></device></group></groups>.
     * That example yields group 3 named Upstairs, holding device 12 if that device is already
     * known.
     */
    class GroupListParser extends ResponseParser
    {
        protected static final String TAG = "GroupListParser";
        private IntercomGroup _currentGroup;
        /**
         * True between <device> and </device>, so that a device's <name> is not taken as the group
         * name.
         */
        private boolean isParsingDevice = false;

        @Override
        public void didEndParsing(XmlPullParser xpp)
        {
            super.didEndParsing(xpp);
            // Listeners hear receivedGroups only when the parser collected some XML, so an empty
            // reply produces no callback.
            if(_completeXMLParsed != null && _completeXMLParsed.length() > 0)
            {
                if(_listeners.size() > 0)
                {
                    for(IntercomAgentListener l: _listeners)
                    {
                        l.receivedGroups(IntercomAgent.this);
                    }
                }
            }
        }
        
        @Override
        public void didEndTag(String tagName, XmlPullParser xpp)
        {
            // Text gathered for the tag that just ended, or an empty string if none was gathered.
            String text = (_currentTextBuilder.length() > 0) ? _currentTextBuilder.toString() : "";
            // The group is added only at its closing tag, after its id, name and devices have been
            // set.
            if(tagName.equalsIgnoreCase("group")) {
                synchronized(_intercomGroupList) {
                    _intercomGroupList.add(_currentGroup);
                }
            }
            else if(tagName.equalsIgnoreCase("groupId"))
            {
                int groupId = Integer.parseInt(text);
                _currentGroup.setGroupId(groupId);
            }
            else if(tagName.equalsIgnoreCase("name")) {
                if(!isParsingDevice) {
                    _currentGroup.setGroupName(text);
                }
            }
            else if(tagName.equalsIgnoreCase("deviceId")) {
                // Ids with no matching entry in _intercomDeviceList are skipped without a log.
                int intercomId = Integer.parseInt(text);
                IntercomDevice device = getIntercomById(intercomId);
                if(device != null) {
                    _currentGroup.getIntercomDeviceList().add(device);
                }
            }
            else if(tagName.equalsIgnoreCase("device")) {
                isParsingDevice = false;
            }
         
            super.didEndTag(tagName, xpp);
        }
        
        @Override
        public void didStartParsing(XmlPullParser xpp)
        {
            Ln.d(TAG, "didStartParsing");
            super.didStartParsing(xpp);
        }
        
        @Override
        public void didStartTag(String tagName, XmlPullParser xpp)
        {
            super.didStartTag(tagName, xpp);
            // An opening <groups> empties the list first, so each reply replaces the previous
            // groups rather than adding to them.
            if(tagName.equalsIgnoreCase("groups"))
            {
                synchronized(_intercomGroupList) {
                    _intercomGroupList.clear();
                }
            }
            if (tagName.equalsIgnoreCase("group")) {
                
                _currentGroup = new IntercomGroup();
            }
            else if(tagName.equalsIgnoreCase("groups")
                    || tagName.equalsIgnoreCase("group")
                    || tagName.equalsIgnoreCase("groupId")
                    || tagName.equalsIgnoreCase("name")
                    || tagName.equalsIgnoreCase("deviceId"))
            {
                // Marks the tags whose text is needed in didEndTag; <groups> also reaches this
                // branch, since it is not <group>.
                this.setParseCurrentTag(true);
            }
            else if(tagName.equalsIgnoreCase("device")) {
                isParsingDevice = true;
            }
        }
    }
    
    /**
     * Appends the members listed in a GET_GROUP_DEVICE_LIST reply to the group that already has
     * _groupId in _intercomGroupList. The group is not cleared first, so members are added to what
     * it already holds.
     */
    class GroupDeviceListParser extends ResponseParser
    {
        protected static final String TAG = "GroupDeviceListParser";
        private IntercomGroup _currentGroup;
        int _groupId;
        IntercomGroup _intercomGroup;
        
        public GroupDeviceListParser(int groupId) {
            super();
            _groupId = groupId;
        }

        @Override
        public void didEndParsing(XmlPullParser xpp)
        {
            super.didEndParsing(xpp);
            if(_completeXMLParsed != null && _completeXMLParsed.length() > 0)
            {
                if(_listeners.size() > 0)
                {
                    for(IntercomAgentListener l: _listeners)
                    {
                        // If no group had the id when parsing started, _intercomGroup is null and
                        // listeners receive null.
                        l.receivedIntercomListForGroup(_intercomGroup);
                    }
                }
            }
        }
        
        @Override
        public void didEndTag(String tagName, XmlPullParser xpp)
        {
            String text = (_currentTextBuilder.length() > 0) ? _currentTextBuilder.toString() : "";
            
            // Without a matching group, every closing tag only logs the missing group id and
            // nothing is stored.
            if(_currentGroup != null) {
                if(tagName.equalsIgnoreCase("deviceId"))
                {
                    int id = Integer.parseInt(text);
                    IntercomDevice device = getIntercomById(id);
                    if(device != null) {
                        _currentGroup.getIntercomDeviceList().add(device);
                    }
                    else {
                        Ln.d(TAG, "GroupDeviceList unable to find intercom with Id: " + id);
                    }
                }
            }
            else {
                Ln.d(TAG, "GroupDeviceList unable to add intercom to group.  Unable to find group with Id: " + _groupId);
            }
            
            super.didEndTag(tagName, xpp);
        }
        
        @Override
        public void didStartParsing(XmlPullParser xpp)
        {
            Ln.d(TAG, "didStartParsing");
            super.didStartParsing(xpp);
            
            // The group is looked up once, at the start of parsing, so it must already be in the
            // list from an earlier group list reply.
            _currentGroup = getIntercomGroupById(_groupId);
            _intercomGroup = _currentGroup;
        }
        
        
        @Override
        public void didStartTag(String tagName, XmlPullParser xpp)
        {
            super.didStartTag(tagName, xpp);
            
            if(tagName.equalsIgnoreCase("device_list")
                    || tagName.equalsIgnoreCase("device_props")
                    || tagName.equalsIgnoreCase("deviceId"))
            {
                
                this.setParseCurrentTag(true);
            }

        }
    }
    
    private void parseDeviceList() {
    }

    /**
     * Escapes XML special characters before a value is placed in a command; for example, A&B
     * becomes A&amp;B. A null value stays null, and string concatenation then writes the text
     * null.
     */
    private static String xmlText(String value) {
        return (value == null) ? null : TextUtils.htmlEncode(value);
    }
    
    public boolean createGroupWithName(String groupName)
    {
        boolean bSuccess = false;
        try {
            // The name goes as a String param inside <static>. The result is whatever sendCommand
            // returns, and false if building or sending threw.
            String xmlCommand = "<param><name>name</name><value type=\"String\"><static>" + xmlText(groupName) + "</static></value></param>";
            bSuccess = sendCommand("CREATE_GROUP", false, false, xmlCommand);
        }
        catch (Exception exc) {
            Ln.e(TAG, exc);
        }
        
        return bSuccess;
    }

    /**
     * Builds a <devices> list with one <device> per non-null entry, then a name param. The key,
     * user and state elements are fixed values. A null group name returns false before anything is
     * sent. A null list sends an empty <devices></devices>.
     */
    public boolean setGroupDevices(String groupName, List<IntercomDevice> intercomList)
    {
        boolean bSuccess = false;
        try {
            if (groupName == null) {
                Ln.e(TAG, "Unable to set devices on group. Group name is null.");
                return false;
            }
            DirectorProject project = (_director != null) ? _director.getProject() : null;
            
            String xmlCommand = "<param><name>xml</name><value type=\"XML\"><static>";
            xmlCommand += "<devices>";
            if(intercomList != null)
            {
                for(IntercomDevice device: intercomList)
                {
                    // The room name comes from the project by the device's room id. When there is
                    // no project or no such room, <room></room> is left empty.
                    Location location = (project != null) ? project.roomWithID(device.getRoomId()) : null;
                    if(device != null)
                    {
                        xmlCommand += "<device>";
                        xmlCommand += "<deviceId>" + device.getId() + "</deviceId>";
                        xmlCommand += "<name>" + xmlText(device.getName()) + "</name>";
                        xmlCommand += "<room>";
                        if(location != null)
                        {
                            xmlCommand += xmlText(location.getName());
                        }
                        xmlCommand += "</room>";
                        xmlCommand += "<key>user" + "@" + "</key>";
                        xmlCommand += "<user>user</user>";
                        xmlCommand += "<state>0</state>";
                        // The door station flag is written as the words True or False.
                        xmlCommand += "<isDoorStation>" + (device.getIsDoorStation() ? "True" : "False") + "</isDoorStation>";
                        xmlCommand += "</device>";
                    }
                }
            }
            
            xmlCommand += "</devices>";
            xmlCommand += "</static></value></param>";
            xmlCommand += "<param><name>name</name><value type=\"String\"><static>" + xmlText(groupName) + "</static></value></param>";
            bSuccess = sendCommand("SET_GROUP_DEVICES", false, false, xmlCommand);
        }
        catch (Exception exc) {
            Ln.e(TAG, exc);
        }
        
        return bSuccess;
    }

    /**
     * Each group edit below follows the same pattern: integer ids go in as Integer params and
     * names are escaped through xmlText. Any exception is logged, and the method returns false.
     */
    public boolean deleteGroup(int groupId)
    {
        boolean bSuccess = false;
        try {
            String xmlCommand = "<param><name>groupId</name><value type=\"Integer\"><static>" + groupId + "</static></value></param>";
            bSuccess = sendCommand("DELETE_GROUP", false, false, xmlCommand);
        }
        catch (Exception exc) {
            Ln.e(TAG, exc);
        }
        
        return bSuccess;
    }
    
    public boolean renameGroup(int groupId, String name)
    {
        boolean bSuccess = false;
        try {
            String xmlCommand = "<param><name>groupId</name><value type=\"Integer\"><static>" + groupId + "</static></value></param>";
            xmlCommand += "<param><name>name</name><value type=\"String\"><static>" + xmlText(name) + "</static></value></param>";
            bSuccess = sendCommand("RENAME_GROUP", false, false, xmlCommand);
        }
        catch (Exception exc) {
            Ln.e(TAG, exc);
        }
        
        return bSuccess;
    }

    public boolean addDeviceToGroup(int groupId, String groupName, int deviceId)
    {
        boolean bSuccess = false;
        try {
            String xmlCommand = "<param><name>groupId</name><value type=\"Integer\"><static>" + groupId + "</static></value></param>";
            xmlCommand += "<param><name>name</name><value type=\"String\"><static>" + xmlText(groupName) + "</static></value></param>";
            xmlCommand += "<param><name>deviceId</name><value type=\"Integer\"><static>" + deviceId + "</static></value></param>";
            bSuccess = sendCommand("ADD_DEVICE_TO_GROUP", false, false, xmlCommand);
        }
        catch (Exception exc) {
            Ln.e(TAG, exc);
        }
        
        return bSuccess;
    }
    
    public boolean deleteDeviceFromGroup(int groupId, String groupName, int deviceId)
    {
        boolean bSuccess = false;
        try {
            String xmlCommand = "<param><name>groupId</name><value type=\"Integer\"><static>" + groupId + "</static></value></param>";
            xmlCommand += "<param><name>name</name><value type=\"String\"><static>" + xmlText(groupName) + "</static></value></param>";
            xmlCommand += "<param><name>deviceId</name><value type=\"Integer\"><static>" + deviceId + "</static></value></param>";
            bSuccess = sendCommand("DELETE_DEVICE_FROM_GROUP", false, false, xmlCommand);
        }
        catch (Exception exc) {
            Ln.e(TAG, exc);
        }
        
        return bSuccess;
    }
    
    /**
     * Returns the first group with this id, or null. The lock keeps the search from running while
     * a parser clears or adds groups.
     */
    public IntercomGroup getIntercomGroupById(int groupId) {
        synchronized(_intercomGroupList) {
            for(IntercomGroup group:_intercomGroupList) {
                if(group.getGroupId() == groupId) {
                    return group;
                }
            }
        }
        return null;
    }
    
    /**
     * Copies the groups under the lock and skips nulls, so callers can iterate the result while a
     * new group list is being parsed.
     */
    public List<IntercomGroup> getIntercomGroupList() {
        List<IntercomGroup> intercomGroupList = new ArrayList<IntercomGroup>();
        synchronized(_intercomGroupList) {
        for(IntercomGroup group: this._intercomGroupList) {
            if( group != null) {
                intercomGroupList.add(group);
                }
            }
        }
        return intercomGroupList;
    }
    
    /**
     * Linear search over the devices added with addIntercom; returns null for an unknown id.
     */
    public IntercomDevice getIntercomById(int id) {
        for(IntercomDevice device:_intercomDeviceList) {
            if(device != null && device.getId() == id)
            {
                return device;
            }
        }
        return null;
    }
    
    /**
     * Looks the id up in the director's project instead of in this agent's list, and casts the
     * result to IntercomDevice. Returns null when there is no director or no project.
     */
    protected IntercomDevice getProjectIntercomDeviceById(int id) {
        DirectorProject project = (_director != null) ? _director.getProject() : null;
        if(project != null) {
            return (IntercomDevice) project.deviceWithID(id, true, _director != null ? _director.getProjectDatabase() : null);
        }
        return null;
    }
    
    /**
     * Each device first drops this agent as its update listener, so a removed device stops
     * reaching onDeviceUpdated. Groups are left as they are.
     */
    public void clearIntercomList() {
        if(_intercomDeviceList != null) {
            for(IntercomDevice d:_intercomDeviceList) {
                d.removeOnUpdateListener(this);
            }
            _intercomDeviceList.clear();
        }
        else {
            _intercomDeviceList = new ArrayList<IntercomDevice>();
        }
    }
    
    /**
     * Reports completion to both listener kinds, passing the current device count to the
     * added-devices listeners.
     */
    public void finishedAddingIntercomDevices() {
        for (IntercomAgentListener l:_listeners)
        {
            l.receivedDevices(this);
        }

        for (IntercomDevicesAddedListener l:_devicesAddedListener)
        {
            l.onIntercomsFound(_intercomDeviceList.size());
        }
        Ln.d(TAG, String.format("Devices found: %d", _intercomDeviceList.size()));
        // The flag is changed only while it is true: it becomes false when no devices are known.
        // This call never turns it back on from false.
        Director.SHOW_INTERCOM_AGENT.compareAndSet(true, _intercomDeviceList.size() > 0);
    }
    
    public void callGetGroupList()
    {
        try
        {
            // Built directly rather than from CommandFactory, so that its reply goes to
            // GroupListParser.
            SendToDeviceCommand dc = new GroupListCommand();
            dc.setCommand("GET_GROUP_LIST");
            dc.setAsync(false);
            dc.setDeviceOrRoomID(this.getIntercomDeviceId());
            
            _director.sendCommand(dc);
        }
        catch (Exception exc)
        {
            Ln.e(exc);
        }
    }

    public void getGroupDeviceList(int groupId)
    {
        try {
            // The group id goes both into the extra parameters of the request and into the command
            // itself, for the parser. Unlike the other queries, this one does not call setAsync.
            SendToDeviceCommand dc = new GroupDeviceListCommand(groupId);
            dc.setCommand("GET_GROUP_DEVICE_LIST");
            dc.setExtraParameters("<groupId>" + groupId + "</groupId>");
            dc.setDeviceOrRoomID(this.getIntercomDeviceId());
            
            _director.sendCommand(dc);
        }
        catch (Exception exc) {
            Ln.e(TAG, exc);
        }
        
    }
    
    /**
     * Addressed with this agent's own id from getId, not the intercom device id used by the list
     * and group queries. Returns false when there is no director or sending threw; otherwise it
     * returns sendCommand's result.
     */
    public boolean callGetManualAnswerTimeout()
    {
        try
        {
            if (_director == null)
                return false;
            SendToDeviceCommand dc = CommandFactory.SendToDeviceProvider.get();
            dc.setAsync(false);
            dc.setDeviceOrRoomID(this.getId());
            dc.setCommand("GET_TIMEOUT");
            dc.setExpectsResponse(true);
            // response is handed to onDeviceCommandResult
            dc.setResponseType(Control4.SendToDeviceResponseType);
            // Attaches this agent to the command as metadata under the key device.
            dc.addMetaData("device", this);
            return _director.sendCommand(dc);
        }
        catch (Exception exc)
        {
            Ln.e(exc);
            return false;
        }
    }
  
    @Override
    public void setId(int id)
    {
        super.setId(id);
        //
        // the id of the intercom sub-device comes from the project;
        // it is used to query the intercom info
        //
        if (this.getIntercomDeviceId() <= 0)
        {
            // Filled from the project's intercom id; setIntercomDeviceId then registers for events
            // and refreshes. This runs only when the new id passed in is positive.
            final Project dbProj = (_director != null) ? _director.getProject() : null;
            if (dbProj != null)
            {
                int iId = dbProj.getIntercomId();
                if(id > 0)
                {
                    setIntercomDeviceId(iId);
                    Ln.w(TAG, "IntercomDevice on agent set to: " + getIntercomDeviceId());
                }
            }
        }
    }

    public int getManualWaitTimeout() {
        return _manualWaitTimeout;
    }

    public void setManualWaitTimeout(int _manualWaitTimeout) {
        this._manualWaitTimeout = _manualWaitTimeout;
    }

    /**
     * Only the two change tags lead to requests here, and they refresh the two device lists, not
     * the groups or the timeout.
     */
    @Override
    public void onDataToUI(Variable data, boolean focused)
    {
        Ln.d(TAG, "Intercom event: " + data.toString());
        HashMap<String, String> tagsAndValues = data.getXmlTagsAndValues();
        
        if(tagsAndValues.containsKey("device_list"))
        {
            parseDeviceList();
        }
        
        if(tagsAndValues.containsKey(INTERCOM_DEVICE_CHANGED_TAG) ||
                tagsAndValues.containsKey(EXTERNAL_DEVICE_CHANGED_TAG))
        {
            callGetDeviceList();
            callGetDeviceListEx();
        }

    }
 
    /**
     * The cast holds because this agent registers itself as update listener only in addIntercom,
     * on IntercomDevice objects.
     */
    @Override
    public void onDeviceUpdated(Device device)
    {
        if (_listeners != null && _listeners.size() > 0)
        {
            for (IntercomAgentListener l:_listeners)
            {
                l.intercomUpdated((IntercomDevice) device);
            }
        }
    }

    /**
     * Reads the GET_TIMEOUT reply by hand. Text inside <timeout>, or text seen while the last tag
     * read was value, becomes the new manual wait timeout; for example, <timeout>25</timeout> sets
     * it to 25. Reading stops at the end of the document or at </c4soap>.
     */
    @Override
    public void onDeviceCommandResult(XmlPullParser xpp, Command command)
    {
        Ln.d(TAG, "onDeviceCommand: " + command.toString());
        boolean parsingTimeout = false;
        try
        {
            String s = null;
            while (true)
            {
                int eventType = xpp.next();
                if (eventType == XmlPullParser.END_DOCUMENT)
                    break;
                else if (eventType == XmlPullParser.START_TAG)
                {
                    s = xpp.getName();
                    if (s.equalsIgnoreCase("timeout"))
                        parsingTimeout = true;
                }
                else if (eventType == XmlPullParser.TEXT)
                {
                    String val = xpp.getText();
                    Ln.v(val);
                    // s holds the name of the most recent start or end tag, so text following a
                    // value tag is also taken.
                    if ((parsingTimeout || s.equalsIgnoreCase("value")))
                    {
                        if (!TextUtils.isEmpty(val))
                        {
                            // Text that is not a number throws; the exception is caught below,
                            // which ends the loop and leaves the last stored timeout in place.
                            setManualWaitTimeout(Integer.parseInt(val));
                        }
                    }
                }
                else if (eventType == XmlPullParser.END_TAG)
                {
                    s = xpp.getName();
                    if (s.equalsIgnoreCase("timeout"))
                        parsingTimeout = false;
                    else if (s.equalsIgnoreCase("c4soap"))
                        break;
                }
            }
        }
        catch(XmlPullParserException e) {
            Ln.e(e, "Problem with pull parser");
        }
        catch(Exception e) {
            Ln.e(e);
        }
    }
}
