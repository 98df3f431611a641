package org.brivebex.LogicalLayer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.brivebex.TNProtocol.TRequest;
import org.brivebex.TNProtocol.iAccessNegotiation;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Decides a request by the DLV policies: the access and the disclosure policy, with the session's
 * presented credentials (CP) as cred facts, are solved by the DLV executable; "grant(R)" grants the
 * request R and "disclose(C)" names a credential C that may be asked of the other side. A
 * credential "p1,p2" or "p1,p2,p3" is the atom cred(p1,p2) or cred(p1,p2,p3).
 */
public class BasicAccessControlAlgorithm {

	// the configuration is shared by all the negotiations: only the first one loads it
	public static boolean IsInitialized = false;
	private static String DLVExecutable;
	private static String AccessPolicy;
	private static String DisclosurePolicy;
	private static boolean MinimalityCriterion;

	private TRequest Request;
	private Vector CP;
	private Vector CN;

	/**
	 * Reads DLVExecutable, AccessPolicy and DisclosurePolicy from the DLV configuration file, whose
	 * paths are written as in config.xml: ConfigRootDir for the root dir-path and ';' as separator.
	 */
	public void LoadConfiguration(String DLVWrapperConfigurationFile, boolean MinimalityCriterion,
			String ConfigRootDir, String RootDir, int OSType) {
		// Cleared first, so a failed reload leaves the engine unloaded instead of keeping the
		// earlier paths; SetUp reports this flag as its success.
		IsInitialized = false;
		try {
			String config = new String(Files.readAllBytes(Paths.get(DLVWrapperConfigurationFile)));
			// On OSType 2 the root's backslashes become ';' first, so the last replace turns every
			// separator into '\': root "C:\x" and "IACCESS_ROOT;access.dlv" give
			// "C:;x;access.dlv", then "C:\x\access.dlv". Elsewhere "/tmp/f" gives
			// "/tmp/f/access.dlv". Every ';' in the whole file is replaced.
			if (OSType == 2)
				config = config.replace(ConfigRootDir, RootDir.replace('\\', ';')).replace(';', '\\');
			else
				config = config.replace(ConfigRootDir, RootDir).replace(';', '/');
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document doc = factory.newDocumentBuilder().parse(new InputSource(new StringReader(config)));
			DLVExecutable = getValue(doc, "DLVExecutable");
			AccessPolicy = getValue(doc, "AccessPolicy");
			DisclosurePolicy = getValue(doc, "DisclosurePolicy");
			BasicAccessControlAlgorithm.MinimalityCriterion = MinimalityCriterion;
			IsInitialized = true;
		} catch (Exception e) {
			System.err.println("IACCESS: EXCEPTION: BasicAccessControlAlgorithm.LoadConfiguration: " + e);
		}
	}

	private static String getValue(Document doc, String tag) {
		// Takes the first element with the tag anywhere under the root. A missing tag or an empty
		// element throws a NullPointerException, which LoadConfiguration catches, leaving
		// IsInitialized false.
		return doc.getDocumentElement().getElementsByTagName(tag).item(0).getFirstChild().getNodeValue().trim();
	}

	/**
	 * Keeps the request and the session's presented (CP) and declined (CN) credentials for the next
	 * decision; unsuccessful while the configuration is not loaded.
	 */
	public ResultOfOperation SetUp(TRequest Request, String ServiceRequest, Vector CP, Vector CN,
			String CredAnyValueTerm, long negStartTime) {
		// The vectors are kept by reference, so later changes to the session's CP and CN reach the
		// next solve.
		this.Request = Request;
		this.CP = CP;
		this.CN = CN;
		return new ResultOfOperation(IsInitialized, null);
	}

	/**
	 * Integer grant or deny, or a Vector of the missing credentials: a set of credentials, none in
	 * CP or CN, each of which the policies disclose and which together lead to the grant; the
	 * smallest such set when MinimalityCriterion is on, else the first found.
	 */
	public ResultOfOperation computeAccessDecision() {
		// The request "printer,print" gives "grant(printer,print)". It is compared as text with
		// the atoms, which atoms() strips of whitespace.
		String grant = "grant(" + Request.ServiceRequest + ")";
		// First pass, on the presented credentials alone. A null result means DLV failed, so the
		// operation is unsuccessful. No answer set means the policies are inconsistent, which is a
		// deny.
		Vector answerSets = solve("");
		if (answerSets == null)
			return new ResultOfOperation();
		if (answerSets.isEmpty())
			return new ResultOfOperation(true, Integer.valueOf(iAccessNegotiation.deny));
		for (int i = 0; i < answerSets.size(); i++)
			if (((HashSet) answerSets.get(i)).contains(grant))
				return new ResultOfOperation(true, Integer.valueOf(iAccessNegotiation.grant));

		// guess the disclosable credentials that are not yet presented nor declined
		String guess = "";
		// Credentials have two or three fields, so the guess rules are written once for each
		// arity.
		String[] arities = {"X,Y", "X,Y,Z"};
		for (int i = 0; i < arities.length; i++) {
			String c = "(" + arities[i] + ")";
			// The pair of rules, each under "not" of the other, lets every answer set choose
			// miss__ or nmiss__ for each disclosable credential that is not in cp__ or cn__. A
			// chosen miss__ then counts as a cred fact.
			guess += "miss__" + c + " :- disclose" + c + ", not cp__" + c + ", not cn__" + c + ", not nmiss__" + c + ".\n"
					+ "nmiss__" + c + " :- disclose" + c + ", not miss__" + c + ".\n"
					+ "cred" + c + " :- miss__" + c + ".\n";
		}
		// The constraint drops every answer set without the grant, so the sets that remain each
		// name a sufficient choice of missing credentials.
		answerSets = solve(guess + ":- not " + grant + ".\n");
		if (answerSets == null)
			return new ResultOfOperation();
		Vector CM = null;
		for (int i = 0; i < answerSets.size(); i++) {
			Vector missing = new Vector();
			Object[] atoms = ((HashSet) answerSets.get(i)).toArray();
			for (int j = 0; j < atoms.length; j++)
				if (((String) atoms[j]).startsWith("miss__("))
					missing.add(((String) atoms[j]).substring(7, ((String) atoms[j]).length() - 1));
			// The strict '<' keeps the earliest of equally small sets.
			if (CM == null || missing.size() < CM.size())
				CM = missing;
			// With the criterion off, the first answer set in DLV's order is taken, whatever its
			// size.
			if (!MinimalityCriterion)
				break;
		}
		if (CM == null)
			return new ResultOfOperation(true, Integer.valueOf(iAccessNegotiation.deny));
		return new ResultOfOperation(true, CM);
	}

	/**
	 * The missing credentials, in neither CP nor CN, that the policies disclose now; null when none
	 * is left to ask.
	 */
	public ResultOfOperation doStepwiseDisclosure(Vector MissCreds) {
		// Solved again on the current CP, because a disclose rule may depend on cred facts: a
		// credential can become askable only after another has been presented.
		Vector answerSets = solve("");
		if (answerSets == null)
			return new ResultOfOperation();
		Vector toAsk = new Vector();
		for (int i = 0; i < MissCreds.size(); i++) {
			Object cred = MissCreds.get(i);
			if (CP.contains(cred) || CN.contains(cred))
				continue;
			// Any answer set that discloses the credential is enough. The contains check asks each
			// credential once, even if MissCreds repeats it.
			for (int j = 0; j < answerSets.size(); j++)
				if (((HashSet) answerSets.get(j)).contains("disclose(" + cred + ")") && !toAsk.contains(cred))
					toAsk.add(cred);
		}
		// The result is null rather than an empty Vector when nothing is left to ask.
		return new ResultOfOperation(true, toAsk.isEmpty() ? null : toAsk);
	}

	/**
	 * Runs DLV on both policies and a temporary file with the CP and CN facts and the given rules;
	 * returns the answer sets as sets of atoms, or null when DLV fails.
	 */
	private Vector solve(String rules) {
		File facts = null;
		try {
			facts = File.createTempFile("policy", ".dlv");
			String text = rules;
			for (int i = 0; i < CP.size(); i++)
				text += "cred(" + CP.get(i) + "). cp__(" + CP.get(i) + ").\n";
			for (int i = 0; i < CN.size(); i++)
				text += "cn__(" + CN.get(i) + ").\n";
			Files.write(facts.toPath(), text.getBytes());

			// DLV's stderr goes to this process's stderr, and only stdout is parsed. Stdout is
			// read to its end before waitFor.
			Process dlv = new ProcessBuilder(DLVExecutable, "-silent", AccessPolicy, DisclosurePolicy, facts.getPath())
					.redirectError(ProcessBuilder.Redirect.INHERIT).start();
			Vector answerSets = new Vector();
			BufferedReader out = new BufferedReader(new InputStreamReader(dlv.getInputStream()));
			String line;
			while ((line = out.readLine()) != null) {
				line = line.trim();
				// Only lines such as "{a, b(c,d)}" are answer sets; all other output is ignored.
				// "{}" gives an empty set.
				if (line.startsWith("{") && line.endsWith("}"))
					answerSets.add(atoms(line.substring(1, line.length() - 1)));
			}
			// A nonzero exit makes the result null, even when answer sets were already read.
			if (dlv.waitFor() != 0)
				throw new Exception("DLV exited with " + dlv.exitValue());
			return answerSets;
		} catch (Exception e) {
			System.err.println("IACCESS: EXCEPTION: BasicAccessControlAlgorithm.solve: " + e);
			return null;
		} finally {
			if (facts != null)
				facts.delete();
		}
	}

	// splits "a(b,c), d" at the commas outside parentheses
	private static HashSet atoms(String answerSet) {
		HashSet atoms = new HashSet();
		String atom = "";
		int depth = 0;
		for (int i = 0; i < answerSet.length(); i++) {
			char c = answerSet.charAt(i);
			// Commas inside parentheses belong to the atom's arguments, so only commas at depth 0
			// end an atom.
			if (c == ',' && depth == 0) {
				atoms.add(atom);
				atom = "";
				continue;
			}
			if (c == '(') depth++;
			if (c == ')') depth--;
			// Whitespace is dropped everywhere, so "grant(printer, print)" matches
			// "grant(printer,print)".
			if (!Character.isWhitespace(c)) atom += c;
		}
		// The last atom has no trailing comma; an empty answer set adds nothing.
		if (atom.length() > 0)
			atoms.add(atom);
		return atoms;
	}
}
