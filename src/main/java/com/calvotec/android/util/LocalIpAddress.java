/*
 * Walks every network interface and each of its addresses in enumeration order, returning the
 * first IPv4 address that is not loopback. IPv6 addresses are skipped even when they are the only
 * ones, and any exception is printed and also yields null.
 */
package com.calvotec.android.util;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

public class LocalIpAddress {

	/** The first non-loopback IPv4 address of the device, or null if there is none. */
	public String getLocalIpAddress() {
		try {
			Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
			while (nis != null && nis.hasMoreElements()) {
				Enumeration<InetAddress> addrs = nis.nextElement().getInetAddresses();
				while (addrs.hasMoreElements()) {
					InetAddress addr = addrs.nextElement();
					if (!addr.isLoopbackAddress() && addr instanceof Inet4Address) {
						return addr.getHostAddress();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
