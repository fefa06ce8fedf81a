package org.sylafen.imc.topology;

/**
 * A node identifier that also knows where the node listens.
 */
public class LocatableNodeIdentifier extends NodeIdentifier {
	private NodeLocation location;

	/**
	 * Creates an identifier for a node at a known location.
	 */
	public LocatableNodeIdentifier(String name, NodeLocation location) {
		super(name);
		this.location = location;
	}

	/**
	 * Locates a node: a locatable identifier keeps its location, any other is resolved by the
	 * process's node (which knows the NetworkServer's location by its name).
	 * 
	 * @exception NetworkException if the name cannot be resolved.
	 */
	public LocatableNodeIdentifier(NodeIdentifier id) throws NetworkException {
		this(id.getFullyQualifiedName(), (id instanceof LocatableNodeIdentifier) ? ((LocatableNodeIdentifier) id).getLocation()
				: ((SylafenNode) SylafenRuntime.getNode()).resolve(id.getFullyQualifiedName()));
	}

	/**
	 * Returns where the node listens.
	 */
	public NodeLocation getLocation() {
		return location;
	}
}
