/*
 * Tests TyCONode under the NetworkServer stub, with one node, "Alpha", in its own JVM driven
 * through standard input. A second node, "Beta", runs in the test JVM with its console on a pipe
 * that the test writes to. The file also checks that a node started without a name, or whose
 * NetworkServer does not answer, exits with status 1.
 */
package org.sylafen.imc.topology.impl.tyco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

import org.junit.Test;
import org.sylafen.imc.JavaProcess;
import org.sylafen.imc.topology.NetworkConnection;
import org.sylafen.imc.topology.NodeLocation;
import org.sylafen.imc.topology.TestNode;
import org.sylafen.imc.topology.TopologySecurityException;
import org.sylafen.imc.topology.UnknownNameException;

public class TyCONodeTest {
	private static final String TYCO_NODE = "org.sylafen.imc.topology.impl.tyco.TyCONode";

	/**
	 * Sends a raw operation byte with the name "Intruder" and a port, then returns the single byte
	 * that the node answers.
	 */
	private static byte request(int port, int op) throws Exception {
		NetworkConnection conn = NetworkConnection.openConnection(new NodeLocation("localhost", port));
		conn.writeByte(op);
		conn.writeUTF("Intruder");
		conn.writeInt(port);
		byte res = conn.readByte();
		conn.close();
		return res;
	}

	@Test
	public void nodeRunsUnderTheNetworkServerUntilQuit() throws Exception {
		int alphaPort = TestNode.freePort();
		JavaProcess.setPreference("org/sylafen/imc/topology", "NetworkServer", "localhost:" + TestNode.freePort());
		// Alpha reads this port when it starts; it is changed to a fresh free port before Beta is
		// built, so the two nodes listen on different ports.
		JavaProcess.setPreference("org/sylafen/imc/topology/impl/tyco", "Port", alphaPort);
		JavaProcess server = new JavaProcess("stubs/NetworkServer.java");
		JavaProcess alpha = null;
		// System.in is replaced by the pipe while Beta is built, so that writing "quit" later ends
		// Beta, and it is restored in finally.
		InputStream stdin = System.in;
		PipedOutputStream console = new PipedOutputStream();

		try {
			server.waitFor("listening");
			alpha = new JavaProcess(TYCO_NODE, "Alpha");
			alpha.waitFor("Alpha> ");

			JavaProcess.setPreference("org/sylafen/imc/topology/impl/tyco", "Port", TestNode.freePort());
			System.setIn(new PipedInputStream(console));
			TyCONode beta = new TyCONode("Beta", null);
			assertEquals(alphaPort, beta.resolve("Alpha").getPort());
			try {
				beta.setAutoDisconnect(true);
				fail("auto-disconnect allowed");
			} catch (TopologySecurityException e) {}
			// Alpha answers both raw requests from "Intruder" with byte 5.
			assertEquals("connect request answer", 5, request(alphaPort, 1));
			assertEquals("disconnect request answer", 5, request(alphaPort, 2));

			// Once Alpha has quit with status 0, Beta can no longer resolve its name.
			alpha.send("quit");
			alpha.waitFor("Quitting...");
			assertEquals(0, alpha.exit());
			try {
				beta.resolve("Alpha");
				fail("Alpha still known");
			} catch (UnknownNameException e) {}

			console.write("quit\n".getBytes());
			server.waitFor("Disconnected: Beta");
		} finally {
			System.setIn(stdin);
			if (alpha != null) {
				alpha.destroy();
			}
			server.destroy();
		}
	}

	@Test
	public void nodeWithoutNameOrNetworkServerDies() throws Exception {
		JavaProcess nameless = new JavaProcess(TYCO_NODE);
		nameless.waitFor("Node name not specified");
		assertEquals(1, nameless.exit());

		// Nothing listens at this NetworkServer port, so the node fails to connect and exits with
		// status 1.
		JavaProcess.setPreference("org/sylafen/imc/topology", "NetworkServer", "localhost:" + TestNode.freePort());
		JavaProcess.setPreference("org/sylafen/imc/topology/impl/tyco", "Port", TestNode.freePort());
		JavaProcess lone = new JavaProcess(TYCO_NODE, "Lone");
		lone.waitFor("Connection error");
		assertEquals(1, lone.exit());
	}
}
