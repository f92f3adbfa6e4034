/*
 * Reports fixed facts about the device: OS name and release, model, maker, the name the user gave
 * it, and the default locale.
 */
package com.galdetix.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.util.Locale;

public class DeviceInfoUtil {

	public static String getDeviceOS() {
		return "Android";
	}

	public static String getOSVersion() {
		return Build.VERSION.RELEASE;
	}

	public static String getDeviceModel() {
		return Build.MODEL;
	}

	public static String getDeviceManufacturer() {
		return Build.MANUFACTURER;
	}

	/**
	 * The name the user gave the device, else its model.
	 */
	public static String getDeviceName(Context context) {
		// The global setting is null when no name is set, and then the model is used.
		String name = Settings.Global.getString(context.getContentResolver(), "device_name");
		return name == null ? Build.MODEL : name;
	}

	/**
	 * e.g. "en_US".
	 */
	public static String getLocale() {
		return Locale.getDefault().toString();
	}
}
