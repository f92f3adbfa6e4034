/*
 * Builds snapshot, MJPEG and H264 stream URLs for a security camera by asking the device, through
 * the director, for a query string for each image size and caching the answers. getImageURL and
 * getMovieURL choose the scheme, host, port and delay, then call getQueryString, which reads the
 * caches and, on a miss, runs a UrlRequester inline on the calling thread. The requester sends a
 * GET_*_QUERY_STRING command and waits on _urlMonitor until onDeviceCommandResult parses the XML
 * reply, stores the text in the field for that mode and calls notifyAll; the requester then copies
 * that text into the matching cache. getUpdatedInfo sends GET_PROPERTIES, whose reply the same
 * parser turns into host, ports, credentials and other settings, and empties all five caches.
 * moveTo and preset send commands that expect no response.
 */
package com.galdetix.director.device;

import android.graphics.Point;
import android.graphics.Rect;

import com.galdetix.connection.Connection;
import com.galdetix.director.Control4;
import com.galdetix.director.command.Command;
import com.galdetix.director.command.CommandFactory;
import com.galdetix.director.command.SendToDeviceCommand;
import com.galdetix.director.parser.CamerasParser;
import com.galdetix.util.BooleanUtil;
import com.galdetix.util.IntegerUtil;
import com.galdetix.util.Ln;

import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Relies on inherited members such as isModeSupported, getHostName, getPort and getRtspPort, and
 * on the _director field, to read capabilities and connection details and to send commands.
 */
public class DirectorSecurityCamera extends DirectorWebCam
{
    public static final String TAG = "DirectorSecurityCamera";

    /**
     * Closing tag that stops onDeviceCommandResult, as do c4soap and the three query-string
     * closing tags.
     */
    public static final String END_TAG_CAMERA_PROPERTIES = "camera_properties";

    public static final String GET_PROPERTIES = "GET_PROPERTIES";

    public static final String GET_H264_QUERY_STRING = "GET_RTSP_H264_QUERY_STRING";
    public static final String END_TAG_H264_QUERY_STRING = "rtsp_h264_query_string";
    /**
     * The text of this element is read as the H264 query, and its closing tag, which has the same
     * name, stops parsing. Each reply therefore delivers exactly one query. The MJPEG and snapshot
     * pairs below follow the same pattern.
     */
    public static final String H264_QUERY_STRING = "rtsp_h264_query_string";

    public static final String GET_MJPEG_QUERY_STRING = "GET_MJPEG_QUERY_STRING";
    public static final String END_TAG_MJPEG_QUERY_STRING = "mjpeg_query_string";
    public static final String MJPEG_QUERY_STRING = "mjpeg_query_string";

    public static final String GET_SNAPSHOT_QUERY_STRING = "GET_SNAPSHOT_QUERY_STRING";
    public static final String END_TAG_SNAPSHOT_QUERY_STRING = "snapshot_query_string";
    public static final String SNAPSHOT_QUERY_STRING = "snapshot_query_string";
    /**
     * Value under this tag is multiplied by 1000 before setSnapshotRefreshRate; for example 5
     * becomes 5000.
     */
    public static final String SNAPSHOT_REFRESH = "snapshot_refresh_rate";

    /**
     * Sentinel cached by UrlRequester when a mode is unsupported, so later lookups return at once;
     * getQueryString turns it into null before returning.
     */
    public static final String NOT_SUPPORTED = "not_supported";

    /**
     * Sent as the DELAY parameter, with the larger value used for remote access. getImageURL also
     * passes H264_DELAY, but the snapshot command sends no DELAY.
     */
    public static final int H264_DELAY = 0;
    public static final int H264_DELAY_REMOTE = 100;
    public static final int MJPEG_DELAY = 50;
    public static final int MJPEG_DELAY_REMOTE = 200;

    /**
     * Milliseconds that both UrlRequester.run and getQueryString keep waiting for a query before
     * giving up.
     */
    public static final int REQUEST_TIMEOUT = 5000;

    /**
     * URL schemes: http and https for snapshots, MJPEG and HTTP-based H264; rtsp for local RTSP
     * H264; rtspst for remote RTSP H264.
     */
    public static final String HTTP_PREFIX = "http://";
    public static final String HTTPS_PREFIX = "https://";
    public static final String RTSP_PREFIX = "rtsp://";
    public static final String RTSPST_PREFIX = "rtspst://";

    /**
     * Receives OnComplete when parsing of a device reply stops at one of the terminating closing
     * tags.
     */
    private CamerasParser.CameraNotificationListener _listener;
    /**
     * Latest reply text for each mode. Each is written by onDeviceCommandResult and reset to null
     * by UrlRequester before it sends, so a non-null value tells the waiting requester that a new
     * reply has arrived. One field serves every image size of its mode.
     */
    private String _snapshotQueryString;
    private String _mjpegQueryString;
    private String _h264QueryString;

    /**
     * Guards the three query fields and the five caches, and is the object that wait and notifyAll
     * use to hand replies from the parser to UrlRequester.
     */
    private final Object _urlMonitor = new Object();

    /**
     * Query caches keyed by image size. MJPEG and H264 keep separate local and remote maps because
     * their DELAY differs; snapshots are always fetched as local. Values are either a query string
     * or NOT_SUPPORTED.
     */
    private final Map<WebCam.ImageSize, String> _snapShotQueries = new HashMap<WebCam.ImageSize, String>();
    private final Map<WebCam.ImageSize, String> _mjpegQueries = new HashMap<WebCam.ImageSize, String>();
    private final Map<WebCam.ImageSize, String> _mjpegQueriesRemote = new HashMap<WebCam.ImageSize, String>();
    private final Map<WebCam.ImageSize, String> _h264Queries = new HashMap<WebCam.ImageSize, String>();
    private final Map<WebCam.ImageSize, String> _h264QueriesRemote = new HashMap<WebCam.ImageSize, String>();

    /**
     * Asks the device for its properties; the reply is handled by onDeviceCommandResult. Returns
     * false when there is no director or when building or sending the command throws, and
     * otherwise returns the director's result.
     */
    private boolean sendGetPropertiesCommand()
    {
        try
        {
            if (_director == null) return false;
            SendToDeviceCommand command = CommandFactory.SendToDeviceProvider.get();
            command.setAsync(false);
            command.setDeviceOrRoomID(getId());
            command.setCommand(GET_PROPERTIES);
            command.setExpectsResponse(true);
            command.setResponseType(Control4.SendToDeviceResponseType);
            // Attaches this camera to the command under the key "device".
            command.addMetaData("device", this);
            return _director.sendCommand(command);
        }
        catch (Exception e)
        {
            Ln.e(TAG, e);
            return false;
        }
    }

    /**
     * Requests the H264 query for one size and delay as a synchronous command that expects a
     * response. The result only reports the send; the query itself arrives later in
     * onDeviceCommandResult.
     */
    private boolean sendH264Command(int imageWidth, int imageHeight, int delay)
    {
        try
        {
            if (_director == null) return false;

            SendToDeviceCommand command = CommandFactory.SendToDeviceProvider.get();
            command.setAsync(false);
            command.setDeviceOrRoomID(getId());
            command.setCommand(GET_H264_QUERY_STRING);

            // Builds three UINT params; for example 640, 480 and delay 100 give SIZE_X 640, SIZE_Y
            // 480 and DELAY 100.
            StringBuilder parameters = new StringBuilder();
            parameters.append("<param><name>SIZE_X</name>");
            parameters.append("<value type=\"UINT\"><static>");
            parameters.append(imageWidth);
            parameters.append("</static></value>");
            parameters.append("</param>");
            parameters.append("<param><name>SIZE_Y</name>");
            parameters.append("<value type=\"UINT\"><static>");
            parameters.append(imageHeight);
            parameters.append("</static></value>");
            parameters.append("</param>");
            parameters.append("<param><name>DELAY</name>");
            parameters.append("<value type=\"UINT\"><static>");
            parameters.append(delay);
            parameters.append("</static></value>");
            parameters.append("</param>");
            command.setExtraParameters(parameters.toString());
            command.setExpectsResponse(true);
            command.setResponseType(Control4.SendToDeviceResponseType);
            command.addMetaData("device", this);
            return _director.sendCommand(command);
        }
        catch (Exception e)
        {
            Ln.e(TAG, e);
            return false;
        }
    }

    /**
     * Same request shape as sendH264Command, but with the MJPEG command name, so the reply lands
     * in the MJPEG query tag.
     */
    private boolean sendMjpegCommand(int imageWidth, int imageHeight, int delay)
    {
        try
        {
            if (_director == null) return false;
            SendToDeviceCommand command = CommandFactory.SendToDeviceProvider.get();
            command.setAsync(false);
            command.setDeviceOrRoomID(getId());
            command.setCommand(GET_MJPEG_QUERY_STRING);
            StringBuilder parameters = new StringBuilder();
            parameters.append("<param><name>SIZE_X</name>");
            parameters.append("<value type=\"UINT\"><static>");
            parameters.append(imageWidth);
            parameters.append("</static></value>");
            parameters.append("</param>");
            parameters.append("<param><name>SIZE_Y</name>");
            parameters.append("<value type=\"UINT\"><static>");
            parameters.append(imageHeight);
            parameters.append("</static></value>");
            parameters.append("</param>");
            parameters.append("<param><name>DELAY</name>");
            parameters.append("<value type=\"UINT\"><static>");
            parameters.append(delay);
            parameters.append("</static></value>");
            parameters.append("</param>");
            command.setExtraParameters(parameters.toString());
            command.setExpectsResponse(true);
            command.setResponseType(Control4.SendToDeviceResponseType);
            command.addMetaData("device", this);
            return _director.sendCommand(command);
        }
        catch (Exception e)
        {
            Ln.e(TAG, e);
            return false;
        }
    }

    /**
     * Snapshot request that carries only SIZE_X and SIZE_Y; no delay is sent.
     */
    private boolean sendSnapshotCommand(int imageWidth, int imageHeight)
    {
        try
        {
            if (_director == null) return false;
            SendToDeviceCommand command = CommandFactory.SendToDeviceProvider.get();
            command.setAsync(false);
            command.setDeviceOrRoomID(getId());
            command.setCommand(GET_SNAPSHOT_QUERY_STRING);
            StringBuilder parameters = new StringBuilder();
            parameters.append("<param><name>SIZE_X</name>");
            parameters.append("<value type=\"UINT\"><static>");
            parameters.append(imageWidth);
            parameters.append("</static></value>");
            parameters.append("</param>");
            parameters.append("<param><name>SIZE_Y</name>");
            parameters.append("<value type=\"UINT\"><static>");
            parameters.append(imageHeight);
            parameters.append("</static></value>");
            parameters.append("</param>");
            command.setExtraParameters(parameters.toString());
            command.setResponseType(Control4.SendToDeviceResponseType);
            command.addMetaData("device", this);
            command.setExpectsResponse(true);
            return _director.sendCommand(command);
        }
        catch (Exception e)
        {
            Ln.e(TAG, e);
            return false;
        }
    }

    /**
     * Gets the URL for the jpeg snapshot of the webcam.
     *
     * @param {@link ImageSize}
     * @return jpeg snapshot URL.
     */
    @Override
    public String getImageURL(ImageSize size)
    {
        // The snapshot cache is shared by local and remote callers, so remote is false here, and
        // the delay argument does not reach the device.
        String query = getQueryString(CameraMode.SNAPSHOT, size, H264_DELAY, false);
        // Null covers an unsupported snapshot mode, a timed-out request and an interrupted wait.
        if (query == null) return null;
        StringBuilder staticURL = new StringBuilder(HTTP_PREFIX);
        staticURL.append(getHostName()).append(":").append(getPort()).append("/").append(query);
        return staticURL.toString();
    }

    /**
     * Gets the URL for the H264 or mjpeg stream. The stream URL is based on the camera capabilities
     * of the camera. If H264 is not supported the mjpeg url will be returned.
     *
     * @param {@link ImageSize}
     * @param mjpegOnly return mjpeg stream if true
     * @param remote use the "rtspst" protocol for H264 streams that can be sent over the Internet
     * @return mjpeg/H264 URL, null if no stream is available
     */
    @Override
    public String getMovieURL(ImageSize size, boolean mjpegOnly, boolean remote)
    {
        // With no connection, remote status comes only from the remote flag.
        return getMovieURL(size, mjpegOnly, remote, null);
    }

    /**
     * Gets the URL for the H264 or mjpeg stream. The stream URL is based on the camera capabilities
     * of the camera. If H264 is not supported the mjpeg url will be returned.
     *
     * @param {@link ImageSize}
     * @param mjpegOnly return mjpeg stream if true
     * @param remote use the "rtspst" protocol for H264 streams that can be sent over the Internet
     * @param connection used for remote access credentials
     * @return mjpeg/H264 URL, null if no stream is available
     */
    @Override
    public String getMovieURL(ImageSize size, boolean mjpegOnly, boolean remote, Connection connection)
    {
        // Remote if the caller says so, or if a connection is given and it is not local.
        boolean isRemote = remote || (connection != null && !connection.isLocal());
        // H264 is chosen only when MJPEG is not forced and H264 is supported. A remote request
        // also needs H264I. For example, a remote call on a camera with H264 but no H264I falls
        // through to MJPEG.
        if ((!mjpegOnly) && isModeSupported(CameraMode.H264) && (!isRemote || isModeSupported(CameraMode.H264I)))
        {
            StringBuilder sb;

            // Decides both the scheme and whether the HTTP port or the RTSP port is used.
            boolean useHttp = useHttpForH264();

            sb = new StringBuilder(useHttp ? HTTP_PREFIX : RTSP_PREFIX);
            String hostname = getHostName();
            int port = useHttp ? getPort() : getRtspPort();
            int delay = H264_DELAY;
            // Only with a connection are the host, port, secure scheme and remote delay switched.
            // With remote set and no connection, the URL keeps the local host, port and delay 0
            // but uses the remote H264 cache.
            if (isRemote && connection != null)
            {
                sb = new StringBuilder(useHttp ? HTTPS_PREFIX : RTSPST_PREFIX);
                hostname = connection.getHost();
                port = connection.getPort();
                delay = H264_DELAY_REMOTE;
            }

            String query = getQueryString(CameraMode.H264, size, delay, isRemote);
            // No URL when H264 has no query, even though MJPEG might have one.
            if (query == null) return null;
            sb.append(hostname).append(":").append(port).append("/").append(query);
            return sb.toString();
        }

        // Only the connection is passed on, so for MJPEG a remote flag with a null connection
        // yields a local URL.
        return getMjpegMovieURL(size, connection);
    }

    /**
     * Builds the MJPEG URL. A non-local connection switches to https, the connection's host and
     * port, delay 200 and the remote cache; otherwise it uses http, the camera's own host and
     * port, delay 50 and the local cache.
     */
    private String getMjpegMovieURL(ImageSize size, Connection connection)
    {
        boolean isRemote = connection != null && !connection.isLocal();
        String hostName = getHostName();
        int port = getPort();
        StringBuilder sb = new StringBuilder(HTTP_PREFIX);
        int delay = MJPEG_DELAY;
        if (isRemote)
        {
            hostName = connection.getHost();
            port = connection.getPort();
            delay = MJPEG_DELAY_REMOTE;
            sb = new StringBuilder(HTTPS_PREFIX);
        }
        String query = getQueryString(CameraMode.MJPEG, size, delay, isRemote);
        if (query == null) return null;
        sb.append(hostName).append(":").append(port).append("/").append(query);
        return sb.toString();

    }

    /**
     * Issues a "GET_PROPERTIES" command to the associated device. This method uses the
     * SendToDeviceCommand to notify the device of the command and then parses the xml
     * response.
     */
    @Override
    public void getUpdatedInfo()
    {
        try
        {
            // The send result is ignored. The caches are emptied afterward, so the next URL lookup
            // for any size asks the device again.
            sendGetPropertiesCommand();

            synchronized (_urlMonitor)
            {
                _snapShotQueries.clear();
                _mjpegQueries.clear();
                _mjpegQueriesRemote.clear();
                _h264Queries.clear();
                _h264QueriesRemote.clear();
            }
        }
        catch (Exception e)
        {
            Ln.e(TAG, e);
        }
    }

    @Override
    public boolean isGifImage()
    {
        // Reflects only the last snapshot reply. It is false while a snapshot request is pending,
        // because UrlRequester clears the field before sending.
        if (_snapshotQueryString == null) return false;
        // Case-insensitive check on the end of the query, so both ".GIF" and "gif" match.
        return (_snapshotQueryString.toLowerCase().endsWith("gif"));
    }

    /**
     * Check to see if a streaming camera mode is supported.
     * The camera can stream in H264 mode (local or remote) or in mjpeg mode.
     *
     * @return true if H264 or mjpeg is supported.
     */
    @Override
    public boolean isStreamingSupported()
    {
        // True if any of the three streaming modes is supported; getMovieURL may still return null
        // if the device does not answer.
        return isModeSupported(CameraMode.H264I) || isModeSupported(CameraMode.H264) || isModeSupported(CameraMode.MJPEG);
    }

    /**
     * Move the camera to a given XY position and a crop region rectangle
     *
     * @param xyPosition The xy position of the camera
     * @param cropRegion The crop region rectangle of the camera
     * @return true if the command sent, false otherwise
     */
    @Override
    public boolean moveTo(Point xyPosition, Rect cropRegion)
    {
        try
        {
            // Fire-and-forget pan command. The crop rectangle supplies WIDTH and HEIGHT, and the
            // point supplies X_INDEX and Y_INDEX. A null point or rectangle throws inside the try,
            // which logs it and returns false.
            if (_director == null) return false;
            SendToDeviceCommand command = CommandFactory.SendToDeviceProvider.get();
            command.setAsync(true);
            command.setExpectsResponse(false);
            command.setDeviceOrRoomID(getId());
            command.setCommand("MOVE_TO");

            StringBuilder parameters = new StringBuilder();
            parameters.append("<param><name>WIDTH</name>");
            parameters.append("<value type=\"INT\"><static>");
            // Rect width and height are right minus left and bottom minus top; for example
            // Rect(10, 20, 110, 80) sends WIDTH 100 and HEIGHT 60.
            parameters.append(cropRegion.width());
            parameters.append("</static></value>");
            parameters.append("</param>");
            parameters.append("<param><name>HEIGHT</name>");
            parameters.append("<value type=\"INT\"><static>");
            parameters.append(cropRegion.height());
            parameters.append("</static></value>");
            parameters.append("</param>");

            parameters.append("<param><name>X_INDEX</name>");
            parameters.append("<value type=\"INT\"><static>");
            parameters.append(xyPosition.x);
            parameters.append("</static></value>");
            parameters.append("</param>");
            parameters.append("<param><name>Y_INDEX</name>");
            parameters.append("<value type=\"INT\"><static>");
            parameters.append(xyPosition.y);
            parameters.append("</static></value>");
            parameters.append("</param>");
            command.setExtraParameters(parameters.toString());
            return _director.sendCommand(command);
        }
        catch (Exception e)
        {
            Ln.e(TAG, e);
            return false;
        }
    }

    /**
     * Returns the cached query for a mode, size and locality, requesting it from the device on a
     * miss. It blocks the caller for up to about REQUEST_TIMEOUT inside UrlRequester.run. It
     * returns null for unsupported modes, timeouts and interrupts.
     */
    private String getQueryString(CameraMode mode, ImageSize size, int delay, boolean remote)
    {
        String str = null;
        // The start time is taken before the request, so this poll's timeout overlaps the
        // requester's own wait.
        long start = System.currentTimeMillis();

        synchronized (_urlMonitor)
        {
            switch (mode)
            {
                case SNAPSHOT:
                    str = _snapShotQueries.get(size);
                    break;
                case MJPEG:
                    str = remote ? _mjpegQueriesRemote.get(size) : _mjpegQueries.get(size);
                    break;
                case H264:
                case H264I:
                    str = remote ? _h264QueriesRemote.get(size) : _h264Queries.get(size);
                default:
                    break;
            }
        }

        // A cached NOT_SUPPORTED is non-null, so it skips the request and is turned into null
        // below.
        if (str == null)
        {
            // run executes on this thread, not a new one. By the time it returns, the answer is
            // cached or its wait has timed out.
            UrlRequester req = new UrlRequester(mode, size, delay, remote);
            req.run();
            synchronized (_urlMonitor)
            {
                boolean found = false;
                // Starting at start guarantees at least one poll. After the requester has already
                // waited 5000 ms, that single 5 ms wait and cache read ends the loop.
                long now = start;
                // poll the cache until the requester has stored a query or the request times out
                while (!found && now - start < REQUEST_TIMEOUT)
                {
                    try
                    {
                        // The wait releases _urlMonitor so onDeviceCommandResult can still deliver
                        // replies.
                        _urlMonitor.wait(5);
                        switch (mode)
                        {
                            case SNAPSHOT:
                                str = _snapShotQueries.get(size);
                                if (str != null) found = true;
                                break;
                            case MJPEG:
                                str = remote ? _mjpegQueriesRemote.get(size) : _mjpegQueries.get(size);
                                if (str != null) found = true;
                                break;
                            case H264:
                            case H264I:
                                str = remote ? _h264QueriesRemote.get(size) : _h264Queries.get(size);
                                if (str != null) found = true;
                                break;
                            default:
                                break;
                        }
                        now = System.currentTimeMillis();
                    }
                    catch (InterruptedException e)
                    {
                        // Interruption ends polling, and the method returns whatever str holds,
                        // normally null.
                        break;
                    }
                }
            }
        }

        // The sentinel is never returned to callers.
        if (str != null && str.equals(NOT_SUPPORTED))
        {
            str = null;
        }
        return str;
    }

    @Override
    public boolean preset(int index)
    {
        try
        {
            // Unlike moveTo, there is no null check on _director. A missing director throws inside
            // the try and produces false.
            SendToDeviceCommand command = CommandFactory.SendToDeviceProvider.get();
            command.setAsync(true);
            command.setExpectsResponse(false);
            command.setCommand("PRESET");
            command.setDeviceOrRoomID(getId());
            StringBuilder parameters = new StringBuilder();
            parameters.append("<param><name>INDEX</name>");
            // INDEX is sent with type INTEGER, while the other commands here use UINT or INT.
            parameters.append("<value type=\"INTEGER\"><static>");
            parameters.append(index);
            parameters.append("</static></value>");
            parameters.append("</param>");
            command.setExtraParameters(parameters.toString());
            return _director.sendCommand(command);
        }
        catch (Exception e)
        {
            Ln.e(TAG, e);
            return false;
        }
    }

    @Override
    public void setCameraNotificationListener(CamerasParser.CameraNotificationListener listener)
    {
        // Stored as is; null turns off completion callbacks.
        _listener = listener;
    }

    @Override
    public void onFinishedLoadingCapabilities()
    {
        super.onFinishedLoadingCapabilities();
    }

    @Override
    public void onDeviceCommandResult(XmlPullParser parser, Command command)
    {
        try
        {
            int next = XmlPullParser.START_DOCUMENT;
            boolean endParsing = false;
            String tag = null;
            // Reads events until the document ends or endParsing is set by a terminating closing
            // tag. This lets a reply end as soon as its query element closes.
            while (!endParsing && (next = parser.next()) != XmlPullParser.END_DOCUMENT)
            {
                switch (next)
                {
                    case XmlPullParser.START_TAG:
                        // tag holds the name of the most recent start tag (cleared at each end tag),
                        // and the TEXT case matches the text against that name.
                        tag = parser.getName();
                        break;
                    case XmlPullParser.TEXT:

                        // parse the camera xml responses
                        String text = parser.getText();
                        // Each branch matches text against the enclosing element's name. Text
                        // outside any element, or after a closing tag, has a null tag and is
                        // ignored.
                        if ("address".equalsIgnoreCase(tag))
                        {
                            setHostName(text);
                        }
                        else if ("http_port".equalsIgnoreCase(tag))
                        {
                            // Port values go through IntegerUtil.parseInt, so malformed text is
                            // handled by that helper rather than by this switch.
                            setPort(IntegerUtil.parseInt(text));
                        }
                        else if ("rtsp_port".equalsIgnoreCase(tag))
                        {
                            setRtspPort(IntegerUtil.parseInt(text));
                        }
                        else if ("username".equalsIgnoreCase(tag))
                        {
                            setAuthUsername(text);
                        }
                        else if ("password".equalsIgnoreCase(tag))
                        {
                            setAuthPassword(text);
                        }
                        else if ("authentication_required".equalsIgnoreCase(tag))
                        {
                            setUsesAuthorization(BooleanUtil.parseBoolean(text));
                        }
                        else if ("authentication_type".equalsIgnoreCase(tag))
                        {
                            setAuthType(CameraAuthType.getAuthType(text));
                        }
                        else if (SNAPSHOT_REFRESH.equalsIgnoreCase(tag))
                        {
                            // The value is scaled by 1000 after parsing.
                            setSnapshotRefreshRate(IntegerUtil.parseInt(text, 15) * 1000);
                        }
                        else if ("publicly_accessible".equalsIgnoreCase(tag))
                        {
                            setPubliclyAccessible(BooleanUtil.parseBoolean(text));
                        }
                        else if (SNAPSHOT_QUERY_STRING.equalsIgnoreCase(tag))
                        {
                            // Storing the reply and notifying under the monitor wakes the
                            // UrlRequester waiting in run, which then caches it for its size.
                            synchronized (_urlMonitor)
                            {
                                _snapshotQueryString = text;
                                _urlMonitor.notifyAll();
                            }
                        }
                        else if (MJPEG_QUERY_STRING.equalsIgnoreCase(tag))
                        {
                            synchronized (_urlMonitor)
                            {
                                _mjpegQueryString = text;
                                _urlMonitor.notifyAll();
                            }
                        }
                        else if (H264_QUERY_STRING.equalsIgnoreCase(tag))
                        {
                            synchronized (_urlMonitor)
                            {
                                _h264QueryString = text;
                                _urlMonitor.notifyAll();
                            }
                        }
                        else if ("aspect_ratio".equalsIgnoreCase(tag))
                        {
                            // The text is checked by DirectorWebCam.checkAspectRatio together with
                            // "16x9" before it is stored.
                            String ratio = "16x9";
                            setAspectRatio(DirectorWebCam.checkAspectRatio(text, ratio));
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        tag = parser.getName();
                        // Any of these closing tags ends parsing, leaving next at END_TAG, which
                        // triggers the listener below.
                        if (tag.equalsIgnoreCase("c4soap") || tag.equalsIgnoreCase(END_TAG_CAMERA_PROPERTIES)
                                || tag.equalsIgnoreCase(END_TAG_SNAPSHOT_QUERY_STRING) || tag.equalsIgnoreCase(END_TAG_MJPEG_QUERY_STRING)
                                || tag.equalsIgnoreCase(END_TAG_H264_QUERY_STRING))
                        {
                            endParsing = true;
                        }
                        // Clearing the tag keeps whitespace or text after a closing tag from being
                        // read as that element's value.
                        tag = null;
                        break;
                }
            }
            // The listener is called only when parsing stopped at a terminating closing tag, not
            // when the document simply ran out.
            if (next == XmlPullParser.END_TAG && _listener != null) _listener.OnComplete();

        }
        catch (XmlPullParserException e)
        {
            // Parser errors and any other failures are only logged; fields already set by earlier
            // text events keep their values.
            Ln.e(TAG, e);
        }
        catch (Exception e)
        {
            Ln.e(TAG, e);
        }
    }

    /**
     * Performs one query request. run must be called with the lock on _urlMonitor not held by
     * another waiting thread, since it sends and then waits on that monitor until the parser fills
     * the matching field or REQUEST_TIMEOUT passes.
     */
    class UrlRequester implements Runnable
    {
        final CameraMode _mode;
        final ImageSize _size;
        final int _delay;
        final boolean _isRemote;

        UrlRequester(CameraMode mode, ImageSize size, int delay, boolean remote)
        {
            _mode = mode;
            _size = size;
            _delay = delay;
            _isRemote = remote;
        }

        @Override
        public void run()
        {
            // The pixel dimensions for the size come from ImageSize and are sent as SIZE_X and
            // SIZE_Y.
            int width = ImageSize.getImageWidth(_size);
            int height = ImageSize.getImageHeight(_size);
            boolean sent = false;
            long start = System.currentTimeMillis();

            synchronized (_urlMonitor)
            {
                switch (_mode)
                {
                    case SNAPSHOT:
                        // An unsupported mode is cached as NOT_SUPPORTED, so no command is sent
                        // and no wait follows.
                        if (!isModeSupported(CameraMode.SNAPSHOT))
                        {
                            _snapShotQueries.put(_size, NOT_SUPPORTED);
                        }
                        else
                        {
                            // Clears the stale reply and the cached entry before sending, so only
                            // a reply that arrives afterward counts as found.
                            _snapshotQueryString = null;
                            _snapShotQueries.remove(_size);
                            // The command is sent while the monitor is held. Its return value is
                            // ignored, and the requester waits even if sending failed, until the
                            // timeout.
                            sendSnapshotCommand(width, height);
                            sent = true;
                        }
                        break;
                    case MJPEG:
                        if (!isModeSupported(CameraMode.MJPEG))
                        {
                            // Both local and remote caches get the sentinel, because support does
                            // not depend on locality.
                            _mjpegQueriesRemote.put(_size, NOT_SUPPORTED);
                            _mjpegQueries.put(_size, NOT_SUPPORTED);
                        }
                        else
                        {
                            _mjpegQueryString = null;
                            if (_isRemote)
                            {
                                _mjpegQueriesRemote.remove(_size);
                            }
                            else
                            {
                                _mjpegQueries.remove(_size);
                            }
                            sendMjpegCommand(width, height, _delay);
                            sent = true;
                        }
                        break;
                    case H264:
                    case H264I:
                        // H264 counts as supported if either H264 or H264I is. In that case only
                        // the cache for this requester's locality is cleared and filled.
                        if (!isModeSupported(CameraMode.H264) && !isModeSupported(CameraMode.H264I))
                        {
                            _h264QueriesRemote.put(_size, NOT_SUPPORTED);
                            _h264Queries.put(_size, NOT_SUPPORTED);
                        }
                        else
                        {
                            _h264QueryString = null;
                            if (_isRemote)
                            {
                                _h264QueriesRemote.remove(_size);
                            }
                            else
                            {
                                _h264Queries.remove(_size);
                            }
                            sendH264Command(width, height, _delay);
                            sent = true;
                        }
                        break;
                    default:
                        break;
                }
            }
            if (sent)
            {
                synchronized (_urlMonitor)
                {
                    boolean found = false;
                    // now starts at start, so the first wait always runs. The loop ends after the
                    // first reply or 5000 ms after run began.
                    long now = start;
                    // wait for the device response and store the received query in the cache
                    while (!found && now - start < REQUEST_TIMEOUT)
                    {
                        try
                        {
                            // wait(10) releases the monitor so onDeviceCommandResult can set the
                            // field, and it also rechecks every 10 ms if no notify comes.
                            _urlMonitor.wait(10);
                            switch (_mode)
                            {
                                case SNAPSHOT:
                                    if (_snapshotQueryString != null)
                                    {
                                        // Whatever reply text arrives is stored under this
                                        // requester's size.
                                        _snapShotQueries.put(_size, _snapshotQueryString);
                                        found = true;
                                    }
                                    break;
                                case MJPEG:
                                    if (_mjpegQueryString != null)
                                    {
                                        if (_isRemote)
                                        {
                                            _mjpegQueriesRemote.put(_size, _mjpegQueryString);
                                        }
                                        else
                                        {
                                            _mjpegQueries.put(_size, _mjpegQueryString);
                                        }
                                        found = true;
                                    }
                                    break;
                                case H264:
                                case H264I:
                                    if (_h264QueryString != null)
                                    {
                                        if (_isRemote)
                                        {
                                            _h264QueriesRemote.put(_size, _h264QueryString);
                                        }
                                        else
                                        {
                                            _h264Queries.put(_size, _h264QueryString);
                                        }
                                        found = true;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            now = System.currentTimeMillis();
                            if (found)
                            {
                                // Wakes getQueryString's poll so it can read the freshly cached
                                // value without waiting out its interval.
                                _urlMonitor.notifyAll();
                            }
                        }
                        catch (InterruptedException e)
                        {
                            // On interrupt the wait stops and nothing is cached, so the next
                            // lookup for this size sends a new request.
                            break;
                        }
                    }
                }

            }
        }
    }

}
