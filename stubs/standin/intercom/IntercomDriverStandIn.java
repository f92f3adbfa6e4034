/*
 * Stand-in for the controller's intercom driver (not reachable here). It talks to the app's
 * intercom client (the MIB server of IntercomClient, TCP 6700 on the panel) in its CRLF text
 * protocol: it names the panel's SIP user and sets the SIP proxy, so that the panel registers;
 * it places and ends the calls that the app asks the controller for (START_CALL, END_CALL to the
 * panel's intercom device); and it reports what the panel tells of each call (answered, hung up)
 * as events of the panel's intercom device. Each station is an intercom device of the controller
 * stand-in, named by its variables SIP_USER and CALLER_ID, at the controller's address.
 */
package standin.intercom;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.controller.ControllerStandIn;

public class IntercomDriverStandIn {

    public static final int MIB_PORT = 6700;
    private static final Pattern TOKEN = Pattern.compile("\"([^\"]*)\"|(\\S+)");

    private final ControllerStandIn mController;
    private final int mPanelId;
    private final Socket mSocket;
    private final OutputStream mOut;
    private int mSeq;
    /** The station called by each call request (by its sequence number), then by session. */
    private final Map<Integer, Integer> mRequests = new ConcurrentHashMap<>();
    private final Map<Integer, Integer> mSessions = new ConcurrentHashMap<>();

    /** Connects to the panel's intercom client (waiting up to five seconds for it) and registers its SIP user. */
    public IntercomDriverStandIn(ControllerStandIn controller, int panelId, String panelAddress) throws Exception {
        mController = controller;
        mPanelId = panelId;
        Socket socket = null;
        for (long deadline = System.currentTimeMillis() + 5000; socket == null; Thread.sleep(50)) {
            try {
                socket = new Socket(panelAddress, MIB_PORT);
            } catch (IOException e) {
                if (System.currentTimeMillis() > deadline) {
                    throw e;
                }
            }
        }
        mSocket = socket;
        mOut = socket.getOutputStream();
        Thread reader = new Thread(this::read, "intercom-driver-standin");
        reader.setDaemon(true);
        reader.start();
        controller.addDriver(this::onCommand);
        send("s", "c4.ic.devname", quote(controller.variable(panelId, "SIP_USER")), quote(controller.variable(panelId, "CALLER_ID")));
        send("s", "c4.ic.sipproxy", ControllerStandIn.ADDRESS);
    }

    public void stop() throws IOException {
        mSocket.close();
    }

    private String aor(int stationId) {
        return mController.variable(stationId, "SIP_USER") + "@" + ControllerStandIn.ADDRESS;
    }

    private static String quote(String text) {
        return "\"" + text + "\"";
    }

    private static String hex(String number) {
        return String.format("%02x", Integer.parseInt(number));
    }

    private synchronized int send(String type, String mib, String... params) throws IOException {
        int seq = ++mSeq;
        mOut.write(("0" + type + String.format("%04x", seq) + " " + mib + " " + String.join(" ", params) + "\r\n").getBytes(StandardCharsets.UTF_8));
        mOut.flush();
        return seq;
    }

    private void onCommand(int itemId, Map<String, String> params) {
        try {
            if (itemId == mPanelId && params.get("COMMAND").equals("START_CALL")) {
                int station = Integer.parseInt(params.get("remoteDeviceId"));
                mRequests.put(send("i", "c4.ic.sip.call", quote(mController.variable(station, "CALLER_ID")), quote(aor(station)),
                        hex(params.get("audio")), hex(params.get("video")), hex(params.get("ring"))), station);
            } else if (itemId == mPanelId && params.get("COMMAND").equals("END_CALL")) {
                int session = Integer.parseInt(params.get("sessionId"));
                send("i", "c4.ic.sip.hangup", quote(aor(mSessions.getOrDefault(session, -1))), String.format("%02x", session), "00");
            }
        } catch (IOException e) {
            // the panel went away
        }
    }

    /** Turns the panel's answers and reports into the events of its intercom device. */
    private void read() {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(mSocket.getInputStream(), StandardCharsets.UTF_8))) {
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                List<String> t = new ArrayList<>();
                for (Matcher m = TOKEN.matcher(line); m.find(); ) {
                    t.add(m.group(1) != null ? m.group(1) : m.group(2));
                }
                String type = t.get(0).substring(1, 2);
                int seq = Integer.parseInt(t.get(0).substring(2), 16);
                if (type.equals("r") && mRequests.containsKey(seq) && t.get(1).equals("000")) {
                    int session = Integer.parseInt(t.get(3), 16);
                    mSessions.put(session, mRequests.remove(seq));
                    event("OUTGOING_CALL", session, "<audio>" + Integer.parseInt(t.get(4), 16) + "</audio><video>"
                            + Integer.parseInt(t.get(5), 16) + "</video><callType>" + Integer.parseInt(t.get(6), 16) + "</callType>");
                } else if (type.equals("i") && t.get(1).equals("c4.ic.sip.accept")) {
                    event("CALL_ACCEPTED", Integer.parseInt(t.get(2), 16), "");
                } else if (type.equals("i") && t.get(1).equals("c4.ic.sip.hangup")) {
                    event("CALL_ENDED", Integer.parseInt(t.get(2), 16), "<hangupType>" + Integer.parseInt(t.get(3), 16) + "</hangupType>");
                }
            }
        } catch (IOException e) {
            // stopped, or the panel went away
        }
    }

    private void event(String name, int session, String more) {
        mController.sendDataToUI(mPanelId, "<" + name + "><sessionId>" + session + "</sessionId><deviceId>" + mPanelId
                + "</deviceId><remoteDeviceId>" + mSessions.getOrDefault(session, -1) + "</remoteDeviceId>" + more + "</" + name + ">");
    }
}
