/*
 * Tests a node's registry: exporting a Referenceable, binding it by node, name and naming context,
 * and dispatching requests to it, first inside one JVM and then across processes. setUp gives each
 * test a fresh TestNode named "local", and tearDown terminates it. The cross-process test starts
 * the NetworkServer stub and the MessageNode example in JVMs of their own, on free ports set
 * through preferences, and drives the peer through its standard input while reading what it
 * prints.
 */
package org.sylafen.imc.naming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.HashSet;

import javax.management.Attribute;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.sylafen.imc.JavaProcess;
import org.sylafen.imc.topology.IllegalNameException;
import org.sylafen.imc.topology.NodeIdentifier;
import org.sylafen.imc.topology.TestNode;

public class SylafenRegistryTest {
  /**
   * The same context name that MessageNode uses, so "inbox" bound here finds the peer's inbox, and
   * the peer's bind finds this test's Inbox.
   */
  private static final NamingContext CONTEXT = new SylafenNamingContext("examples");
  private TestNode node;

  /**
   * A Referenceable that keeps the last request it handles, and fails to handle "fail".
   */
  static class Inbox implements Referenceable {
    private UID uid;
    /**
     * Volatile so that the test thread sees a request stored by whatever thread runs handleData.
     */
    volatile RefRequest received;

    Inbox(TestNode node) {
      // Built once from the node's identifier, so the cross-process test creates its Inbox only
      // after connecting.
      uid = new SylafenUID("inbox", CONTEXT, node.getNodeIdentifier());
    }

    public NamingContext getContext() {
      return CONTEXT;
    }

    public UID getUID() {
      return uid;
    }

    public void handleData(RefRequest ref) throws HandlingException {
      received = ref;
      // The request is recorded before the throw, so a failed request can still be inspected.
      if ("fail".equals(ref.getRequest())) {
        throw new HandlingException("cannot handle");
      }
    }

    public void marshall() {
    }

    public void unmarshall() {
    }
  }

  @Before
  public void setUp() {
    node = new TestNode("local");
  }

  @After
  public void tearDown() {
    node.terminate();
  }

  @Test
  public void exportedObjectIsBoundAndDispatchedLocally() throws Exception {
    Inbox inbox = new Inbox(node);
    node.getRegistry().export(inbox);
    RemoteRef ref = node.getRegistry().bind(node.getNodeIdentifier(), "inbox", CONTEXT);
    ref.dispatch("hello");
    assertEquals("hello", inbox.received.getRequest());
    assertEquals(node.getNodeIdentifier(), inbox.received.getPeer());

    try {
      node.getRegistry().bind(node.getNodeIdentifier(), "missing", CONTEXT);
      fail("bound an unknown name");
    } catch (NameBindingException e) {
      // Binding an unknown name on the local node throws, whereas the same miss on a remote node
      // returns null, as checked further down.
      assertEquals("Unknown local name: missing/examples", e.getMessage());
    }
  }

  @Test
  public void uidParsesItsOwnEncoding() throws Exception {
    SylafenUID uid = new SylafenUID("inbox", CONTEXT, node.getNodeIdentifier());
    SylafenUID parsed = SylafenUID.parse(uid.getEncoded());
    assertEquals(uid.getEncoded(), parsed.getEncoded());
    assertEquals(node.getNodeIdentifier(), parsed.getNodeIdentifier());
    // The HashSet lookup shows that the parsed UID and the original agree on both equals and
    // hashCode.
    assertTrue(new HashSet(Arrays.asList(new Object[] {uid})).contains(parsed));
    try {
      SylafenUID.parse("inbox/local");
      fail("parsed a name with two tokens");
    } catch (IllegalNameException e) {
      assertEquals("Illegal name format: illegal token count 2", e.getMessage());
    }
  }

  @Test
  public void objectsAreBoundAndDispatchedAcrossProcesses() throws Exception {
    // Both JVMs read these preferences, because JavaProcess passes on this JVM's userRoot, so they
    // must be written before either process starts.
    JavaProcess.setPreference("org/sylafen/imc/topology", "NetworkServer", "localhost:" + TestNode.freePort());
    JavaProcess.setPreference("org/sylafen/imc/example", "Port", TestNode.freePort());
    JavaProcess server = new JavaProcess("stubs/NetworkServer.java");
    JavaProcess peer = null;

    try {
      server.waitFor("listening");
      node.connect(NodeIdentifier.getNetworkServer());
      Inbox inbox = new Inbox(node);
      node.getRegistry().export(inbox);
      // The peer connects under "local" as "local.peer", and it binds to local's inbox on the
      // first line it reads.
      peer = new JavaProcess("examples/MessageNode.java", "peer", "local", "local");
      peer.waitFor("local.peer is connected");

      RemoteRef peerInbox = node.getRegistry().bind(new NodeIdentifier("local.peer"), "inbox", CONTEXT);
      peerInbox.dispatch("hello peer");
      peer.waitFor("local says: hello peer");
      try {
        // The peer rejects this class while reading the request, and the rejection comes back here
        // as a DispatchException.
        peerInbox.dispatch(new Attribute("greeting", "hello"));
        fail("dispatched a class that requests do not carry");
      } catch (DispatchException e) {
        peer.waitFor("filter status: REJECTED");
      }
      assertNull(node.getRegistry().bind(new NodeIdentifier("local.peer"), "missing", CONTEXT));

      peer.send("hello local");
      // Waiting for the peer's output makes sure handleData has already run before received is
      // checked.
      peer.waitFor("Dispatch successful");
      assertEquals("hello local", inbox.received.getRequest());
      assertEquals(new NodeIdentifier("local.peer"), inbox.received.getPeer());

      peer.send("fail");
      peer.waitFor("Remote object could not handle request");

      // The peer keeps the reference it bound earlier, so its next dispatch reaches a target that
      // is gone.
      node.getRegistry().unexport(inbox);
      peer.send("hello again");
      peer.waitFor("DispatchException: Unknown target reference");
    } finally {
      // Destroyed in finally, so that a failed assertion leaves no JVM running.
      if (peer != null) {
        peer.destroy();
      }
      server.destroy();
    }
  }
}
