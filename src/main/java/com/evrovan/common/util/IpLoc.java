/*
 * Loads the native library and its location data once when the class initializes, then passes each
 * call to the native methods.
 */
package com.evrovan.common.util;

public class IpLoc {

	static {
		System.loadLibrary("iploc");

		load_mapping("/opt/hadoop/hadoop/data/location.dat");

	}

	public static int load_mapping(String fn) {
		return IpLocJNI.load_mapping(fn);
	}

	public static String ip2loc(String ip) {
		return IpLocJNI.ip2loc(ip);
	}

}
