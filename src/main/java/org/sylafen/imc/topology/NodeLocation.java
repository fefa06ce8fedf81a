package org.sylafen.imc.topology;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.prefs.Preferences;

/**
 * The address and port where a node listens, written as host:port.
 */
public class NodeLocation extends InetSocketAddress {
	/**
	 * Creates a location from a host name and a port.
	 */
	public NodeLocation(String host, int port) {
		super(host, port);
	}

	/**
	 * Creates a location from an address and a port.
	 */
	public NodeLocation(InetAddress address, int port) {
		super(address, port);
	}

	/**
	 * Reads a location written by toString().
	 * 
	 * @return the location, or null for an empty string.
	 */
	public static NodeLocation parseLocation(String location) {
		if (location.equals("")) {
			return null;
		}

		int index = location.lastIndexOf(':');
		return new NodeLocation(location.substring(0, index), Integer.parseInt(location.substring(index + 1)));
	}

	/**
	 * Returns the location of the NetworkServer, from the NetworkServer preference.
	 */
	public static NodeLocation getNetworkServerLocation() {
		return parseLocation(Preferences.userNodeForPackage(NodeLocation.class).get("NetworkServer", "localhost:1903"));
	}

	/**
	 * Returns the location as host:port.
	 */
	public String toString() {
		return getHostString() + ":" + getPort();
	}
}
