package org.sylafen.imc.topology;

/**
 * Failure to connect a node to its parent.
 */
public class ConnectionException extends NetworkException {
	/**
	 * Creates an exception with a message.
	 */
	public ConnectionException(String msg) {
		super(msg);
	}

	/**
	 * Creates an exception with a message and its cause.
	 */
	public ConnectionException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
