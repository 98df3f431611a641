/*
 * Checks that a TRequest keeps each compared field through JBOSS's raw encoding and decoding, and
 * that TSessionInfo.LoadSessionConfig loads the root config.xml but refuses a copy with one
 * changed value, naming that element in its message.
 */
package org.brivebex.TNProtocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

public class TNProtocolTest {

	@Test
	public void rawRequestKeepsEveryField() {
		// One credential request and one service request differ in every field; the port given to
		// the constructor is not among the fields compared.
		TRequest[] sent = {
				new TRequest("17970853393820.0966", false, "anyone,employee,brivebex_soa", "alice", "anyone", 5555),
				new TRequest("17970853393821.1234", true, "printer,print", "printserver", "someone", 5556) };
		for (int i = 0; i < sent.length; i++) {
			TRequest received = JBOSS.GetTRequest(JBOSS.GetRawRequest(sent[i]));
			assertEquals(sent[i].SessionID, received.SessionID);
			assertEquals(sent[i].IsService, received.IsService);
			assertEquals(sent[i].ServiceRequest, received.ServiceRequest);
			assertEquals(sent[i].Identity, received.Identity);
			assertArrayEquals(sent[i].Credentials, received.Credentials);
		}
	}

	/**
	 * Passes only if loading throws and the exception message contains the given element name.
	 */
	private static void assertRefused(String config, String value) throws Exception {
		File file = new File("target/refused-config.xml");
		Files.writeString(file.toPath(), config);
		try {
			TSessionInfo.LoadSessionConfig(file.getPath());
			fail("accepted " + value);
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().contains(value));
		}
	}

	@Test
	public void loadSessionConfigRefusesBadValues() throws Exception {
		String config = Files.readString(Path.of("config.xml"));
		TSessionInfo.LoadSessionConfig("config.xml");
		assertEquals("alice", org.brivebex.CredentialManager.CredentialsConfig.principalName);
		// Each copy changes one value: the any-value term written with a capital letter, then the
		// incoming port set to 0.
		assertRefused(config.replace("<CredAnyValueTerm>anyone<", "<CredAnyValueTerm>Anyone<"), "CredAnyValueTerm");
		assertRefused(config.replace("<TCPportIn>5555<", "<TCPportIn>0<"), "TCPportIn");
	}
}
