package org.sylafen.imc.naming;

import org.sylafen.imc.topology.NodeIdentifier;

/**
 * Unique identifier of a Referenceable: its name, its naming context and the
 * node that exports it.
 */
public interface UID {
  /**
   * Returns this UID as one String.
   * 
   * @return String
   */
  String getEncoded();

  /**
   * Returns the naming context.
   * 
   * @return NamingContext
   */
  NamingContext getContext();

  /**
   * Returns the name, or local identifier.
   * 
   * @return String
   */
  String getName();

  /**
   * Returns the identifier of the node that exports the object.
   * 
   * @return NodeIdentifier
   */
  NodeIdentifier getNodeIdentifier();
}
