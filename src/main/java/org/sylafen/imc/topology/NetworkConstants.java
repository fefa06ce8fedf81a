package org.sylafen.imc.topology;

/**
 * Marks the classes that speak the Sylafen network protocol between nodes.
 */
public interface NetworkConstants {
}
