/*
 * Builds image URLs by appending fixed path pieces to a host string, and rewrites placeholder host
 * prefixes in media-service image paths to a real host.
 */
package com.galdetix.util;

import android.text.TextUtils;
import android.util.Patterns;

public class UrlUtil {
	public static final String VERSION = "v1";

	public static final String DEFAULT_DIRECTOR_URL = "http://director";
	public static final String DEFAULT_CONTROLLER_URL = "controller:/";
	public static final String DEFAULT_CONTROLLER_URL_WITH_PORT = "controller:";

	public static boolean isValidHttpUrl(CharSequence url) {
		return !TextUtils.isEmpty(url) && Patterns.WEB_URL.matcher(url).matches();
	}

	public static String formatImageUrl(String host, String coverId) {
		return new StringBuilder(host).append("album/").append(coverId).append(".jpg").toString();
	}

	public static String formatImageUrlForIPodMedia(String host, String stationLogoUrl) {
		return new StringBuilder(host).append(stationLogoUrl).append("?").append(System.currentTimeMillis()).toString();
	}

	public static String formatImageUrlForInternetMedia(String host, String coverId) {
		return new StringBuilder(host).append("broadcast/").append(coverId).append(".jpg").toString();
	}

	public static String formatImageUrlForMediaService(String host, String coverId) {
		String temp = coverId;
		if (temp.contains(DEFAULT_DIRECTOR_URL))
			temp = temp.replace(DEFAULT_DIRECTOR_URL, host);
		if (temp.contains(DEFAULT_CONTROLLER_URL))
			temp = temp.replace(DEFAULT_CONTROLLER_URL, host);
		if (temp.contains(DEFAULT_CONTROLLER_URL_WITH_PORT))
			temp = temp.replaceAll("//", "/").replace(DEFAULT_CONTROLLER_URL_WITH_PORT, host + ":");
		return temp;
	}
}
