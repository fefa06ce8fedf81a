/*
 * Stand-in for the NetworkServer, the separate server at the root of every Sylafen topology, which
 * this repository lacks. It listens where NodeLocation.getNetworkServerLocation() points and serves
 * what nodes ask of it: 1 connect, 2 disconnect, 3 resolve, 4 keepalive and 6 ping. The nodes
 * connected to it are top-level nodes, named by their own names.
 *
 * Run after the build: java -cp target/classes stubs/NetworkServer.java
 */
import java.net.ServerSocket;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.sylafen.imc.topology.NetworkConnection;
import org.sylafen.imc.topology.NodeLocation;

public class NetworkServer extends Thread {
	private static Map nodes = Collections.synchronizedMap(new HashMap());
	private NetworkConnection conn;

	NetworkServer(NetworkConnection conn) {
		this.conn = conn;
		start();
	}

	public static void main(String[] args) throws Exception {
		NodeLocation location = NodeLocation.getNetworkServerLocation();
		ServerSocket server = new ServerSocket(location.getPort(), 50, location.getAddress());
		System.out.println("NetworkServer listening on " + location);

		while (true) {
			new NetworkServer(new NetworkConnection(server.accept()));
		}
	}

	public void run() {
		try {
			switch (conn.readByte()) {
				case 1: {
					String name = conn.readUTF();
					NodeLocation location = new NodeLocation(conn.getLocation().getAddress(), conn.readInt());

					if (nodes.putIfAbsent(name, location) != null) {
						conn.writeByte(1);
						break;
					}

					conn.writeByte(0);
					conn.writeUTF(name);
					conn.writeInt(0);
					System.out.println("Connected: " + name + " at " + location);
					break;
				}
				case 2: {
					String name = conn.readUTF();
					conn.readInt();
					conn.writeByte(nodes.remove(name) != null ? 0 : 2);
					System.out.println("Disconnected: " + name);
					break;
				}
				case 3: {
					String name = conn.readUTF();
					boolean useCache = conn.readBoolean();
					int index = name.indexOf('.');
					NodeLocation location = (NodeLocation) nodes.get(index == -1 ? name : name.substring(0, index));

					if (location == null) {
						conn.writeByte(2);
					} else if (index == -1) {
						conn.writeByte(0);
						conn.writeUTF(location.toString());
					} else {
						NetworkConnection top = NetworkConnection.openConnection(location);
						top.writeByte(3);
						top.writeUTF(name);
						top.writeBoolean(useCache);
						byte res = top.readByte();
						conn.writeByte(res);

						if (res == 0) {
							conn.writeUTF(top.readUTF());
						}
						top.close();
					}
					break;
				}
				case 4: {
					String name = conn.readUTF();
					conn.readInt();
					conn.writeByte(nodes.containsKey(name) ? 0 : 2);
					break;
				}
				case 6:
					conn.writeByte(0);
					break;
			}
		} catch (Exception e) {
			System.out.println("Request failed: " + e);
		} finally {
			try {
				conn.close();
			} catch (Exception e) {}
		}
	}
}
