package org.sylafen.imc.topology;

import java.io.IOException;

/**
 * Serves one network operation on the connections that a node accepts.
 */
public abstract class NetworkHandler {
	/**
	 * Reads the request of an operation from the connection and writes its answer.
	 * 
	 * @param op the operation code read from the connection.
	 * @param conn the connection with the requesting process.
	 */
	public abstract void handle(byte op, NetworkConnection conn) throws Exception;

	/**
	 * Runs handle, logs its failure and closes the connection.
	 * 
	 * @param op the operation code read from the connection.
	 * @param conn the connection with the requesting process.
	 */
	public void doAction(byte op, NetworkConnection conn) {
		try {
			handle(op, conn);
		} catch (Exception e) {
			SylafenRuntime.warn(e);
		} finally {
			try {
				conn.close();
			} catch (IOException ioe) {}
		}
	}
}
