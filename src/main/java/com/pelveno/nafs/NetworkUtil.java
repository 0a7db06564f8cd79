package com.pelveno.nafs;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

final class NetworkUtil {
	/**
	 * True when a network interface other than loopback is up.
	 */
	static boolean isNetworkAvailable() {
		try {
			// Any interface that is up and not loopback counts, whether or not it reaches the
			// internet.
			for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (networkInterface.isUp() && !networkInterface.isLoopback())
					return true;
			}
		} catch (SocketException e) {
			// Failing to list interfaces counts as no network.
			return false;
		}
		return false;
	}
}
