package org.sylafen.imc.topology;

import org.sylafen.imc.naming.Registry;

/**
 * A process in a Sylafen topology, a tree of nodes rooted at the NetworkServer.
 */
public interface Node {
	/**
	 * Returns the identifier of this node.
	 */
	NodeIdentifier getNodeIdentifier();

	/**
	 * Returns the registry of the objects this node exports.
	 */
	Registry getRegistry();

	/**
	 * Returns the identifier of the node this node is connected to.
	 * 
	 * @exception ConnectionException if this node is not connected.
	 */
	NodeIdentifier getParentNode() throws ConnectionException;

	/**
	 * Returns the identifiers of the nodes connected to this node.
	 */
	NodeIdentifier[] getChildNodes();

	/**
	 * Returns the cache of the node locations this node has learnt.
	 */
	NodeCache getNodeCache();
}
