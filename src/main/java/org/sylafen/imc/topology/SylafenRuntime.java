package org.sylafen.imc.topology;

import java.util.Date;

/**
 * The process's Sylafen runtime: it holds the process's one node and logs for it.
 */
public class SylafenRuntime {
	protected static Date date = new Date();
	private static Node node = null;

	/**
	 * Returns the node of this process.
	 */
	public static Node getNode() {
		return node;
	}

	/**
	 * Makes a node the node of this process.
	 */
	public static void setNode(Node node) {
		SylafenRuntime.node = node;
	}

	/**
	 * Logs an information message.
	 */
	public static void info(String msg) {
		log("INFO", msg);
	}

	/**
	 * Logs an exception as information.
	 */
	public static void info(Throwable t) {
		info(t.toString());
	}

	/**
	 * Logs a warning.
	 */
	public static void warn(String msg) {
		log("WARN", msg);
	}

	/**
	 * Logs an exception as a warning.
	 */
	public static void warn(Throwable t) {
		warn(t.toString());
	}

	/**
	 * Logs a fatal error and ends the process with status 1.
	 */
	public static void die(String msg) {
		log("FATAL", msg);
		System.exit(1);
	}

	/**
	 * Logs a fatal exception, with its causes, and ends the process with status 1.
	 */
	public static void die(Throwable t) {
		t.printStackTrace();
		die(t.toString());
	}

	/**
	 * Prints a message of a type, with the current time, on standard output.
	 */
	protected static void log(String type, String msg) {
		date.setTime(System.currentTimeMillis());
		System.out.println("[Sylafen] " + date.toString() + " " + type + " " + msg);
	}
}
