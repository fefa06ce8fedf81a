/*
 * Runs one node of a tree-shaped overlay network: the node listens on one configured port for UDP
 * datagrams and TCP connections, keeps a table of child nodes, and may attach itself to one
 * parent. A server thread dispatches each TCP request by its leading operation byte to a
 * registered handler on a new thread. The same thread applies UDP keepalives and topology
 * advertisements to the shared child map, ancestor list and name cache. A low-priority updater
 * thread wakes every fifteen minutes to ping the parent, push the ancestor chain to the children
 * and drop children that fail a TCP ping. resolve() walks dotted fully qualified names to pick a
 * next hop, so a query is forwarded node by node until one answers, and terminate() stops both
 * threads through a shared flag.
 */
package org.sylafen.imc.topology;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.prefs.Preferences;

import org.sylafen.imc.naming.SylafenRegistry;
import org.sylafen.imc.naming.Registry;

public class SylafenNode implements Node, NetworkConstants {
	/**
	 * Caps the child table in ConnectHandler and also sizes the handler table, so operation codes
	 * run from 0 to 31.
	 */
	private static final int MAX_SUB_NODES = 32;
	private static final long MILLIS_PER_SECOND = 1000;
	private static final long MILLIS_PER_MINUTE = 60 * MILLIS_PER_SECOND;
	/**
	 * Interval of the updater's cycle: 15 * 60 * 1000 = 900000 ms between rounds of parent ping,
	 * advertisement and child checks.
	 */
	protected static final long TOPOLOGY_ADVERTISE_TIME = 15 * MILLIS_PER_MINUTE;
	/**
	 * Length of the UDP receive buffer and initial capacity of the advertisement stream.
	 */
	protected static final int MAX_BUFFER_SIZE = 8192;

	private TopologyServer server = null;
	private TopologyUpdater updater = null;
	private TopologySecurityManager manager = null;
	private SylafenRegistry registry = null;

	/**
	 * Set only by a successful connect() and cleared by disconnect() or a failed connect(); those
	 * synchronized methods guard it with this node's monitor.
	 */
	private boolean isConnected = false;
	private String nodeName;
	/**
	 * -1 means not yet read; getPort() fills it from preferences on first use.
	 */
	private int port = -1;
	/**
	 * Holds this node's own location (localhost plus port) and its fully qualified name, which
	 * connect() lengthens and disconnect() resets to the plain name.
	 */
	private LocatableNodeIdentifier nodeIdentifier = null;
	/**
	 * Non-null only while connected; used as the target of disconnect(), keepalives and upward
	 * name resolution.
	 */
	private LocatableNodeIdentifier parentNode = null;
	/**
	 * Children keyed by simple name to NodeInformation; single calls are synchronized, but
	 * iterating the map's views needs an explicit lock on the map, as getChildNodes() takes.
	 */
	private Map subNodes = Collections.synchronizedMap(new HashMap());
	/**
	 * Ancestors above the parent, ordered from the root down: a root has none, its children
	 * receive none, a grandchild receives [root], the next level [root, level1]. All access locks
	 * the list itself.
	 */
	private ArrayList ancestorList = new ArrayList();

	/**
	 * Maps fully qualified names to locations; filled from connect replies, topology
	 * advertisements and every successful resolve0().
	 */
	private NodeCache nodeCache = new NodeCache(64);
	/**
	 * Indexed directly by operation byte; an empty slot makes the server reply with status 6.
	 */
	private NetworkHandler[] handlers = new NetworkHandler[MAX_SUB_NODES];
	/**
	 * Shared stop flag read by both background loops and set by their close() methods.
	 */
	private boolean shutdown = false;
	/**
	 * When set, connect() drops an existing parent first, and failed parent keepalives call
	 * disconnect().
	 */
	private boolean autoDisconnect = false;

	/**
	 * Single daemon thread that serves one UDP channel and one TCP server channel through a
	 * selector, both bound to the node's port.
	 */
	private static class TopologyServer extends Thread {
		private DatagramChannel udpServerChannel;
		private ServerSocketChannel tcpServerChannel;
		private Selector sel;
		final SylafenNode node;

		/**
		 * Runs one TCP request on its own thread so a slow handler does not block the selector
		 * loop; it starts itself from the constructor and does not close the connection, leaving
		 * that to the handler's doAction.
		 */
		static class Worker extends Thread {
			byte op;
			NetworkHandler handler;
			NetworkConnection conn;
			final TopologyServer server;

			Worker(TopologyServer server, byte op, NetworkHandler handler, NetworkConnection conn) {
				this.server = server;
				this.op = op;
				this.handler = handler;
				this.conn = conn;
				start();
			}

			public void run() {
				handler.doAction(op, conn);
			}
		}

		/**
		 * Binds both channels before starting the thread, so a bind failure surfaces as an
		 * IOException from this constructor, which SylafenNode passes to SylafenRuntime.die.
		 */
		TopologyServer(SylafenNode node) throws IOException {
			this.node = node;
			setDaemon(true);
			setup();
			start();
		}

		/**
		 * Both sockets use the same port number, which works because UDP and TCP port spaces are
		 * separate; non-blocking mode is required before a channel can be registered with a
		 * selector.
		 */
		private void setup() throws IOException {
			udpServerChannel = DatagramChannel.open();
			udpServerChannel.socket().bind(new InetSocketAddress(node.getPort()));
			udpServerChannel.configureBlocking(false);
			tcpServerChannel = ServerSocketChannel.open();
			tcpServerChannel.socket().bind(new InetSocketAddress(node.getPort()));
			tcpServerChannel.configureBlocking(false);
			sel = Selector.open();
		}

		public void run() {
			SocketChannel channel = null;
			NetworkConnection conn = null;
			// One buffer and one stream pair are reused for every datagram; the stream reads
			// straight from the buffer's backing array.
			ByteBuffer buffer = ByteBuffer.allocate(MAX_BUFFER_SIZE);
			ByteArrayInputStream bais = new ByteArrayInputStream(buffer.array());
			DataInputStream in = new DataInputStream(bais);

			// Registration runs on the server thread, and a closed channel at this point is fatal
			// for the node.
			try {
				udpServerChannel.register(sel, SelectionKey.OP_READ);
				tcpServerChannel.register(sel, SelectionKey.OP_ACCEPT);
			} catch (ClosedChannelException e) {
				SylafenRuntime.die("Could not create node server module: " + e.getMessage());
			}

			// The keys are fetched once so that each ready key can be matched to its channel.
			SelectionKey udpKey = udpServerChannel.keyFor(sel);
			SelectionKey tcpKey = tcpServerChannel.keyFor(sel);

			// Loops until close() sets shutdown and wakes the selector; the flag is checked each
			// time select() returns.
			while (!node.shutdown) {
				try {
					sel.select();
				} catch (IOException ioe) {
					SylafenRuntime.die(ioe);
				}
				
				for (Iterator it = sel.selectedKeys().iterator(); it.hasNext();) {
					SelectionKey key = (SelectionKey) it.next();
					// Selected keys must be removed by hand, or the same key would be reported
					// again on the next select().
					it.remove();
					
					if (key.equals(udpKey)) {
						try {
							byte req;

							// Rewinds the input stream to the start of the array and the buffer to
							// position 0, so each datagram is parsed from its first byte.
							bais.reset();
							buffer.clear();
							InetSocketAddress sender = (InetSocketAddress) udpServerChannel.receive(buffer);
							req = in.readByte();
							
							switch (req) {
								// Keepalive from a child carries its simple name; unknown names
								// are ignored, so a removed child cannot re-add itself this way.
								case 4:
									String name = in.readUTF();
									NodeInformation info = (NodeInformation)node.subNodes.get(name);
									
									if (info != null) {
										info.keepalive();
										SylafenRuntime.info("Received keepalive request from node: " + name);
									}
									break;
								// Topology advertisement is accepted only from the parent's IP
								// address (the port is not compared), then replaces the whole
								// ancestor list.
								case 5:
									LocatableNodeIdentifier parent = node.parentNode;

									if (parent == null || !parent.getLocation().getAddress().equals(sender.getAddress())) {
										break;
									}

									// Format is a count followed by name and location string
									// pairs, as built in exportTopology(); a location that
									// parseLocation turns into null stays out of the cache while
									// the name is still listed.
									int count = in.readInt();
									
									synchronized (node.ancestorList) {
										node.ancestorList.clear();
										
										for (int i = 0; i < count; i++) {
											String fqn = in.readUTF();
											NodeIdentifier id = new NodeIdentifier(fqn);
											NodeLocation location = NodeLocation.parseLocation(in.readUTF());
											node.ancestorList.add(i, id);
											
											if (location != null) {
												node.nodeCache.put(fqn, location);
											}
										}
									}
									
									SylafenRuntime.info("Topology advertisement received");
									break;
								default:
									SylafenRuntime.warn("Unknown UDP operation: " + req);
							}
						} catch (IOException ioe) {
							SylafenRuntime.warn(ioe);
						}
					} else if (key.equals(tcpKey)) {
						// TCP request: accept, read the operation byte, check it with the security
						// manager, then dispatch.
						byte op;
						NetworkHandler handler;

						conn = null;
						
						try {
							channel = tcpServerChannel.accept();
							conn = new NetworkConnection(channel.socket());
							op = conn.readByte();
							
							try {
								node.getTopologySecurityManager().checkOperation(op);
							} catch (TopologySecurityException tse) {
								// Blocked operations get status 5 and the connection is closed;
								// continue moves on to the next selected key.
								SylafenRuntime.warn("Network operation blocked: " + op);
								conn.writeByte(5);
								conn.flush();
								conn.close();
								continue;
							}
							
							handler = node.getNetworkHandler(op);
							
							if (handler != null) {
								new Worker(this, op, handler, conn);
							} else {
								// No handler is registered for this code, so the reply is status 6
								// and the connection is closed.
								SylafenRuntime.warn("No handler for operation: " + op);
								conn.writeByte(6);
								conn.flush();
								conn.close();
							}
						} catch (Exception e) {
							// Any failure while accepting or reading is logged and the connection,
							// if one was created, is closed, so one bad client does not stop the
							// loop.
							SylafenRuntime.info(e);

							try {
								if (conn != null) {
									conn.close();
								}
							} catch (IOException ioe) {}
						}
					}
				}
			}

			// The channels are closed only after the loop exits, which happens once close() has
			// been called.
			try {
				sel.close();
			} catch (IOException ioe) {
				SylafenRuntime.warn(ioe);
			}

			try {
				udpServerChannel.close();
			} catch (IOException ioe) {
				SylafenRuntime.warn(ioe);
			}

			try {
				tcpServerChannel.close();
			} catch (IOException ioe) {
				SylafenRuntime.warn(ioe);
			}
		}

		/**
		 * Sets the shared flag and wakes the blocked select() so run() sees the flag and releases
		 * the port.
		 */
		public synchronized void close() {
			node.shutdown = true;
			sel.wakeup();
		}
	}

	/**
	 * Daemon thread that runs the periodic maintenance round; it starts itself at construction.
	 */
	private static class TopologyUpdater extends Thread {
		private static final int MAX_RETRIES = 3;
		/**
		 * A child whose last keepalive is older than 60 * 60 * 1000 = 3600000 ms is queued for a
		 * TCP ping.
		 */
		private static final long MAX_TIME_TO_CHECK = 60 * MILLIS_PER_MINUTE;

		private ByteArrayOutputStream baos;
		private DataOutputStream packetOut;
		/**
		 * Fixed keepalive datagram: byte 4 followed by the node name, encoded once in the
		 * constructor.
		 */
		private byte[] keepaliveBuffer;
		/**
		 * Children queued by exportTopology() for checking by verifyChildStatus() in the same
		 * round.
		 */
		private ArrayList attList;
		/**
		 * Consecutive failures to open a UDP socket for the parent ping; reset on the next
		 * success.
		 */
		private int failCount;
		final SylafenNode node;

		TopologyUpdater(SylafenNode node) {
			this.node = node;
			baos = new ByteArrayOutputStream(MAX_BUFFER_SIZE);
			packetOut = new DataOutputStream(baos);
			attList = new ArrayList();
			failCount = 0;

			try {
				packetOut.writeByte(4);
				packetOut.writeUTF(node.getNodeName());
			} catch (IOException e) {}

			// Snapshots the keepalive bytes, then resets the stream so packetOut can be reused for
			// advertisements.
			keepaliveBuffer = baos.toByteArray();
			baos.reset();
			setDaemon(true);
			setPriority(Thread.MIN_PRIORITY);
			start();
		}

		public void run() {
			while (!node.shutdown) {
				long ticks = System.currentTimeMillis() + TOPOLOGY_ADVERTISE_TIME;

				// Waits out the full interval: the loop waits again after an early or spurious
				// wakeup and returns as soon as shutdown is seen, which close() signals with
				// notify().
				do {
					try {
						synchronized (this) {
							wait(ticks - System.currentTimeMillis());
						}
					} catch (Exception e) {}

					if (node.shutdown) {
						return;
					}
				} while (System.currentTimeMillis() < ticks);

				// Each step has its own catch so a failure in one still lets the others run this
				// round; exportTopology() must come before verifyChildStatus() because it fills
				// attList.
				if (node.isConnected()) {
					try {
						pingParent();
					} catch (Exception e) {
						SylafenRuntime.warn(e);
					}
				}

				try {
					exportTopology();
				} catch (Exception e) {
					SylafenRuntime.warn(e);
				}

				try {
					verifyChildStatus();
				} catch (Exception e) {
					SylafenRuntime.warn(e);
				}
			}
		}

		public synchronized void close() {
			node.shutdown = true;
			notify();
		}

		/**
		 * Keepalive goes over TCP when the parent is the network server; there it sends op 4, the
		 * name and the port and expects status 0, and any failure is logged and, with
		 * auto-disconnect, drops the parent. Other parents get the UDP datagram that
		 * TopologyServer handles as operation 4.
		 */
		private void pingParent() throws Exception {
			DatagramPacket packet = null;
			LocatableNodeIdentifier pId = (LocatableNodeIdentifier) node.getParentNode();

			if (pId != null) {
				NodeIdentifier netServerId = NodeIdentifier.getNetworkServer();
				
				if (pId.equals(netServerId)) {
					NetworkConnection conn = null;

					try {
						conn = NetworkConnection.openConnection(netServerId);
						conn.writeByte(4);
						conn.writeUTF(node.getNodeName());
						conn.writeInt(node.getPort());
						int res = conn.readByte();

						if (res != 0) {
							throw new ProtocolException("Keepalive failed with status: " + res + ". Is NetworkServer alive?");
						}
					} catch (Exception e) {
						SylafenRuntime.warn(e);

						if (node.getAutoDisconnect()) {
							node.disconnect();
						}
					} finally {
						try {
							if (conn != null) {
								conn.close();
							}
						} catch (IOException ioe) {}
					}
					return;
				}

				InetSocketAddress addr = pId.getLocation();
				DatagramSocket udpSocket;
				
				// Only a failure to create the socket is counted; after three in a row (failCount
				// reaching MAX_RETRIES) it warns and may disconnect, while errors from send()
				// propagate to run(), which logs them.
				try {
					udpSocket = new DatagramSocket();
				} catch (SocketException se) {
					failCount++;
					
					if (failCount >= MAX_RETRIES) {
						SylafenRuntime.warn("Could not ping parent node in last " + failCount + " attempts!");
						
						if (node.getAutoDisconnect()) {
							node.disconnect();
						}
					}
					
					return;
				}

				failCount = 0;
				packet = new DatagramPacket(keepaliveBuffer, keepaliveBuffer.length);
				packet.setAddress(addr.getAddress());
				packet.setPort(addr.getPort());

				try {
					udpSocket.send(packet);
				} finally {
					udpSocket.close();
				}
			}
		}

		/**
		 * Builds one advertisement in baos and sends the same bytes to every child, sending
		 * nothing when there are no children. The layout matches what TopologyServer parses for
		 * operation 5, so each child's ancestor list becomes this node's ancestors plus its
		 * parent.
		 */
		private void exportTopology() throws Exception {
			DatagramSocket udpSocket = null;
			DatagramPacket packet = null;

			if (node.subNodes.size() == 0) {
				return;
			}

			node.getTopologySecurityManager().checkTopologyAdvertisements();
			packetOut.writeByte(5);

			// An unconnected node sends count 0, which makes its children clear their ancestor
			// lists.
			if (node.isConnected) {
				synchronized (node.ancestorList) {
					packetOut.writeInt(node.ancestorList.size() + 1);

					for (int i = 0; i < node.ancestorList.size(); i++) {
						NodeIdentifier id = (NodeIdentifier) node.ancestorList.get(i);

						if (id != null) {
							String fqn = id.getFullyQualifiedName();
							packetOut.writeUTF(fqn);
							NodeLocation location = node.nodeCache.get(fqn);

							if (location != null) {
								packetOut.writeUTF(location.toString());
							} else {
								packetOut.writeUTF("");
							}
						}
					}

					// The parent is appended last, which keeps the receiving list ordered root
					// first.
					packetOut.writeUTF(node.parentNode.getFullyQualifiedName());
					packetOut.writeUTF(node.parentNode.getLocation().toString());
				}
			} else {
				packetOut.writeInt(0);
			}

			for (Iterator it = node.subNodes.values().iterator(); it.hasNext();) {
				NodeInformation info = (NodeInformation) it.next();
				LocatableNodeIdentifier childId = info.getNodeIdentifier();
				boolean shouldVerifyStatus = false;
				InetSocketAddress addr = childId.getLocation();
				
				// A new socket is opened per child; a SocketException marks that child for
				// verification instead of ending the round.
				try {
					udpSocket = new DatagramSocket();
					packet = new DatagramPacket(baos.toByteArray(), baos.size());
					packet.setAddress(addr.getAddress());
					packet.setPort(addr.getPort());
					udpSocket.send(packet);
				} catch (SocketException se) {
					shouldVerifyStatus = true;
				} finally {
					if (udpSocket != null) {
						udpSocket.close();
					}
				}

				// A child silent for more than an hour is also queued, even if the datagram went
				// out.
				if (System.currentTimeMillis() - info.lastKeepalive > MAX_TIME_TO_CHECK) {
					shouldVerifyStatus = true;
				}

				if (shouldVerifyStatus) {
					attList.add(childId);
				}
			}

			// Reset so the next round starts from an empty stream.
			baos.reset();
		}

		/**
		 * Pings each queued child with TCP operation 6, whose registered handler replies 0; a
		 * non-zero reply or any exception removes the child from subNodes, and the queue is
		 * cleared afterwards.
		 */
		private void verifyChildStatus() throws Exception {
			if (attList.size() == 0) {
				return;
			}

			for (int i = 0; i < attList.size(); i++) {
				LocatableNodeIdentifier childId = (LocatableNodeIdentifier) attList.get(i);
				NetworkConnection conn = null;
				
				try {
					conn = NetworkConnection.openConnection(childId);
					conn.writeByte(6);
					byte status = conn.readByte();

					if (status != 0) {
						throw new ProtocolException("Incorrect ping response from child node: " + childId);
					}
				} catch (Exception e) {
					node.removeChild(childId);
					SylafenRuntime.warn(e);
				} finally {
					try {
						if (conn != null) {
							conn.close();
						}
					} catch (IOException ioe) {}
				}
			}

			attList.clear();
		}
	}

	/**
	 * Handles a child's join request: reads its name and listening port, applies the security,
	 * duplicate and capacity checks in that order, then registers the child and replies.
	 */
	private class ConnectHandler extends NetworkHandler {
		ConnectHandler() {}

		public void handle(byte op, NetworkConnection conn) throws Exception {
			NodeLocation location = conn.getLocation();
			String name = conn.readUTF();
			int remotePort = conn.readInt();
			
			// Each refusal writes its status byte before throwing, so the peer gets a status
			// before the exception ends the handler.
			if (name == null || location == null) {
				conn.writeByte(7);
				throw new ProtocolException("Illegal name or location: " + name + "/" + location);
			}
			
			// Uses the peer's address with the port it advertised, since later connections must
			// reach the child's server port rather than the socket it connected from.
			location = new NodeLocation(location.getAddress(), remotePort);
			LocatableNodeIdentifier id = new LocatableNodeIdentifier(name, location);
			
			try {
				getTopologySecurityManager().checkConnectRequest(id);
			} catch (TopologySecurityException tse) {
				conn.writeByte(5);
				throw new TopologySecurityException("Node cannot accept connections");
			}
			
			if (isChildNode(id)) {
				conn.writeByte(1);
				throw new ConnectionException("Node is already connected");
			}

			if (subNodes.size() >= MAX_SUB_NODES) {
				conn.writeByte(4);
				throw new ConnectionException("Maximum number of subnodes reached");
			}
			
			// On success the reply is status 0, the child's new fully qualified name, then the
			// ancestor chain as in exportTopology(). Example: this node is root.hub and the child
			// is edge, so the child becomes root.hub.edge.
			addChild(id);
			conn.writeByte(0);
			conn.writeUTF(nodeIdentifier.getFullyQualifiedName() + "." + name);
			
			if (isConnected()) {
				synchronized (ancestorList) {
					conn.writeInt(ancestorList.size() + 1);

					for (int i = 0; i < ancestorList.size(); i++) {
						String fqn = ((NodeIdentifier) ancestorList.get(i)).getFullyQualifiedName();
						conn.writeUTF(fqn);
						NodeLocation loc = nodeCache.get(fqn);

						if (loc != null) {
							conn.writeUTF(loc.toString());
						} else {
							conn.writeUTF("");
						}
					}

					conn.writeUTF(parentNode.getFullyQualifiedName());
					conn.writeUTF(parentNode.getLocation().toString());
				}
			} else {
				conn.writeInt(0);
			}
			
			SylafenRuntime.info("Successful connection request for node: " + name);
		}
	}

	/**
	 * Removes a child on its own request; the name and port must match a current child under
	 * isChildNode(), otherwise the reply is status 2, and a security refusal gives status 5.
	 */
	private class DisconnectHandler extends NetworkHandler {
		DisconnectHandler() {}

		public void handle(byte op, NetworkConnection conn) throws Exception {
			NodeLocation location = conn.getLocation();
			String fqn = conn.readUTF();
			int remotePort = conn.readInt();
			location = new NodeLocation(location.getAddress(), remotePort);
			LocatableNodeIdentifier id = new LocatableNodeIdentifier(fqn, location);
			
			if (!isChildNode(id)) {
				conn.writeByte(2);
				return;
			}
			
			try {
				getTopologySecurityManager().checkDisconnectRequest(id);
			} catch (TopologySecurityException tse) {
				conn.writeByte(5);
				return;
			}
			
			removeChild(id);
			conn.writeByte(0);
			SylafenRuntime.info("Successful disconnect request for node: " + fqn);
		}
	}

	/**
	 * Answers a resolve request by running this node's own resolve(), so a query is forwarded hop
	 * by hop until some node knows the location; the reply is 0 with the location string, 2 when
	 * resolve() returned null, or 5 when blocked.
	 */
	private class ResolveHandler extends NetworkHandler {
		ResolveHandler() {}

		public void handle(byte op, NetworkConnection conn) throws Exception {
			String fqn = conn.readUTF();
			boolean useCache = conn.readBoolean();
			NodeLocation location = null;
			
			try {
				location = resolve(fqn, useCache);
			} catch (TopologySecurityException tse) {
				conn.writeByte(5);
				return;
			}
			
			if (location != null) {
				conn.writeByte(0);
				conn.writeUTF(location.toString());
			} else {
				conn.writeByte(2);
			}
		}
	}

	/**
	 * Per-child record; lastKeepalive starts at registration time and is refreshed by each UDP
	 * keepalive.
	 */
	private class NodeInformation {
		private LocatableNodeIdentifier nodeId;
		private long startupTime;
		private long lastKeepalive;

		NodeInformation(LocatableNodeIdentifier id) {
			nodeId = id;
			startupTime = lastKeepalive = System.currentTimeMillis();
		}

		public LocatableNodeIdentifier getNodeIdentifier() {
			return nodeId;
		}

		public synchronized void keepalive() {
			lastKeepalive = System.currentTimeMillis();
		}

		public synchronized long getLastAccess() {
			return lastKeepalive;
		}
	}

	/**
	 * Creates a node with the given name and starts its network services.
	 */
	protected SylafenNode(String name) {
		// Rejects the name NetworkServer, which resolve() maps to the network server's location.
		if (name == null || name.equals("NetworkServer")) {
			throw new IllegalArgumentException();
		}

		nodeName = name;
		NodeLocation loc = null;

		try {
			loc = new NodeLocation("localhost", getPort());
		} catch (Exception e) {
			SylafenRuntime.die("Could not determine local node's location.");
		}

		// Handlers are registered before the server thread starts, so the first accepted request
		// already finds them.
		nodeIdentifier = new LocatableNodeIdentifier(name, loc);
		registerNetworkHandler((byte) 1, new ConnectHandler());
		registerNetworkHandler((byte) 2, new DisconnectHandler());
		registerNetworkHandler((byte) 3, new ResolveHandler());
		// Operation 6 is the liveness ping used by verifyChildStatus(); it replies status 0
		// immediately.
		registerNetworkHandler((byte) 6, new NetworkHandler() {
			public void handle(byte op, NetworkConnection conn) throws Exception {
				conn.writeByte(0);
				conn.flush();
			}
		});

		try {
			server = new TopologyServer(this);
		} catch (IOException ioe) {
			SylafenRuntime.die(ioe);
		}

		// isProxy() returns true here, so a plain node is passed to SylafenRuntime.setNode.
		if (isProxy()) {
			SylafenRuntime.setNode(this);
		}

		updater = new TopologyUpdater(this);
		registry = new SylafenRegistry();
	}

	/**
	 * Registers a handler for a network operation.
	 * 
	 * @param op one of the operations defined in NetworkConstants.
	 * @param handler a NetworkHandler instance implementing the desired behaviour.
	 * @see org.sylafen.imc.topology.NetworkConstants
	 */
	public void registerNetworkHandler(byte op, NetworkHandler handler) {
		// An operation the security manager blocks is skipped without error, so the constructor
		// still completes.
		try {
			getTopologySecurityManager().checkOperation(op);
		} catch (TopologySecurityException tse) {
			return;
		}

		// Valid codes are 0 to 31 (the table length); a null handler or an already filled slot
		// gives IllegalArgumentException, so a handler cannot be replaced.
		if ((op >= 0) && (op < handlers.length) && (handler != null) && (getNetworkHandler(op) == null)) {
			handlers[op] = handler;
		} else {
			throw new IllegalArgumentException("Illegal or existing handler");
		}
	}

	/**
	 * Returns the network handler previously associated with an operation.
	 * 
	 * @param op one of the operations defined in NetworkConstants.
	 * 
	 * @see org.sylafen.imc.topology.NetworkConstants
	 */
	public NetworkHandler getNetworkHandler(byte op) {
		// Out-of-range codes, including negative bytes read from the wire, return null, so the
		// server replies status 6.
		if (op < 0 || op >= handlers.length) {
			return null;
		}

		return handlers[op];
	}

	/**
	 * Attempts to connect to an existing node.<br>
	 * If the node is already connected and auto-disconnect is enabled, it disconnects first.
	 * 
	 * @param id the identifier of the node to connect to.
	 * @exception ConnectionException if the connection attempt was unsuccessful.
	 */
	public synchronized void connect(NodeIdentifier id) throws ConnectionException {
		// Refuses self and, unless auto-disconnect is on, an existing parent; then checks
		// security, sends op 1 with name and port, maps the status byte, and reads the assigned
		// name and ancestor chain.
		if (id.equals(getNodeIdentifier())) {
			throw new ConnectionException("Node cannot connect to itself");
		}

		if (isConnected) {
			if (!autoDisconnect) {
				throw new ConnectionException("Already connected");
			} else {
				getTopologySecurityManager().checkAutoDisconnect();
				disconnect();
			}
		}

		getTopologySecurityManager().checkConnectTo(id);
		NetworkConnection conn = null;

		try {
			conn = NetworkConnection.openConnection(id);
			conn.writeByte(1);
			conn.writeUTF(getNodeName());
			conn.writeInt(getPort());
			conn.flush();
			byte res = conn.readByte();

			// Status 0 means accepted; each other value becomes a ConnectionFailedException, with
			// unlisted values falling to the default message.
			switch (res) {
				case 0:
					break;
				case 1:
					throw new ConnectionFailedException("Node already connected");
				case 2:
					throw new ConnectionFailedException("Illegal name");
				case 4:
					throw new ConnectionFailedException("Maximum number of nodes excedeed at target node");
				case 5:
					throw new ConnectionFailedException("Target node did not allow connection");
				case 6:
					throw new ConnectionFailedException("Target node cannot handle is not a proxy");
				default:
					throw new ConnectionFailedException("Unknown network error");
			}

			// parentNode is set before the rest of the reply is read; if a later read fails, the
			// catch clears it again together with isConnected.
			parentNode = new LocatableNodeIdentifier(id);
			String fqn = conn.readUTF();
			nodeIdentifier.setFullyQualifiedName(fqn);
			int count = conn.readInt();

			// A count of 0 leaves the current ancestor list untouched.
			if (count > 0) {
				synchronized (ancestorList) {
					ancestorList.clear();

					for (int i = 0; i < count; i++) {
						String afqn = conn.readUTF();
						ancestorList.add(i, new NodeIdentifier(afqn));
						NodeLocation location = NodeLocation.parseLocation(conn.readUTF());

						if (location != null) {
							nodeCache.put(afqn, location);
						}
					}
				}
			}

			// isConnected becomes true only after the whole reply has been read.
			isConnected = true;
		} catch (Exception e) {
			isConnected = false;
			parentNode = null;
			// Every failure, including ConnectionFailedException, is rethrown wrapped in a
			// ConnectionException.
			throw new ConnectionException("Connection error: " + conn, e);
		} finally {
			try {
				if (conn != null) {
					conn.close();
				}
			} catch (IOException ioe) {}
		}
	}

	/**
	 * Attempts to disconnect from the network.
	 */
	public synchronized void disconnect() {
		// No-op when not connected; once the request is attempted, the parent's answer and any
		// network error are ignored and local state is reset in finally, leaving the node
		// unconnected with its plain name.
		if (!isConnected) {
			return;
		}

		getTopologySecurityManager().checkDisconnectFrom(parentNode);
		NetworkConnection conn = null;

		try {
			conn = NetworkConnection.openConnection(parentNode);
			conn.writeByte(2);
			conn.writeUTF(getNodeName());
			conn.writeInt(getPort());
			conn.flush();
			conn.readBoolean(); // ignore result
		} catch (Exception e) {
			// ignore
		} finally {
			parentNode = null;

			synchronized (ancestorList) {
				ancestorList.clear();
			}

			isConnected = false;
			nodeIdentifier.setFullyQualifiedName(nodeName);

			try {
				if (conn != null) {
					conn.close();
				}
			} catch (IOException ioe) {}
		}
	}

	/**
	 * Looks up a node's location by trying to resolve its fully qualified name.
	 * The current node's cache will be updated if the resolving operation was successful.
	 * 
	 * @param name the fully qualified name of the node to resolve.
	 * @return a NodeLocation object representing the node's location.
	 */
	public NodeLocation resolve(String name) throws NetworkException {
		return resolve(name, false);
	}

	/**
	 * Looks up a node's location by trying to resolve its fully qualified name, optionally
	 * allowing intermediate nodes to gather the address from their cache.
	 * The current node's cache will be updated if the resolving operation was successful.
	 * 
	 * @param name the fully qualified name of the node to resolve.
	 * @param useCache true if intermediates are allowed to access their cache.
	 * @return a NodeLocation object representing the node's location.
	 */
	public NodeLocation resolve(String name, boolean useCache) throws NetworkException {
		// Tries in order: a confirmed cache hit, its own name, NetworkServer, the direct parent, a
		// direct child, then a next hop chosen from the shared prefix of the two dotted names,
		// which is asked through resolve0().
		getTopologySecurityManager().checkResolve(name);

		// First of all, check if we could get it from cache
		if (useCache) {
			NodeLocation loc = nodeCache.get(name);

			// A cached location is checked by asking the node there to resolve the name; a failure
			// evicts the entry and resolution falls through.
			if (loc != null) {
				try {
					loc = resolve0(name, loc, useCache);
				} catch (NetworkException ne) {
					loc = null;
				}

				if (loc != null) {
					return loc;
				}

				nodeCache.remove(name);
			}
		}

		// If it is my own name, I already know its location
		String fqn = getNodeIdentifier().getFullyQualifiedName();

		if (name.equals(fqn)) {
			return getNodeLocation();
		}

		// It could also be from the network server
		if (name.equals("NetworkServer")) {
			return NodeLocation.getNetworkServerLocation();
		}

		// Check if it is my parent or one of my children
		StringTokenizer nameTok = new StringTokenizer(name, ".");
		StringTokenizer fqnTok = new StringTokenizer(fqn, ".");
		int fqnCount = fqnTok.countTokens();
		int nameCount = nameTok.countTokens();

		// A name one token shorter than this node's name is checked against the parent. Example:
		// own name a.b.c, query a.b.
		if (nameCount == fqnCount - 1) {
			if (name.equals(parentNode.getFullyQualifiedName())) {
				return parentNode.getLocation();
			}
		}

		// A name one token longer with this name as prefix is a direct child, e.g. a.b.c.d; an
		// unknown child is an error rather than being forwarded.
		if (nameCount == fqnCount + 1) {
			if (name.startsWith(fqn + ".")) {
				String suffix = name.substring(fqn.length() + 1);
				int index = suffix.indexOf(".");
				
				if (index == -1) {
					LocatableNodeIdentifier id = getChildNode(suffix);
					
					if (id == null) {
						throw new UnknownNameException("Child does not exist");
					}
					
					return id.getLocation();
				}
			}
		}

		// Knowing what I know, I have to find my candidate to resolve a name
		String currentName = null;
		NodeLocation bestMatchLoc = null;
		int matchCount = 0;

		// Get the common ancestor for this node and the node to resolve
		try {
			while (true) {
				String token = nameTok.nextToken();
				
				if (!token.equals(fqnTok.nextToken())) {
					break;
				}
				
				matchCount++;
				currentName = (currentName == null) ? token : currentName + "." + token;
				
				NodeLocation cached = useCache ? nodeCache.get(currentName) : null;

				if (cached != null) {
					bestMatchLoc = cached;
				}
			}
		} catch (NoSuchElementException e) {
			// one of the names has no more tokens
		}

		// With caching, prefixes extending further along the queried name are checked as well; a
		// later hit overwrites an earlier one.
		if (useCache) {
			while (nameTok.hasMoreTokens()) {
				currentName = (currentName == null) ? nameTok.nextToken() : currentName + "." + nameTok.nextToken();
				NodeLocation cached = nodeCache.get(currentName);

				if (cached != null) {
					bestMatchLoc = cached;
				}
			}
		}

		if (bestMatchLoc == null) {
			// No shared first token, so the network server is asked.
			if (matchCount == 0) {
				bestMatchLoc = NodeLocation.getNetworkServerLocation();
			} else if (matchCount < fqnCount) {
				if (useCache) {
					String choice = "";
					
					synchronized (ancestorList) {
						for (int i = 0; i < ancestorList.size(); i++) {
							NodeIdentifier id = (NodeIdentifier) ancestorList.get(i);
							String aFqn = id.getFullyQualifiedName();
							
							if (name.startsWith(aFqn)) {
								NodeLocation cached = nodeCache.get(aFqn);

								if (aFqn.length() > choice.length() && cached != null) {
									bestMatchLoc = cached;
									choice = aFqn;
								}
							}
						}
					}
				}
				
				if (bestMatchLoc == null) {
					bestMatchLoc = parentNode.getLocation();
				}
			} else if (matchCount == fqnCount && nameCount > fqnCount + 1) {
				String suffix = name.substring(fqn.length() + 1);
				int index = suffix.indexOf(".");
				LocatableNodeIdentifier childNodeId = getChildNode(suffix.substring(0, index));
				
				if (childNodeId == null) {
					throw new UnknownNameException("Child node " + suffix.substring(0, index) + " does not exist");
				}
				
				bestMatchLoc = childNodeId.getLocation();
			} else {
				throw new UnknownNameException("Could not parse name: " + name);
			}
		}

		SylafenRuntime.info("Asking node '" + bestMatchLoc + "' to resolve name: " + name + (useCache ? " (caching allowed)" : " (caching disallowed)"));
		
		return resolve0(name, bestMatchLoc, useCache);
	}

	/**
	 * Sends op 3 with the name and cache flag to loc and expects status 0 plus a location string;
	 * status 2 becomes UnknownNameException, and only a successful answer is stored in the cache.
	 */
	private NodeLocation resolve0(String name, NodeLocation loc, boolean useCache) throws NetworkException {
		if (loc == null || name == null) {
			throw new IllegalArgumentException();
		}

		NetworkConnection conn = NetworkConnection.openConnection(loc);
		NodeLocation location = null;

		try {
			conn.writeByte(3);
			conn.writeUTF(name);
			conn.writeBoolean(useCache);
			conn.flush();
			int res = conn.readByte();
			
			switch (res) {
				case 0:
					break;
				case 2:
					throw new UnknownNameException("Node at location " + loc + " does not know node with name: " + name);
				default:
					throw new NetworkException("Unknown name error");
			}
			
			String addr = conn.readUTF();
			location = NodeLocation.parseLocation(addr);
			
			if (location == null) {
				throw new ProtocolException("Invalid node location");
			}
		} catch (IOException ioe) {
			// I/O errors are wrapped so callers see NetworkException; the connection is closed in
			// finally.
			throw new NetworkException("Network error", ioe);
		} finally {
			try {
				conn.close();
			} catch (IOException ioe) {}
		}

		nodeCache.put(name, location);
		
		return location;
	}

	/**
	 * Returns true if the current node is connected to a parent node.<br>
	 * Derived classes should synchronize this method to make it safe against disconnect calls.<br>
	 */
	public synchronized boolean isConnected() {
		return isConnected;
	}

	/**
	 * Read once from the user preferences for this class's package under key Port, defaulting to
	 * 1904, then kept in the field.
	 */
	protected int getPort() {
		if (port == -1) {
			port = Preferences.userNodeForPackage(getClass()).getInt("Port", 1904);
		}
		return port;
	}

	/**
	 * Returns the implementation of this node.<br>
	 * If implementation is not present, the default result is null.
	 * 
	 * @return an Object representing the real Node instance.
	 */
	public Object getImplementation() {
		return null;
	}

	/**
	 * Terminates the current node, closing all connections.
	 */
	public final void terminate() {
		// Order matters: subclass cleanup first, then disconnect from the parent while the threads
		// still run, then stop the updater and the server, which releases the port.
		cleanup();
		
		if (isConnected) {
			try {
				disconnect();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (updater != null) {
			updater.close();
		}

		if (server != null) {
			server.close();
		}
	}

	/**
	 * Hook for subclasses, called first by terminate(); it does nothing here.
	 */
	public void cleanup() {}

	/**
	 * This method provides node name information.
	 * 
	 * @return the node's name.
	 */
	public String getNodeName() {
		return nodeName;
	}

	/**
	 * Returns the current node's identifier instance.
	 * 
	 * @return the node's identifier.
	 */
	public NodeIdentifier getNodeIdentifier() {
		return nodeIdentifier;
	}

	/**
	 * Returns the location of the current node.
	 * 
	 * @return the node's location.
	 */
	public NodeLocation getNodeLocation() throws NetworkException {
		return nodeIdentifier.getLocation();
	}

	/**
	 * This method provides the current node's parent node name in a Sylafen network-transparent manner.
	 * Nodes that derive from SylafenNode and require specific protocols should override this method.<br>
	 * This method will not work until the current node is connected.
	 * 
	 * @throws ConnectionException
	 * @return the parent node
	 * @see org.sylafen.imc.topology.Node#getParentNode()
	 */
	public NodeIdentifier getParentNode() throws ConnectionException {
		// Throws when unconnected rather than returning null.
		if (!isConnected()) {
			throw new ConnectionException("Node is not connected");
		}
		
		return parentNode;
	}

	/**
	 * Keyed by simple name, so a second child with the same name replaces the first entry.
	 */
	private void addChild(LocatableNodeIdentifier id) {
		subNodes.put(id.getName(), new NodeInformation(id));
	}

	private void removeChild(LocatableNodeIdentifier id) {
		subNodes.remove(id.getName());
	}

	public LocatableNodeIdentifier getChildNode(String name) {
		NodeInformation info = (NodeInformation) subNodes.get(name);
		return info == null ? null : info.getNodeIdentifier();
	}
	
	/**
	 * Returns the identifiers of the current node's child nodes.<br>
	 * If the current node is not connected, an empty array is returned.
	 * 
	 * @return an array with the node's child nodes. 
	 * @see org.sylafen.imc.topology.Node#getChildNodes()
	 */
	public NodeIdentifier[] getChildNodes() {
		// An unconnected node reports no children even if subNodes holds entries.
		if (!isConnected()) {
			return new NodeIdentifier[0];
		}
		
		LocatableNodeIdentifier[] ids;
		// The lock keeps the size and the iteration consistent with concurrent joins, leaves and
		// removals.
		synchronized (subNodes) {
			int size = subNodes.size();
			ids = new LocatableNodeIdentifier[size];
			
			if (size != 0) {
				Iterator it = subNodes.values().iterator();
				for (int i = 0; i < size; i++) {
					ids[i] = ((NodeInformation) it.next()).getNodeIdentifier();
				}
			}
		}
		
		return ids;
	}

	/**
	 * Returns true if this node has a child with the same identifier as the one specified in the parameter.
	 * 
	 * @param childID the node identifier to check
	 * @return true/false
	 */
	public boolean isChildNode(LocatableNodeIdentifier childID) {
		// Looks up by name, then requires the stored identifier to equal the given one.
		NodeInformation info = (NodeInformation) subNodes.get(childID.getName());
		
		if (info != null) {
			return info.getNodeIdentifier().equals(childID);
		}
		
		return false;
	}

	/**
	 * Returns the node cache associated with this node.<br>
	 * 
	 * @return the node's cache 
	 * @see org.sylafen.imc.topology.Node#getNodeCache()
	 */
	public NodeCache getNodeCache() {
		return nodeCache;
	}

	/**
	 * Changing the flag needs the same permission as an automatic disconnect.
	 */
	public void setAutoDisconnect(boolean value) {
		getTopologySecurityManager().checkAutoDisconnect();
		autoDisconnect = value;
	}

	public boolean getAutoDisconnect() {
		return autoDisconnect;
	}

	/**
	 * Returning false skips SylafenRuntime.setNode in the constructor.
	 */
	public boolean isProxy() {
		return true;
	}

	/**
	 * Returns a TopologySecurityManager for this Node. If the node did not have
	 * a private TopologySecurityManager, the system TopologySecurityManager will
	 * be returned.
	 */
	protected final TopologySecurityManager getTopologySecurityManager() {
		// A private manager set through setPrivateTopologySecurityManager takes precedence over
		// the system one.
		return manager == null ? TopologySecurityManager.getSecurityManager() : manager;
	}

	protected final void setPrivateTopologySecurityManager(TopologySecurityManager manager) {
		this.manager = manager;
	}

	/**
	 * Returns the local Sylafen node's registry. The default implementation returns
	 * a reference to an SylafenRegistry instance.<br>
	 * This method should be overriden if another Registry implementation is used,
	 * but the overriden method must always return the same registry instance.
	 * 
	 * @return an initialized Registry.
	 */
	public Registry getRegistry() {
		return registry;
	}
}
