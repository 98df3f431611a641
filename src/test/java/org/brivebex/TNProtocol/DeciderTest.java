/*
 * The printserver runs as an iAccessDispatcher thread in this JVM on port 5556, configured from
 * copies of peer/config.xml and peer/policy/dlv.xml, with its records sent to an in-memory stream
 * that tests search. alice asks from an Asker child JVM over localhost. The dispatcher and the
 * TSessionInfo flags are static and shared, so the tests run in name order: a_ and ab_ decide in
 * the normal mode, b_ switches on server authorization mode, and c_ shuts the server down.
 */
package org.brivebex.TNProtocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocket;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The printserver decides in this JVM, with its data named from the root folder; alice asks from a
 * JVM of her own. The last test stops the printserver.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DeciderTest {

	/**
	 * Holds the rewritten configuration, the printserver's log and each Asker's output file.
	 */
	private static final File folder = new File("target/decider");
	/**
	 * Given to the dispatcher; a_ counts request phrases in its text.
	 */
	private static final ByteArrayOutputStream records = new ByteArrayOutputStream();
	private static iAccessDispatcher printserver;

	@BeforeClass
	public static void startPrintserver() throws Exception {
		folder.mkdirs();
		Path dlv = folder.toPath().resolve("dlv.xml").toAbsolutePath();
		// Inserting "peer;" after the root marker makes the policy paths resolve inside peer/
		// while this JVM runs from the root folder.
		Files.writeString(dlv, Files.readString(Path.of("peer/policy/dlv.xml")).replace("IACCESS_ROOT;", "IACCESS_ROOT;peer;"));
		Path config = folder.toPath().resolve("config.xml");
		// The config's reference to the DLV file, which after the first replace reads
		// "IACCESS_ROOT;peer;policy;dlv.xml", becomes the absolute path of the rewritten copy.
		Files.writeString(config, Files.readString(Path.of("peer/config.xml")).replace("IACCESS_ROOT;", "IACCESS_ROOT;peer;")
				.replace("IACCESS_ROOT;peer;policy;dlv.xml", dlv.toString()));
		printserver = new iAccessDispatcher(config.toString(), folder + "/printserver.log", records);
		// Polls up to 300 times at 100 ms intervals, about 30 s, until the server accepts
		// connections.
		ChildAgent.awaitPort(5556);
	}

	/** Starts alice, who asks the printserver for each service in turn and prints each outcome to the file. */
	private static Process alice(File output, String... services) throws Exception {
		// Asker dials the port in args[0] and asks for each later "name,action" in turn.
		String[] args = new String[services.length + 1];
		args[0] = "5556";
		System.arraycopy(services, 0, args, 1, services.length);
		return ChildAgent.start(new File("."), output, Asker.class, args);
	}

	private static int count(String text, String part) {
		// With limit -1, trailing empty pieces are kept, so n occurrences give n+1 pieces even at
		// the text's end; for example "ab ab" split at "ab" gives three pieces, a count of 2.
		return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
	}

	/** The SessionID of the next service request waiting for the PEP. */
	private static String pending() throws Exception {
		for (int i = 0; i < 600; i++) {
			// Polls for up to about 60 s. The keys are copied before iterating because the
			// server's threads add entries meanwhile, and a key ending in "-" marks a service
			// request whose SessionID is the key without that character.
			for (Object key : new ArrayList(iAccessDispatcher.pendingRequestList.keySet()))
				if (((String) key).endsWith("-"))
					return ((String) key).substring(0, ((String) key).length() - 1);
			Thread.sleep(100);
		}
		throw new AssertionError("no pending request");
	}

	@Test
	public void a_sharedCredentialsAreNotAskedAgain() throws Exception {
		TSessionInfo.MultiSessionSharedCreds = true;
		File output = new File(folder, "shared.out");
		Process asker = alice(output, "printer,print", "printer,print");
		assertTrue(asker.waitFor(120, TimeUnit.SECONDS));
		// Both sessions must be granted, while with shared credentials only the first session
		// sends the employee credential request.
		assertEquals(Files.readString(output.toPath()), 2, count(Files.readString(output.toPath()), "printer,print granted"));
		// only the first session asks for the employee credential
		assertEquals(records.toString(), 1, count(records.toString(), "anyone,employee,brivebex_soa!outgoing credential request"));
		TSessionInfo.MultiSessionSharedCreds = false;
	}

	/** Sends the raw request to the printserver in two writes, split at the index, and returns the answer. */
	private static String send(byte[] raw, int split) throws Exception {
		// Flushing and pausing between the two writes makes the server receive the request in two
		// parts. readAllBytes returns when the server closes the connection, and the timeout
		// bounds that wait to 20 s.
		try (SSLSocket socket = (SSLSocket) JBOSS.getSSLContext().getSocketFactory().createSocket("localhost", 5556)) {
			socket.setSoTimeout(20000);
			socket.getOutputStream().write(raw, 0, split);
			socket.getOutputStream().flush();
			Thread.sleep(300);
			socket.getOutputStream().write(raw, split, raw.length - split);
			return new String(socket.getInputStream().readAllBytes());
		}
	}

	@Test
	public void ab_eachRequestIsReadWholeAndOnce() throws Exception {
		// Two full requests, one of them split at byte 10, must each count once, and the
		// handshake-only connection none, so the counter rises by exactly 2.
		long interactions = iAccessDispatcher.InteractionCounter;
		assertEquals("deny", send(JBOSS.GetRawRequest(new TRequest("split", true, "scanner,scan", "alice", "anyone", 5555)), 10));
		// a client that closes without sending dispatches nothing
		try (SSLSocket socket = (SSLSocket) JBOSS.getSSLContext().getSocketFactory().createSocket("localhost", 5556)) {
			socket.startHandshake();
		}
		byte[] raw = JBOSS.GetRawRequest(new TRequest("whole", true, "scanner,scan", "alice", "anyone", 5555));
		assertEquals("deny", send(raw, raw.length));
		assertEquals(interactions + 2, iAccessDispatcher.InteractionCounter);
	}

	@Test
	public void b_serverModeWaitsForThePEP() throws Exception {
		TSessionInfo.IsServerAuthorizationMode = true;
		// For a SessionID no one started, server mode answers false and OKKAM mode null.
		assertFalse(printserver.getAccessDecisionInServerMode(new TRequest("unknown", true, "printer,print", "alice")));
		assertNull(printserver.getAccessDecisionInOKKAMMode(new TRequest("unknown", true, "printer,print", "alice")));

		File output = new File(folder, "servermode.out");
		Process asker = alice(output, "printer,print", "printer,print");
		// alice's two requests are each decided by the test: the first through server mode and the
		// second through OKKAM mode, which returns the credentials presented in that session,
		// including her employee credential.
		assertTrue(printserver.getAccessDecisionInServerMode(new TRequest(pending(), true, "printer,print", "alice")));
		Vector credentials = printserver.getAccessDecisionInOKKAMMode(new TRequest(pending(), true, "printer,print", "alice"));
		assertTrue(String.valueOf(credentials), credentials.contains("alice,employee,brivebex_soa"));
		assertTrue(asker.waitFor(120, TimeUnit.SECONDS));
		assertEquals(Files.readString(output.toPath()), 2, count(Files.readString(output.toPath()), "printer,print granted"));
		TSessionInfo.IsServerAuthorizationMode = false;
	}

	@Test
	public void c_stopServerFreesThePort() throws Exception {
		// The dispatcher is a thread, so stopping is checked by joining it for up to 30 s.
		printserver.stopServer();
		printserver.join(30000);
		assertFalse(printserver.isAlive());
		assertTrue(iAccessDispatcher.SessionInfoTable.isEmpty());
		// a closed log handler leaves no lock file
		assertFalse(new File(folder, "printserver.log.lck").exists());
		// Binding the port again proves it was released; this is tried up to 101 times, 100 ms
		// apart, and the last failure is rethrown.
		for (int i = 0; ; i++) {
			try (ServerSocket port = new ServerSocket(5556)) {
				break;
			} catch (Exception e) {
				if (i == 100)
					throw e;
				Thread.sleep(100);
			}
		}
	}
}
