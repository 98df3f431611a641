package org.brivebex.CredentialManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Base64;

import org.brivebex.TNProtocol.TSessionInfo;
import org.brivebex.TNProtocol.iAccessNegotiation;
import org.junit.BeforeClass;
import org.junit.Test;

/** alice's credentials and trusted keys, loaded from the root folder's config.xml. */
public class CertificateManagerTest {

	/**
	 * The settings are static, so they are loaded once for all tests of the class, the session
	 * config first.
	 */
	@BeforeClass
	public static void loadAlice() throws Exception {
		TSessionInfo.LoadSessionConfig("config.xml");
		CertificateManager.loadTrustedPublicKeys();
		CertificateManager.loadMyCredentials();
	}

	@Test
	public void mappingToLogicalSSLTakesOnlyTrustedCredentialsValidForTheSession() throws Exception {
		// The session ends 80000 ms, about 80 s, from now.
		long sessionEnd = System.currentTimeMillis() + 80000;
		// the SOA's certificate signs itself: no trusted CA signed it
		KeyStore soaStore = KeyStore.getInstance("JKS");
		// The SOA's own certificate is a real, readable certificate that is still not signed by a
		// trusted key.
		soaStore.load(new FileInputStream(CredentialsConfig.SOAKeys), CredentialsConfig.SOAKeysPassword.toCharArray());
		String soa = "-----BEGIN CERTIFICATE-----\n"
				+ Base64.getMimeEncoder().encodeToString(soaStore.getCertificate("brivebex_soa").getEncoded())
				+ "\n-----END CERTIFICATE-----\n";
		assertNull(CertificateManager.mappingToLogicalSSL(soa, sessionEnd));

		String identity = Files.readString(Path.of("data/certificates/alice.cer"));
		CertificateLogical alice = CertificateManager.mappingToLogicalSSL(identity, sessionEnd);
		// A null attribute shows as "null": the identity certificate carries none. The check after
		// this one moves the session end by 100L*365*86400000 = 3,153,600,000,000 ms, about 100
		// years. The leading 100L keeps the product in long.
		assertEquals("alice,brivebex_ca,null", alice.getHolder() + "," + alice.getIssuer() + "," + alice.getAttribute());
		// valid now, but not until the end of a session that outlasts it
		assertNull(CertificateManager.mappingToLogicalSSL(identity, sessionEnd + 100L * 365 * 86400000));

		CertificateLogical employee = CertificateManager.mappingToLogicalSSL(
				Files.readString(Path.of("data/certificates/alice_employee.cer")), sessionEnd);
		assertEquals("alice,employee,brivebex_soa", employee.getHolder() + "," + employee.getAttribute() + "," + employee.getIssuer());
	}

	@Test
	public void getCredentialMapsAWildcardRequestToAnOwnCredential() {
		// The holder equals the wildcard term passed second, so it maps to the own credential with
		// the own name.
		assertEquals("alice,employee,brivebex_soa", CertificateManager.getCredential("anyone,employee,brivebex_soa", "anyone"));
		assertEquals("alice,brivebex_ca", CertificateManager.getCredential("anyone,brivebex_ca", "anyone"));
		assertEquals("alice,brivebex_ca", CertificateManager.getCredential("alice,brivebex_ca", "anyone"));
		assertNull(CertificateManager.getCredential("anyone,admin,brivebex_soa", "anyone"));
		// A named holder other than the own one gets nothing.
		assertNull(CertificateManager.getCredential("bob,brivebex_ca", "anyone"));
		// whole fields only: part of a field is no match, and holder "alice" is not the term "a"
		assertNull(CertificateManager.getCredential("anyone,employee,brivebex", "anyone"));
		assertNull(CertificateManager.getCredential("anyone,ca", "anyone"));
		// The wildcard is whatever term is passed, here "a".
		assertEquals("alice,brivebex_ca", CertificateManager.getCredential("a,brivebex_ca", "a"));
	}

	@Test
	public void accessDecisionToSAMLGivesNoUnsignedAssertion() throws Exception {
		// The private static key is swapped out by reflection and put back in finally, so later
		// tests still find it.
		Field key = CertificateManager.class.getDeclaredField("SSLPrivateKey");
		key.setAccessible(true);
		Object alicesKey = key.get(null);
		// as after an SSL keystore that failed to load or held no key entry
		key.set(null, null);
		try {
			// The test expects null rather than an assertion when no signing key is present.
			assertNull(CertificateManager.accessDecisionToSAML(iAccessNegotiation.grant, "printer,print", "s1", "CN=Alice", 40000));
		} finally {
			key.set(null, alicesKey);
		}
	}
}
