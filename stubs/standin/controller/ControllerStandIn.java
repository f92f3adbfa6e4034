/*
 * Stand-in for the home controller (the "director") that the app talks to. It listens on
 * 127.0.0.1, TLS on 5021 (a self-signed key made at start with the JDK's keytool) and plain TCP on
 * 5020 (and answers SSDP searches for c4:director on UDP 1900), reads the NUL-ended <c4soap>
 * requests of each connection and answers each one from the
 * request and the state of the small home in its data file, home.xml: floors, rooms, devices and
 * agents, their variables, the rules that change the variables on each command and the views that
 * report them. Every change goes as an event to the connections that registered for it.
 * Run: java -cp <app classes with stubs/> standin.controller.ControllerStandIn [home.xml]
 */
package standin.controller;

import org.w3c.dom.*;

import java.io.*;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.IntStream;

import javax.net.ssl.*;
import javax.xml.parsers.DocumentBuilderFactory;

public class ControllerStandIn {

    public static final int TLS_PORT = 5021;
    public static final int PLAIN_PORT = 5020;
    /** The loopback address it listens on: 127.0.0.1 unless the system property standin.address names another. */
    public static final String ADDRESS = System.getProperty("standin.address", "127.0.0.1");
    private static final String KEY_PASSWORD = "standin";
    private static final Map<String, String> EVENT_NAMES = Map.of("38", "OnVariableChanged", "32", "OnDataToUI",
            "66", "OnZoneAdded", "67", "OnZoneRemoved", "68", "OnZoneChanged");

    /** A room, device or agent of the home: its element in the data file, its type and its variables. */
    private record Item(int id, int roomId, Element element, Element type, Map<String, String> vars) {
    }

    /** One client connection: whether it gave the password and which events it asked for. */
    private final class Connection implements Runnable {
        final Socket mSocket;
        final Set<String> mRegistered = ConcurrentHashMap.newKeySet();
        volatile boolean mAuthenticated;
        volatile boolean mEventsEnabled = true;
        OutputStream mOut;

        Connection(Socket socket) {
            mSocket = socket;
        }

        @Override
        public void run() {
            try (Socket socket = mSocket) {
                if (socket instanceof SSLSocket) {
                    ((SSLSocket) socket).startHandshake();
                }
                mOut = new BufferedOutputStream(socket.getOutputStream());
                InputStream in = new BufferedInputStream(socket.getInputStream());
                ByteArrayOutputStream request = new ByteArrayOutputStream();
                for (int b = in.read(); b >= 0; b = in.read()) {
                    if (b != 0) {
                        request.write(b);
                    } else {
                        handle(this, request.toString(StandardCharsets.UTF_8).trim());
                        request.reset();
                    }
                }
            } catch (IOException e) {
                // the client went away, or only tried whether the port answers
            } finally {
                mConnections.remove(this);
            }
        }

        synchronized void write(String message) {
            try {
                mOut.write(message.getBytes(StandardCharsets.UTF_8));
                mOut.write(0);
                mOut.flush();
            } catch (IOException e) {
                close(mSocket);
            }
        }
    }

    private static final Map<String, SSLContext> sTls = new HashMap<>();
    private final Element mHome;
    private final Map<String, Element> mTypes = new HashMap<>();
    private final Map<Integer, Item> mItems = new LinkedHashMap<>();
    private final List<Connection> mConnections = new CopyOnWriteArrayList<>();
    private final List<Closeable> mServers = new ArrayList<>();
    private final List<java.util.function.BiConsumer<Integer, Map<String, String>>> mDrivers = new CopyOnWriteArrayList<>();
    /** The events found by each open history query, and what is sent once the current reply has gone. */
    private final Map<String, List<Element>> mQueries = new HashMap<>();
    private int mQueryCount;
    private final List<Runnable> mAfterReply = new ArrayList<>();

    public ControllerStandIn(InputStream homeXml) throws IOException {
        mHome = parse(homeXml.readAllBytes());
        for (Element type : children(mHome, "type")) {
            mTypes.put(type.getAttribute("name"), type);
        }
        for (Element agent : children(mHome, "agent")) {
            add(agent, 0);
        }
        for (Element floor : children(mHome, "floor")) {
            for (Element room : children(floor, "room")) {
                add(room, 0);
                for (Element device : children(room, "device")) {
                    add(device, Integer.parseInt(room.getAttribute("id")));
                }
            }
        }
        refreshViews(new LinkedHashMap<>());
    }

    /** Loads home.xml from the class path and listens on both ports. */
    public static ControllerStandIn start() throws Exception {
        try (InputStream in = ControllerStandIn.class.getResourceAsStream("home.xml")) {
            ControllerStandIn standIn = new ControllerStandIn(in);
            standIn.listen();
            return standIn;
        }
    }

    public static void main(String[] args) throws Exception {
        ControllerStandIn standIn = new ControllerStandIn(args.length > 0 ? new FileInputStream(args[0])
                : ControllerStandIn.class.getResourceAsStream("home.xml"));
        standIn.listen();
        System.out.println("Controller stand-in " + standIn.getCommonName() + " on " + ADDRESS + ", ports " + TLS_PORT + " (TLS) and "
                + PLAIN_PORT);
        Thread.currentThread().join();
    }

    /** Listens on both ports; the TLS key is made once for the common name and then kept. */
    public void listen() throws Exception {
        accept(tls(getCommonName()).getServerSocketFactory().createServerSocket(), TLS_PORT);
        accept(new ServerSocket(), PLAIN_PORT);
        answerDiscovery(new DatagramSocket(null));
    }

    /** Answers the app's SSDP searches for c4:director, sent to ADDRESS on the port galdetix.sddp.port (1900). */
    private void answerDiscovery(DatagramSocket socket) throws IOException {
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(InetAddress.getByName(ADDRESS), Integer.getInteger("galdetix.sddp.port", 1900)));
        mServers.add(socket);
        daemon(() -> {
            byte[] buffer = new byte[1024];
            try {
                while (true) {
                    DatagramPacket search = new DatagramPacket(buffer, buffer.length);
                    socket.receive(search);
                    String text = new String(buffer, 0, search.getLength(), StandardCharsets.UTF_8);
                    if (text.startsWith("M-SEARCH") && text.contains("ST: c4:director")) {
                        byte[] reply = ("HTTP/1.1 200 OK\r\nST: c4:director\r\nUSN: " + getCommonName() + "::c4:director\r\n\r\n")
                                .getBytes(StandardCharsets.UTF_8);
                        socket.send(new DatagramPacket(reply, reply.length, search.getSocketAddress()));
                    }
                }
            } catch (IOException e) {
                // closed by stop()
            }
        });
    }

    private static synchronized SSLContext tls(String commonName) throws Exception {
        if (sTls.containsKey(commonName)) {
            return sTls.get(commonName);
        }
        File keyFile = File.createTempFile("controller-standin", ".p12");
        keyFile.delete();
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair",
                "-alias", "controller", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=" + commonName,
                "-storetype", "PKCS12", "-keystore", keyFile.getPath(), "-storepass", KEY_PASSWORD, "-keypass", KEY_PASSWORD)
                .redirectErrorStream(true).start();
        keytool.getInputStream().readAllBytes();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool could not make the controller's key");
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyFile)) {
            keyStore.load(in, KEY_PASSWORD.toCharArray());
        }
        keyFile.delete();
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, KEY_PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        sTls.put(commonName, tls);
        return tls;
    }

    public void stop() {
        mServers.forEach(ControllerStandIn::close);
        mConnections.forEach(connection -> close(connection.mSocket));
    }

    /** Goes down in the middle of sending this start of a message, as a controller that loses power. */
    public void stopWhileSending(String start) {
        for (Connection connection : mConnections) {
            synchronized (connection) {
                try {
                    connection.mOut.write(start.getBytes(StandardCharsets.UTF_8));
                    connection.mOut.flush();
                } catch (IOException e) {
                    // already gone
                }
            }
        }
        stop();
    }

    public String getCommonName() {
        return mHome.getAttribute("common_name");
    }

    public String getPassword() {
        return mHome.getAttribute("password");
    }

    /** Takes this system password from now on, as a controller whose dealer set another does. */
    public void setPassword(String password) {
        mHome.setAttribute("password", password);
    }

    /** Reports this version from now on, as a controller of another release does. */
    public void setVersion(String version) {
        mHome.setAttribute("version", version);
    }

    /** Adds an empty room to the floor and raises the project version, as a dealer's change to the project does. */
    public synchronized void addRoom(int floorId, int roomId, String name) {
        Element room = mHome.getOwnerDocument().createElement("room");
        room.setAttribute("id", "" + roomId);
        room.setAttribute("name", name);
        children(mHome, "floor").stream().filter(floor -> floor.getAttribute("id").equals("" + floorId)).findFirst().orElseThrow()
                .appendChild(room);
        add(room, 0);
        refreshViews(new LinkedHashMap<>());
        mHome.setAttribute("project_version", "" + (Integer.parseInt(mHome.getAttribute("project_version")) + 1));
    }

    /** The current value of a variable of a device, room or agent, or null. */
    public synchronized String variable(int itemId, String name) {
        Item item = mItems.get(itemId);
        return item == null ? null : item.vars().get(name);
    }

    /** Changes a variable as the home itself would (a door opening, a sensor reading) and sends its events. */
    /** Adds a driver: it sees each command sent to an item (its id, and the params with COMMAND naming it). */
    public void addDriver(java.util.function.BiConsumer<Integer, Map<String, String>> driver) {
        mDrivers.add(driver);
    }

    /** Sends an OnDataToUI event of an item with this value, as the item's driver reports it. */
    public synchronized void sendDataToUI(int itemId, String value) {
        Item item = mItems.get(itemId);
        if (item != null) {
            sendData(item, value);
        }
    }

    public synchronized void setVariable(int itemId, String name, String value) {
        Item item = mItems.get(itemId);
        if (item != null) {
            apply(item, Map.of(item, Map.of(name, value)), null, Map.of());
        }
    }

    private void add(Element element, int roomId) {
        String typeName = element.getAttribute("type");
        Element type = mTypes.get(typeName.isEmpty() ? element.getTagName() : typeName);
        Item item = new Item(Integer.parseInt(element.getAttribute("id")), roomId, element, type, new LinkedHashMap<>());
        for (Element scope : new Element[] { type, element }) {
            for (Element var : children(scope, "var")) {
                item.vars().put(var.getAttribute("name"), children(var, null).isEmpty() ? var.getTextContent() : xml(var));
            }
        }
        mItems.put(item.id(), item);
    }

    private void accept(ServerSocket server, int port) throws IOException {
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getByName(ADDRESS), port));
        mServers.add(server);
        daemon(() -> {
            try {
                while (true) {
                    Connection connection = new Connection(server.accept());
                    mConnections.add(connection);
                    daemon(connection);
                }
            } catch (IOException e) {
                // closed by stop()
            }
        });
    }

    private static void daemon(Runnable runnable) {
        Thread thread = new Thread(runnable, "controller-standin");
        thread.setDaemon(true);
        thread.start();
    }

    // ---------------------------------------------------------------- requests

    private synchronized void handle(Connection connection, String text) {
        Element request;
        try {
            request = parse(text.getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            return;
        }
        String name = request.getAttribute("name");
        String async = request.getAttribute("async");
        String body = null;
        if (connection.mAuthenticated || name.equals("AuthenticatePassword")) {
            try {
                body = answer(connection, request, name);
            } catch (RuntimeException e) {
                // a malformed request: answered as failed
            }
        }
        if (!async.equals("1") && !async.equalsIgnoreCase("true")) {
            connection.write("<c4soap name=\"" + esc(name) + "\" result=\"" + (body == null ? 0 : 1) + "\" seq=\""
                    + esc(request.getAttribute("seq")) + "\">" + (body == null ? "<fail/>" : body) + "</c4soap>");
        }
        mAfterReply.forEach(Runnable::run);
        mAfterReply.clear();
    }

    /** The body of the reply to a request; null when it failed (unknown request or item, wrong password). */
    private String answer(Connection connection, Element request, String name) {
        String address = connection.mSocket.getLocalAddress().getHostAddress();
        switch (name) {
        case "AuthenticatePassword":
            connection.mAuthenticated = getPassword().equals(param(request, "password"));
            return connection.mAuthenticated ? "<success/>" : null;
        case "GetCommonName":
            return "<common_name>" + esc(getCommonName()) + "</common_name>";
        case "GetNetworkBindings":
            return "<networkbindings><networkbinding><addr>" + address + "</addr><uuid>" + esc(mHome.getAttribute("uuid"))
                    + "</uuid></networkbinding></networkbindings>";
        case "GetLocalAddress":
            return address;
        case "GetVersionInfo":
            return "<version>" + esc(mHome.getAttribute("version")) + "</version><build>" + esc(mHome.getAttribute("build"))
                    + "</build><media_version>" + esc(mHome.getAttribute("version")) + "</media_version><media_build>"
                    + esc(mHome.getAttribute("build")) + "</media_build>";
        case "GetProjectVersion":
            return mHome.getAttribute("project_version");
        case "GetItems":
            return items();
        case "GetDevicesForRoom":
            return sources(param(request, "idroom"), param(request, "category"));
        case "GetVariable":
            String variable = variableBody(item(param(request, "iddevice")), param(request, "idvariable"));
            return variable.isEmpty() ? null : variable;
        case "EnableEvents":
            connection.mEventsEnabled = truthy(param(request, "enable"));
            return "";
        case "RegisterEventListener":
            connection.mRegistered.add(param(request, "idevent") + ":" + param(request, "iditem"));
            return "";
        case "UnregisterEventListener":
            connection.mRegistered.remove(param(request, "idevent") + ":" + param(request, "iditem"));
            return "";
        case "GetProxyIDs":
            return proxyIds(request);
        case "GetBindingsByDeviceAndType":
            Item bound = item(param(request, "iddevice"));
            return bound == null ? null : "<bindings><binding><boundprovider><deviceid>" + attr(bound, "protocol", "" + bound.id())
                    + "</deviceid></boundprovider></binding></bindings>";
        case "SendToDevice":
        case "SendToDeviceAsync":
        case "SendToZoneManager":
            Item target = name.equals("SendToZoneManager") ? zoneManager() : item(param(request, "iddevice"));
            Element command = deviceCommand(request);
            Map<String, String> params = commandParams(command);
            params.put("ADDRESS", address);
            return target == null || command == null ? null : command(target, text(first(command, "command")), params, 0);
        default:
            return null;
        }
    }

    /** The project: root, agents, site, building, then the floors with their rooms and devices. */
    private String items() {
        StringBuilder b = new StringBuilder("<item><id>1</id><name>").append(esc(mHome.getAttribute("name")))
                .append("</name><type>1</type><use_24hour_clock>false</use_24hour_clock><zipcode>").append(esc(mHome.getAttribute("zipcode")))
                .append("</zipcode><scale>").append(esc(mHome.getAttribute("scale"))).append("</scale><project_version>")
                .append(mHome.getAttribute("project_version")).append("</project_version><subitems>");
        for (Element agent : children(mHome, "agent")) {
            item(b, agent, 9).append("<control>").append(esc(agent.getAttribute("control"))).append("</control></item>");
        }
        b.append("<item><id>2</id><name>Site</name><type>2</type><subitems><item><id>3</id><name>Building</name><type>3</type><subitems>");
        for (Element floor : children(mHome, "floor")) {
            item(b, floor, 4).append("<subitems>");
            for (Element room : children(floor, "room")) {
                item(b, room, 8).append("<subitems>");
                for (Element device : children(room, "device")) {
                    Item item = mItems.get(Integer.parseInt(device.getAttribute("id")));
                    item(b, device, 7).append("<proxy>").append(esc(attr(item, "proxy", ""))).append("</proxy><control>")
                            .append(esc(attr(item, "control", ""))).append("</control><capabilities>")
                            .append(xml(children(item.type(), "capabilities").stream().findFirst().orElse(null)))
                            .append("</capabilities></item>");
                }
                b.append("</subitems></item>");
            }
            b.append("</subitems></item>");
        }
        return b.append("</subitems></item></subitems></item></subitems></item>").toString();
    }

    private static StringBuilder item(StringBuilder b, Element element, int type) {
        return b.append("<item><id>").append(element.getAttribute("id")).append("</id><name>").append(esc(element.getAttribute("name")))
                .append("</name><type>").append(type).append("</type>");
    }

    /** The devices of one category in a room (or also shown there), and the room's own entries (scenes, menu entries) of it. */
    private String sources(String roomId, String category) {
        StringBuilder b = new StringBuilder("<devices>");
        for (Item item : mItems.values()) {
            if ((roomId.equals("" + item.roomId()) || listed(attr(item, "rooms", ""), roomId)) && listed(attr(item, "cat", ""), category)) {
                b.append("<source><id>").append(item.id()).append("</id><name>").append(esc(item.element().getAttribute("name")))
                        .append("</name></source>");
            }
        }
        Item room = item(roomId);
        for (Element source : children(room == null ? null : room.element(), "source")) {
            if (listed(source.getAttribute("cat"), category)) {
                b.append("<source><id>").append(source.getAttribute("id")).append("</id><name>").append(esc(source.getAttribute("name")))
                        .append("</name><version>").append(source.hasAttribute("version") ? source.getAttribute("version") : "1")
                        .append("</version></source>");
            }
        }
        return b.append("</devices>").toString();
    }

    /** The proxies of the items asked for; an item named by UUID, host name or address is the phone: its navigator and intercom items. */
    private String proxyIds(Element request) {
        StringBuilder b = new StringBuilder("<proxies>");
        for (Element asked : descendants(first(request, "param"), "iditem")) {
            b.append("<iditem id=\"").append(asked.hasAttribute("type") ? "0" : esc(text(asked))).append("\">");
            for (Item item : mItems.values()) {
                if (asked.hasAttribute("type") ? item.element().hasAttribute("navigator") : text(asked).equals("" + item.id())) {
                    b.append("<proxy type=\"").append(esc(attr(item, asked.hasAttribute("type") ? "navigator" : "proxy", "")))
                            .append("\">").append(item.id()).append("</proxy>");
                }
            }
            b.append("</iditem>");
        }
        return b.append("</proxies>").toString();
    }

    private Item zoneManager() {
        return mItems.values().stream().filter(item -> item.type() != null && item.type().getAttribute("name").equals("zones"))
                .findFirst().orElse(null);
    }

    private Item item(String id) {
        return id.matches("\\d+") ? mItems.get(Integer.parseInt(id)) : null;
    }

    /** The element holding the inner command: the data param, or its text read as XML. */
    private static Element deviceCommand(Element request) {
        for (Element param : children(request, "param")) {
            if (param.getAttribute("name").equals("data")) {
                return descendants(param, "command").isEmpty() ? parse(text(param).getBytes(StandardCharsets.UTF_8)) : param;
            }
        }
        return null;
    }

    /** The inner-command params: name to the text, or the markup, of their static value; each arg of a markup value (a media service's args) by its name. */
    private static Map<String, String> commandParams(Element command) {
        Map<String, String> params = new HashMap<>();
        for (Element param : descendants(command, "param")) {
            Element name = first(param, "name");
            Element value = first(first(param, "value"), "static");
            if (name != null && value != null) {
                params.put(text(name), children(value, null).isEmpty() ? value.getTextContent() : xml(value));
                descendants(value, "arg").forEach(arg -> params.put(arg.getAttribute("name"), text(arg)));
            }
        }
        return params;
    }

    // ---------------------------------------------------------------- state and rules

    /**
     * Runs a command on an item by the first rule of its element or type that matches: sets the
     * variables, forwards the command when the rule says so, and returns the rule's reply view.
     * Library queries to a room are answered from the library.
     */
    private String command(Item item, String command, Map<String, String> params, int depth) {
        params.put("COMMAND", command);
        mDrivers.forEach(driver -> driver.accept(item.id(), Map.copyOf(params)));
        if (command.matches("GET_(AUDIO|VIDEO)_MEDIA|GET_MEDIA_AVAILABLE")) {
            return media(command, params);
        }
        if (command.matches("BEGIN_QUERY_EVENTS|GET_NEXT_EVENTS|END_QUERY")) {
            return history(item, command, params);
        }
        Element rule = rule(item, command, params);
        if (rule == null) {
            return "";
        }
        Map<Item, Map<String, String>> changes = new LinkedHashMap<>();
        for (String assignment : split(rule.getAttribute("set"), ';')) {
            int equals = assignment.indexOf('=');
            String name = render(assignment.substring(0, equals).trim(), item, params, false);
            int dot = name.indexOf('.');
            Item target = dot < 0 ? item : item(name.substring(0, dot));
            if (target != null) {
                changes.computeIfAbsent(target, k -> new LinkedHashMap<>())
                        .put(name.substring(dot + 1), render(assignment.substring(equals + 1), item, params, false));
            }
        }
        Item next = item(render(rule.getAttribute("forward"), item, params, false));
        apply(item, changes, rule, params);
        if (rule.hasAttribute("later")) {
            String[] later = render(rule.getAttribute("later"), item, params, false).split("\\|");
            daemon(() -> runLater(item, later[1], Long.parseLong(later[0]), new HashMap<>(params)));
        }
        if (next != null && next != item && depth < 3) {
            params.put("FROM", "" + item.id());
            return command(next, command, params, depth + 1);
        }
        return rule.hasAttribute("reply") ? view(item, rule.getAttribute("reply"), params) : "";
    }

    /** Runs a command on an item after a delay (ms), with the params of the first, as the item's driver does while its device moves. */
    private void runLater(Item item, String command, long delay, Map<String, String> params) {
        try {
            Thread.sleep(delay);
        } catch (InterruptedException e) {
            return;
        }
        synchronized (this) {
            command(item, command, params, 0);
        }
    }

        private Element rule(Item item, String command, Map<String, String> params) {
        for (Element scope : new Element[] { item.element(), item.type() }) {
            for (Element on : children(scope, "on")) {
                if ((on.getAttribute("cmd").equals("*") || listed(on.getAttribute("cmd"), command))
                        && (!on.hasAttribute("if") || truthy(render(on.getAttribute("if"), item, params, false)))) {
                    return on;
                }
            }
        }
        return null;
    }

    /**
     * Stores the new values and reports each one that changed: by OnVariableChanged when the
     * variable is numbered, and by OnDataToUI with the variable's (or else its type's) data view,
     * or as <name>value</name> when it has neither. The rule's own data view is always sent.
     */
    private void apply(Item subject, Map<Item, Map<String, String>> changes, Element rule, Map<String, String> params) {
        Map<Item, Set<String>> changed = new LinkedHashMap<>();
        changes.forEach((item, values) -> values.forEach((name, value) -> {
            if (!value.equals(item.vars().put(name, value))) {
                changed.computeIfAbsent(item, k -> new LinkedHashSet<>()).add(name);
            }
        }));
        refreshViews(changed);
        Map<Item, Set<String>> dataViews = new LinkedHashMap<>();
        changed.forEach((item, names) -> {
            for (String name : names) {
                Element var = vars(item).stream().filter(v -> v.getAttribute("name").equals(name)).findFirst().orElse(null);
                String id = var == null ? "" : var.getAttribute("id");
                String data = var != null && var.hasAttribute("data") ? var.getAttribute("data") : attr(item, "data", "");
                if (!id.isEmpty()) {
                    send("38", item, variableBody(item, id));
                }
                if (!data.isEmpty()) {
                    dataViews.computeIfAbsent(item, k -> new LinkedHashSet<>()).add(data);
                } else if (id.isEmpty()) {
                    sendData(item, "<" + name + ">" + esc(item.vars().get(name)) + "</" + name + ">");
                }
            }
        });
        if (rule != null && rule.hasAttribute("data")) {
            dataViews.computeIfAbsent(subject, k -> new LinkedHashSet<>()).add(rule.getAttribute("data"));
        }
        dataViews.forEach((item, views) -> views.forEach(view -> sendData(item, view(item, view, params))));
    }

    /** Recomputes the variables whose value is a view, noting those that changed. */
    private void refreshViews(Map<Item, Set<String>> changed) {
        for (Item item : mItems.values()) {
            for (Element var : children(item.type(), "var")) {
                String value = var.hasAttribute("view") ? view(item, var.getAttribute("view"), Map.of()) : null;
                if (value != null && !value.equals(item.vars().put(var.getAttribute("name"), value))) {
                    changed.computeIfAbsent(item, k -> new LinkedHashSet<>()).add(var.getAttribute("name"));
                }
            }
        }
    }

    private void sendData(Item item, String value) {
        send(attr(item, "event", "32"), item, param("iddevice", "INT", item.id()) + param("value", "XML", value));
    }

    private void send(String event, Item item, String body) {
        String message = "<c4soap name=\"" + EVENT_NAMES.get(event) + "\">" + body + "</c4soap>";
        for (Connection connection : mConnections) {
            if (connection.mAuthenticated && connection.mEventsEnabled
                    && (connection.mRegistered.contains(event + ":" + item.id()) || connection.mRegistered.contains(event + ":0"))) {
                connection.write(message);
            }
        }
    }

    /** A variable as events and GetVariable replies carry it; empty when the item has no variable of that id. */
    private String variableBody(Item item, String id) {
        for (Element var : item == null ? List.<Element>of() : vars(item)) {
            if (var.getAttribute("id").equals(id)) {
                String name = var.getAttribute("name");
                return param("iddevice", "INT", item.id()) + param("idvariable", "INT", id) + param("name", "STRING", name)
                        + param("value", var.hasAttribute("view") ? "XML" : "STRING", item.vars().get(name));
            }
        }
        return "";
    }

    private static String param(String name, String type, Object value) {
        return "<param name=\"" + name + "\" type=\"" + type + "\">" + esc(String.valueOf(value)) + "</param>";
    }

    private static List<Element> vars(Item item) {
        List<Element> vars = children(item.element(), "var");
        vars.addAll(children(item.type(), "var"));
        return vars;
    }

    private String view(Item item, String name, Map<String, String> params) {
        for (Element scope : new Element[] { item.element(), item.type() }) {
            for (Element view : children(scope, "view")) {
                if (view.getAttribute("name").equals(name)) {
                    return render(xml(view), item, params, true);
                }
            }
        }
        return "";
    }

    private static String attr(Item item, String name, String otherwise) {
        if (item.element().hasAttribute(name)) {
            return item.element().getAttribute(name);
        }
        return item.type() != null && item.type().hasAttribute(name) ? item.type().getAttribute(name) : otherwise;
    }

    // ---------------------------------------------------------------- templates

    /**
     * Replaces each {expression} of a template by its value, escaped for XML when asked. An
     * expression is a name (a param of the command, a variable of the item, ID.NAME for a variable
     * of another item, "this", or an attribute of the item or else of the home) or
     * FUNCTION|ARG|... with its args rendered first (has|TEXT|PART: TEXT holds PART, any case); xml|MARKUP puts markup in unescaped;
     * row|KIND|ID|ATTRIBUTE is an attribute of a row of the library; esc|TEXT escapes text for XML;
     * attrs|LIST|ATTRIBUTE lists an attribute of each element of a markup list; attr|MARKUP|TAG|ATTRIBUTE|NAME|VALUE...
     * is the attribute of the first TAG element (at any depth) whose attributes have those values; round|NUMBER rounds
     * to a whole number; put (see put).
     */
    private String render(String template, Item item, Map<String, String> params, boolean escape) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < template.length(); i++) {
            if (template.charAt(i) != '{') {
                out.append(template.charAt(i));
                continue;
            }
            int depth = 1;
            int j = i + 1;
            for (; j < template.length() && depth > 0; j++) {
                depth += template.charAt(j) == '{' ? 1 : template.charAt(j) == '}' ? -1 : 0;
            }
            String expression = render(template.substring(i + 1, j - 1), item, params, false);
            String value = evaluate(expression, item, params);
            out.append(escape && !expression.startsWith("xml|") ? esc(value) : value);
            i = j - 1;
        }
        return out.toString();
    }

    private String evaluate(String expression, Item item, Map<String, String> params) {
        String[] f = expression.split("\\|", -1);
        switch (f[0]) {
        case "if":
            return truthy(f[1]) ? f[2] : f.length > 3 ? f[3] : "";
        case "eq":
            return String.valueOf(f[1].equals(f[2]));
        case "not":
            return String.valueOf(!truthy(f[1]));
        case "has":
            return String.valueOf(f[1].toLowerCase().contains(f[2].toLowerCase()));
        case "xml":
            return f[1];
        case "row":
            return children(first(mHome, "library"), f[1]).stream().filter(row -> row.getAttribute("id").equals(f[2]))
                    .map(row -> row.getAttribute(f[3])).findFirst().orElse("");
        case "and":
            return String.valueOf(Arrays.stream(f).skip(1).allMatch(ControllerStandIn::truthy));
        case "add":
            return number(Arrays.stream(f).skip(1).map(BigDecimal::new).reduce(BigDecimal.ZERO, BigDecimal::add));
        case "min":
            return number(new BigDecimal(f[1]).min(new BigDecimal(f[2])));
        case "max":
            return number(new BigDecimal(f[1]).max(new BigDecimal(f[2])));
        case "esc":
            return esc(f[1]);
        case "attrs":
            return String.join(",", children(parse(("<list>" + f[1] + "</list>").getBytes(StandardCharsets.UTF_8)), null).stream()
                    .map(element -> element.getAttribute(f[2])).toList());
        case "put":
            return put(f);
        case "attr":
            return descendants(parse(("<list>" + f[1] + "</list>").getBytes(StandardCharsets.UTF_8)), f[2]).stream()
                    .filter(element -> IntStream.range(2, f.length / 2).allMatch(i -> element.getAttribute(f[2 * i]).equals(f[2 * i + 1])))
                    .map(element -> element.getAttribute(f[3])).findFirst().orElse("");
        case "round":
            return number(new BigDecimal(f[1]).setScale(0, RoundingMode.HALF_UP));
        case "union":
        case "minus":
            Set<String> list = new LinkedHashSet<>(Arrays.asList(f[1].split(",")));
            List<String> given = Arrays.asList(f[2].split(","));
            if (f[0].equals("union")) {
                list.addAll(given);
            } else {
                list.removeAll(given);
            }
            list.remove("");
            return String.join(",", list);
        default:
            int dot = expression.indexOf('.');
            if (params.containsKey(expression) || item == null) {
                return params.getOrDefault(expression, mHome.getAttribute(expression));
            } else if (item.vars().containsKey(expression)) {
                return item.vars().get(expression);
            } else if (dot > 0 && item(expression.substring(0, dot)) != null) {
                return item(expression.substring(0, dot)).vars().getOrDefault(expression.substring(dot + 1), "");
            }
            return expression.equals("this") ? "" + item.id() : attr(item, expression, mHome.getAttribute(expression));
        }
    }

    /**
     * put|LIST|ELEMENT|ATTRIBUTE|VALUE...: the markup list with ELEMENT in the place of the first element whose
     * attributes have those values (appended when none has), the others that have them left out; an empty ELEMENT
     * only leaves them out.
     */
    private static String put(String[] f) {
        Element list = parse(("<list>" + f[1] + f[2] + "</list>").getBytes(StandardCharsets.UTF_8));
        List<Element> elements = children(list, null);
        Element added = f[2].isEmpty() ? null : elements.remove(elements.size() - 1);
        for (Element element : elements) {
            boolean match = true;
            for (int i = 3; i + 1 < f.length; i += 2) {
                match &= element.getAttribute(f[i]).equals(f[i + 1]);
            }
            if (match && added != null) {
                list.insertBefore(added, element);
                added = null;
            }
            if (match) {
                list.removeChild(element);
            }
        }
        return xml(list);
    }

    private static String number(BigDecimal value) {
        return value.stripTrailingZeros().toPlainString();
    }

    private static boolean truthy(String value) {
        return !(value == null || value.isEmpty() || value.equals("0") || value.equalsIgnoreCase("false"));
    }

    /** Splits at the separator where it stands outside braces, leaving out blank parts. */
    private static List<String> split(String text, char separator) {
        List<String> parts = new ArrayList<>();
        int depth = 0;
        int start = 0;
        for (int i = 0; i <= text.length(); i++) {
            char c = i < text.length() ? text.charAt(i) : separator;
            depth += c == '{' ? 1 : c == '}' ? -1 : 0;
            if (c == separator && depth == 0) {
                if (!text.substring(start, i).isBlank()) {
                    parts.add(text.substring(start, i));
                }
                start = i + 1;
            }
        }
        return parts;
    }

    private static boolean listed(String list, String value) {
        return ("," + list + ",").contains("," + value + ",");
    }

    // ---------------------------------------------------------------- media library

    /**
     * A library query to a room: the rows of the kind that the query's category names, those whose
     * "by" attribute is in the filter (or ids, or the query's "param") param, each attribute as an element, or the distinct
     * values of the rows' attribute that "values" names (a query with "command" answers only that command); the letters of
     * the album names for album_lookup; the count of each kind for GET_MEDIA_AVAILABLE.
     */
    private String media(String command, Map<String, String> params) {
        Element library = first(mHome, "library");
        String category = params.getOrDefault("category", "");
        StringBuilder b = new StringBuilder();
        if (category.equals("album_lookup")) {
            Map<String, Integer> letters = new TreeMap<>();
            children(library, "album").forEach(album -> letters.merge(album.getAttribute("name").substring(0, 1).toUpperCase(), 1, Integer::sum));
            int offset = 0;
            for (Map.Entry<String, Integer> letter : letters.entrySet()) {
                b.append("<alpha><letter>").append(esc(letter.getKey())).append("</letter><offset>").append(offset)
                        .append("</offset><count>").append(letter.getValue()).append("</count></alpha>");
                offset += letter.getValue();
            }
        }
        for (Element query : children(library, "query")) {
            List<Element> rows = children(library, query.getAttribute("kind"));
            if (command.equals("GET_MEDIA_AVAILABLE") && query.hasAttribute("media")) {
                b.append("<media><type>").append(query.getAttribute("media")).append("</type><count>").append(rows.size())
                        .append("</count></media>");
            } else if (query.hasAttribute("command") && !query.getAttribute("command").equals(command)) {
                continue;
            } else if (query.getAttribute("category").equals(category) && query.hasAttribute("values")) {
                String name = query.getAttribute("values");
                rows.stream().map(row -> row.getAttribute(name)).filter(value -> !value.isEmpty()).distinct()
                        .forEach(value -> b.append('<').append(name).append('>').append(esc(value)).append("</").append(name).append('>'));
            } else if (query.getAttribute("category").equals(category) && !command.equals("GET_MEDIA_AVAILABLE")) {
                String by = query.hasAttribute("param") ? query.getAttribute("param") : "filter";
                List<String> wanted = Arrays.asList(params.getOrDefault(by, params.getOrDefault("ids", "")).split(","));
                for (Element row : rows) {
                    if (!query.hasAttribute("by") || wanted.contains(row.getAttribute(query.getAttribute("by")))) {
                        b.append('<').append(row.getTagName()).append('>');
                        NamedNodeMap attributes = row.getAttributes();
                        for (int i = 0; i < attributes.getLength(); i++) {
                            String name = attributes.item(i).getNodeName();
                            b.append('<').append(name).append('>').append(esc(attributes.item(i).getNodeValue())).append("</").append(name).append('>');
                        }
                        b.append("</").append(row.getTagName()).append('>');
                    }
                }
            }
        }
        return b.toString();
    }

    // ---------------------------------------------------------------- history

    /**
     * A query of the history agent: BEGIN_QUERY_EVENTS keeps the stored events of the CATEGORY,
     * of one of the DEVICE_IDS and of a SEVERITY in the list (a:b), answers the query's id and,
     * once that answer has gone, tells the size of the result set; GET_NEXT_EVENTS answers LENGTH
     * events from OFFSET, each attribute as an element; END_QUERY forgets the query.
     */
    private String history(Item agent, String command, Map<String, String> params) {
        if (command.equals("BEGIN_QUERY_EVENTS")) {
            List<String> devices = Arrays.asList(params.getOrDefault("DEVICE_IDS", "").split(","));
            List<String> severities = Arrays.asList(params.getOrDefault("SEVERITY", "").split(":"));
            List<Element> events = new ArrayList<>();
            for (Element event : children(first(mHome, "history"), "event")) {
                if (event.getAttribute("category").equals(params.get("CATEGORY")) && devices.contains(event.getAttribute("device_id"))
                        && severities.contains(event.getAttribute("severity"))) {
                    events.add(event);
                }
            }
            String id = "query" + ++mQueryCount;
            mQueries.put(id, events);
            mAfterReply.add(() -> sendData(agent, "<result_set_ready><query_id>" + id + "</query_id><result_set_size>" + events.size()
                    + "</result_set_size></result_set_ready>"));
            return "<query_id>" + id + "</query_id>";
        }
        List<Element> events = command.equals("END_QUERY") ? mQueries.remove(params.get("QUERY_ID")) : mQueries.get(params.get("QUERY_ID"));
        if (events == null || command.equals("END_QUERY")) {
            return events == null ? null : "";
        }
        StringBuilder b = new StringBuilder("<historical_events>");
        int offset = Integer.parseInt(params.get("OFFSET"));
        for (int i = offset; i < Math.min(events.size(), offset + Integer.parseInt(params.get("LENGTH"))); i++) {
            b.append("<event index=\"").append(i + 1).append("\">");
            NamedNodeMap attributes = events.get(i).getAttributes();
            for (int a = 0; a < attributes.getLength(); a++) {
                String name = attributes.item(a).getNodeName();
                b.append('<').append(name).append('>').append(esc(attributes.item(a).getNodeValue())).append("</").append(name).append('>');
            }
            b.append("</event>");
        }
        return b.append("</historical_events>").toString();
    }

    // ---------------------------------------------------------------- XML

    private static Element parse(byte[] xml) {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml)).getDocumentElement();
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static List<Element> children(Element parent, String tag) {
        List<Element> children = new ArrayList<>();
        for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (tag == null || n.getNodeName().equals(tag))) {
                children.add((Element) n);
            }
        }
        return children;
    }

    private static List<Element> descendants(Element parent, String tag) {
        List<Element> found = new ArrayList<>();
        for (Element child : children(parent, null)) {
            if (child.getTagName().equals(tag)) {
                found.add(child);
            }
            found.addAll(descendants(child, tag));
        }
        return found;
    }

    private static Element first(Element parent, String tag) {
        List<Element> found = descendants(parent, tag);
        return found.isEmpty() ? null : found.get(0);
    }

    private static String text(Element element) {
        return element == null ? "" : element.getTextContent().trim();
    }

    /** The text of a top-level request param. */
    private static String param(Element request, String name) {
        return text(children(request, "param").stream().filter(p -> p.getAttribute("name").equals(name)).findFirst().orElse(null));
    }

    /** The markup of an element's children, leaving out text that is only white space. */
    private static String xml(Element element) {
        StringBuilder b = new StringBuilder();
        for (Node n = element == null ? null : element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                b.append('<').append(n.getNodeName());
                NamedNodeMap attributes = n.getAttributes();
                for (int i = 0; i < attributes.getLength(); i++) {
                    b.append(' ').append(attributes.item(i).getNodeName()).append("=\"").append(esc(attributes.item(i).getNodeValue())).append('"');
                }
                b.append('>').append(xml((Element) n)).append("</").append(n.getNodeName()).append('>');
            } else if (n.getNodeType() == Node.TEXT_NODE && !n.getNodeValue().isBlank()) {
                b.append(esc(n.getNodeValue()));
            }
        }
        return b.toString();
    }

    private static String esc(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void close(Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
