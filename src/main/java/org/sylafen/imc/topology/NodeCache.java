package org.sylafen.imc.topology;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The node locations a node has learnt, by fully qualified name. When it is full, the entry
 * used least recently makes room.
 */
public class NodeCache {
	private Map locations;

	/**
	 * Creates a cache that holds at most capacity locations.
	 */
	public NodeCache(final int capacity) {
		locations = Collections.synchronizedMap(new LinkedHashMap(capacity, 0.75f, true) {
			protected boolean removeEldestEntry(Map.Entry eldest) {
				return size() > capacity;
			}
		});
	}

	/**
	 * Returns the location of a node, or null if it is not known.
	 */
	public NodeLocation get(String fqn) {
		return (NodeLocation) locations.get(fqn);
	}

	/**
	 * Stores the location of a node.
	 */
	public void put(String fqn, NodeLocation location) {
		locations.put(fqn, location);
	}

	/**
	 * Forgets the location of a node.
	 */
	public void remove(String fqn) {
		locations.remove(fqn);
	}
}
