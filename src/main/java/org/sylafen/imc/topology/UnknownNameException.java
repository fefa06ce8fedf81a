package org.sylafen.imc.topology;

/**
 * A node name that could not be resolved.
 */
public class UnknownNameException extends NetworkException {
	/**
	 * Creates an exception with a message.
	 */
	public UnknownNameException(String msg) {
		super(msg);
	}
}
