package org.sylafen.imc.topology;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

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

	private LocatableNodeIdentifier locate(SylafenNode node) throws NetworkException {
		return new LocatableNodeIdentifier(node.getNodeIdentifier().getFullyQualifiedName(), node.getNodeLocation());
	}

	@Test
	public void childConnectsResolvesAndDisconnects() throws Exception {
		child.connect(locate(parent));
		assertEquals("parent.child", child.getNodeIdentifier().getFullyQualifiedName());
		assertEquals(parent.getPort(), child.resolve("parent").getPort());
		assertEquals(child.getPort(), parent.resolve("parent.child").getPort());

		child.disconnect();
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
			assertEquals("Target node did not allow connection", e.getCause().getMessage());
		}
		assertNull(parent.getChildNode("child"));

		parent.setPrivateTopologySecurityManager(null);
		child.connect(locate(parent));
		try {
			child.connect(locate(parent));
			fail("second connect succeeded");
		} catch (ConnectionException e) {
			assertEquals("Already connected", e.getMessage());
		}
	}
}
