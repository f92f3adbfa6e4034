package com.galdetix.corelib.net;

import com.galdetix.corelib.os.HostUtils;
import com.galdetix.corelib.os.SystemProperties;

/**
 * Snapshot of one interface, parsed from netcfg output once at construction and not refreshed.
 */
public class NetcfgInfo
{
    public NetcfgInfo(String requIfaceName)
    {
        ifaceName_ = requIfaceName;
        String[] fields = getNetCfgFields(ifaceName_);
        if (fields.length > 0)
        {
            // line format:
            //   iface_name state dot_address/mask_size flags mac_address [interface_classes...]
            // response from device:
            //   lo     UP   127.0.0.1/8 0x00000000 00:00:00:00:00:00 [UP LOOPBACK RUNNING ]
            //   eth0     DOWN   0.0.0.0/0 0x00000000 de:ad:be:ef:90:05 [UP BROADCAST MULTICAST] [INTERFACE_PLUGGED INTERFACE_SLAVE ]
            //   wlan0     DOWN   0.0.0.0/0 0x00000000 de:ad:be:ef:90:05 [UP BROADCAST MULTICAST] [INTERFACE_PLUGGED INTERFACE_MANAGED ]
            ipAddress_ = fields[2].split("/")[0];
            String[] strMask = fields[2].split("/");
            netMaskWidth_ = Integer.parseInt(strMask[1]);
            macAddress_ = fields[4];
            boolean resetIPAddress = fields[2].startsWith(INVALID_IP_ADDRESS);
            // the iface counts as up when it has an address
            isUp_ = !resetIPAddress;
            // are we an ethernet adapter ?
            if (ifaceName_.startsWith("eth"))
            {
                // is there a wlan ?
                fields = getNetCfgFields("wlan0");
                // An eth interface counts as enabled unless netcfg lists no wlan0 and the
                // interface itself has no address.
                if (fields.length == 0  // there is no wlan
                    && resetIPAddress)  // and we are blank.
                    enabled_ = false;
                else
                    enabled_ = true;
            }
            else
            // we are a wireless adapter
            {
                // see if there is a wlan
                fields = getNetCfgFields("wlan0");
                // Any name not starting with "eth" is enabled only according to whether netcfg
                // lists wlan0.
                if (fields.length == 0)
                    enabled_ = false;
                else
                    enabled_ = true;
            }
        }
        else
        {
            // Interface not listed: strings are empty, mask width stays 0, and both flags stay
            // false.
            ifaceName_ = "";
            ipAddress_ = "";
            macAddress_ = "";
        }
    }

    private static String[] getNetCfgFields(String requIfaceName)
    {
        String netcfgBUffer = HostUtils.doShellCommand(new String[] {"netcfg"});

        // find the device
        int iBeginPos = netcfgBUffer.indexOf(requIfaceName);
        // The line is cut from the first occurrence of the name up to the next newline, or to the
        // end of the output.
        if (iBeginPos != -1)
        {
            // clip that line
            int iEndPos = netcfgBUffer.indexOf("\n", iBeginPos);
            String foundLine = netcfgBUffer.substring(iBeginPos, (iEndPos == -1 ? netcfgBUffer.length() : iEndPos));
            // Splitting on whitespace runs keeps the first five fields at fixed positions; the
            // bracketed class lists become extra tokens.
            return foundLine.split("\\s+");
        }
        return new String[0];
    }

    public static boolean ifaceIsDhcpAndUp(String iface)
    {
        String sysProperty = PROP_INIT_DHCP_SVC + iface;
        // Reads the dhcpcd init service state. For example, "init.svc.dhcpcd_eth0" must equal
        // "running".
        return SystemProperties.get(sysProperty).equals(DHCP_RUNNING);
    }

    // returns true if the iface's dhcpcd service has a state.
    public static boolean ifaceSetToDhcp(String iface)
    {
        String sysProperty = PROP_INIT_DHCP_SVC + iface;
        // Any non-empty state counts, not only "running".
        return !SystemProperties.get(sysProperty).isEmpty();
    }

    /**
     * Prefers wlan0 over eth0. Returns null when neither has an address.
     */
    public static String whichIfaceIsUp()
    {
        NetcfgInfo wlan = new NetcfgInfo("wlan0");
        NetcfgInfo eth = new NetcfgInfo("eth0");
      if ((!wlan.getIpAddress().isEmpty()) && !wlan.getIpAddress().startsWith(INVALID_IP_ADDRESS))
      {
        // wireless has an address
        return "wlan0";
      }
      else
      {
        if ((!eth.getIpAddress().isEmpty()) && !eth.getIpAddress().startsWith(INVALID_IP_ADDRESS))
          return "eth0";
      }
      return null;    // no ifaces are up
    }

    public String getIfaceName()   { return ifaceName_; }
    public String getIpAddress()   { return ipAddress_; }
    public String getMacAddress()  { return macAddress_; }
    public int    getNetMaskWidth() { return netMaskWidth_; }
    public boolean isEnabled()     { return enabled_; }
    // true if this iface has an address assigned.
    public boolean isUp()          { return isUp_; }

    public static final String IP_DOT_ADDRESS_PATTERN = "(([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.){3}([01]?\\d\\d?|2[0-4]\\d|25[0-5])";
    public static final String MAC_ADDRESS_PATTERN = "\\p{XDigit}\\p{XDigit}:\\p{XDigit}\\p{XDigit}:\\p{XDigit}\\p{XDigit}:\\p{XDigit}\\p{XDigit}:\\p{XDigit}\\p{XDigit}:\\p{XDigit}\\p{XDigit}";
    // define the invalid IP address ( eth0 and wlan0 response.)
    private static final String  INVALID_IP_ADDRESS = "0.0.0.0";
    private static final String  DHCP_RUNNING       = "running";
    private static final String  PROP_INIT_DHCP_SVC = "init.svc.dhcpcd_";
    private boolean enabled_;
    private boolean isUp_;
    private String  ifaceName_;
    private String  ipAddress_;
    private String  macAddress_;
    private int     netMaskWidth_;
}
