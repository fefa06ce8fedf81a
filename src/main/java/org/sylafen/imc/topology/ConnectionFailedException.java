package org.sylafen.imc.topology;

/**
 * A connection request that the target node answered with an error.
 */
public class ConnectionFailedException extends ConnectionException {
	/**
	 * Creates an exception with a message.
	 */
	public ConnectionFailedException(String msg) {
		super(msg);
	}
}
