package org.sylafen.imc.topology;

import org.sylafen.imc.naming.RefRequest;

/**
 * Decides what a node may do and serve. Each check throws a TopologySecurityException to refuse;
 * this default manager allows everything.
 */
public class TopologySecurityManager {
	private static TopologySecurityManager securityManager = new TopologySecurityManager();

	/**
	 * Returns the system-wide manager, used by the nodes that have no private one.
	 */
	public static TopologySecurityManager getSecurityManager() {
		return securityManager;
	}

	/**
	 * Checks that a network operation may be served or registered.
	 */
	public void checkOperation(byte operation) throws TopologySecurityException {}

	/**
	 * Checks that the node may connect to a parent node.
	 */
	public void checkConnectTo(NodeIdentifier id) throws TopologySecurityException {}

	/**
	 * Checks that the node may disconnect from its parent node.
	 */
	public void checkDisconnectFrom(NodeIdentifier id) throws TopologySecurityException {}

	/**
	 * Checks that a node may connect to this node.
	 */
	public void checkConnectRequest(NodeIdentifier id) throws TopologySecurityException {}

	/**
	 * Checks that a child node may disconnect from this node.
	 */
	public void checkDisconnectRequest(NodeIdentifier id) throws TopologySecurityException {}

	/**
	 * Checks that a name may be resolved.
	 */
	public void checkResolve(String name) throws TopologySecurityException {}

	/**
	 * Checks that the node may disconnect by itself.
	 */
	public void checkAutoDisconnect() throws TopologySecurityException {}

	/**
	 * Checks that the node may advertise the topology to its children.
	 */
	public void checkTopologyAdvertisements() throws TopologySecurityException {}

	/**
	 * Checks that a request may be dispatched.
	 */
	public void checkDispatch(RefRequest request) throws TopologySecurityException {}

	/**
	 * Checks that a dispatched request may be handled.
	 */
	public void checkHandle(RefRequest request) throws TopologySecurityException {}
}
