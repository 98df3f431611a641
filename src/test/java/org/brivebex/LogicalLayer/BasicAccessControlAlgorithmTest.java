/*
 * Each test writes an access and a disclosure policy into a temporary folder, points a DLV
 * configuration file at them, and checks one decision against given presented (CP) and declined
 * (CN) credentials. load writes and loads the configuration, and decide calls SetUp and then
 * computeAccessDecision. The results are checked as Integer 1 for grant, Integer 0 for deny, a
 * Vector of missing credentials, or an unsuccessful result. The engine's configuration is static,
 * so each load replaces the previous one, and every test loads its own before deciding.
 */
package org.brivebex.LogicalLayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Vector;

import org.brivebex.TNProtocol.TRequest;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Small policies written by each test, solved through stubs/dlv. */
public class BasicAccessControlAlgorithmTest {

	/**
	 * Grants "printer,print" for any three-part credential with attribute employee issued by
	 * brivebex_soa; the holder X is free, so a guessed "anyone,..." credential matches as well as
	 * alice's.
	 */
	private static final String PRINT = "grant(printer,print) :- cred(X,employee,brivebex_soa).\n";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The configuration writes its paths with the IACCESS_ROOT marker and ';' separators; with
	 * OSType 1 LoadConfiguration turns "IACCESS_ROOT;access.dlv" into "<folder>/access.dlv".
	 */
	private BasicAccessControlAlgorithm load(String access, String disclosure, boolean minimal) throws Exception {
		Files.writeString(folder.getRoot().toPath().resolve("access.dlv"), access);
		Files.writeString(folder.getRoot().toPath().resolve("disclosure.dlv"), disclosure);
		File config = new File(folder.getRoot(), "dlv.xml");
		Files.writeString(config.toPath(), "<DLVConfig><DLVExecutable>" + new File("stubs/dlv").getAbsolutePath()
				+ "</DLVExecutable><AccessPolicy>IACCESS_ROOT;access.dlv</AccessPolicy>"
				+ "<DisclosurePolicy>IACCESS_ROOT;disclosure.dlv</DisclosurePolicy></DLVConfig>");
		BasicAccessControlAlgorithm engine = new BasicAccessControlAlgorithm();
		engine.LoadConfiguration(config.getPath(), minimal, "IACCESS_ROOT", folder.getRoot().getPath(), 1);
		// IsInitialized is static and LoadConfiguration clears it first, so this checks that this
		// load succeeded and not an earlier one.
		assertTrue(BasicAccessControlAlgorithm.IsInitialized);
		return engine;
	}

	private static Vector creds(String... creds) {
		return new Vector(Arrays.asList(creds));
	}

	/**
	 * SetUp only stores the vectors and reports whether a configuration is loaded; the decision
	 * takes the request from the TRequest's ServiceRequest, which here carries the same string.
	 */
	private static ResultOfOperation decide(BasicAccessControlAlgorithm engine, String request, Vector CP, Vector CN) {
		assertTrue(engine.SetUp(new TRequest("s", true, request, "alice"), request, CP, CN, "anyone", 0).isSuccessful());
		return engine.computeAccessDecision();
	}

	@Test
	public void grantsWhenThePresentedCredentialsSatisfyThePolicy() throws Exception {
		BasicAccessControlAlgorithm engine = load(PRINT, "", true);
		// With the employee credential in CP, the first solve already holds grant(printer,print),
		// so no guessing rules are run.
		assertEquals(1, decide(engine, "printer,print", creds("alice,employee,brivebex_soa"), creds()).getOperationResult());
	}

	@Test
	public void namesAndAsksAMissingCredential() throws Exception {
		// The first solve has no grant, so the guessing run adds
		// miss__(anyone,employee,brivebex_soa), whose cred atom satisfies PRINT. The same
		// credential is then asked stepwise because it is disclosed and in neither CP nor CN.
		BasicAccessControlAlgorithm engine = load(PRINT, "disclose(anyone,employee,brivebex_soa).\n", true);
		Vector missing = (Vector) decide(engine, "printer,print", creds("alice,brivebex_ca"), creds()).getOperationResult();
		assertEquals(creds("anyone,employee,brivebex_soa"), missing);
		assertEquals(missing, engine.doStepwiseDisclosure(missing).getOperationResult());
	}

	@Test
	public void oneCredentialOpensTheDisclosureOfAnother() throws Exception {
		// Guessing the employee credential makes cred(anyone,employee,soa) true, which opens the
		// manager disclosure, so one answer set misses both; their order is not fixed, hence the
		// HashSet comparison.
		BasicAccessControlAlgorithm engine = load("grant(printer,print) :- cred(X,employee,soa), cred(Y,manager,soa).\n",
				"disclose(anyone,employee,soa).\ndisclose(anyone,manager,soa) :- cred(X,employee,soa).\n", true);
		Vector missing = (Vector) decide(engine, "printer,print", creds(), creds()).getOperationResult();
		assertEquals(new HashSet(creds("anyone,employee,soa", "anyone,manager,soa")), new HashSet(missing));
		// stepwise: the first step asks only the first
		assertEquals(creds("anyone,employee,soa"), engine.doStepwiseDisclosure(missing).getOperationResult());
		// doStepwiseDisclosure reads only CP, CN and the policies. With employee now in CP, its
		// cred fact discloses manager, and employee itself is skipped.
		engine.SetUp(new TRequest(), "printer,print", creds("anyone,employee,soa"), creds(), "anyone", 0);
		assertEquals(creds("anyone,manager,soa"), engine.doStepwiseDisclosure(missing).getOperationResult());
	}

	@Test
	public void aDeclinedCredentialIsNotAskedAgain() throws Exception {
		// The cn__ fact blocks miss__ for the declined credential, so the run constrained to grant
		// has no answer set, CM stays null and the result is deny; stepwise skips it too and
		// returns a successful null.
		BasicAccessControlAlgorithm engine = load(PRINT, "disclose(anyone,employee,brivebex_soa).\n", true);
		Vector declined = creds("anyone,employee,brivebex_soa");
		assertEquals(0, decide(engine, "printer,print", creds(), declined).getOperationResult());
		ResultOfOperation step = engine.doStepwiseDisclosure(declined);
		assertTrue(step.isSuccessful());
		assertNull(step.getOperationResult());
	}

	@Test
	public void minimalityCriterionChoosesTheFewestCredentials() throws Exception {
		String access = "grant(printer,print) :- cred(X,admin,soa).\n"
				+ "grant(printer,print) :- cred(X,employee,soa), cred(Y,printing,soa).\n";
		String disclosure = "disclose(anyone,admin,soa).\ndisclose(anyone,employee,soa).\ndisclose(anyone,printing,soa).\n";
		// Grant follows from either rule, so the answer sets include {admin}, {employee,printing}
		// and their supersets; with the criterion on, all are compared and the one-element set
		// wins.
		assertEquals(creds("anyone,admin,soa"), decide(load(access, disclosure, true), "printer,print", creds(), creds()).getOperationResult());
		// OFF takes the first set found, which clingo 5.4 builds with every credential
		Vector first = (Vector) decide(load(access, disclosure, false), "printer,print", creds(), creds()).getOperationResult();
		assertTrue(String.valueOf(first), first.size() > 1);
	}

	@Test
	public void deniesWhenNoCredentialCanHelp() throws Exception {
		// The only disclosable credential is two-part and cannot match PRINT, so no answer set
		// grants. The scanner request is denied because no rule grants it, even with the employee
		// credential.
		BasicAccessControlAlgorithm engine = load(PRINT, "disclose(anyone,brivebex_ca).\n", true);
		assertEquals(0, decide(engine, "printer,print", creds("alice,brivebex_ca"), creds()).getOperationResult());
		assertEquals(0, decide(engine, "scanner,scan", creds("alice,employee,brivebex_soa"), creds()).getOperationResult());
	}

	@Test
	public void anInconsistentPolicyDeniesAndASolverFailureIsUnsuccessful() throws Exception {
		// The constraint contradicts the presented credential, so DLV gives no answer set and the
		// decision is a successful deny. The malformed rule after it makes DLV fail, so solve
		// returns null and the result is unsuccessful.
		BasicAccessControlAlgorithm engine = load(PRINT + ":- cred(X,employee,brivebex_soa).\n", "", true);
		assertEquals(0, decide(engine, "printer,print", creds("alice,employee,brivebex_soa"), creds()).getOperationResult());
		engine = load(PRINT + "grant(printer,print :- .\n", "", true);
		assertFalse(decide(engine, "printer,print", creds(), creds()).isSuccessful());
	}

	@Test
	public void aMissingConfigurationFileLeavesTheEngineUnloaded() {
		BasicAccessControlAlgorithm engine = new BasicAccessControlAlgorithm();
		// Reading the absent file throws inside LoadConfiguration, which has already cleared
		// IsInitialized, so the engine stays unloaded and SetUp fails.
		engine.LoadConfiguration(new File(folder.getRoot(), "none.xml").getPath(), true, "IACCESS_ROOT", folder.getRoot().getPath(), 1);
		assertFalse(BasicAccessControlAlgorithm.IsInitialized);
		assertFalse(engine.SetUp(new TRequest(), "printer,print", creds(), creds(), "anyone", 0).isSuccessful());
	}
}
