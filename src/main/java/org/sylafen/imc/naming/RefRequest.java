package org.sylafen.imc.naming;

import java.io.Serializable;

import org.sylafen.imc.topology.NodeIdentifier;

/**
 * <p>
 * Defines a 'template' structure for method calls that can pass through the
 * Registry. It is based on the fact that a Remote Reference is ultimately
 * targeted to a local Referenceable object.
 * </p>
 * <p>
 * The Java Input/Output object framework automatically encodes types of objects
 * during copy.
 * </p>
 * <p>
 * Note: either the remote or the local method of data processing must be
 * chosen. There is no distinction between the two here. The Remote/local nature
 * of this object is only defined by the location of the application that
 * invokes it.
 * </p>
 * 
 * @see org.sylafen.imc.naming.RemoteRef
 * @see org.sylafen.imc.naming.Referenceable
 */
public interface RefRequest extends Serializable {
  /**
   * Returns the NodeIdentifier of the Peer initiating this request. In the case
   * of remote objects, this is the Node that initiated this request. In the
   * case of local objects, this is the local NodeIdentifier.
   * 
   * @return NodeIdentifier Identifier of the initiator of the request.
   */
  NodeIdentifier getPeer();

  /**
   * Returns the UID targeted by this object.
   * 
   * @return UID UID targeted by this object.
   */
  UID getUID();

  /**
   * Returns the object to be sent to the target object.
   * 
   * @return Serializable The object to be sent to the target object.
   */
  Serializable getRequest();
}
