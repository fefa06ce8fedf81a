package org.sylafen.imc.topology;

import java.io.IOException;
import java.net.ServerSocket;

/**
 * A node of the test JVM, on a free localhost port of its own.
 */
public class TestNode extends SylafenNode {
	private int port;

	public TestNode(String name) {
		super(name);
	}

	protected int getPort() {
		if (port == 0) {
			port = freePort();
		}
		return port;
	}

	/**
	 * Returns a localhost port that nothing listens on.
	 */
	public static int freePort() {
		try {
			ServerSocket socket = new ServerSocket(0);
			socket.close();
			return socket.getLocalPort();
		} catch (IOException ioe) {
			throw new RuntimeException(ioe);
		}
	}
}
