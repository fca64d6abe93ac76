/*
 * Builds an "ip@pid" string that identifies this host and JVM process, and falls back to the
 * loopback address when the local host name cannot be resolved.
 */
package com.selmeto.async.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class IpAndProcessIdUtils {

	/**
	 * @return 本机 IP@进程号
	 */
	public static String getLocalAddressAndPid() {
		String ip;
		try {
			ip = InetAddress.getLocalHost().getHostAddress();
		} catch (UnknownHostException e) {
			ip = InetAddress.getLoopbackAddress().getHostAddress();
		}
		return ip + "@" + ProcessHandle.current().pid();
	}

}
