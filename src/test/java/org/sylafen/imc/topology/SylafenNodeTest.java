/*
 * Tests topology behaviour with two in-JVM TestNodes, "parent" and "child", each on a free port of
 * its own. The tests cover connecting, name resolution down the tree, disconnecting, refused and
 * repeated connects, and raw TCP and UDP input. tearDown terminates the child before the parent.
 */
package org.sylafen.imc.topology;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SylafenNodeTest {
	private TestNode parent;
	private TestNode child;

	@Before
	public void setUp() {
		parent = new TestNode("parent");
		child = new TestNode("child");
	}

	@After
	public void tearDown() {
		child.terminate();
		parent.terminate();
	}

	/**
	 * A locatable identifier carries the node's real location, so connect skips resolution through
	 * the process's node and the NetworkServer preference.
	 */
	private LocatableNodeIdentifier locate(SylafenNode node) throws NetworkException {
		return new LocatableNodeIdentifier(node.getNodeIdentifier().getFullyQualifiedName(), node.getNodeLocation());
	}

	@Test
	public void childConnectsResolvesAndDisconnects() throws Exception {
		child.connect(locate(parent));
		assertEquals("parent.child", child.getNodeIdentifier().getFullyQualifiedName());
		assertEquals(parent.getPort(), child.resolve("parent").getPort());
		assertEquals(child.getPort(), parent.resolve("parent.child").getPort());
		// This puts a stale cache entry at a port where nothing listens; resolve with true still
		// returns the child's real port.
		parent.getNodeCache().put("parent.child", new NodeLocation("localhost", TestNode.freePort()));
		assertEquals(child.getPort(), parent.resolve("parent.child", true).getPort());

		child.disconnect();
		// Disconnecting drops the parent prefix from the child's name and removes the child from
		// its parent.
		assertEquals("child", child.getNodeIdentifier().getFullyQualifiedName());
		assertNull(parent.getChildNode("child"));
	}

	@Test
	public void rootResolvesAGrandchild() throws Exception {
		TestNode grandchild = new TestNode("grandchild");
		try {
			child.connect(locate(parent));
			grandchild.connect(locate(child));
			assertEquals(grandchild.getPort(), parent.resolve("parent.child.grandchild").getPort());
		} finally {
			// The grandchild is not covered by tearDown, so it is terminated here.
			grandchild.terminate();
		}
	}

	@Test
	public void refusedAndRepeatedConnectsFail() throws Exception {
		parent.setPrivateTopologySecurityManager(new TopologySecurityManager() {
			public void checkConnectRequest(NodeIdentifier id) {
				throw new TopologySecurityException("no children");
			}
		});
		try {
			child.connect(locate(parent));
			fail("refused connect succeeded");
		} catch (ConnectionException e) {
			// The refusal reaches the connecting child as the cause of a ConnectionException.
			assertEquals("Target node did not allow connection", e.getCause().getMessage());
		}
		assertNull(parent.getChildNode("child"));

		// With the private manager cleared, the second attempt succeeds, and connecting again
		// while connected must fail.
		parent.setPrivateTopologySecurityManager(null);
		child.connect(locate(parent));
		try {
			child.connect(locate(parent));
			fail("second connect succeeded");
		} catch (ConnectionException e) {
			assertEquals("Already connected", e.getMessage());
		}
	}

	@Test
	public void unservedOperationIsAnsweredAndClosed() throws Exception {
		Socket socket = new Socket("localhost", parent.getPort());
		try {
			// The timeout keeps the reads from blocking forever if the node never answers.
			socket.setSoTimeout(5000);
			// Byte 9 is an operation the parent does not serve; it answers with one byte and then
			// closes the connection, so the next read sees -1.
			socket.getOutputStream().write(9);
			assertEquals(6, socket.getInputStream().read());
			assertEquals(-1, socket.getInputStream().read());
		} finally {
			socket.close();
		}
	}

	@Test
	public void advertisementFromANonParentIsIgnored() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// The datagram is a byte 5, an int 1, a name and a host:port string, sent to the parent
		// over UDP from a socket that is not its parent.
		out.writeByte(5);
		out.writeInt(1);
		out.writeUTF("elsewhere");
		out.writeUTF("localhost:1");
		DatagramSocket socket = new DatagramSocket();
		socket.send(new DatagramPacket(bytes.toByteArray(), bytes.size(), InetAddress.getLoopbackAddress(), parent.getPort()));
		socket.close();
		// The sleep gives the parent time to read the datagram before the cache is checked.
		Thread.sleep(500);
		assertNull(parent.getNodeCache().get("elsewhere"));
	}
}
