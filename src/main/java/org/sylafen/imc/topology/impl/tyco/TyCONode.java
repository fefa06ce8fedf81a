/*
 * Starts a node named by the first command-line argument or by a stored user preference. It
 * connects the node to the network server under a security manager that limits its topology
 * actions. A separate thread then runs a console that reads standard input until a "quit" line or
 * end of input, and then terminates the node.
 */
package org.sylafen.imc.topology.impl.tyco;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.StringTokenizer;
import java.util.prefs.Preferences;

import org.sylafen.imc.topology.SylafenNode;
import org.sylafen.imc.topology.NodeIdentifier;

class TyCONode extends SylafenNode implements Runnable
{

    private Object impl = null;

    public static final void main(String[] args)
    {
	String name;

	// The first argument wins. With no arguments the name comes from the user preference "Name",
	// which falls back to empty and is then rejected below.
	if (args.length < 1)
	    name = Preferences.userRoot()
		.node("org/sylafen/imc/topology/impl/tyco")
		.get("Name", "");
	else 
	    name = args[0];

	if (name == null || name.equals(""))
	    TyCORuntime.die("Node name not specified");
	
	new TyCONode(name, null);
    }

    TyCONode(String name, Object impl)
    {
	super(name);
	this.impl = impl;
	setPrivateTopologySecurityManager(new TyCOSecurityManager());

	try {
	    connect(NodeIdentifier.getNetworkServer());
	} catch (Exception e) {
	    TyCORuntime.die(e);
	}

	(new Thread(this)).start();
    }

    public void run()
    {
	BufferedReader in =
	    new BufferedReader(new InputStreamReader(System.in));

	for (;;) {
	    System.out.print(getNodeName()+"> ");
	    String line;
	    try {
		line = in.readLine();
	    } catch (IOException ioe) {
		break;
	    }
	    // A null line means standard input has ended, so the node terminates as it would on
	    // "quit".
	    if (line == null)
		break;
	    StringTokenizer st = new StringTokenizer(line.trim());
	    if (st.hasMoreTokens()) {
		String command = st.nextToken();
		if (command.equals("")) {
		
		}
	    }
	    // The untrimmed line is tested, so "quitting" also stops the loop but "  quit" with
	    // leading spaces does not.
	    if (line.startsWith("quit"))
		break;
	}
	TyCORuntime.info("Quitting...");
	terminate();
    }

    public Object getImplementation()
    {
	return impl;
    }
}
