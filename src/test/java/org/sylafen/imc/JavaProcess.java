package org.sylafen.imc;

import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

/**
 * A java command that a test runs in a JVM of its own, with the test's preferences and the
 * built classes, its standard input piped and its output kept.
 */
public class JavaProcess {
	private static final long TIMEOUT = 20000;
	private Process process;
	private StringBuffer output = new StringBuffer();

	public JavaProcess(String... args) throws IOException {
		ArrayList command = new ArrayList();
		command.add(System.getProperty("java.home") + "/bin/java");
		command.add("-Djava.util.prefs.userRoot=" + System.getProperty("java.util.prefs.userRoot"));
		command.add("-cp");
		command.add("target/classes");
		command.addAll(Arrays.asList(args));
		process = new ProcessBuilder(command).redirectErrorStream(true).start();
		new Thread() {
			public void run() {
				InputStream in = process.getInputStream();
				try {
					for (int c; (c = in.read()) != -1;) {
						output.append((char) c);
					}
				} catch (IOException ioe) {}
			}
		}.start();
	}

	/**
	 * Sets a preference of a package path, where this JVM and the ones it starts read it.
	 */
	public static void setPreference(String path, String key, Object value) throws Exception {
		Preferences prefs = Preferences.userRoot().node(path);
		prefs.put(key, value.toString());
		prefs.flush();
	}

	/**
	 * Waits until the process has printed a text.
	 */
	public void waitFor(String text) throws InterruptedException {
		long end = System.currentTimeMillis() + TIMEOUT;
		while (output.indexOf(text) == -1) {
			if (System.currentTimeMillis() > end) {
				destroy();
				fail("No \"" + text + "\" in:\n" + output);
			}
			Thread.sleep(50);
		}
	}

	/**
	 * Writes a line to the process's standard input.
	 */
	public void send(String line) throws IOException {
		process.getOutputStream().write((line + "\n").getBytes());
		process.getOutputStream().flush();
	}

	/**
	 * Waits for the process to end and returns its exit status.
	 */
	public int exit() throws InterruptedException {
		if (!process.waitFor(TIMEOUT, TimeUnit.MILLISECONDS)) {
			destroy();
			fail("Still running:\n" + output);
		}
		return process.exitValue();
	}

	/**
	 * Ends the process.
	 */
	public void destroy() {
		process.destroyForcibly();
	}
}
