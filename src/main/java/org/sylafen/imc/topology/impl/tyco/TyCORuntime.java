/*
 * Replaces the runtime's logging so that each message is printed to standard output with a
 * "[DiTyCO]" prefix, the current time and its type.
 */
package org.sylafen.imc.topology.impl.tyco;

import org.sylafen.imc.topology.SylafenRuntime;

class TyCORuntime extends SylafenRuntime
{
    protected static void log(String type, String msg)
    {
	date.setTime(System.currentTimeMillis());
	System.out.println("[DiTyCO] "+date.toString()+" "+type+" "+msg);
    }
}
