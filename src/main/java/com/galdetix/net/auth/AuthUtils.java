package com.galdetix.net.auth;

import android.text.TextUtils;

import com.galdetix.util.Base64;
import com.galdetix.util.Ln;

import java.io.IOException;
import java.net.Socket;
import java.net.URLConnection;
import java.util.Map;

import org.apache.http.client.methods.HttpGet;

/**
 * Link keys arrive as hex text. HTTP transports send them Base64-encoded under "link-key"; the
 * socket transport sends them length-prefixed. A null or empty key is never written.
 */
public class AuthUtils {
    private static final String TAG = "AuthUtils";
    private static final String LINK_KEY = "link-key";

    /**
     * Encodes a hexadecimal ASCII {@code linkKey} to its Base64
     * representation.
     *
     * @param linkKey a {@link String} representation of an ASCII
     * hexadecimal value.
     * @return the Base64 representation of the supplied key.
     */
    public static String getLinkKey(String linkKey) {
        return Base64.encodeBytes(AuthUtils.hex2Byte(linkKey));
    }

    /**
     * Returns the name of a device without its trailing UUID.
     *
     * @param name the full name
     * @param uuid the UUID to strip
     * @return the part of {@code name} before {@code uuid}, {@code name} itself if the UUID is
     *         not found after its start, or null if either argument is null or empty
     */
    public static String getName(String name, String uuid) {
        if (name == null || null == uuid || name.length() == 0 || uuid.length() == 0) {
            return null;
        }

        // A UUID at index 0 counts the same as not found, so the whole name is returned rather
        // than an empty string.
        int iuuid = name.indexOf(uuid);

        if (0 >= iuuid) {
            return name;
        }

        return name.substring(0, iuuid);
    }

    /**
     * Converts a hexadecimal string to its bytes.
     *
     * @param hexStr the hexadecimal string
     * @return the decoded bytes
     */
    public static byte[] hex2Byte(String hexStr) {
        // Two hex characters make one byte, so a trailing odd character is ignored ("abc" yields
        // one byte). A pair that is not hex throws NumberFormatException.
        byte[] b = new byte[hexStr.length() / 2];
        for (int i = 0; i < b.length; i++) {
            int index = i * 2;
            int num = Integer.parseInt(hexStr.substring(index, index + 2), 16);
            b[i] = (byte) num;
        }
        return b;
    }

    /**
     * Prepends the key's byte count as one byte, so "0a0b" gives {2, 0x0a, 0x0b}. The cast keeps
     * only the low 8 bits of the count.
     */
    public static byte[] linkKeyToBytes(String linkKey) {
        byte[] link = hex2Byte(linkKey);
        byte[] buffer = new byte[link.length + 1];
        buffer[0] = (byte) link.length;
        System.arraycopy(link, 0, buffer, 1, link.length);
        return buffer;
    }

    /**
     * Writes the {@code linkKey} to a header with the key "link-key" to
     * {@code httpGet}.
     *
     * @param httpGet the {@link HttpGet} to which the key will be written.
     * @param linkKey the key to write to the {@link HttpGet}.
     */
    public static void writeLinkKeyToHttpGet(HttpGet httpGet, String linkKey)
    {
        if (!TextUtils.isEmpty(linkKey)) {
            // addHeader appends, so calling this twice on the same request sends two link-key
            // headers. The map and URLConnection variants replace instead.
            httpGet.addHeader(LINK_KEY, Base64.encodeBytes(hex2Byte(linkKey)));
        }
    }

    /**
     * Writes the {@code linkKey} to a header with the key "link-key" to
     * {@code map}.
     *
     * @param map the {@link Map} to which the key will be written.
     * @param linkKey the key to write to the {@link Map}.
     */
    public static void writeLinkKeyToMap(Map<String, String> map, String linkKey)
    {
        if (!TextUtils.isEmpty(linkKey)) {
            map.put(LINK_KEY, Base64.encodeBytes(hex2Byte(linkKey)));
        }
    }

    /**
     * Writes the {@code linkKey} to {@code socket}.
     *
     * @param socket the {@link Socket} to which the key will be written.
     * @param linkKey the key to write to the {@link Socket}.
     */
    public static void writeLinkKeyToSocket(Socket socket, String linkKey)
    {
        if (!TextUtils.isEmpty(linkKey)) {
            byte[] keyBytes = linkKeyToBytes(linkKey);
            // A write failure is logged and swallowed. The caller cannot tell whether the key
            // reached the peer.
            try {
                socket.getOutputStream().write(keyBytes);
            } catch (IOException e) {
                Ln.d(TAG, "Failed sending link key");
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes the {@code linkKey} to a header with the key "link-key" to
     * {@code urlConnection}.
     *
     * @param urlConnection the {@link URLConnection} to which the key will be written.
     * @param linkKey the key to write to the {@link URLConnection}.
     */
    public static void writeLinkKeyToUrlConnection(URLConnection urlConnection, String linkKey)
    {
        if (!TextUtils.isEmpty(linkKey)) {
            urlConnection.setRequestProperty(LINK_KEY, Base64.encodeBytes(hex2Byte(linkKey)));
        }
    }
}
