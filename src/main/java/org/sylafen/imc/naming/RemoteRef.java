package org.sylafen.imc.naming;

import java.io.Serializable;

/**
 * <p>
 * Abstract class for the remote proxies.
 * </p>
 * <p>
 * RemoteReferences are references exchanged between Registries. A reference
 * represents a lookup value to the remote object. The dispatch is done in the
 * remote registry that contains the target object.
 * </p>
 */
public abstract class RemoteRef {
  /**
   * Unique Identifier of the target Object.
   * 
   * @see org.sylafen.imc.naming.UID
   */
  private UID uid;

  /**
   * Constructor for RemoteRef.
   * 
   * @param uid
   *          UID
   */
  protected RemoteRef(UID uid) {
    this.uid = uid;
  }

  /**
   * Getter for UID.
   * 
   * @return UID
   */
  public UID getUID() {
    return this.uid;
  }

  /**
   * Dispatches the object to the referring local object.
   * 
   * @param obj
   *          Dispatched object.
   * @throws DispatchException
   *           A detailed exception containing the cause of the error.
   */
  public abstract void dispatch(Serializable obj) throws DispatchException;

  /**
   * Marshalls the data buffered in the Object to a local buffer.
   * 
   * @see java.io.Serializable
   */
  public abstract void marshall();

  /**
   * Unmarshalls the data marshalled by the marshall call.
   */
  public abstract void unmarshall();
}
