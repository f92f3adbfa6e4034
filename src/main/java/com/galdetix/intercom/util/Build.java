/*
 * Exposes a static debug flag, fixed false here, through isDebug().
 */
package com.galdetix.intercom.util;

public class Build {

	private static boolean debug = false;

	public static boolean isDebug(){
		return debug;
	}
}
