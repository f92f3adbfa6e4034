/*
 * Represents a media-service driver on the controller and runs a request, response and event
 * protocol with it. Capabilities arrive through addCapability, and the full capability XML is
 * parsed on a background thread into mUIMap, which the getters read as Actions, Dashboard, Icons,
 * Screens and other UI descriptions. Requests go out through sendToProtocol or sendToProxy, which
 * tag each one with a shared navigation id and a per-instance sequence number and park any
 * callback under that number. Replies and events come back through onDataToUI: replies are matched
 * by sequence to their callback, and events are fanned out to the registered listener lists.
 * SystemValues hold the current screen, tab, stack depth and menu type, and go into the arguments
 * of every non-ROOM protocol command.
 */
package com.galdetix.director.device.mediaservice;

import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;

import com.galdetix.director.data.DirectorRoom;
import com.galdetix.director.data.Variable;
import com.galdetix.director.device.Device;
import com.galdetix.director.device.DeviceIconGroup;
import com.galdetix.director.device.DirectorDevice;
import com.galdetix.director.device.Icon;
import com.galdetix.director.parser.MediaServiceCapabilitiesParser;
import com.galdetix.director.parser.ParserFactory;
import com.galdetix.util.BooleanUtil;
import com.galdetix.util.Ln;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class MediaServiceDevice extends DirectorDevice
{
    public static final String TAG = "MediaServiceDevice";
    /**
     * Generated once per process and shared by all instances; it identifies this client in the
     * outgoing NAVID param and in the prefix that incoming responses must carry.
     */
    private static final String sNavId = UUID.randomUUID().toString();

    /**
     * Parsed UI descriptions keyed by element name, replaced as a whole on the parser thread, so
     * the getters return null until parsing has finished.
     */
    private final Map<String, Object>               mUIMap                      = Collections.synchronizedMap(new HashMap<String, Object>());
    /**
     * Next request sequence number; sendToProxy post-increments it, so the first request of an
     * instance gets 0.
     */
    private       int                               mSeq                        = 0;
    private final ArrayList<OnQueueChangedListener> mQueueChangedListeners      = new ArrayList<OnQueueChangedListener>();
    private final ArrayList<OnDashboardChangedListener>
                                                    mDashboardChangedListeners  = new ArrayList<OnDashboardChangedListener>();
    private final ArrayList<OnNotificationEventListener>
                                                    mNotificationListeners      = new ArrayList<OnNotificationEventListener>();
    private final ArrayList<OnProgressChangedListener>
                                                    mProgressChangedListeners   = new ArrayList<OnProgressChangedListener>();
    private final ArrayList<OnJumpToNotificationEventListener> mJumpToListeners = new ArrayList<OnJumpToNotificationEventListener>();
    /**
     * Set from the ui_selects_device capability value.
     */
    private       boolean                                      mUISelectsDevice = false;

    /**
     * Pending callbacks keyed by request sequence; an entry is removed once its response has been
     * delivered.
     */
    private final SparseArray<Callback> mCallbackMap = new SparseArray<Callback>();
    /**
     * Prefix a variable value must start with to count as a response to this client:
     * "<RESPONSE><NAVID>", then the nav id, then "</NAVID>".
     */
    private final String mResponseStr;
    private SystemValues mSystemValues;
    /**
     * Only dashboard events update this, so it stays null until a DASHBOARD_CHANGED event lists
     * Play or Pause.
     */
    private MediaServicePlayState mMediaServicePlayState;

    public enum MediaServiceMenuType
    {
        WATCH,
        LISTEN,
        NONE
    }

    public enum MediaServicePlayState
    {
        STOPPED,
        PAUSED,
        PLAYING
    }

    public static class Callback
    {
        public void onResponse(final ResponseBundle response)
        {

        }
    }

    public static class EventListener
    {
        public void onEvent(final Event event)
        {

        }
    }

    /**
     * Paging arguments kept as strings so they can round-trip through a Bundle under the DATA_*
     * keys; the no-argument form gives offset 0, page 1, count 50.
     */
    public static class PaginationParams
    {
        public static final String DATA_OFFSET   = "dataOffset";
        public static final String DATA_PAGE     = "dataPage";
        public static final String DATA_COUNT    = "dataCount";
        public static final String DEFAULT_OFFSET = "0";
        public static final String DEFAULT_PAGE   = "1";
        public static final String DEFAULT_COUNT  = "50";

        public final String offset;
        public final String page;
        public final String count;

        public PaginationParams()
        {
            this(DEFAULT_OFFSET, DEFAULT_PAGE, DEFAULT_COUNT);
        }

        public PaginationParams(final String offsetArg, final String pageArg, final String countArg)
        {
            offset = offsetArg;
            page   = pageArg;
            count  = countArg;
        }

        /**
         * Missing keys become null fields, so hasArguments tells whether the bundle holds paging
         * values at all.
         */
        public PaginationParams(final Bundle args)
        {
            this(args.getString(DATA_OFFSET), args.getString(DATA_PAGE), args.getString(DATA_COUNT));
        }

        public static boolean hasArguments(final Bundle args)
        {
            // && binds tighter than ||, so this is true when count and page are both present, or
            // when offset is present; a bundle holding only count gives false.
            return args.getString(DATA_COUNT) != null && args.getString(DATA_PAGE) != null || args.getString(DATA_OFFSET) != null;
        }

        public void writeToArguments(final Bundle args)
        {
            args.putString(DATA_OFFSET, offset);
            args.putString(DATA_PAGE, page);
            args.putString(DATA_COUNT, count);
        }
    }

    public static class SearchParams
    {
        public static final String SEARCH_FILTER = "searchFilter";
        public static final String SEARCH_STRING = "searchString";

        public final String query;
        public final String filter;

        public SearchParams(final String queryArg, final String filterArg)
        {
            query = queryArg;
            filter = filterArg;
        }

        /**
         * The query comes from SEARCH_STRING and the filter from SEARCH_FILTER; either may be
         * null.
         */
        public SearchParams(final Bundle args)
        {
            this(args.getString(SEARCH_STRING), args.getString(SEARCH_FILTER));
        }

        public static boolean hasArguments(final Bundle args)
        {
            // Only the query string decides; a filter without a query does not count.
            return args.getString(SEARCH_STRING) != null;
        }

        public void writeToArguments(final Bundle args)
        {
            args.putString(SEARCH_FILTER, filter);
            args.putString(SEARCH_STRING, query);
        }
    }

    /**
     * Navigation state of the current UI that every non-ROOM command sends along;
     * clearSystemValues resets it to stack depth 0, menu type NONE and null ids.
     */
    public static class SystemValues
    {
        public String screenId;
        public String tabId;
        public int    stackDepth = 0;
        // UI Values
        public MediaServiceMenuType menuType = MediaServiceMenuType.NONE;
    }

    public MediaServiceDevice()
    {
        super();

        // Built once per instance because sNavId cannot change while the process runs.
        mResponseStr = "<RESPONSE><NAVID>" + sNavId + "</NAVID>";
        // Gives mSystemValues a value before any setter or getUIMenuType dereferences it.
        clearSystemValues();
    }

    @Override
    public void addCapability( final String s, final String value )
    {
        // The base class records every capability first; the two keys below add parsing on top of
        // that.
        super.addCapability(s, value);

        // The full capability XML is parsed on its own thread so the caller is not blocked.
        if("Full Capabilities".equalsIgnoreCase(s))
        {
            final Runnable parseRunnable = new Runnable()
            {
                @Override
                public void run()
                {
                    final MediaServiceCapabilitiesParser parser = ParserFactory.GetMediaServiceDeviceProvider.get();
                    try
                    {
                        final XmlPullParser xmlParser = XmlPullParserFactory.newInstance().newPullParser();
                        xmlParser.setInput(new StringReader(value));
                        parser.parse(xmlParser);
                    }
                    catch (final XmlPullParserException e)
                    {
                        Ln.e("MediaServiceDevice", "Unable to parse the XML data: " + e);
                    }
                    catch (IOException e)
                    {
                        Ln.e("MediaServiceDevice", "IOException: " + e);
                    }

                    // This runs even after a parse or IO error, and the map then takes whatever
                    // getUI returns; clear and putAll run under the map's own lock, so a get from
                    // another thread never falls between the two.
                    synchronized(mUIMap)
                    {
                        mUIMap.clear();
                        mUIMap.putAll(parser.getUI());
                    }
                }
            };
            final Thread parserThread = new Thread(parseRunnable, "MediaServiceDeviceCapabilites");
            parserThread.start();
        }
        else if("ui_selects_device".equalsIgnoreCase(s))
        {
            mUISelectsDevice = BooleanUtil.parseBoolean(value);
        }
    }

    public void clearSystemValues()
    {
        mSystemValues = new SystemValues();
    }

    public void destroyNav()
    {
        // Navigation state is reset locally before the driver is told; no callback is passed, so
        // no response is tracked.
        clearSystemValues();
        sendToProxy("DESTROY_NAV", null);
    }

    public Actions getActions()
    {
        return (Actions)mUIMap.get("Actions");
    }

    public Command getBackCommand()
    {
        return (Command)mUIMap.get("BackCommand");
    }

    public Icon getBrandingIconForSize(int size)
    {
        // The map stores only an icon id, which is resolved through the Icons entry; the group
        // then picks the icon that best fits the size. The result is null when the id, the Icons
        // entry or the group is missing.
        final String lookup     = (String)mUIMap.get("BrandingIcon");
        final Icons  icons      = getIcons();
        Icon         returnIcon = null;
        if(lookup != null && icons != null)
        {
            final DeviceIconGroup group = icons.getIconById(lookup);
            if(group != null)
            {
                returnIcon = group.findBestFit(size);
            }
        }
        return returnIcon;
    }

    public void getDashboard()
    {
        Log.d(TAG, "getDashboard()");
        sendToProxy("GetDashboard", null);
    }

    public Dashboard getDashboardUI()
    {
        return (Dashboard)mUIMap.get("Dashboard");
    }

    public Icon getDeviceIconForSize(int size)
    {
        // Same lookup as the branding icon, but keyed by DeviceIcon.
        final String lookup     = (String)mUIMap.get("DeviceIcon");
        final Icons  icons      = getIcons();
        Icon         returnIcon = null;
        if(lookup != null && icons != null)
        {
            final DeviceIconGroup group = icons.getIconById(lookup);
            if(group != null)
            {
                returnIcon = group.findBestFit(size);
            }
        }
        return returnIcon;
    }

    @Override
    public String getDeviceImage(int dimenId)
    {
        // Prefer the driver's own icon; fall back to the default device image
        final Icon deviceIcon = getDeviceIconForSize((int)_applicationContext.getResources().getDimension(dimenId));
        return deviceIcon != null ? deviceIcon.getURL() : super.getDeviceImage(dimenId);
    }

    @Override
    public Device.DeviceType getDeviceType()
    {
        return Device.DeviceType.mediaServiceDeviceType;
    }

    public Icons getIcons()
    {
        return (Icons)mUIMap.get("Icons");
    }

    public Notifications getNotifications()
    {
        return (Notifications)mUIMap.get("DriverNotifications");
    }

    public NowPlaying getNowPlayingUI()
    {
        return (NowPlaying)mUIMap.get("NowPlaying");
    }

    public MediaServicePlayState getPlayState()
    {
        // Null until the first dashboard event that lists a Play or Pause item.
        return mMediaServicePlayState;
    }

    public void getQueue()
    {
        sendToProxy("GetQueue", null);
    }

    public Screens getScreens()
    {
        return (Screens)mUIMap.get("Screens");
    }

    public Search getSearchUI()
    {
        return (Search)mUIMap.get("Search");
    }

    public void getTabs(final Callback callback)
    {
        // With no callback there is nowhere to deliver tabs, so nothing is sent.
        if(callback == null)
        {
            return;
        }
        final Tabs tabs = (Tabs)mUIMap.get("Tabs");
        // When the Tabs entry names a command, the tabs are fetched from the driver and the
        // callback fires once the response arrives; otherwise it runs at once with the locally
        // parsed Tabs, which may be null.
        if(tabs != null && tabs.getCommand() != null)
        {
            sendToProtocol(tabs.getCommand(), new ArrayList<Map<String, Object>>(), callback);
        }
        else
        {
            final ResponseTabs bundle = new ResponseTabs();
            bundle.setTabs(tabs);
            callback.onResponse(new ResponseBundle(bundle));
        }
    }

    public MediaServiceMenuType getUIMenuType()
    {
        return mSystemValues.menuType;
    }

    public boolean getUISelectsDevice()
    {
        return mUISelectsDevice;
    }

    @Override
    public void onDataToUI(Variable var, boolean startup)
    {
        final String value = var.getValue();
        // Values are told apart by prefix: responses tagged with this client's nav id, or events;
        // anything else is ignored.
        if(value != null && value.startsWith(mResponseStr))
        {
            // handle response
            final ResponseBundle bundle = new ResponseBundle(sNavId);
            bundle.setDirectorUrl(_director.getBaseDirectorURL());
            bundle.parse(var);
            // A response whose sequence has no parked callback is parsed and then dropped.
            final Callback _callback = mCallbackMap.get(bundle.getSeq());
            if(_callback != null)
            {
                _callback.onResponse(bundle);
                // Removed after the call, so each callback fires at most once.
                mCallbackMap.remove(bundle.getSeq());
            }
        }
        else if(value != null && value.startsWith("<EVENT>"))
        {
            // Handle event
            int currentRoomId = _director.getProject().getCurrentRoom().getId();
            final EventParser parser = new EventParser(sNavId, currentRoomId, _director.getBaseDirectorURL());
            parser.parse(var);
            final Event event = parser.getEvent();
            if(event != null)
            {
                switch(event.getEventType())
                {
                    case DASHBOARD_CHANGED:
                        final DashboardChangedEvent dashboardChangedEvent = (DashboardChangedEvent)event;

                        // The items are the controls the dashboard offers, so a Play control means
                        // playback is paused and a Pause control means it is playing; if both
                        // appear the later one wins, and a list with neither leaves the state
                        // unchanged.
                        for(String i : dashboardChangedEvent.getItems())
                        {
                               if(i.equalsIgnoreCase("Play"))
                               {
                                       mMediaServicePlayState = MediaServicePlayState.PAUSED;
                               }
                               else if(i.equalsIgnoreCase("Pause"))
                               {
                                       mMediaServicePlayState = MediaServicePlayState.PLAYING;
                               }
                        }
                        // The state is updated before listeners run, so getPlayState called from a
                        // listener sees the new value.
                        for(final OnDashboardChangedListener listener : mDashboardChangedListeners)
                        {
                            listener.onDashboardChanged(dashboardChangedEvent);
                        }
                        break;
                    case QUEUE_CHANGED:
                        final QueueChangedEvent queueChangedEvent = (QueueChangedEvent)event;
                        for(final OnQueueChangedListener listener : mQueueChangedListeners)
                        {
                            listener.onQueueChanged(queueChangedEvent);
                        }
                        break;
                    case PROGRESS_CHANGED:
                        final ProgressChangedEvent progressChangedEvent = (ProgressChangedEvent)event;
                        for(final OnProgressChangedListener listener : mProgressChangedListeners)
                        {
                            listener.onProgressChanged(progressChangedEvent);
                        }
                        break;
                    case NOTIFICATION:
                        final NotificationEvent notificationEvent = (NotificationEvent)event;
                        for(final OnNotificationEventListener listener : mNotificationListeners)
                        {
                            listener.onNotification(notificationEvent);
                        }
                        break;
                    // Close events reuse the notification listeners but call onCloseNotification.
                    case CLOSE_NOTIFICATION:
                        final NotificationEvent closeNotificationEvent = (NotificationEvent)event;
                        for(final OnNotificationEventListener listener : mNotificationListeners)
                        {
                            listener.onCloseNotification(closeNotificationEvent);
                        }
                        break;
                    case JUMP_TO:
                        final JumpToEvent jumpToEvent = (JumpToEvent)event;
                        for(final OnJumpToNotificationEventListener listener : mJumpToListeners)
                        {
                            listener.onJumpTo(jumpToEvent);
                        }
                    break;
                    // Other event types are parsed but not dispatched.
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Each register method skips a listener already in its list, so registering twice still gives
     * one call per event.
     */
    public void registerDashboardChangedListener(final OnDashboardChangedListener listener)
    {
        if(!mDashboardChangedListeners.contains(listener))
        {
            mDashboardChangedListeners.add(listener);
        }
    }

    public void registerJumpToListener(final OnJumpToNotificationEventListener listener)
    {
        if(!mJumpToListeners.contains(listener))
        {
            mJumpToListeners.add(listener);
        }
    }

    public void registerNotificationListener(final OnNotificationEventListener listener)
    {
        if(!mNotificationListeners.contains(listener))
        {
            mNotificationListeners.add(listener);
        }
    }

    public void registerProgressChangedListener(final OnProgressChangedListener listener)
    {
        if(!mProgressChangedListeners.contains(listener))
        {
            mProgressChangedListeners.add(listener);
        }
    }

    public void registerQueueChangedListener(final OnQueueChangedListener listener)
    {
        if(!mQueueChangedListeners.contains(listener))
        {
            mQueueChangedListeners.add(listener);
        }
    }

    /**
     * Every public overload funnels into the private five-argument form; those without paging get
     * default PaginationParams (offset 0, page 1, count 50), and those without search pass null.
     */
    public void sendToProtocol(final Command command, final List<Map<String, Object>> data, final Callback callback)
    {
        // The cast selects the private overload that adds default paging; a bare null would match
        // both it and the PaginationParams overload.
        sendToProtocol(command, data, (SearchParams)null, callback);
    }

    public void sendToProtocol(final Command command, final SearchParams searchParams, final Callback callback)
    {
        sendToProtocol(command, null, searchParams, callback);
    }

    public void sendToProtocol(final Command command, final PaginationParams paginationParams, final Callback callback)
    {
        sendToProtocol(command, null, null, paginationParams, callback);
    }

    public void sendToProtocol(final Command command, final SearchParams searchParams, final PaginationParams paginationParams, final Callback callback)
    {
        sendToProtocol(command, null, searchParams, paginationParams, callback);
    }

    public void sendToProtocol(final Command command, final List<Map<String, Object>> data, final PaginationParams paginationParams, final Callback callback)
    {
        sendToProtocol(command, data, null, paginationParams, callback);
    }

    private void sendToProtocol(final Command command, final List<Map<String, Object>> data, SearchParams searchParams, final Callback callback)
    {
        sendToProtocol(command, data, searchParams, new PaginationParams(), callback);
    }

    private void sendToProtocol(final Command command, final List<Map<String, Object>> data, final SearchParams searchParams, final PaginationParams paginationParams, final Callback callback)
    {

        // ROOM commands go straight to the current room by name and never reach the proxy, so
        // data, search, paging and the callback are unused and the callback never fires.
        if(command.getType().equalsIgnoreCase("ROOM"))
        {
            DirectorRoom currentRoom = (DirectorRoom)this._director.getProject().getCurrentRoom();
            if(currentRoom != null)
            {
                currentRoom.sendCommand(command.getName());
            }
        }
        else
        {
            // The command builds its argument XML from the data, search, paging and current system
            // values, and the result travels as one ARGS param of type XML.
            final String argsXML = command.paramsToXMLString(data, searchParams, paginationParams, mSystemValues);
            DirectorParam args = new DirectorParam("ARGS", "XML", argsXML);
            List<DirectorParam> argsL = new ArrayList<DirectorParam>();
            argsL.add(args);
            sendToProxy(command.getName(), argsL, callback);
        }
    }

    private void sendToProxy(final String command, final Callback callback)
    {
        // Commands without arguments still send an empty ARGS element.
        final DirectorParam args = new DirectorParam("ARGS", "XML", "<args></args>");
        final List<DirectorParam> argsL = new ArrayList<DirectorParam>();
        argsL.add(args);
        sendToProxy(command, argsL, callback);
    }

    /**
     * Consumes a sequence number and parks the callback, then looks up the room id; if that throws
     * NullPointerException, a warning is logged and nothing is sent. The arguments list is
     * appended to in place, so each caller passes a new list.
     */
    private void sendToProxy(final String command, final List<DirectorParam> arguments, final Callback callback)
    {

        final Integer seq = mSeq++;
        if(callback != null)
        {
            mCallbackMap.put(seq, callback);
        }

        String currentRoomIdStr;
        try {
            currentRoomIdStr = String.valueOf(_director.getProject().getCurrentRoomId());
        } catch (NullPointerException e) {
            Ln.w(TAG, "SendToProxy(): Could not retrieve the current room id. Probably because the project is not enabled");
            return;
        }

        // Four routing params follow the caller's own: for the first request in room 12 these are
        // NAVID, SEQ 0, ROOMID 12 and the default locale such as en_US.
        arguments.add(new DirectorParam("NAVID", "STRING", sNavId));
        arguments.add(new DirectorParam("SEQ", "INT", seq.toString()));
        arguments.add(new DirectorParam("ROOMID", "INT", currentRoomIdStr));
        arguments.add(new DirectorParam("LOCALE", "STRING", Locale.getDefault().toString()));
        String paramsXML = "";
        for(final DirectorParam p : arguments)
        {
            // Params are concatenated in list order into one XML string.
            paramsXML += p.toXMLString();
        }
        sendCommand(command, true, false, paramsXML);
    }

    /**
     * Each setter changes the current SystemValues, which the next non-ROOM command sends;
     * clearSystemValues or destroyNav discards the values.
     */
    public void setScreenId(final String screenId)
    {
        mSystemValues.screenId = screenId;
    }

    public void setStackDepth(final int stackDepth)
    {
        mSystemValues.stackDepth = stackDepth;
    }

    public void setTabId(final String tabId)
    {
        mSystemValues.tabId = tabId;
    }

    public void setUIMenuType(final MediaServiceMenuType menuType)
    {
        mSystemValues.menuType = menuType;
    }

    public void unregisterDashboardChangedListener(final OnDashboardChangedListener listener)
    {
        if(mDashboardChangedListeners.contains(listener))
        {
            // Each unregister method removes one occurrence; a listener that is not in the list is
            // ignored.
            mDashboardChangedListeners.remove(listener);
        }
    }

    public void unregisterJumpToListener(final OnJumpToNotificationEventListener listener)
    {
        if(mJumpToListeners.contains(listener))
        {
            mJumpToListeners.remove(listener);
        }
    }

    public void unregisterNotificationListener(final OnNotificationEventListener listener)
    {
        if(mNotificationListeners.contains(listener))
        {
            mNotificationListeners.remove(listener);
        }
    }

    public void unregisterProgressChangedListener(final OnProgressChangedListener listener)
    {
        if(mProgressChangedListeners.contains(listener))
        {
            mProgressChangedListeners.remove(listener);
        }
    }

    public void unregisterQueueChangedListener(final OnQueueChangedListener listener)
    {
        if(mQueueChangedListeners.contains(listener))
        {
            mQueueChangedListeners.remove(listener);
        }
    }

    @Override
    public String getDefaultDisplayIconName()
    {
        return "listen_btnico_generalmedia";
    }

    /**
     * One named, typed value in the param XML sent with a command.
     */
    protected class DirectorParam
    {
        public String name;
        public String type;
        public String value;

        public DirectorParam(final String name, final String type, final String value)
        {
            this.name = name;
            this.type = type;
            this.value = value;
        }

        public String toXMLString()
        {
            // For name SEQ, type INT and value 3 this gives <param><name>SEQ</name><value
            // type="INT"><static>3</static></value></param>.
            return "<param>" +
                       "<name>" + name + "</name>" +
                       "<value type=\"" + type + "\"><static>" + value + "</static></value>" +
                   "</param>";
        }
    }
}
