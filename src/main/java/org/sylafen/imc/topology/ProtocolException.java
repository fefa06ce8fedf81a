package org.sylafen.imc.topology;

/**
 * An answer that does not follow the Sylafen protocol.
 */
public class ProtocolException extends NetworkException {
	/**
	 * Creates an exception with a message.
	 */
	public ProtocolException(String msg) {
		super(msg);
	}
}
