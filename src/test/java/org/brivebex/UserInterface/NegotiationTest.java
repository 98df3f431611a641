/*
 * Runs whole negotiations through alice's window: the printserver is a UserInterface in a child
 * JVM started from peer/, and alice's UserInterface runs in this JVM from the root folder and is
 * found among the visible frames. ask fills her window's fields, fires the submit action on the
 * event thread and returns what the outgoing monitor gained in that session. The tests search that
 * text for credential requests, responses and the service outcome, then read the SAML token and
 * the session logs that both agents write under log/ and peer/log/.
 */
package org.brivebex.UserInterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Button;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.brivebex.CredentialManager.CredentialsConfig;
import org.brivebex.TNProtocol.ChildAgent;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * alice's window in this JVM, started from the root folder, asks the printserver, started from
 * peer/ in a JVM of its own. The first test sees the window as it starts.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NegotiationTest {

	// kept for the whole run: the window's finalize ends the JVM
	private static UserInterface alice;
	private static Process printserver;

	@BeforeClass
	public static void startAgents() throws Exception {
		// The printserver must listen on 5556 before alice's window starts and can ask it.
		printserver = ChildAgent.start(new File("peer"), new File("target/printserver.out"), UserInterface.class);
		ChildAgent.awaitPort(5556);
		UserInterface.main(new String[0]);
		// main does not return the window, so the frames are polled up to 300 times, 100 ms apart,
		// until a visible UserInterface appears; then alice's own incoming port, 5555, must be
		// open.
		for (int i = 0; alice == null && i < 300; i++) {
			for (Frame frame : Frame.getFrames())
				if (frame instanceof UserInterface && frame.isVisible())
					alice = (UserInterface) frame;
			Thread.sleep(100);
		}
		ChildAgent.awaitPort(5555);
	}

	@AfterClass
	public static void stopPrintserver() {
		printserver.destroy();
	}

	/** A field by its name, the button by its label. */
	private static Component named(String name) {
		// && binds before ||, so the label is compared only for Buttons, and only direct children
		// of the content pane are searched.
		for (Component c : alice.getContentPane().getComponents())
			if (name.equals(c.getName()) || c instanceof Button && name.equals(((Button) c).getLabel()))
				return c;
		throw new AssertionError(name);
	}

	/** The outgoing monitor: the first of the two that the window adds. */
	private static TextArea outgoingMonitor() {
		for (Component c : alice.getContentPane().getComponents())
			if (c instanceof TextArea)
				return (TextArea) c;
		throw new AssertionError("no monitor");
	}

	/** Fills the form, presses the button and returns what the outgoing monitor shows of the session. */
	private static String ask(String name, String action) throws Exception {
		TextArea outgoing = outgoingMonitor();
		// The text length before the request marks where this session's records begin.
		// invokeAndWait returns only after the handler has run the negotiation, so the text is
		// complete when read.
		int start = outgoing.getText().length();
		((TextField) named("Edit_ServerAddress")).setText("localhost");
		((TextField) named("Edit_ServerPort")).setText("5556");
		((TextField) named("Edit_ServiceName")).setText(name);
		((TextField) named("Edit_ServiceAction")).setText(action);
		Button submit = (Button) named("Submit Authorization Request");
		// the button's handler runs the whole negotiation on the event thread
		EventQueue.invokeAndWait(() -> submit.dispatchEvent(
				new ActionEvent(submit, ActionEvent.ACTION_PERFORMED, submit.getActionCommand())));
		return outgoing.getText().substring(start);
	}

	private static String sessionOf(String records) {
		// "*** NEW SESSION <" is 17 characters, so this returns the session id up to the first ">
		// ***", the id that names the session's log and token files.
		return records.substring(records.indexOf("*** NEW SESSION <") + 17, records.indexOf("> ***"));
	}

	private static String read(String file) throws Exception {
		return Files.readString(Path.of(file));
	}

	@Test
	public void aliceStartsWithTheWindowFilledFromHerSettings() {
		// The server address, port 5556 and time limit 40 come from her settings, and the default
		// log file exists once the window is up.
		assertEquals("alice", CredentialsConfig.principalName);
		assertEquals("localhost", ((TextField) named("Edit_ServerAddress")).getText());
		assertEquals("5556", ((TextField) named("Edit_ServerPort")).getText());
		assertEquals("40", ((TextField) named("Edit_SessionTimeLimit")).getText());
		assertTrue(new File("log/Default_iAccess_Log.log").exists());
	}

	@Test
	public void printingIsGrantedAfterBothSidesAskForCredentials() throws Exception {
		// The fields are typed capitalized, while every record shows the request as printer,print.
		String records = ask("Printer", "Print");
		String session = sessionOf(records);
		// the printserver's wildcard request, mapped to her own credential
		assertTrue(records, records.contains("incoming credential request :: <alice,employee,brivebex_soa>"));
		// her policy releases it only after her counter-request
		assertTrue(records, records.contains("outgoing credential request :: <anyone,brivebex_ca>"));
		assertTrue(records, records.contains("incoming credential response :: <printserver,brivebex_ca>............ granted"));
		assertTrue(records, records.contains("outgoing credential response :: <alice,employee,brivebex_soa>............ granted"));
		assertTrue(records, records.contains("incoming service response :: <printer,print>............ granted"));

		// The token sits in alice's log/ under the session id, with a Permit decision for the
		// printer resource and a signature value; the printserver records the same session under
		// the same id in peer/log/.
		String token = read("log/" + session + "_SAMLToken.xml");
		assertTrue(token, token.contains("Decision=\"Permit\"") && token.contains("Resource=\"printer\""));
		assertTrue(token, token.contains("<ds:SignatureValue>"));
		assertTrue(read("log/" + session + ".log").contains("incoming service response"));
		String printserverRecords = read("peer/log/" + session + ".log");
		assertTrue(printserverRecords, printserverRecords.contains("incoming service request :: <printer,print>"));
		assertTrue(printserverRecords, printserverRecords.contains("outgoing credential request :: <anyone,employee,brivebex_soa>"));
	}

	@Test
	public void deniesWhatNoPolicyGrantsAndWhatNeedsACredentialAliceLacks() throws Exception {
		// The scan is denied with no credential request in either direction and no token file. For
		// configure, her response to the admin credential request is denied on both sides, and so
		// is the service.
		String scan = ask("Scanner", "Scan");
		assertTrue(scan, scan.contains("incoming service response :: <scanner,scan>............ denied"));
		assertFalse(scan, scan.contains("credential request"));
		assertFalse(new File("log/" + sessionOf(scan) + "_SAMLToken.xml").exists());

		String configure = ask("Printer", "Configure");
		assertTrue(configure, configure.contains("outgoing credential response :: <anyone,admin,brivebex_soa>............ denied"));
		assertTrue(configure, configure.contains("incoming service response :: <printer,configure>............ denied"));
		String printserverRecords = read("peer/log/" + sessionOf(configure) + ".log");
		assertTrue(printserverRecords, printserverRecords.contains(
				"incoming credential response :: <anyone,admin,brivebex_soa>............ denied"));
	}
}
