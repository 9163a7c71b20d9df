/*
 * Walks every interface's addresses in enumeration order and returns the first IPv4 address that
 * is not loopback. IPv6 addresses are skipped, and on a host with several interfaces the result
 * depends on that enumeration order.
 */
package com.sohu.hadoop.tool;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public class OSUtil {

	/**
	 * 本机的IP地址：第一个非回环的IPv4地址，没有时为 127.0.0.1
	 */
	public static String getLocalIP() throws SocketException {
		for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			for (InetAddress addr : Collections.list(ni.getInetAddresses())) {
				if (!addr.isLoopbackAddress() && addr instanceof Inet4Address)
					return addr.getHostAddress();
			}
		}
		return "127.0.0.1";
	}
}
