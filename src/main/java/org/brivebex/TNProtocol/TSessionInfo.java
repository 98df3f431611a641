package org.brivebex.TNProtocol;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.StringReader;
import java.util.Calendar;
import java.util.Vector;
import java.util.logging.Level;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.brivebex.CredentialManager.CertificateManager;
import org.brivebex.CredentialManager.CredentialsConfig;
import org.brivebex.CredentialManager.UserProfile;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class TSessionInfo {
	
	//============================================================
	// APPLICATIVE PARAMETERS FOR PROVIDING A SERVICE
	//============================================================
	// default session time-limit in milliseconds
	// Note: SessionTimeLimit can be static
	//---------- ----------
	public static long SessionTimeLimit = 40000;
	
	// default session time-limit extension in milliseconds
	// Note: SessionTimeLimit will be dynamically extended if a Request
	//		 Counter Proposal is received.
	//---------- ----------
	public static long DynamicSessionTimeExtension = SessionTimeLimit;
	
	
	// this is the time-validity factor of the Access-Decision
	// wrt the current time when communicating it (i.e. session time).
	// default session time-limit in milliseconds
	// Note: AccessDecisionTimeValidity can be static
	//---------- ----------
	public static long AccessDecisionTimeValidity = SessionTimeLimit;
	
	
	// TCPport: for receiving messages from User
	// Note: TCPportIn can be static
	//---------- ----------
	public static int TCPportIn = 5555;
	
	
	// TCPport: default one for sending messages to User
	// Note: TCPportOut can be overridden by Request TCPport
	//---------- ----------
	public static int Default_TCPportOut = 5555;
	
	public int TCPportOut;
	
	// IP-address for sending messages to User
	// Note: default value is "localhost".
	//---------- ----------
	public static String IPaddress = "localhost";
	
	// Minimality criterion: ON for minimal DOC; OFF for PL-evaluation
	//---------- ----------
	public static String MinimalityCriterion = new String();
	
	// DLV configuration file path
	//---------- ----------
	public static String DLVWrapperConfigurationFile = new String();
	
	// iAccess root dir-path
	//---------- ----------
	public static String RootDir = new String();
	
	// placeholder replaced by the root dir-path in the configuration file
	//---------- ----------
	public static String ConfigRootDir = "IACCESS_ROOT";
	public static String ActualFileSeparator = "/";
	public static int OSType = 1; // 1: UNIX-like ;- 2: Windows ;- 3: MacOS
	
	//============================================================
	//============================================================
	
	public String Identity = null;	// User Identity (when needed)
	
	private String CredAnyValueTermOpponent = null;
	
	
	public ThreadGroup TNThreadGroup;
	
	public long negStartTime;
	
	public String ServiceRequest = new String();
	
	public static boolean MultiSessionSharedCreds = false;
	
	private int BlockCnegCounter = 0;
	
	private long ValidNotAfter;
	
	public static String CredAnyValueTerm = null;
	
	public static boolean IsServerAuthorizationMode = false;
	
	private class TCN {
		// Credential Names of the user-side
		private Vector CN; 
		
		TCN() {
			CN = new Vector();
		}
		
		/**
		 * Duplicates and null are ignored, so each name appears at most once, in first-seen order.
		 */
		synchronized void UpdateCN(String NewCN) {
			// update Credential Names of the user-side
			if (NewCN != null && !CN.contains(NewCN)) CN.addElement(NewCN);
		}
		
		/**
		 * A clone is returned so callers can iterate without holding this lock.
		 */
		synchronized Vector GetCN() {
			// get Credential Names of the user-side
			return (Vector)(CN.clone());	
		}
	}
	
	private class TCP {
		// Credential Profiles of the user-side
		private Vector CP;
		
		TCP() {
			CP = new Vector();
		}
		
		/**
		 * Each profile must contain a ','; the text before the first comma is the key passed to
		 * updateOngoingProfile. A profile with no comma makes substring throw after it has already
		 * been added to CP.
		 */
		synchronized void UpdateCP(String NewCP) {
			// update Credential Profiles of the user-side
			if (NewCP != null && !CP.contains(NewCP)) {
				CP.addElement(NewCP);
				//this NewCP has to be used to fill the session profile for this session
				UserProfile.updateOngoingProfile(NewCP.substring(0, NewCP.indexOf(",")), NewCP);
			}
		}
		
		synchronized void UpdateCP(String[] NewCP) {
			// update Credential Profiles of the user-side
			if (NewCP != null) {
				for(int i=0; i < NewCP.length; i++) {
					if (NewCP[i] != null && !CP.contains(NewCP[i])) {
						CP.addElement(NewCP[i]);
						//this NewCP has to be used to fill the session profile for this session
						UserProfile.updateOngoingProfile(NewCP[i].substring(0, NewCP[i].indexOf(",")), NewCP[i]);
					}
				}
			}
		}
		
		/**
		 * Elements are cast to String, so a non-String element throws ClassCastException.
		 */
		synchronized void UpdateCP(Vector NewCP) {
			// update Credential Profiles of the user-side
			if (NewCP != null) {
				for(int i=0; i < NewCP.size(); i++) {
					if (NewCP.get(i) != null && !CP.contains(NewCP.get(i))) {
						CP.addElement(NewCP.get(i));
						//this NewCP has to be used to fill the session profile for this session
						UserProfile.updateOngoingProfile(((String)NewCP.get(i)).substring(0, ((String)NewCP.get(i)).indexOf(",")), (String)NewCP.get(i));
					}
				}
			}
		}
		
		synchronized Vector  GetCP() {
			// get Credential Profiles of the user-side
			return (Vector)(CP.clone());
		}
	}
	
	private TCN cn_Credentials = new TCN();
	private TCP cp_Credentials = new TCP();
	
	/**
	 * Non-service requests return at once, leaving ServiceRequest empty and TNThreadGroup null,
	 * with no start time or expiry set. Any exception is only printed, so the fields assigned
	 * before it stay set and the rest keep their defaults.
	 */
	public TSessionInfo(TRequest Request) {
		try {
			if (!Request.IsService) {
				// nothing more to do
				return;
			}
			// -------------------------------------------------------
			// record the Requested Service
			// -------------------------------------------------------
			ServiceRequest = new String(Request.ServiceRequest);
			// -------------------------------------------------------
			// create a Thread Group for this Session
			// -------------------------------------------------------
			TNThreadGroup = new ThreadGroup(Request.SessionID);
			// -------------------------------------------------------
			// record the Starting Time of this Session
			// -------------------------------------------------------
			negStartTime = Calendar.getInstance().getTimeInMillis();
			// -------------------------------------------------------
			// set the Expiring Time of this Session
			// -------------------------------------------------------
			ValidNotAfter = negStartTime + SessionTimeLimit;
			// -------------------------------------------------------
			// record identity (if available)
			// -------------------------------------------------------
			Identity = new String(Request.Identity);
			// -------------------------------------------------------
			// check credential any value term (if available)
			// -------------------------------------------------------
			if(Request.Credentials != null && Request.Credentials.length > 0 && Request.Credentials[0].length() > 0)
			{
				CredAnyValueTermOpponent = new String(Request.Credentials[0]);	
			}
				
			else
			{
				CredAnyValueTermOpponent = CredAnyValueTerm;
			}
			// -------------------------------------------------------
			// check TCPportOut by Request if provided by User
			// -------------------------------------------------------
			if (Request.Credentials != null && Request.Credentials.length > 1) {
				// the 2nd element of the 'Credentials' string is used
				// for transmitting "TCPportOut"
				TCPportOut = Integer.parseInt(Request.Credentials[1]);
			} else {
				// keep default value
				TCPportOut = Default_TCPportOut;
			}
		} catch(Exception e) {
			System.err.println("IACCESS: EXCEPTION: TSessionInfo(TRequest): " + e);
		}
	}
	
	public void UpdateCN(String NewCN) {
		// update the CN Credential Names to be used in the session
		cn_Credentials.UpdateCN(NewCN);
	}
	
	public void UpdateCP(String NewCP) {
		// update the CP Credential Profiles to be used in the session
		cp_Credentials.UpdateCP(NewCP);
	}
	
	public void UpdateCP(String[] NewCP) {
		// update the CP Credential Profiles to be used in the session
		cp_Credentials.UpdateCP(NewCP);
	}
	
	public void UpdateCP(Vector NewCP) {
		// update the CP Credential Profiles to be used in the session
		cp_Credentials.UpdateCP(NewCP);
	}
	
	public Vector GetCN() {
		// get the CN Credential Names to be used in the session
		return cn_Credentials.GetCN();
	}
	
	public Vector GetCP() {
		// get the CP Credential Profiles to be used in the session
		return cp_Credentials.GetCP();
	}
	
	public synchronized long GetValidNotAfter() {
		return ValidNotAfter;
	}
	
	public synchronized void SetCredAnyValueTermOpponent(String CredAnyValueTermOpponent) {
		this.CredAnyValueTermOpponent = CredAnyValueTermOpponent;
	}
	
	public synchronized String GetCredAnyValueTermOpponent() {
		return this.CredAnyValueTermOpponent;
	}
	
	
	public synchronized void SetValidNotAfter(long ValidNotAfter) {
		this.ValidNotAfter = ValidNotAfter;
	}
	
	public synchronized void IncreaseBlockCnegCounter() {
		// increase the counter of blocking threads
		BlockCnegCounter++;
	}
	
	/**
	 * notifyAll wakes RemoveCneg, which waits for the counter to reach zero.
	 */
	public synchronized void DecreaseBlockCnegCounter() {
		// decrease the counter of blocking threads
		BlockCnegCounter--;
		notifyAll();
	}
	
	/**
	 * Blocks until every Increase has been matched by a Decrease; a missing Decrease leaves this
	 * waiting forever. The "***" name prefix marks the calling thread once the session has no
	 * blocking threads left.
	 */
	public synchronized void RemoveCneg() {
		try {
			while(BlockCnegCounter != 0) {
				wait();
			}
			// current session has now all inactive threads
			// so it can be terminated
			Thread.currentThread().setName("***" + Thread.currentThread().getName());
			return;
		} catch(Exception e) {
			iAccessDispatcher.logger.logp(Level.SEVERE, "TSessionInfo", "RemoveCneg", "Thread: "
	                +Thread.currentThread().getName()+"; "+"EXCEPTION: " + e.toString());
			return;
		}
	}
	
	/**
	 * Synchronized on the class, so concurrent loads cannot interleave their writes to the static
	 * configuration.
	 */
	public static synchronized void LoadSessionConfig(String ConfigPath) throws Exception {
		//
		// read SessionConfig.XML for system parameters
		//
		if (Pattern.compile("\\s").matcher(System.getProperty("user.dir")).find())
			throw new Exception("Root path contains blank spaces. Run iAccess with no blank spaces in the root path.");


		File configFile = new File(ConfigPath);
		if (configFile.isFile()) {
			ConfigPath = configFile.getPath();
			String os_name = System.getProperty("os.name");
			String os_arch = System.getProperty("os.arch");
			// Mac OS X is checked first and gets its own OSType, but it shares the UNIX-like path
			// handling below.
			if (os_name.startsWith("Mac OS X")) // same as UNIX-like (Linux)
				OSType = 3;
			else {
				if (os_name.startsWith("Windows"))
					OSType = 2;
				else {
					if (os_name.startsWith("Linux")) // UNIX-like
						OSType = 1;
					else
						throw new Exception("Unsupported Operating System Type: " + os_name + " with " + os_arch);
				}
			}
				
				
				
				
				BufferedReader configFileToModify = new BufferedReader(new FileReader(ConfigPath));
				
				String readLine;
				String newConfigFile = "";
				RootDir = System.getProperty("user.dir");
				String myrootDir = RootDir;
				
				
				// Lines are joined without separators, so text split across lines in the file is
				// concatenated directly; element values are trimmed after parsing.
				while ((readLine = configFileToModify.readLine()) != null) 
					newConfigFile += readLine;
				configFileToModify.close();
				
				if (OSType == 2) {
					//specs for Windows
					myrootDir = myrootDir.replace('\\', ';'); 		//first replace \ to make java understand that is a \
					// The root path's backslashes are parked as ';' before the regex replace,
					// because replaceAll treats '\' in the replacement as an escape; the following
					// replace turns every ';' back into '\', including any ';' already present in
					// the config text.
					newConfigFile = Pattern.compile(ConfigRootDir).matcher(newConfigFile).replaceAll(myrootDir);
					newConfigFile = newConfigFile.replace(';', '\\');
					ActualFileSeparator = "\\";
				}
				else {
					//specs for UNIX-like OS
					newConfigFile = Pattern.compile(ConfigRootDir).matcher(newConfigFile).replaceAll(myrootDir);
					// On UNIX-like systems every ';' in the whole config text becomes '/', not
					// only those from the root path.
					newConfigFile = newConfigFile.replace(';', '/');
					ActualFileSeparator = "/";
				}
				
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				factory.setValidating(false);
				// do not resolve external entities
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				Document doc = factory.newDocumentBuilder().parse( new InputSource( new StringReader(newConfigFile) ) );
				// Config values are in seconds and stored in milliseconds, e.g. 40 in the file
				// gives 40000. Each lookup takes the first matching element and fails on a missing
				// tag or empty element.
				SessionTimeLimit = 1000 * Long.parseLong(doc.getDocumentElement().
						getElementsByTagName("SessionTimeLimit").
						item(0).getFirstChild().getNodeValue().trim());
				// DynamicSessionTimeExtension and AccessDecisionTimeValidity keep their
				// initializer values until this method runs, so they equal the initial
				// SessionTimeLimit of 40000 ms, not a value loaded here.
				DynamicSessionTimeExtension = 1000 * Long.parseLong(doc.getDocumentElement().
						getElementsByTagName("DynamicSessionTimeExtension").
						item(0).getFirstChild().getNodeValue().trim());
				AccessDecisionTimeValidity = 1000 * Long.parseLong(doc.getDocumentElement().
						getElementsByTagName("AccessDecisionTimeValidity").
						item(0).getFirstChild().getNodeValue().trim());
				TCPportIn = Integer.parseInt(doc.getDocumentElement().
						getElementsByTagName("TCPportIn").
						item(0).getFirstChild().getNodeValue().trim());
				Default_TCPportOut = Integer.parseInt(doc.getDocumentElement().
						getElementsByTagName("TCPportOut").
						item(0).getFirstChild().getNodeValue().trim());
				MinimalityCriterion = doc.getDocumentElement().
						getElementsByTagName("MinimalityCriterion").
						item(0).getFirstChild().getNodeValue().trim();
				DLVWrapperConfigurationFile = doc.getDocumentElement().
						getElementsByTagName("DLVConfigFilePath").
						item(0).getFirstChild().getNodeValue().trim();
				CredentialsConfig.DEFAULT_KEYS = doc.getDocumentElement().
				getElementsByTagName("SSLkeystore").
				item(0).getFirstChild().getNodeValue().trim();
				// TrustedStorePassword feeds both DEFAULT_PASSWORD and SOAKeysPassword.
				CredentialsConfig.DEFAULT_PASSWORD = doc.getDocumentElement().
				getElementsByTagName("TrustedStorePassword").
				item(0).getFirstChild().getNodeValue().trim();
				CredentialsConfig.DEFAULT_TRUSTSTORE = doc.getDocumentElement().
				getElementsByTagName("TrustedCAStore").
				item(0).getFirstChild().getNodeValue().trim();
				IPaddress = doc.getDocumentElement().
				getElementsByTagName("IPaddressByName").
				item(0).getFirstChild().getNodeValue().trim();
				CredentialsConfig.SOAKeys = doc.getDocumentElement().
				getElementsByTagName("TrustedSOAStore").
				item(0).getFirstChild().getNodeValue().trim();
				CredentialsConfig.SOAKeysPassword = doc.getDocumentElement().
				getElementsByTagName("TrustedStorePassword").
				item(0).getFirstChild().getNodeValue().trim();
				CredentialsConfig.CertificateDB = doc.getDocumentElement().
				getElementsByTagName("CertificatesDB").
				item(0).getFirstChild().getNodeValue().trim();

				String multisessioncred = doc.getDocumentElement().
				getElementsByTagName("MultiSessionSharedCreds").item(0).
				getFirstChild().getNodeValue().trim();
				
				// These flags are only ever set to true here; a value other than "ON" leaves any
				// earlier setting unchanged.
				if (multisessioncred.equals("ON")) {
					MultiSessionSharedCreds = true;
				}
				String needClientAuth = doc.getDocumentElement().
				getElementsByTagName("SSLmutualauthentication").
				item(0).getFirstChild().getNodeValue().trim();
				
				if (needClientAuth.equals("ON")) {
					CredentialsConfig.needClientAuth = true;
				}
				
				String ifServerAuthzMode = doc.getDocumentElement().
				getElementsByTagName("IsServerAuthorizationMode").
				item(0).getFirstChild().getNodeValue().trim();
				
				if (ifServerAuthzMode.equals("ON")) {
					IsServerAuthorizationMode = true;
				}
				
				//get any value term for credential name for the current instance of iAccess
				CredAnyValueTerm = doc.getDocumentElement().
				getElementsByTagName("CredAnyValueTerm").
				item(0).getFirstChild().getNodeValue().trim();
				// CredAnyValueTerm must start with a lowercase ASCII letter; an empty value throws
				// from charAt before this check.
				char c = CredAnyValueTerm.charAt(0);
				if(c < 'a' || c > 'z')
					throw new Exception("Incorrect Values For CredAnyValueTerm. It has to start with a letter in the range 'a'..'z'. ");
				
				// Validation runs after every static field has been assigned, so a rejected config
				// still leaves its values in place.
				if((SessionTimeLimit < 0) || (DynamicSessionTimeExtension < 0) || (AccessDecisionTimeValidity < 0))
					throw new Exception("Incorrect Values For SessionTimeLimit and/or DynamicSessionTimeExtension and/or AccessDecisionTimeValidity");
				if((TCPportIn <= 0) || (Default_TCPportOut <= 0))
					throw new Exception("Incorrect Values For TCPportIn and/or TCPportOut");
				
				// The keystore is loaded last, after CredentialsConfig has received its paths and
				// password above.
				String holder = CertificateManager.loadSSLKeystoreAndGetHolderDNToLogic();
				if(holder != null)
					CredentialsConfig.principalName = holder;
				else
					throw new Exception("Unable to retrieve holder element of an X509 Certificate in the SSL keystore.");
				return;
			}
		else
			throw new Exception("The specified configuration file does not exist!");
		}
		

}
