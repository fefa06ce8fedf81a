package org.sylafen.imc.topology;

/**
 * A name that does not have the expected format.
 */
public class IllegalNameException extends SylafenException {
	/**
	 * Creates an exception with a message.
	 */
	public IllegalNameException(String msg) {
		super(msg);
	}

	/**
	 * Creates an exception with a message and its cause.
	 */
	public IllegalNameException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
