package com.galdetix.corelib.os;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.FeatureInfo;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.provider.Settings;
import android.view.IWindowManager;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.Scanner;

/**
 * Miscellaneous Control4 host device utilities.
 *
 */
public final class HostUtils {

	private HostUtils() {}
			
	/**
	 * 
	 * @param _ctx the context from which to obtain the time format
	 * @return true if the user has preferred to view time in 24 hour format 
	 */
	public static boolean get24HourTimeFormat(Context _ctx)
	{
	    final ContentResolver _cr = _ctx.getContentResolver();
	    String _timeFormat = Settings.System.getString(_cr, Settings.System.TIME_12_24);
	    // Any value other than "24", including an unset setting, reads as 12-hour format.
	    if (!"24".equals(_timeFormat))
	    {
	        return false;
	    }

	    return true;
	}
	
	/**
	 * Gets the current battery charge level.
	 * 
	 * @param _ctx the context from which to obtain the battery level
	 * @return percentage expressed as a float between 0 and 1, where 0 = 0%, 1 = 100%
	 */
	public static Float getBatteryLevel(Context _ctx) {
	    Intent _batteryIntent = getBatteryStatus(_ctx);
	    // getBatteryStatus throws instead of returning null, so level and scale come from the
	    // intent. For example, level 45 and scale 100 give 0.45.
	    int _level = _batteryIntent != null? _batteryIntent.getIntExtra(android.os.BatteryManager.EXTRA_LEVEL, -1) : 0;
	    int _scale = _batteryIntent != null? _batteryIntent.getIntExtra(android.os.BatteryManager.EXTRA_SCALE, -1) : 0;

	    return (float) _level / (float) _scale;
	} 	
	    
    private static Intent getBatteryStatus(Context _ctx) {
        IntentFilter _filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Registering a null receiver installs nothing and only returns the current sticky battery
        // intent, so nothing needs unregistering.
        Intent _batteryStatus = _ctx.registerReceiver(null, _filter);

        // With this empty receiver, we get the current sticky intent, so it shouldn't be null.
        if (_batteryStatus == null) {
            throw new IllegalStateException("No sticky ACTION_BATTERY_CHANGED intent available!");
        } else {
            return _batteryStatus;
        }
    }	
	
	/**
	 * Gets the channel and internal version ID of this device's build.
	 *
	 * @return the device's C4 build number
	 */
	public static String getC4BuildNumber() { return SystemProperties.get(PROP_BUILD_NUMBER); }
	
	/**
	 * Get the name by which some Control4 applications prefer to identify this device.
	 *
	 * @return the hostname by which some applications identify this device
	 */
	public static String getC4HostName() { return SystemProperties.get(PROP_C4_HOST_NAME); }
	
	/**
	 * Gets a string containing the firmware version and internal build ID of this device.
	 *
	 * @return the version of this device's C4 firmware
	 */
	public static String getC4OsUpdateVersion()
	{
		return String.format("%s.%s", getC4OsVersion(), getC4BuildNumber());
	}

	
	/**
	 * Gets the version of this device's C4 firmware.
	 *
	 * @return the version of this device's C4 firmware
	 */
	public static String getC4OsVersion() { return SystemProperties.get(PROP_C4_OS_VERSION); }
	
	/**
	 * Returns the C4 device type of this host.
	 *
	 * @return the C4 device type
	 */
	public static String getDeviceType() { return SystemProperties.get(PROP_DEVICETYPE); }	
	
	/**
	 * Gets the hostname of a local Director.
	 * 
	 * @return the hostname of a local Director
	 */
	public static String getDirectorAddress() { return SystemProperties.get(PROP_DIRECTOR_ADDRESS); }
	
	/**
	 * Gets the hardware revision identifier for this device
	 *
	 * @return the hardware revision identifier
	 */
	public static String getHardwareRevision() { return SystemProperties.get(PROP_HARDWARE_REVISION); }

	/**
	 * Gets the hostname of a local Localbox.
	 *
	 * @return the hostname of a local Localbox
	 */
	public static String getLocalboxAddress() { return SystemProperties.get(PROP_LOCALBOX_ADDRESS); }
	
	/**
	 * Gets the MAC address of the Localbox.
	 *
	 * @return the MAC address of the Localbox
	 */	
	public static String getLocalboxMacAddress() { return SystemProperties.get(PROP_LOCALBOX_MAC_ADDRESS); }

    /**
     * Gets the build level.
     *
     * @return the build level (for example, "release").
     */
    public static String getBuildLevel() { return SystemProperties.get(PROP_BUILD_LEVEL); }

	/**
	 *  Determine if this app is running on a Control4 Device
	 *  
	 *  @return true if this is running on Control4 hardware
	 */		
	private static boolean isControl4Device() {
		// The presence of this directory alone decides whether the host is treated as Control4
		// hardware.
		File _device_file = new File("/system/control4/");
		return _device_file.exists();
	}
		
	/**
	 * Loads the SDDP properties: from the app's assets when not on a Control4 device,
	 * otherwise from the SDDP conf file.
	 *  
	 *  @param context the requesting context
	 *  @return the loaded properties
	 *  @throws IOException if the properties could not be read
	 */		
	public static Properties getSDDPProperties(Context context) throws IOException 
	{
        Properties properties = new Properties();

        // Off device, the asset named sddpd.conf is read; on device, the file held in SDDPFile_ is
        // read.
        if(!isControl4Device())
		{
			properties.load(context.getAssets().open("sddpd.conf"));
		}
		else 
		{
			properties.load(new FileReader(SDDPFile_));
		}
        return properties;		
	}
	
	/**
	 * Gets the serial number of this device.
	 *
	 * @return the serial number of this device
	 */
	public static String getSerialNumber() { return SystemProperties.get(PROP_SERIAL_NUMBER); }

	/**
     * Returns true if the given feature is available on this C4 device.
     * The feature is looked up as a system property first, then among the package manager's features.
     *
     * @param context the context from which to obtain the package manager
     * @param _feature the name of the feature.
     * @return true if the feature is available.
     */
    public static boolean getSystemFeature(Context context, String _feature) {
        if (_feature == null) {
            throw new IllegalArgumentException("Null featureName");
        }

        String prop = SystemProperties.get(_feature);
        // parseBoolean accepts "true" in any case. The literal "enabled" is checked next.
        if (Boolean.parseBoolean(prop) == true) {
            return true;
        }  
    
        if (prop.equals("enabled")) {
        	return true;
        }

        // Falls back to the package manager's features; a null list means the feature is not
        // available.
        FeatureInfo[] avail = context.getPackageManager().getSystemAvailableFeatures();
        if (avail == null) {
            return false;
        }

        for (FeatureInfo info : avail) {
            if (_feature.equals(info.name)) {
                return true;
            }
        }

        return false;
    }

	/**
     * Returns the UUID of this device.
     * 
     * @return the uuid, or an empty String if one has not been assigned
     */
    public static String getUuid() {
        // On Control4 hardware the unique hostname property is used; elsewhere net.hostname stands
        // in.
        if (isControl4Device()) {
            return SystemProperties.get(PROP_HOSTNAME_UNIQUE);
        } else {
            // not on Control4 hardware: use the network hostname
            return SystemProperties.get(PROP_NET_HOSTNAME);
        }
    }

    /**
     * Returns true if the battery is currently charging.
     * 
     * @param _ctx the context from which to obtain the battery level
     * @return true if the battery is currently charging
     */
    public static boolean isBatteryCharging(Context _ctx) {
        Intent _batteryIntent = getBatteryStatus(_ctx);
        int _status = _batteryIntent != null? _batteryIntent.getIntExtra(android.os.BatteryManager.EXTRA_STATUS, -1) : 0;

        // BATTERY_STATUS_FULL also counts, so a full battery reports true.
        boolean _isCharging = (_status == android.os.BatteryManager.BATTERY_STATUS_CHARGING 
                        || _status == android.os.BatteryManager.BATTERY_STATUS_FULL);

        return _isCharging;
    }

	/**
	 * Sets whether this device should display time in 24 hour format 
	 * 
	 * @param _24 true to set 24 hour time, false to set 12 hour with AM/PM
	 * @param _ctx the context from which to obtain the time format
	 */
	public static void set24HourTimeFormat(Context _ctx, boolean _24) 
	{
		final ContentResolver _cr = _ctx.getContentResolver();
		// Writes "24" or "12", the values get24HourTimeFormat reads back.
		Settings.System.putString(_cr, Settings.System.TIME_12_24, _24? "24" : "12");		
	}
	
	/**
	 * Sets the Director address of this device.
	 *
	 * @param address the Director's hostname or IP address
	 */
	public static void setDirectorAddress(String address)
	{
		SystemProperties.set(PROP_DIRECTOR_ADDRESS, address);
	}
	
	/** 
	 * Sets the hostname of the Localbox controlling this C4.
	 * 
	 * @param address address Should never be {@code null}.
	 */
	public static void setLocalboxAddress(String address)
	{
		SystemProperties.set(PROP_LOCALBOX_ADDRESS, address);
	}		
	
	/**
	 * Configures if the device is in touch mode.
	 *
	 * @param _touchMode true to put the device in touch mode
	 */
	public static void setInTouchMode(boolean _touchMode) {
	    try {
	        IWindowManager.Stub
	                .asInterface(ServiceManager.getService(Context.WINDOW_SERVICE))
	                .setInTouchModeOnAllDisplays(_touchMode);
	    } catch (RemoteException _re) {
	        // The RemoteException is rethrown unchecked, with the original exception as its cause.
	        throw new IllegalStateException("Problem while setting touch mode: ", _re);
	    }
	}	
	
	/**
	 * Runs the given command and returns its combined output and error stream, trimmed.
	 */
	public static String doShellCommand(final String[] _command) {
		Process _p = null;
		try {
		    // Merging stderr into stdout means error text is part of the returned string.
		    _p = new ProcessBuilder()
		        .command(_command)
		        .redirectErrorStream(true)		        
		        .start();

			final InputStream _in = _p.getInputStream();
			
			final Scanner _s = new Scanner(_in);
			// The "\A" delimiter makes next() return the whole stream as one token. Output that is
			// empty or only whitespace gives "".
			return ((_s.hasNext()) ? _s.useDelimiter("\\A").next() : "").trim();
		} catch (IOException ioEx) {
			// A failure to start the process is rethrown unchecked and names only the first
			// command element.
			throw new RuntimeException("Could not execute command " + _command[0], ioEx);
		} finally {
			if (_p != null) {
				try {
					// The process is destroyed once its output has been read or start failed;
					// exceptions from destroy are ignored so they do not replace the result.
					_p.destroy();
				} catch (Exception e) {
				}
			}
		}
	}
	
	/** 
	 * Sets the path to the SDDP conf file
	 */
	static void setSDDPConfFile(File file)
	{
		// Replaces the path getSDDPProperties reads on Control4 hardware. The field is static, so
		// this affects all callers.
		SDDPFile_ = file;
	}
	
	private static final String FILENAME_SDDP_CONF = "sddp.conf";
	
	/**
	 * The conf file that SDDPD uses.
	 */
	private static File SDDPFile_ = 
			new File("/data/control4/etc/sddp" + File.separator + FILENAME_SDDP_CONF);

	public static final String FEATURE_BATTERY = "c4.feature.battery";
	public static final String FEATURE_INTERCOMCLIENT = "persist.c4.ftr.intercomclient";

	private static final String PROP_C4_OS_VERSION="ro.c4.version";
	private static final String PROP_BUILD_NUMBER="ro.c4.build";
	private static final String PROP_C4_HOST_NAME="persist.c4.hostname";
	private static final String PROP_SERIAL_NUMBER="ro.serialno";
	
	private static final String PROP_DIRECTOR_ADDRESS="c4.host.director";
	/**
	 * Public alias holding the same key as PROP_DIRECTOR_ADDRESS.
	 */
	@Deprecated
	public static final String PROP_HOST_DIRECTOR = "c4.host.director";
	
	private static final String PROP_HOSTNAME_UNIQUE="c4.hostname.unique";
	private static final String PROP_LOCALBOX_ADDRESS="c4.host.localbox";
	private static final String PROP_LOCALBOX_MAC_ADDRESS="persist.c4.mac_address";
	private static final String PROP_NET_HOSTNAME="net.hostname";
	/**
	 * The build level is read from ro.c4.log_level; compare the result with the BUILD_LEVEL_
	 * constants.
	 */
	private static final String PROP_BUILD_LEVEL = "ro.c4.log_level";
	
	public static final String BUILD_LEVEL_RELEASE = "release";
	public static final String BUILD_LEVEL_BETA = "beta";
	
	static final String PROP_DEVICETYPE="c4.device.type";
	static final String PROP_HARDWARE_REVISION="c4.device.hwrev";
}
