package org.sylafen.imc.naming;

import java.io.Serializable;

import org.sylafen.imc.topology.SylafenRuntime;
import org.sylafen.imc.topology.NodeIdentifier;

/**
 * Implementation of the RefRequest interface.
 */
public class SylafenRefRequest implements RefRequest {
  /**
   * Identifier of the origin of the request.
   */
  private NodeIdentifier id = null;

  /**
   * UID targeted by this object.
   */
  private UID uid = null;

  /**
   * Actual request object.
   */
  private Serializable request = null;

  /**
   * Constructor for SylafenRefRequest. This constructor should only be called
   * from the local Node.
   * 
   * @param request
   *          Non null object containing the request information.
   */
  SylafenRefRequest(Serializable request) {
    if (request == null) {
      throw new IllegalArgumentException();
    }
    this.request = request;
    this.id = SylafenRuntime.getNode().getNodeIdentifier();
  }

  /**
   * @see org.sylafen.imc.naming.RefRequest#getPeer()
   * @return NodeIdentifier
   */
  public NodeIdentifier getPeer() {
    return this.id;
  }

  /**
   * @see org.sylafen.imc.naming.RefRequest#getUID()
   * @return UID
   */
  public UID getUID() {
    return this.uid;
  }

  /**
   * Sets the UID targeted by this request.
   * 
   * @param uid
   *          UID.
   */
  protected void setUID(UID uid) {
    if (uid == null) {
      throw new IllegalArgumentException();
    }
    this.uid = uid;
  }

  /**
   * @see org.sylafen.imc.naming.RefRequest#getRequest()
   * @return Serializable The object to be sent to the target object.
   */
  public Serializable getRequest() {
    return this.request;
  }

  /**
   * @return String
   */
  public String toString() {
    return new StringBuffer("[nid: ").append(this.id).append("/uid: ")
        .append(this.uid).append("/request: ").append(this.request)
        .append("]").toString();
  }
}
