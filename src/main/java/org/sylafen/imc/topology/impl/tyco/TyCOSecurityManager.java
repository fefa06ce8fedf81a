/*
 * Limits a node's topology actions: it may connect only to the network server, and it refuses
 * incoming connect or disconnect requests, auto-disconnect, topology advertising and operation
 * code 2. A check that returns without throwing allows the action. Disconnecting, name resolution,
 * and dispatching or handling requests are never refused.
 */
package org.sylafen.imc.topology.impl.tyco;

import org.sylafen.imc.naming.RefRequest;
import org.sylafen.imc.topology.NetworkConstants;
import org.sylafen.imc.topology.NodeIdentifier;
import org.sylafen.imc.topology.TopologySecurityException;
import org.sylafen.imc.topology.TopologySecurityManager;

class TyCOSecurityManager extends TopologySecurityManager
    implements NetworkConstants {

    public void checkOperation(byte operation)
	throws TopologySecurityException
    {
	// Only code 2 is refused; every other operation code passes.
	if (operation == 2)
	    throw new TopologySecurityException("DiTyCO nodes cannot " +
	    "be disconnected");
    }

    public void checkConnectTo(NodeIdentifier id)
	throws TopologySecurityException
    {
	// The network server identifier is fetched and compared with equals on each call, so a
	// connection to any other node, peers included, throws.
	if (!id.equals(NodeIdentifier.getNetworkServer()))
	    throw new TopologySecurityException("DiTyCO nodes can only " +
		"connect to the Network Server");
    }

    public void checkDisconnectFrom(NodeIdentifier id)
	throws TopologySecurityException {}

    /**
     * This throws on every call, so no node can open a connection to this one.
     */
    public void checkConnectRequest(NodeIdentifier id)
	throws TopologySecurityException
    {
	throw new TopologySecurityException("DiTyCO nodes cannot accept " +
	    "connection requests");
    }

    public void checkDisconnectRequest(NodeIdentifier id)
	throws TopologySecurityException
    {
	throw new TopologySecurityException("DiTyCO nodes cannot accept " +
	    "disconnect requests");
    }

    public void checkResolve(String name)
	throws TopologySecurityException {}

    public void checkAutoDisconnect()
	throws TopologySecurityException
    {
	throw new TopologySecurityException("Auto-disconnect option is " +
	    "not available for DiTyCO nodes");
    }

    public void checkTopologyAdvertisements()
	throws TopologySecurityException
    {
	throw new TopologySecurityException("DiTyCO nodes cannot advertise " +
	    "topology");
    }

    public void checkDispatch(RefRequest request)
	throws TopologySecurityException {}

    public void checkHandle(RefRequest request)
	throws TopologySecurityException {}
}
