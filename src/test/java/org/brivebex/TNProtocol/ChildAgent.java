package org.brivebex.TNProtocol;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Test helper: the settings are static, one agent per JVM, so a second agent runs in a JVM of its
 * own, started from its folder.
 */
public class ChildAgent {

	/** Starts the main class in a new JVM, from the folder, with its output in the file. */
	public static Process start(File folder, File output, Class main, String... args) throws IOException {
		// Uses the same JDK and classpath as the running JVM, so the child finds the test classes.
		List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"-cp", System.getProperty("java.class.path"), main.getName()));
		command.addAll(Arrays.asList(args));
		// Stderr is merged into the file, so a child's stack trace lands beside its output.
		return new ProcessBuilder(command).directory(folder).redirectErrorStream(true).redirectOutput(output).start();
	}

	/** Waits until the agent's SSL server takes connections on its port. */
	public static void awaitPort(int port) throws Exception {
		// 300 tries, 100 ms apart, wait about 30 s.
		for (int i = 0; i < 300; i++) {
			// An accepted TCP connection is enough; it closes at once, without a handshake.
			try (Socket probe = new Socket("localhost", port)) {
				return;
			} catch (IOException e) {
				Thread.sleep(100);
			}
		}
		throw new AssertionError("no agent on port " + port);
	}
}
