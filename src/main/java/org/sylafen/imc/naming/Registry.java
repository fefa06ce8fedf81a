package org.sylafen.imc.naming;

import org.sylafen.imc.topology.NodeIdentifier;

/**
 * <p>
 * The Registry is a repository of local objects made available for remote
 * applications. A remote reference is to a local object. All remote calls are
 * to Nodes, the Registry is then responsible for forwarding the request to
 * locally registered destination object. Therefore, this repository is
 * local to the current process: all registered objects have been registered
 * from the current process only, and the whole data disappears as soon as the
 * JVM stops.
 * </p>
 * 
 * <p>
 * Objects can be registered to the Registry, then to become exported. The
 * Registry object merely is an object to hold remote references to local
 * object, which therefore must be implementing the Referenceable interface.
 * </p>
 */
public interface Registry {

  /**
   * Exports an object to the Registry. Only object that are implementing the
   * Referenceable interface can be registered in the Registry.
   * 
   * Note that possible names conflict resolutions are left up to the implementer of
   * the Registry.
   * 
   * @see org.sylafen.imc.naming.Referenceable
   * @param ref
   *          A non null object implementing the Referenceable interface.
   */
  void export(Referenceable ref);

  /**
   * Unexports an object from the Registry.
   * 
   * @param ref
   *          A non null object implementing the Referenceable interface.
   */
  void unexport(Referenceable ref);

  /**
   * Retrieves a Remote Reference to an Object from the Registry of the given
   * Node. This Registry does not store cached remote Objects.
   * 
   * @param id
   *          NodeIdentifier of the Node on which the object resides; if it is
   *          the local Node Identifier, no actual remote lookup is forwarded
   *          to the Nodes.
   * @param name
   *          Name of the object to be retrieved.
   * @param context
   *          NamingContext of the object to be retrieved.
   * @throws IllegalArgumentException
   *           if any parameter is null.
   * @return RemoteRef The RemoteReference, or null if the object was not found
   *         at a remote node.
   * @throws NameBindingException
   *           in case of transport error, local name not found, or any other
   *           networking error.
   */
  RemoteRef bind(NodeIdentifier id, String name, NamingContext context)
      throws NameBindingException;

  /**
   * Retrieves the effective reference for the Referenceable specified by the
   * input UID. Note that no remote operation can take place in a Registry, so
   * all results are local to the application. The method does not trigger any
   * network activity.
   * 
   * @param uid
   *          non null instance identifier.
   * @return Referenceable Value for the passed uid, returns null if not found.
   */
  Referenceable getRef(UID uid);

  /**
   * Returns all the references stored in this Registry. Note that no remote
   * action can operate on a Registry, therefore this method only reads the very
   * local identifiers.
   * 
   * @return Referenceable[] Array of Referenceable.
   */
  Referenceable[] getAllRefs();
}
