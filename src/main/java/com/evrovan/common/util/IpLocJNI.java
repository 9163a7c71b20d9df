package com.evrovan.common.util;

/**
 * Native bindings; JNI resolves these by class and method name, so renaming or moving the class or
 * its methods breaks linking to the iploc library.
 */
class IpLocJNI {

	/**
	 * load mapping data from location data file
	 * 
	 * @param fn file path to local location data
	 */
	public final static native int load_mapping(String fn);

	/**
	 * get real location by IP address given location data
	 * 
	 * @param ip the IP address which need to get real location.
	 * @return string of location. e.g. "CN1100"
	 */
	public final static native String ip2loc(String ip);

}
