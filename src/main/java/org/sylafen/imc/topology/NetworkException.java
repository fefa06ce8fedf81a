package org.sylafen.imc.topology;

/**
 * Failure of a network operation between nodes.
 */
public class NetworkException extends SylafenException {
	/**
	 * Creates an exception with a message.
	 */
	public NetworkException(String msg) {
		super(msg);
	}

	/**
	 * Creates an exception with a message and its cause.
	 */
	public NetworkException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
