package org.brivebex.TNProtocol;

import java.net.InetAddress;

/**
 * Test helper: an asking agent in a JVM of its own, started from its folder. Asks the peer on
 * localhost, at the port given first, for each "name,action" given next, and prints the outcome.
 */
public class Asker {
	public static void main(String[] args) throws Exception {
		String root = System.getProperty("user.dir");
		// Config and log are named from the working folder, so the folder the JVM starts in picks
		// the agent.
		iAccessDispatcher dispatcher = new iAccessDispatcher(root + "/config.xml", root + "/log/Asker.log", null);
		for (int i = 1; i < args.length; i++) {
			String[] service = args[i].split(",");
			// args[0] is the peer's port; each later argument is split into service name and
			// action.
			String result = dispatcher.startNewSessionClient(service[0], service[1], 40, 40,
					InetAddress.getByName("localhost"), Integer.parseInt(args[0]));
			// A null result is reported as denied.
			System.out.println("ASKER: " + args[i] + (result == null ? " denied" : " granted"));
		}
		// Ends the JVM even if dispatcher threads are still running.
		System.exit(0);
	}
}
