/*
 * Example of the Sylafen library: a node that connects under a parent node (by default the
 * NetworkServer), exports an inbox that prints what it receives, and sends each line of its
 * standard input to the inbox of a peer node, until end of input.
 *
 * Run after the build: java -cp target/classes examples/MessageNode.java NAME [PARENT [PEER]]
 * Its Port preference lies in the package path org/sylafen/imc/example.
 */
package org.sylafen.imc.example;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.sylafen.imc.naming.NamingContext;
import org.sylafen.imc.naming.RefRequest;
import org.sylafen.imc.naming.Referenceable;
import org.sylafen.imc.naming.RemoteRef;
import org.sylafen.imc.naming.SylafenNamingContext;
import org.sylafen.imc.naming.SylafenUID;
import org.sylafen.imc.naming.UID;
import org.sylafen.imc.topology.NodeIdentifier;
import org.sylafen.imc.topology.SylafenNode;

public class MessageNode extends SylafenNode implements Referenceable {
	private static final NamingContext CONTEXT = new SylafenNamingContext("examples");

	MessageNode(String name) {
		super(name);
	}

	public static void main(String[] args) throws Exception {
		MessageNode node = new MessageNode(args[0]);
		node.connect(args.length > 1 ? new NodeIdentifier(args[1]) : NodeIdentifier.getNetworkServer());
		node.getRegistry().export(node);
		System.out.println(node.getNodeIdentifier() + " is connected");

		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		RemoteRef inbox = null;

		for (String line; (line = in.readLine()) != null;) {
			try {
				if (inbox == null && args.length > 2) {
					inbox = node.getRegistry().bind(new NodeIdentifier(args[2]), "inbox", CONTEXT);
				}

				if (inbox == null) {
					System.out.println("No inbox to send to");
				} else {
					inbox.dispatch(line);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		node.terminate();
	}

	public NamingContext getContext() {
		return CONTEXT;
	}

	public UID getUID() {
		return new SylafenUID("inbox", CONTEXT, getNodeIdentifier());
	}

	public void handleData(RefRequest ref) {
		System.out.println(ref.getPeer() + " says: " + ref.getRequest());
	}

	public void marshall() {}

	public void unmarshall() {}
}
