/*
 * Keeps this room's guest services in a map keyed by id, holding full service entries and shortcut
 * buttons side by side. The map is rebuilt from the guest_services XML parsed in
 * onDeviceCommandResult, and a refetch is sent on refresh and whenever a variable reports a
 * service added, changed or removed. Request and cancel variables flip one entry's state in place
 * and post a GuestServiceStateChangedEvent. requestService and cancelService only send commands;
 * the local state changes only when the matching variable comes back through onDataToUI.
 */
package com.galdetix.director.device.hospitality;

import android.text.TextUtils;
import android.util.Log;

import com.galdetix.bus.BusProvider;
import com.galdetix.director.command.Command;
import com.galdetix.director.data.HashIndex;
import com.galdetix.director.data.Variable;
import com.galdetix.director.device.DirectorDevice;
import com.galdetix.director.device.UIButtonProxy;
import com.galdetix.util.IntegerUtil;
import com.galdetix.util.Ln;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class GuestServicesAgent extends DirectorDevice {

    /**
     * Entry built from a guest_service tag. _state holds stateRequestable or stateCancelable, and
     * the name, description and Opera request setters store "" in place of null.
     */
    public class GuestService extends GuestServiceBase {

        private String                      _description = "";
        private String                      _name = "";
        /**
         * Has no initializer, so it stays null when the reply carries no operarequest attribute,
         * and requestService then puts "null" into its command text.
         */
        private String                      _operaRequest;
        private int                         _state;
        private int                         _type;

        public String getDescription() {
            return _description;
        }

        public String getName() {
            return _name;
        }

        public String getOperaRequest() {
            return _operaRequest;
        }

        public int getState() {
            return _state;
        }

        public int getType() {
            return _type;
        }

        protected void setDescription(String description) {
            _description = (description != null) ? description : "";
        }

        protected void setName(String name) {
            _name = (name != null) ? name : "";
        }

        public void setOperaRequest(String operaRequest) {
            _operaRequest = operaRequest != null ? operaRequest : "";
        }

        public void setState(int state) {
            _state = state;
        }

        public void setType(String type) {
            _type = IntegerUtil.parseInt(type);
        }
    }

    public class GuestServiceBase {

        /**
         * -1 is also the fallback passed to the parse in setId, so entries with no id or an
         * unparsable id all land under key -1 in the map.
         */
        private int                         _id = -1;

        public int getId() {
            return _id;
        }

        protected void setId(String id) {
            _id = IntegerUtil.parseInt(id, -1);
        }
    }

    /**
     * Both annotations have no members and, with SOURCE retention, are kept only in source.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface GuestServiceIconType {}

    @Retention(RetentionPolicy.SOURCE)
    public @interface GuestServiceState {}

    /**
     * Posted after an entry's state has been flipped, so listeners can read the new state through
     * getGuestService.
     */
    public class GuestServiceStateChangedEvent {

        public int serviceId;

        public GuestServiceStateChangedEvent(int serviceId) {
            super();
            this.serviceId = serviceId;
        }
    }

    /**
     * Has no fields; it is posted when the closing guest_services tag is read, telling listeners
     * to re-read services().
     */
    public class GuestServicesUpdatedEvent {

    }

    /**
     * Entry built from a shortcut tag. Its button stays null unless the project returned a
     * displayable proxy for shortcut_id.
     */
    public class UIButtonService extends GuestServiceBase {

        private UIButtonProxy       _uibutton = null;

        public UIButtonService() {
        }

        public UIButtonProxy getButton() {
            return _uibutton;
        }

        public void setButton(UIButtonProxy button) {
            _uibutton = button;
        }
    }

    private static final String         TAG = "GuestServicesAgent";

    /**
     * Numeric service kind codes from 0 to 8.
     */
    public static final int             serviceBellman = 1;
    public static final int             serviceHousekeeping = 0;
    public static final int             serviceLinens = 2;
    public static final int             servicePrivacy = 6;
    public static final int             serviceRollaway = 5;
    public static final int             serviceServiceRoom = 7;

    public static final int             serviceTurndown = 4;
    public static final int             serviceUserDefined = 8;
    public static final int             serviceValet = 3;
    /**
     * The only two state values; a state attribute of "1" maps to stateCancelable and any other
     * value to stateRequestable.
     */
    public static final int             stateCancelable = 1;

    public static final int             stateRequestable = 0;
    /**
     * Full entries and shortcuts share one key space, so a later entry with the same id replaces
     * an earlier one.
     */
    private HashIndex<Integer, GuestServiceBase>    m_arrServices = new HashIndex<>();

    /**
     * Asks for the whole list; onDeviceCommandResult clears and refills the map from a
     * guest_services reply.
     */
    private boolean sendGetAllServicesCommand() {
        return sendCommandWithResponse("GET_ALL_SERVICES");
    }

    /**
     * False both for unknown ids and for shortcut ids, because getGuestService returns null for
     * each.
     */
    public Boolean canBeCanceled(int serviceId) {
        GuestService guestService = getGuestService(serviceId);
        return guestService != null && guestService.getState() == stateCancelable;
    }

    public Boolean canBeRequested(int serviceId) {
        GuestService guestService = getGuestService(serviceId);
        return guestService != null && guestService.getState() == stateRequestable;
    }

    /**
     * Checks that the service exists and is cancelable, then sends only its id.
     */
    public void cancelService(int serviceId) {
        GuestService guestService = getGuestService(serviceId);
        if (guestService == null) {
            Ln.w(TAG, "Unable to cancel unavailable service: " + serviceId);
            return;
        }

        if (!canBeCanceled(serviceId)) {
            Ln.w(TAG, "NOT canceling service " + guestService.getName() + " because it has already been canceled.");
            return;
        }

        // only the service id is sent
        try {
            // Logs instead of sending when there is no Director; nothing is thrown.
            if (_director == null) {
                Ln.e(TAG, "No Director - unable to cancel service request: " + guestService.getName());
            }
            else {
                Ln.d(TAG, "Canceling service " + guestService.getName());
                sendCommand ("SEND_CANCEL_EVENT", true, false,
                                "<param><name>id</name><value type=\"STRING\"><static>" + guestService.getId() + "</static></value></param>");
            }

        }
        catch (Exception e) {
            Ln.e(TAG, "Exception: ", e);
        }


    }

    /**
     * Does a linear scan with an exact, case-sensitive match and returns the first hit, skipping
     * shortcut entries. A null or empty name returns null.
     */
    public GuestService findServiceByName(String serviceName) {
        if (m_arrServices == null || TextUtils.isEmpty(serviceName)) {
            return null;
        }
        List<GuestServiceBase> services = services();
        if (services == null) {
            return null;
        }

        for (GuestServiceBase service : services) {
            if (service instanceof GuestService && serviceName.equals(((GuestService) service).getName())) {
                return (GuestService) service;
            }
        }

        return null;
    }

    /**
     * Logs the same error and returns null whether the id is absent (the lookup gives null) or
     * belongs to a shortcut entry.
     */
    public GuestService getGuestService(int id) {
        GuestServiceBase guestService = m_arrServices.get(id);
        if (guestService instanceof GuestService) {
            return (GuestService) guestService;
        }
        Ln.e(TAG, "Unable to request a service not of the GuestService type.");
        return null;
    }
    @Override
    public void getUpdatedInfo() {
        super.getUpdatedInfo();
        sendGetAllServicesCommand();
    }

    @Override
    public void onDataToUI(Variable variable, boolean bPropagate) {

        if (variable == null) {
            return;
        }
        Map<String, String> dataXml = variable.getXmlTagsAndValues();

        if (dataXml.containsKey("service_changed") || dataXml.containsKey("service_added") || dataXml.containsKey("service_removed")) {
            sendGetAllServicesCommand();
        }
        else if (dataXml.containsKey("service_state_requested")) {
            // get requested service - when the UI requests a service
            int                     id = IntegerUtil.parseInt(dataXml.get("id"));
            GuestService            guestService = getGuestService(id);
            if (guestService != null) {
                // A requested service is next offered for cancellation, and the event is posted
                // after the state is set.
                guestService.setState(stateCancelable);
                BusProvider.getBus().post(new GuestServiceStateChangedEvent(id));
            }
        }
        else if (dataXml.containsKey("service_state_canceled") || dataXml.containsKey("service_state_not_requested")) {
            // get canceled service - when the UI cancels a service
            int                     id = IntegerUtil.parseInt(dataXml.get("id"));
            GuestService            guestService = getGuestService(id);
            if (guestService != null) {
                // Canceled and not-requested both return the service to requestable.
                guestService.setState(stateRequestable);
                BusProvider.getBus().post(new GuestServiceStateChangedEvent(id));
            }
        }
        else if (dataXml.containsKey("hospitality_not_loaded")) {
            Ln.w(TAG, "Hospitality agent not loaded!");
        }
    }

    @Override
    public void onDeviceCommandResult(XmlPullParser xpp, Command command) {
        try {
            int eventType = xpp.next();
            GuestService g = null;

            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        String strAttrName = xpp.getName();
                        Ln.v(strAttrName);
                        // Clearing on the opening tag drops any service missing from the new
                        // reply.
                        if (strAttrName.equals("guest_services")) {
                            // reset service hash

                            m_arrServices.clear();
                        }
                        else if (strAttrName.equals("guest_service")) {
                            //create service obj
                            g = new GuestService();
                            int attrs = xpp.getAttributeCount();
                            //read the service attributes
                            for (int i = 0; i < attrs; i++) {

                                // Each attribute is parsed under its own catch, so one bad value
                                // is logged and the rest of the entry is still read.
                                try {
                                    String strValue = xpp.getAttributeValue(i);
                                    strAttrName = xpp.getAttributeName(i);

                                    switch(strAttrName) {
                                        case "name":
                                            g.setName(strValue);
                                            break;
                                        case "id":
                                            g.setId(strValue);
                                            break;
                                        case "description":
                                            g.setDescription(strValue);
                                            break;
                                        case "state":
                                            // Maps the state attribute, so "1" gives
                                            // stateCancelable and "0" or any other value gives
                                            // stateRequestable.
                                            g.setState(strValue.equals("1") ? stateCancelable : stateRequestable);
                                            break;
                                        case "operarequest":
                                            g.setOperaRequest(strValue);
                                            break;
                                        case "icon":
                                            g.setType(strValue);
                                            break;
                                        default:
                                            Log.d(TAG, "Unprocessed service tag: " + xpp.getAttributeName(i) + " : " + xpp.getAttributeValue(i));
                                    }
                                }
                                catch (Exception e) {
                                    Ln.e(TAG, e);
                                }
                            }
                            // add service to hash
                            m_arrServices.put(g.getId(), g);

                        }
                        else if (strAttrName.equals("shortcut")) {
                            int attrs = xpp.getAttributeCount();
                            UIButtonService btnSvc = new UIButtonService();
                            for (int i = 0; i < attrs; i++) {
                                String strValue = xpp.getAttributeValue(i);
                                strAttrName = xpp.getAttributeName(i);
                                switch (strAttrName)
                                {
                                    case "shortcut_id":
                                        // A shortcut_id that does not parse is looked up as 0.
                                        UIButtonProxy button = (UIButtonProxy) _director.getProject().uiButtonProxyWithId(IntegerUtil.parseInt(strValue, 0));
                                        if (button != null && button.isDisplayable()) {
                                            btnSvc.setButton(button);
                                        }
                                        break;
                                    case "id":
                                        btnSvc.setId(strValue);
                                        break;

                                }
                            }
                            // The shortcut is stored even when no displayable button was found, so
                            // getButton may return null.
                            m_arrServices.put(btnSvc.getId(), btnSvc);
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        strAttrName = xpp.getName();
                        // The case-insensitive c4soap closing tag ends parsing at once; the update
                        // event is only posted if the closing guest_services tag came before it.
                        if (strAttrName.equalsIgnoreCase("c4soap"))
                            return;
                        if (strAttrName.equals("guest_services")) {
                            BusProvider.getBus().post(new GuestServicesUpdatedEvent());
                        }
                        break;
                }
                eventType = xpp.next();
            }
        } catch (XmlPullParserException e) {
            Ln.e(TAG, e, "Problem with pull parser");
        } catch (Exception e) {
            Ln.e(TAG, e);
        }
    }

    /**
     * Mirrors cancelService, but sends the id together with the Opera request text, and only for
     * services in the requestable state.
     */
    public void requestService(int serviceId) {
        GuestService guestService = getGuestService(serviceId);
        if (guestService == null) {
            Ln.w(TAG, "Unable to request unavailable service: " + serviceId);
            return;
        }

        if (!canBeRequested(serviceId)) {
            Ln.w(TAG, "NOT requesting service " + guestService.getName() + " because it has already been requested.");
            return;
        }

        try {
            if (_director == null) {
                Ln.e(TAG, "No Director - unable to send service request: " + guestService.getName());
            }
            else {
                Ln.d(TAG, "Requesting service " + guestService.getName());

                sendCommand ("SEND_REQUEST_EVENT", true, false,
                                "<param><name>id</name><value type=\"STRING\"><static>" + guestService.getId() + "</static></value></param>" +
                                "<param><name>operarequest</name><value type=\"STRING\"><static>" + guestService.getOperaRequest() + "</static></value></param>");
            }

        }
        catch (Exception e) {
            Ln.e(TAG, "Exception: ", e);
        }
    }

    /**
     * Returns full entries and shortcuts together, so callers must check each element's type.
     */
    public List<GuestServiceBase> services() {
        return m_arrServices.getList();
    }

}
