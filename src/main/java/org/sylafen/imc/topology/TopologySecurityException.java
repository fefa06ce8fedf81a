package org.sylafen.imc.topology;

/**
 * An operation refused by a TopologySecurityManager.
 */
public class TopologySecurityException extends SecurityException {
	/**
	 * Creates an exception with a message.
	 */
	public TopologySecurityException(String msg) {
		super(msg);
	}
}
