package org.sylafen.imc.topology;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

/**
 * A TCP connection between two processes of a topology. What is written goes out at once, in
 * order, so that a request can be answered without a flush.
 */
public class NetworkConnection {
	private Socket socket;
	private DataInputStream in;
	private DataOutputStream out;

	/**
	 * Wraps a connected socket.
	 */
	public NetworkConnection(Socket socket) throws IOException {
		this.socket = socket;
		in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
		out = new DataOutputStream(socket.getOutputStream());
	}

	/**
	 * Opens a connection to a node, resolving its location if it is not known.
	 * 
	 * @exception NetworkException if the node cannot be located or reached.
	 */
	public static NetworkConnection openConnection(NodeIdentifier id) throws NetworkException {
		return openConnection(new LocatableNodeIdentifier(id).getLocation());
	}

	/**
	 * Opens a connection to a location.
	 * 
	 * @exception NetworkException if nothing answers there.
	 */
	public static NetworkConnection openConnection(NodeLocation location) throws NetworkException {
		try {
			return new NetworkConnection(new Socket(location.getAddress(), location.getPort()));
		} catch (IOException ioe) {
			throw new NetworkException("Could not connect to " + location, ioe);
		}
	}

	/**
	 * Returns the address and port of the peer.
	 */
	public NodeLocation getLocation() {
		return new NodeLocation(socket.getInetAddress(), socket.getPort());
	}

	/**
	 * Returns the stream that the write methods write to.
	 */
	public OutputStream getOutputStream() {
		return out;
	}

	/**
	 * Reads one byte.
	 */
	public byte readByte() throws IOException {
		return in.readByte();
	}

	/**
	 * Reads a boolean.
	 */
	public boolean readBoolean() throws IOException {
		return in.readBoolean();
	}

	/**
	 * Reads an int.
	 */
	public int readInt() throws IOException {
		return in.readInt();
	}

	/**
	 * Reads a string written by writeUTF.
	 */
	public String readUTF() throws IOException {
		return in.readUTF();
	}

	/**
	 * Reads exactly len bytes into the buffer.
	 */
	public void readFully(byte[] buffer, int off, int len) throws IOException {
		in.readFully(buffer, off, len);
	}

	/**
	 * Writes one byte.
	 */
	public void writeByte(int value) throws IOException {
		out.writeByte(value);
	}

	/**
	 * Writes a boolean.
	 */
	public void writeBoolean(boolean value) throws IOException {
		out.writeBoolean(value);
	}

	/**
	 * Writes an int.
	 */
	public void writeInt(int value) throws IOException {
		out.writeInt(value);
	}

	/**
	 * Writes a string, for readUTF.
	 */
	public void writeUTF(String value) throws IOException {
		out.writeUTF(value);
	}

	/**
	 * Flushes what is written.
	 */
	public void flush() throws IOException {
		out.flush();
	}

	/**
	 * Closes the connection.
	 */
	public void close() throws IOException {
		socket.close();
	}
}
