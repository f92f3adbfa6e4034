/*
 * Stand-in for the cloud account service (not reachable here), on 127.0.0.1: signs an account in
 * and gives it an auth token, lists the controller the account owns, checks tokens, keeps
 * device-name updates and push registrations, and reports the remote-access subscription as not
 * enabled (so invites are refused). Point the app at it with the system property
 * "galdetix.cloud.url" set to getUrl().
 * Run: java standin.cloud.CloudStandIn PORT USER PASSWORD CONTROLLER_COMMON_NAME [ACCOUNT_NAME]
 */
package standin.cloud;

import com.galdetix.net.data.ClientInfo;
import com.galdetix.net.data.DeviceUpdate;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class CloudStandIn {

    /** An account, its password and the controller it owns; devices and push tokens by device UUID. */
    public static final class Account {
        final String userName, password, name, controllerCommonName;
        final Map<String, String> deviceNames = new ConcurrentHashMap<>();
        final Map<String, String> pushTokens = new ConcurrentHashMap<>();

        Account(String userName, String password, String name, String controllerCommonName) {
            this.userName = userName;
            this.password = password;
            this.name = name;
            this.controllerCommonName = controllerCommonName;
        }

        /** The name the device with this UUID last gave itself here; null if none. */
        public String deviceName(String deviceUuid) {
            return deviceNames.get(deviceUuid);
        }
    }

    private final Gson mGson = new Gson();
    private final List<Account> mAccounts = new ArrayList<>();
    private final Map<String, Account> mTokens = new ConcurrentHashMap<>();
    private final HttpServer mServer;

    public CloudStandIn(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this::handle);
    }

    public synchronized Account addAccount(String userName, String password, String name, String commonName) {
        Account account = new Account(userName, password, name, commonName);
        mAccounts.add(account);
        return account;
    }

    public CloudStandIn start() {
        mServer.start();
        return this;
    }

    public void stop() {
        mServer.stop(0);
    }

    public String getUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
            if (method.equals("POST") && path[0].equals("authentication")) {
                authenticate(exchange);
                return;
            }
            Account account = accountOf(exchange);
            if (account == null) {
                error(exchange, 401, "Invalid or expired auth token");
            } else if (method.equals("GET") && path[0].equals("accounts") && path.length == 1) {
                JsonObject owned = new JsonObject();
                owned.addProperty("@controllerCommonName", account.controllerCommonName);
                owned.addProperty("@href", getUrl() + "/accounts/" + mAccounts.indexOf(account));
                owned.addProperty("@name", account.name);
                JsonObject accounts = new JsonObject();
                accounts.add("account", owned);
                accounts.addProperty("@count", 1);
                accounts.addProperty("@totalCount", 1);
                accounts.addProperty("@startIndex", 0);
                send(exchange, 200, accounts);
            } else if (method.equals("GET") && path[0].equals("capabilities") && path.length == 2) {
                // No account here holds a subscription.
                JsonObject capability = new JsonObject();
                capability.addProperty("@name", path[1]);
                capability.addProperty("status", "disabled");
                send(exchange, 200, capability);
            } else if (method.equals("GET") && path[0].equals("locations")) {
                JsonObject event = new JsonObject();
                event.addProperty("serviceName", "EVENT");
                event.addProperty("endPointURL", getUrl() + "/events");
                JsonArray endPoints = new JsonArray();
                endPoints.add(event);
                JsonObject locations = new JsonObject();
                locations.add("c4ServerEndpoint", endPoints);
                send(exchange, 200, locations);
            } else if (method.equals("POST") && exchange.getRequestURI().getPath().equals("/events/v2/rest/registrations")) {
                Map<String, String> query = new HashMap<>();
                for (String pair : exchange.getRequestURI().getQuery().split("&")) {
                    query.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
                }
                account.pushTokens.put(query.get("deviceUuid"), query.get("pnDeviceToken"));
                send(exchange, 204, null);
            } else if (method.equals("POST") && path[0].equals("invites")) {
                error(exchange, 403, "Remote access is not enabled");
            } else if (!ownAccountPath(account, path)) {
                error(exchange, 404, "Not found");
            } else if (method.equals("GET") && path.length == 4 && path[2].equals("licenses")) {
                JsonObject licenses = new JsonObject();
                licenses.addProperty("allocated", account.deviceNames.size());
                licenses.addProperty("available", 0);
                send(exchange, 200, licenses);
            } else if (method.equals("PUT") && path.length == 4 && path[2].equals("devices")) {
                DeviceUpdate update = mGson.fromJson(new InputStreamReader(exchange.getRequestBody(), "UTF-8"),
                        DeviceUpdate.class);
                account.deviceNames.put(path[3], update.getDevice().getDeviceName());
                send(exchange, 204, null);
            } else {
                error(exchange, 404, "Not found");
            }
        } catch (RuntimeException e) {
            error(exchange, 400, String.valueOf(e.getMessage()));
        }
    }

    private void authenticate(HttpExchange exchange) throws IOException {
        ClientInfo info = mGson.fromJson(new InputStreamReader(exchange.getRequestBody(), "UTF-8"), ClientInfo.class);
        String userName = info.getUserInfo().getUserName();
        String password = info.getUserInfo().getPassword();
        synchronized (this) {
            for (Account account : mAccounts) {
                if (account.userName.equalsIgnoreCase(userName) && account.password.equals(password)) {
                    String token = UUID.randomUUID().toString();
                    mTokens.put(token, account);
                    JsonObject authToken = new JsonObject();
                    authToken.addProperty("token", token);
                    authToken.addProperty("validSeconds", 86400);
                    send(exchange, 200, authToken);
                    return;
                }
            }
        }
        error(exchange, 401, "Invalid user name or password");
    }

    private Account accountOf(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        return header == null || !header.startsWith("Bearer ") ? null : mTokens.get(header.substring(7));
    }

    private boolean ownAccountPath(Account account, String[] path) {
        return path.length > 2 && path[0].equals("accounts") && path[1].equals(String.valueOf(mAccounts.indexOf(account)));
    }

    private void error(HttpExchange exchange, int status, String message) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("code", status);
        error.addProperty("message", message);
        send(exchange, status, error);
    }

    private void send(HttpExchange exchange, int status, JsonObject body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : mGson.toJson(body).getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, body == null ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        CloudStandIn standIn = new CloudStandIn(Integer.parseInt(args[0]));
        standIn.addAccount(args[1], args[2], args.length > 4 ? args[4] : "Home", args[3]);
        standIn.start();
        System.out.println("cloud stand-in at " + standIn.getUrl());
    }
}
