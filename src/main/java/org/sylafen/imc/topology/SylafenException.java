package org.sylafen.imc.topology;

/**
 * Root of the checked exceptions raised by Sylafen.
 */
public class SylafenException extends Exception {
	/**
	 * Creates an exception with a message.
	 */
	public SylafenException(String msg) {
		super(msg);
	}

	/**
	 * Creates an exception with a message and its cause.
	 */
	public SylafenException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
