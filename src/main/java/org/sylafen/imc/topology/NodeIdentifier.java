package org.sylafen.imc.topology;

import java.io.Serializable;

/**
 * Identifies a node by its fully qualified name: the dotted path of node names from the top of
 * the topology down to the node.
 */
public class NodeIdentifier implements Serializable {
	private String fullyQualifiedName;

	/**
	 * Creates an identifier for a fully qualified name.
	 */
	public NodeIdentifier(String fqn) {
		fullyQualifiedName = fqn;
	}

	/**
	 * Returns the identifier of the NetworkServer, the root of every topology.
	 */
	public static NodeIdentifier getNetworkServer() {
		return new NodeIdentifier("NetworkServer");
	}

	/**
	 * Returns the fully qualified name of the node.
	 */
	public String getFullyQualifiedName() {
		return fullyQualifiedName;
	}

	/**
	 * Changes the fully qualified name, as the node joins or leaves a parent.
	 */
	public void setFullyQualifiedName(String fqn) {
		fullyQualifiedName = fqn;
	}

	/**
	 * Returns the node's own name, the last part of its fully qualified name.
	 */
	public String getName() {
		return fullyQualifiedName.substring(fullyQualifiedName.lastIndexOf('.') + 1);
	}

	/**
	 * Two identifiers are equal when their fully qualified names are.
	 */
	public boolean equals(Object obj) {
		return (obj instanceof NodeIdentifier) && fullyQualifiedName.equals(((NodeIdentifier) obj).fullyQualifiedName);
	}

	/**
	 * Returns the hash code of the fully qualified name.
	 */
	public int hashCode() {
		return fullyQualifiedName.hashCode();
	}

	/**
	 * Returns the fully qualified name.
	 */
	public String toString() {
		return fullyQualifiedName;
	}
}
