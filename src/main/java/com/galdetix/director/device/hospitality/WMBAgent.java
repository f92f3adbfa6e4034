/*
 * Keeps the list of WMB devices reported by the director, each with a protocol id, proxy id, room,
 * Bluetooth name, online state and media state, plus a PIN code. getUpdatedInfo requests
 * GET_WMB_DEVICES. The reply, or a pushed XML variable re-parsed in onDataToUI, goes through
 * onDeviceCommandResult, which builds a fresh list and installs it when wmb_devices closes. Each
 * new device asks the director for its proxy id when its protocol id is set, and the answer
 * arrives in onGetProxyIds. Callers look devices up by protocol id, proxy id or room, and listen
 * for WMBDeviceChangedEvent on the bus.
 */
package com.galdetix.director.device.hospitality;

import com.galdetix.bus.BusProvider;
import com.galdetix.director.command.Command;
import com.galdetix.director.command.CommandFactory;
import com.galdetix.director.command.GetProxyIdsCommand;
import com.galdetix.director.data.Variable;
import com.galdetix.director.device.DirectorDevice;
import com.galdetix.util.IntegerUtil;
import com.galdetix.util.Ln;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class WMBAgent extends DirectorDevice implements GetProxyIdsCommand.ProxyListListener {
    private static final String TAG = "WMBAgent";

    /**
     * Null until the first complete wmb_devices list has been parsed. Every lookup returns null
     * while it is null.
     */
    private List<WMBDevice> m_arrDevices = null;
    /**
     * Set from pin_code text found inside a wmb_device element. The last one read wins.
     */
    private String m_pincode = "";

    /**
     * Linear search that returns the first device with a matching protocol id, or null.
     */
    public WMBDevice getDeviceByProtocolId(int nProtocolId) {
        if (m_arrDevices == null)
            return null;
        for (int nIndex = 0; nIndex < m_arrDevices.size(); nIndex++) {
            WMBDevice device = m_arrDevices.get(nIndex);
            if (device.getProtocolId() == nProtocolId)
                return device;
        }
        return null;
    }

    /**
     * Matches on the proxy id, which stays -1 until onGetProxyIds fills it in.
     */
    public WMBDevice getDeviceByProxyId(int nProxyId) {
        if (m_arrDevices == null)
            return null;
        for (int nIndex = 0; nIndex < m_arrDevices.size(); nIndex++) {
            WMBDevice device = m_arrDevices.get(nIndex);
            if (device.getDeviceId() == nProxyId)
                return device;
        }
        return null;
    }

    public WMBDevice getDeviceForRoom(int roomID) {
        // An online device in the room is returned at once; otherwise the first offline one seen
        // is the answer. For example, [A offline, B online] in room 3 gives B, and [A offline, C
        // offline] gives A.
        WMBDevice offlineBoard = null;
        WMBDevice device;
        int nCount;
        if (m_arrDevices == null)
            return null;

        nCount = m_arrDevices.size();

        for (int nIndex = 0; nIndex < nCount; nIndex++) {
            device = m_arrDevices.get(nIndex);
            if ( device.getRoomId() == roomID ) {
                if (device.isOnline())
                    return device;
                else if ( offlineBoard == null) {
                    offlineBoard = device;
                }
            }
        }
        return offlineBoard;
    }

    public String getPINCode() { return m_pincode; }

    @Override
    public void getUpdatedInfo() {
        // Send a command for getting list of WMB devices
        super.getUpdatedInfo();
        sendCommandWithResponse("GET_WMB_DEVICES");
    }

    @Override
    public void onDataToUI(Variable variable, boolean bInitialLoad) {
        // This method is a lot like onDeviceCommandResult, but we feed it an entire XML stream (in Variable) that we need to convert
        if ( null == variable ) { return; }

        // Both conditions must hold: the tag map must contain wmb_devices, and the variable type
        // must be xml in any case, because the raw value is parsed as XML.
        if (variable.getXmlTagsAndValues().containsKey("wmb_devices") && variable.getType().equalsIgnoreCase("xml")) {
            // We got an update, as we have wmb_devices, process it here
            try {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                XmlPullParser xmlParser = factory.newPullParser();

                String xmlData = variable.getValue();
                // A fresh parser reads the variable's own text, independent of any command reply.
                xmlParser.setInput(new StringReader(xmlData));

                // No command here; parsing stops at the "wmb_devices" or "c4soap" ending tag
                onDeviceCommandResult(xmlParser, null);
            } catch (Exception e) {
                Ln.e(e);
            }
        }
    }

    @Override
    public void onDeviceCommandResult(XmlPullParser xmlParser, Command cmdCurrent) {
        String strTag = null;
        String strText;
        // Devices go into a new list that replaces m_arrDevices only when the wmb_devices end tag
        // is reached. An earlier c4soap end tag or an exception leaves the old list in place.
        List<WMBDevice> arrDevices = new ArrayList<>();
        WMBDevice device = null;

        try {
            while (true) {
                int eventType = xmlParser.next();
                if (eventType == XmlPullParser.END_DOCUMENT) {
                    break;
                }

                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        strTag = xmlParser.getName();
                        Ln.v(strTag);
                        if (strTag.equals("wmb_device")) {
                            // A known device with the same protocol id is reused and keeps its
                            // proxy id. An unknown one is created, and setProtocolId requests its
                            // proxy id.
                            int protocolId = IntegerUtil.parseInt(xmlParser.getAttributeValue(null, "id"));
                            if (m_arrDevices != null) {
                                device = getDeviceByProtocolId(protocolId);
                            }
                            if (device == null) {
                                device = new WMBDevice();
                                device.setProtocolId(protocolId);
                            }
                            arrDevices.add(device);
                        } else if ((device != null) && strTag.equals("room")) {
                            // The room start tag carries the room id as an attribute. Its text,
                            // handled below, becomes the room name.
                            device.setRoomId(xmlParser.getAttributeValue(null, "id"));
                        }
                        break;

                    case XmlPullParser.TEXT:
                        strText = xmlParser.getText();
                        Ln.v(strText);
                        // Text is applied only inside a wmb_device, because device is null before
                        // the first one and after each one closes.
                        if (device != null) {
                            switch (strTag) {
                                case "pin_code":
                                    m_pincode = strText;
                                    break;
                                case "room":
                                    device.setRoomName(strText);
                                    break;
                                case "bt_name":
                                    device.setBtName(strText);
                                    break;
                                case "net_status":
                                    device.setOnline(strText);
                                    break;
                                case "media_state":
                                    device.setMediaState(strText);
                                    break;
                            }

                        }
                        break;

                    case XmlPullParser.END_TAG:
                        strTag = xmlParser.getName();
                        if (strTag.equalsIgnoreCase("c4soap"))
                            return; // We're done

                        if (strTag.equals("wmb_devices")) {
                            // We're done, replace existing array with new one
                            if (m_arrDevices != null) {
                                // Clears the previous list object in place before switching, so
                                // any holder of the old list sees it empty. Reused devices live on
                                // in the new list.
                                m_arrDevices.clear();
                            }
                            m_arrDevices = arrDevices;
                            return;
                        } else if (strTag.equals("wmb_device")) {
                            if (device != null) {
                                // Posts the device's proxy id, which is -1 for a device whose
                                // proxy-id reply has not arrived yet.
                                BusProvider.getBus().post(new WMBDeviceChangedEvent(device.getDeviceId()));
                            }
                            device = null;
                        }
                        strTag = "";
                        break;
                }
            }
        } catch (Exception e) {
            Ln.e(TAG, e);
        }
    }

    @Override
    public void onGetProxyIds(int protocolProxyId, List<Integer> arrProxyIds) {
        // Only the first proxy id is used. The lookup searches m_arrDevices, so it finds the
        // device only once the list holding it has been installed.
        if ((arrProxyIds == null) || (arrProxyIds.size() <= 0))
            return;

        WMBDevice device = getDeviceByProtocolId(protocolProxyId);
        if ( device != null) {
            device.setDeviceId(arrProxyIds.get(0));
        }
    }

    public class WMBDevice {

        /**
         * -1 marks an id that is not yet known. setProtocolId skips the proxy-id request when
         * given -1.
         */
        private int _protocolId = -1;
        private int _proxyId = -1;
        private int _roomId = -1;

        private String _roomName = "";
        private String _btName = "";
        private boolean _bOnline = false;
        private String _mediaState = "";

        public String getBtName() { return _btName; };
        public int getDeviceId() { return _proxyId; }
        public String getMediaState() { return _mediaState; }
        public int getProtocolId() { return _protocolId; }
        public int getRoomId() { return _roomId; }
        public String getRoomName() { return _roomName; }
        public boolean isOnline() { return _bOnline; }

        protected void setBtName(String szBtName) {
            _btName = (szBtName == null ? "" : szBtName);
        }

        protected void setDeviceId(int deviceId) {
            _proxyId = deviceId;
        }

        protected void setMediaState(String szMediaState) {
            _mediaState = (szMediaState == null ? "" : szMediaState);
        }

        protected void setOnline(String szStatus) {
            // Only a status of Online, in any case, counts as online. Null or any other text means
            // offline.
            _bOnline = (szStatus != null && szStatus.equalsIgnoreCase("Online"));
        }

        protected void setProtocolId(int nId) {
            _protocolId = nId;

            if (_protocolId != -1) {
                // Ask the director for the proxy ID of this protocol ID; the answer comes back through onGetProxyIds
                try {
                    // The protocol id is already stored when this early return happens, so the
                    // device keeps it but gets no proxy id.
                    if ( _director == null ) { return; }

                    GetProxyIdsCommand getProxyIdsCommand = CommandFactory.GetProxyIdsProvider.get();
                    List<Integer> protocolProxyIds = new ArrayList<>();

                    protocolProxyIds.add(_protocolId);

                    getProxyIdsCommand.addMetaData("protocolIds", protocolProxyIds);
                    // The agent itself is passed as the listener so that the reply reaches
                    // onGetProxyIds.
                    getProxyIdsCommand.addMetaData("listener", WMBAgent.this);
                    _director.sendCommand(getProxyIdsCommand);
                } catch (Exception e) {
                    Ln.e(TAG, e);
                    Ln.e(TAG, "Unable to get Protocol Id for device " + this);
                }
            }
        }

        protected void setRoomId(String id) {
            // -1 is passed as the fallback when the room id attribute does not parse.
            _roomId = IntegerUtil.parseInt(id, -1);
        }

        protected void setRoomName(String szRoomName) {
            _roomName = (szRoomName == null ? "" : szRoomName);
        }
    }

    /**
     * Event to specify WMBDevice has changed
     */
    public class WMBDeviceChangedEvent {
        /**
         * Proxy id of the device that changed, or -1 if it is not yet known.
         */
        public final int deviceId;

        public WMBDeviceChangedEvent(int deviceId) {
            this.deviceId = deviceId;
        }
    }


}
