/*
 * Static Android network helpers: they find the first non-loopback IPv4 address, resolve a URL's
 * port, test the active network, and manage one process-wide connectivity listener.
 * registerNetworkListener stores the context, the listener and a new receiver in static fields.
 * unregisterNetworkListener later unregisters that receiver through the same stored context and
 * clears the fields. Only the most recent registration is held.
 */
package com.galdetix.corelib.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.util.Enumeration;

public final class NetUtils
{
    public static abstract class NetworkListener
    {
        public abstract void setupNetwork();
        public abstract void teardownNetwork();
    }

    private NetUtils() {}

    /**
     * Walks the interfaces and their addresses in enumeration order and returns the first IPv4
     * address that is not loopback. It returns null when none is found or when listing the
     * interfaces throws SocketException.
     */
    public static String getLocalIpAddress()
    {
        try
        {
            for (Enumeration<NetworkInterface> infaces = NetworkInterface.getNetworkInterfaces(); infaces
                    .hasMoreElements();)
            {
                NetworkInterface iface = infaces.nextElement();

                for (Enumeration<InetAddress> addrs = iface.getInetAddresses(); addrs.hasMoreElements();)
                {
                    InetAddress addr = addrs.nextElement();
                    if (!addr.isLoopbackAddress() && (addr instanceof Inet4Address))
                    {
                        return addr.getHostAddress();
                    }
                }
            }
        }
        catch (SocketException ex)
        {
            return null;
        }

        return null;
    }

    public static int getPort(URL apiServerAddress)
    {
        if (apiServerAddress.getPort() == -1) return apiServerAddress.getDefaultPort();
        else return apiServerAddress.getPort();
    }

    public static boolean hasInternetConnection(Context context)
    {
        // Passes true, so a network that is still connecting counts as available.
        return hasInternetConnection(context, true);
    }

    public static boolean isNetworkMobile(Context context)
    {
        ConnectivityManager conMan = (ConnectivityManager)(context.getSystemService(Context.CONNECTIVITY_SERVICE));
        NetworkInfo activeInfo = conMan.getActiveNetworkInfo();
        // With no active network there is nothing to classify, so this returns false.
        if (activeInfo==null)
        {
            return false;
        }
        return activeInfo.getType()==ConnectivityManager.TYPE_MOBILE;
    }

    public static void registerNetworkListener(Context context, NetworkListener listener)
    {
        registerNetworkListener(context, listener, ConnectivityManager.CONNECTIVITY_ACTION);
    }

    public static void unregisterNetworkListener()
    {
        // The null check makes the call harmless when nothing is registered. mContext is the
        // context saved at registration.
        if (mNetworkReceiver != null) mContext.unregisterReceiver(mNetworkReceiver);
        mNetworkReceiver = null;
        mListener = null;
    }

    public static boolean hasInternetConnection(Context context, boolean allowConnecting)
    {
        ConnectivityManager conMan = (ConnectivityManager)(context.getSystemService(Context.CONNECTIVITY_SERVICE));

        // A missing active network gives false. Otherwise, allowConnecting chooses between
        // accepting a connecting network and requiring a fully connected one.
        return (conMan.getActiveNetworkInfo() != null)
                && (allowConnecting ?
                        conMan.getActiveNetworkInfo().isConnectedOrConnecting()
                        : conMan.getActiveNetworkInfo().isConnected());
    }

    /**
     * Registers the listener for broadcasts of the given intent action.
     */
    static void registerNetworkListener(final Context context, final NetworkListener listener, final String intentType)
    {
        mContext = context;
        mListener = listener;

        mNetworkReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // Broadcasts that arrive after unregistering find a null listener and are ignored.
                if (mListener == null) return;
                // A missing extra defaults to false, so a broadcast without it calls setupNetwork.
                boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
                if (noConnectivity) mListener.teardownNetwork();
                else                mListener.setupNetwork();
            }
        };

        mContext.registerReceiver(mNetworkReceiver, new IntentFilter(intentType));
    }

    private static BroadcastReceiver mNetworkReceiver;
    private static NetworkListener mListener;
    private static Context mContext;
}
