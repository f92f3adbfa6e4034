// Stand-in for the linphone SIP library (org.linphone), written for this project from its calls: not a SIP stack.
package org.linphone.core;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class LinphoneCoreFactory {
    private static final LinphoneCoreFactory INSTANCE = new LinphoneCoreFactory();

    private boolean debug;
    private String tag = "linphone";
    private boolean logCollection;
    private String logPath;

    public static LinphoneCoreFactory instance() {
        return INSTANCE;
    }

    /** The factory config gives the defaults and the user config overrides them; both are "[section] key=value" files. */
    public LinphoneCore createLinphoneCore(LinphoneCoreListener listener, String userConfig, String factoryConfig,
            Object userData, Object context) throws LinphoneCoreException {
        Map<String, String> config = new HashMap<>();
        readConfig(factoryConfig, config);
        // This stub only reads the settings and never saves them. Linphone also writes changed
        // settings back to the user config file.
        readConfig(userConfig, config);
        LinphoneCore core = new LinphoneCore(listener, config);
        core.setContext(context);
        return core;
    }

    private static void readConfig(String path, Map<String, String> into) throws LinphoneCoreException {
        if (path == null || !new File(path).isFile()) {
            return;
        }
        String section = "";
        try (BufferedReader in = new BufferedReader(new FileReader(path))) {
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                line = line.trim();
                int eq = line.indexOf('=');
                if (line.startsWith("[") && line.endsWith("]")) {
                    section = line.substring(1, line.length() - 1);
                } else if (eq > 0 && !line.startsWith("#")) {
                    into.put(section + "/" + line.substring(0, eq).trim(), line.substring(eq + 1).trim());
                }
            }
        } catch (IOException e) {
            throw new LinphoneCoreException("Cannot read config '" + path + "': " + e.getMessage());
        }
    }

    public LinphoneAddress createLinphoneAddress(String address) throws LinphoneCoreException {
        return LinphoneAddress.parse(address);
    }

    public LinphoneAuthInfo createAuthInfo(String username, String password, String ha1, String domain) {
        return new LinphoneAuthInfo(username, password, ha1, domain);
    }

    public LinphoneContent createLinphoneContent(String type, String subtype, String data) {
        return new LinphoneContent(type, subtype, data);
    }

    public void setDebugMode(boolean enable, String tag) {
        debug = enable;
        this.tag = tag;
    }

    public void enableLogCollection(boolean enable) {
        logCollection = enable;
    }

    public void setLogCollectionPath(String path) {
        logPath = path;
    }

    /** To logcat in debug mode; appended to linphone.log when collection is on and its folder exists. */
    void log(String message) {
        if (debug) {
            Log.d(tag, message);
        }
        if (logCollection && logPath != null && new File(logPath).isDirectory()) {
            try (FileWriter out = new FileWriter(new File(logPath, "linphone.log"), true)) {
                out.write(message + "\n");
            } catch (IOException e) {
                Log.w(tag, "Cannot write the log: " + e.getMessage());
            }
        }
    }
}
