/*
 * Manages negotiation credentials, all kept in static state shared by every caller.
 * loadMyCredentials reads local certificate files into myCredentials and CredentialsValidity,
 * using CertificateLogical names as keys: "holder,issuer" for X.509 identity certificates and
 * "holder,attribute,issuer" for attribute certificates. loadTrustedPublicKeys fills the CA and SOA
 * key lists that mappingToLogicalSSL needs to verify a peer certificate before mapping it to a
 * logical name; until that call the lists are null and every mapping returns null.
 * loadSSLKeystoreAndGetHolderDNToLogic stores the private key that accessDecisionToSAML signs
 * with. getCredential and getCertFilePath look up the loaded keys.
 */
package org.brivebex.CredentialManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.regex.Pattern;

import org.apache.xml.security.Init;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.X509V2AttributeCertificate;
import org.brivebex.TNProtocol.iAccessNegotiation;
import org.opensaml.SAMLAction;
import org.opensaml.SAMLAssertion;
import org.opensaml.SAMLAuthorizationDecisionStatement;
import org.opensaml.SAMLNameIdentifier;
import org.opensaml.SAMLSubject;

@SuppressWarnings("deprecation")
public class CertificateManager {

    /**
     * Public keys that attribute-certificate signatures are checked against; null until
     * loadTrustedPublicKeys, and checkSignatureAttrCert reports positions in this list.
     */
    private static ArrayList SOAPublicKeys = null;
    /**
     * Public keys that X.509 identity-certificate signatures are checked against; null until
     * loadTrustedPublicKeys.
     */
    private static ArrayList CAPublicKeys = null;
    /**
     * Registered so that signature checks naming the "BC" provider can find it.
     */
    private static BouncyCastleProvider BC_provider = null;
    // JSSE SSL
    private static Key SSLPrivateKey = null;
    /**
     * Maps a logical credential key to the path of the file it was loaded from; getCredential
     * searches these keys.
     */
    private static Hashtable myCredentials = new Hashtable();
    /**
     * Maps the same key form to the latest known notAfter time in epoch milliseconds, stored as a
     * decimal string. mappingToLogicalSSL adds peer credentials here and only ever raises a stored
     * time.
     */
    public static Hashtable CredentialsValidity = new Hashtable();

    /**
     * Security.addProvider ignores a provider whose name is already installed, so building several
     * instances does not register it twice.
     */
    public CertificateManager () {
        BC_provider = new BouncyCastleProvider();
        Security.addProvider(BC_provider);
    }

    /**
     * Método de carregamento de credenciais
     */
    public static void loadMyCredentials () {
        try {

              // listFiles returns null when CertificateDB is not a readable directory; the
              // resulting exception ends the whole load in the outer catch.
              File[] credentialsDir = new File(CredentialsConfig.CertificateDB).listFiles();
              for (int y = 0; y < credentialsDir.length; y++) {
                   // Only ".cer" files are read, in the order listFiles gives, so a later file
                   // with the same logical key overwrites an earlier one in both tables.
                   if (credentialsDir[y].getPath().endsWith(".cer")) {
                      try {
                            FileInputStream is = new FileInputStream(credentialsDir[y]);
                            // First attempt: parse the file as an X.509 identity certificate valid
                            // now. Any failure, including an expired identity certificate, falls
                            // through to the attribute-certificate attempt.
                            CertificateFactory cf = CertificateFactory.getInstance("X.509");
                            X509Certificate cert = (X509Certificate) cf.generateCertificate(is);
                            cert.checkValidity();
                            CertificateLogical cl = new CertificateLogical(cert);
                            is.close();
                            if (cl != null) {
                               myCredentials.put(cl.getHolder() + "," + cl.getIssuer(), credentialsDir[y].getPath());
                               CredentialsValidity.put(cl.getHolder() + "," + cl.getIssuer(), String.valueOf(cert.getNotAfter().getTime()));
                               System.out.println("IACCESS: Loaded X509IDCert: " + cl.getHolder() + "," + cl.getIssuer());
                            }
                      } catch (Exception e) {
                            // Second attempt: the file is read as text, MIME Base64 decoded and
                            // parsed as an attribute certificate that must also be valid now. If
                            // that fails too, the file is skipped with one log line.
                            try {
                                FileInputStream is = new FileInputStream(credentialsDir[y]);
                                // The buffer is sized from the file length and filled by a single
                                // read.
                                byte[] buffer = new byte[(int)credentialsDir[y].length()];
                                is.read(buffer);
                                String certAsString = new String(buffer);
                                X509V2AttributeCertificate certificate = createX509AttrObject(decodeCertificate(certAsString));
                                certificate.checkValidity();
                                CertificateLogical cl = new CertificateLogical(certificate);
                                is.close();
                                if (cl != null) {
                                       myCredentials.put(cl.getHolder() + "," + cl.getAttribute() + "," + cl.getIssuer(), credentialsDir[y].getPath());
                                       CredentialsValidity.put(cl.getHolder() + "," + cl.getAttribute() + "," + cl.getIssuer(), String.valueOf(certificate.getNotAfter().getTime()));
                                       System.out.println("IACCESS: Loaded X509AttrCert: " + cl.getHolder() + "," + cl.getAttribute() + "," + cl.getIssuer());
                                }
                            }
                            catch (Exception ee) {
                                System.err.println("IACCESS: EXCEPTION: CertificateManager.loadMyCredentials: " + ee.toString());
                            }
                      }
                   }
              }
        }
        catch(Exception e) {
              System.err.println("IACCESS: EXCEPTION: CertificateManager.loadMyCredentials: " + e.toString());
        }
    }

    /**
     * Método de carregamento de credencial SSL
     */
    public static String loadSSLKeystoreAndGetHolderDNToLogic() {
        // Returns the logical holder name of the first key entry's certificate, or null. As a side
        // effect it sets SSLPrivateKey, which accessDecisionToSAML needs for signing.
        String holder = null;
        try {
            KeyStore ts = KeyStore.getInstance("JKS");
            // The same DEFAULT_PASSWORD opens the keystore and each private key.
            ts.load(new FileInputStream(CredentialsConfig.DEFAULT_KEYS), CredentialsConfig.DEFAULT_PASSWORD.toCharArray());

            for (Enumeration<String> enumK = ts.aliases(); enumK.hasMoreElements();) {
                String alias = enumK.nextElement();

                if (ts.isKeyEntry(alias)) {
                    // The key is stored before the validity check, so an expired certificate
                    // leaves SSLPrivateKey set while holder stays null and the error below is
                    // printed.
                    SSLPrivateKey = ts.getKey(alias, CredentialsConfig.DEFAULT_PASSWORD.toCharArray());

                    X509Certificate cert = (X509Certificate) ts.getCertificate(alias);

                    cert.checkValidity();

                    // CN extraction mirrors CertificateLogical but without trimming; e.g.
                    // "cn=node1,o=org" yields "node1".
                    holder = cert.getSubjectX500Principal().getName().toLowerCase();
                    holder = holder.substring(holder.indexOf("cn=") + 3);

                        if (holder.indexOf("=") > -1) {
                            holder = holder.substring(0, holder.indexOf("="));
                            holder = holder.substring(0, holder.lastIndexOf(","));
                            holder = CertificateLogical.makeLogical(holder);
                        } else {
                            holder = CertificateLogical.makeLogical(holder);
                        }

                      // Only the first key entry in alias order is used.
                      break;
                    }
            }
        }
        catch (Exception e) {
               System.err.println("IACCESS: EXCEPTION: SSLKeyStore Load X509Certificate: " + e);
        }

        // A null SSLPrivateKey later makes accessDecisionToSAML return null; here it is only
        // reported, and the holder is returned either way.
        if ((holder == null) || (SSLPrivateKey == null)) {
            System.err.println("IACCESS: ERROR: SSLKeyStore: Unable to find an X509 Certificate in the SSL keystore.");
        }
        return holder;
    }

    public static ArrayList loadSOAPublicKeys() {
                                    // Collects the public key of every certificate or key entry in
                                    // the SOAKeys keystore. On an error the keys gathered so far
                                    // are returned and the failure is only logged.
                                    ArrayList keys = new ArrayList();

                                    try {
                                         KeyStore keystore = KeyStore.getInstance("JKS");
                                         FileInputStream isK = new FileInputStream(CredentialsConfig.SOAKeys);
                                         keystore.load(isK, CredentialsConfig.SOAKeysPassword.toCharArray());
                                         isK.close();

                                         for (Enumeration<String> enumK = keystore.aliases(); enumK.hasMoreElements();) {
                                              String alias = enumK.nextElement();

                                              if (keystore.isCertificateEntry(alias) || keystore.isKeyEntry(alias)) {
                                                  Certificate certK = keystore.getCertificate(alias);

                                                  keys.add(certK.getPublicKey());
                                              }
                                         }
                                         System.out.println("IACCESS: Loaded trusted SOAs public keys: " + keys.size());
                                    }
                                    catch(Exception e) {
                                          System.err.println("IACCESS: EXCEPTION: KeysManager.loadSOAPublicKeys: " + e.toString());
                                    }
                                    return keys;
    }

    public static ArrayList loadCAPublicKeys() {
                                    // Same collection as loadSOAPublicKeys, but from
                                    // DEFAULT_TRUSTSTORE opened with DEFAULT_PASSWORD.
                                    ArrayList keys = new ArrayList();
                                    try {
                                         String CAKeys = CredentialsConfig.DEFAULT_TRUSTSTORE;
                                         String CAKeysPassword = CredentialsConfig.DEFAULT_PASSWORD;

                                         KeyStore keystore = KeyStore.getInstance("JKS");
                                             keystore.load(new FileInputStream(CAKeys), CAKeysPassword.toCharArray());

                                         for (Enumeration<String> enumK = keystore.aliases(); enumK.hasMoreElements();) {
                                              String alias = enumK.nextElement();

                                              if (keystore.isCertificateEntry(alias) || keystore.isKeyEntry(alias)) {
                                                  Certificate certK = keystore.getCertificate(alias);
                                                  keys.add(certK.getPublicKey());
                                              }
                                         }
                                         System.out.println("IACCESS: Loaded trusted CAs public keys: " + keys.size());
                                    }
                                    catch(Exception e) {
                                          System.err.println("IACCESS: EXCEPTION: KeysManager.loadCAPublicKeys:" + e.toString());
                                    }
                                    return (keys);
    }

    /**
     * Each list is loaded only while its field is null. A failed load still stores a list, empty
     * or partial, so it is not retried. The provider is registered here too, so "BC" checks work
     * even without constructing CertificateManager.
     */
    public static void loadTrustedPublicKeys () {
        if (SOAPublicKeys == null)
            SOAPublicKeys = loadSOAPublicKeys();
        if (CAPublicKeys == null)
            CAPublicKeys = loadCAPublicKeys();
        if (BC_provider == null) {
            BC_provider = new BouncyCastleProvider();
            Security.addProvider(BC_provider);
        }
    }

    /**
     * Reads the whole file into a String with the platform default charset; returns null if the
     * file cannot be opened or read.
     */
    public static String getCertificateFromFile(String certFilePath) {
                                    String certAsString = null;
                                    try {
                                        File inputcertfile = new File(certFilePath);
                                        FileInputStream is = new FileInputStream(inputcertfile);
                                        byte[] buffer = new byte[(int)inputcertfile.length()];
                                        is.read(buffer);
                                        certAsString = new String(buffer);
                                        is.close();
                                    }
                                    catch (Exception e) {
                                          System.err.println("IACCESS: EXCEPTION: X509_certificate.getCertificateFromFile:" + e.toString());
                                    }
                                    return (certAsString);
    }

    /**
     * The MIME decoder accepts line-wrapped Base64 text; input it rejects is logged and gives
     * null.
     */
    public static byte[] decodeCertificate(String certAsString) {
                                    byte[] result = null;
                                    try {
                                        result = Base64.getMimeDecoder().decode(certAsString);
                                    }
                                    catch (Exception e) {
                                           System.err.println("IACCESS: EXCEPTION: X509_certificate.decodeCertificate: " + e.toString());
                                    }
                                    return result;
    }

    /**
     * Returns null for bytes that do not parse, including a null array from decodeCertificate.
     */
    public static X509V2AttributeCertificate createX509AttrObject(byte[] certDecoded) {
                                    X509V2AttributeCertificate result = null;
                                    try {
                                        result = new X509V2AttributeCertificate(certDecoded);
                                    }
                                    catch (Exception e) {
                                          System.err.println("IACCESS: EXCEPTION: CertificateManager.createX509AttrObject: " + e.toString());
                                    }
                                    return result;
    }

    /**
     * Validity is checked at sessionValidNotAfter, in epoch milliseconds, rather than now, so the
     * certificate must still be valid at the end of the session. After that, some key in
     * PublicKeysOfCA must verify its signature.
     */
    public static boolean verifyX509AttrCert (X509V2AttributeCertificate certificate,
                                              ArrayList PublicKeysOfCA, long sessionValidNotAfter) {
                    boolean result = false;

                    try {
                            certificate.checkValidity(new Date(sessionValidNotAfter));

                            int i = checkSignatureAttrCert(certificate, PublicKeysOfCA);
                            if (i > -1)
                                result = true;
                       }
                       catch(Exception e) {
                             System.err.println("IACCESS: EXCEPTION: verifyX509AttrCert: " + e.toString());
                       }
                    return result;
    }

    /**
     * Same time check as verifyX509AttrCert. Keys are tried in list order and the first that
     * verifies ends the loop. Only the last key's failure is logged; an empty list gives false
     * with no message, and a null list gives false through the inner catch.
     */
    public static boolean verifyX509IDCert (X509Certificate certificate,
                                            ArrayList PublicKeysOfCA, long sessionValidNotAfter) {
                    boolean result = false;
                    try {
                        certificate.checkValidity(new Date(sessionValidNotAfter));

                        try {
                                for (int i = 0; i < PublicKeysOfCA.size(); i++) {
                                        try {
                                             certificate.verify((PublicKey) PublicKeysOfCA.get(i));
                                             result = true;
                                             break;
                                        }
                                        catch (Exception e) {
                                               if (i == PublicKeysOfCA.size() - 1) {
                                                   System.err.println("IACCESS: verifyX509IDCert.checkSignature: " + e.toString());
                                               }
                                        }
                                }
                        }
                        catch (Exception e) {
                            System.err.println("IACCESS: EXCEPTION: CertificateManager.verifyX509IDCert: " + e.toString());
                        }
                    }
                    catch(Exception e) {
                          System.err.println("IACCESS: EXCEPTION: CertificateManager.verifyX509IDCert: " + e.toString());
                    }
                    return result;

    }

    /**
     * Returns the index of the first key that verifies the signature through the "BC" provider, or
     * -1 when the certificate is null or no key verifies. Example: with keys [k0, k1] where only
     * k1 matches, k0 throws and is skipped, k1 succeeds and 1 is returned. A null key list throws
     * to the caller.
     */
    public static int checkSignatureAttrCert (X509V2AttributeCertificate certificate, ArrayList PublicKeysOfCA) {
                    int result = -1;
                    if (certificate == null)
                        return result;
                    for (int i = 0; i < PublicKeysOfCA.size(); i++) {
                            try {
                                   certificate.verify((PublicKey) PublicKeysOfCA.get(i), "BC");
                                   result = i;
                                   break;
                            }
                            catch (Exception e) {
                                   if (i == PublicKeysOfCA.size() - 1) {
                                       System.err.println("IACCESS: EXCEPTION: checkSignatureAttrCert: " + e.toString());
                                   }
                            }
                    }
                    return result;
    }

    /**
     * The string is first parsed as an X.509 identity certificate and checked against
     * CAPublicKeys. Only if parsing throws is it MIME Base64 decoded as an attribute certificate
     * and checked against SOAPublicKeys. An X.509 certificate that parses but fails verification
     * returns null without trying the second form.
     */
    public static CertificateLogical mappingToLogicalSSL (String certAsString, long sessionValidNotAfter) {
                       CertificateLogical result = null;

                       try {

                               CertificateFactory cf = CertificateFactory.getInstance("X.509");
                               X509Certificate cert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(certAsString.getBytes()));

                               if (verifyX509IDCert(cert, CAPublicKeys, sessionValidNotAfter) == false) {
                                   result = null;
                               }
                               else {
                                    result = new CertificateLogical(cert);

                                    String credential = result.getHolder() + "," + result.getIssuer();

                                    // Keeps the later expiry of the stored and the presented
                                    // credential. Example: a stored 1000 and a certificate at 2000
                                    // store 2000, while a certificate at 500 leaves 1000.
                                    if (CredentialsValidity.containsKey(credential)) {
                                        long storedNotAfter = Long.parseLong((String) CredentialsValidity.get(credential));
                                        long certNotAfter = cert.getNotAfter().getTime();
                                        if (certNotAfter > storedNotAfter) {
                                            CredentialsValidity.put(credential, String.valueOf(certNotAfter));
                                        }
                                    }
                                    else {
                                         CredentialsValidity.put(credential, String.valueOf(cert.getNotAfter().getTime()));
                                    }
                               }
                       }
                       catch(Exception e) {
                            try {
                                X509V2AttributeCertificate certificate = createX509AttrObject(decodeCertificate(certAsString));

                                if (verifyX509AttrCert(certificate, SOAPublicKeys, sessionValidNotAfter) == false)
                                    result = null;
                                else {
                                     result = new CertificateLogical(certificate);

                                     // Attribute credentials use the three-part key, matching
                                     // loadMyCredentials.
                                     String credential = result.getHolder() + "," + result.getAttribute() + "," + result.getIssuer();

                                     if (CredentialsValidity.containsKey(credential)) {
                                         long storedNotAfter = Long.parseLong((String) CredentialsValidity.get(credential));
                                         long certNotAfter = certificate.getNotAfter().getTime();
                                         if (certNotAfter > storedNotAfter) {
                                            CredentialsValidity.put(credential, String.valueOf(certNotAfter));
                                         }
                                     }
                                     else {
                                          CredentialsValidity.put(credential, String.valueOf(certificate.getNotAfter().getTime()));
                                     }
                                }
                            }
                            catch(Exception ee) {
                                  System.err.println("IACCESS: EXCEPTION: CertificateManager.mappingToLogicalSSL: " + ee.toString());
                            }
                       }
                       return result;
    }

    /**
     * cred is "holder,issuer" or "holder,attribute,issuer". When holder equals anyValueTerm,
     * returns another holder's stored key with the same rest, else the exact key if stored; null
     * otherwise.
     */
    public static String getCredential (String cred, String anyValueTerm) {
                    try {

                        String Request_holder = null;
                        String Request_attr = null;
                        String Request_issuer = null;
                        String tomatch = null;
                        boolean isCertificate = false;

                        // cred is split on every comma. Two fields mean an identity credential;
                        // otherwise the first three fields are used, and a single field makes
                        // fields[1] throw, so null is returned.
                        String[] fields = Pattern.compile("\\,").split(cred);
                        if (fields.length == 2) {
                            isCertificate = true;
                            Request_holder = fields[0];
                            Request_issuer = fields[1];
                            // Example: with anyValueTerm "any", "any,ca1" sets tomatch to "ca1",
                            // and "any,member,ca1" sets it to "member,ca1".
                            if (Request_holder.compareTo(anyValueTerm) == 0) {
                                tomatch = Request_issuer;
                            }
                        }
                        else {
                            Request_holder = fields[0];
                            Request_attr = fields[1];
                            Request_issuer = fields[2];
                            if (Request_holder.compareTo(anyValueTerm) == 0) {
                                tomatch = Request_attr + "," + Request_issuer;
                            }
                        }

                        // Without a wildcard holder only an exact stored key is returned.
                        if (tomatch == null) {
                            if (myCredentials.containsKey(cred))
                                return new String(cred);
                            else
                                return null;
                        }
                        else {
                             // Hashtable key order is unspecified, so when several holders match,
                             // which one is returned is not fixed. Example: a stored "alice,ca1"
                             // matches the request "any,ca1" and is returned.
                             for (Enumeration allEntities = myCredentials.keys(); allEntities.hasMoreElements();) {
                                  String nextEntity = (String) allEntities.nextElement();

                                  // Whole fields only: the key ends with ",tomatch" and its holder
                                  // is not anyValueTerm; the one-comma test below keeps identity
                                  // lookups from returning attribute keys.
                                  if (nextEntity.endsWith("," + tomatch) &&
                                      !nextEntity.startsWith(anyValueTerm + ",")) {
                                      if (isCertificate == true) {
                                          int fi = nextEntity.indexOf(',');
                                          int li = nextEntity.lastIndexOf(',');
                                          //if only one comma
                                          if (fi > -1 && li > -1 && fi == li) {
                                              return new String(nextEntity);
                                          }
                                      }
                                      else {
                                          return new String(nextEntity);
                                      }
                                  }
                              }
                         }
                       }
                       catch (Exception e) {
                              System.err.println("IACCESS: EXCEPTION: CredentialManager.getCredential: " + e);
                       }
                       return null;
    }

    /**
     * Exact-key lookup of the loaded file path. An unknown key gives null; a null key makes
     * Hashtable throw, which is logged and also gives null.
     */
    public static String getCertFilePath (String ServiceRequest) {
                                    String toReturn = null;

                                    try {
                                            toReturn = (String) myCredentials.get(ServiceRequest);
                                    }
                                    catch (Exception e) {
                                            System.err.println("IACCESS: EXCEPTION: CredentialManager.getCertFilePath: " + e);
                                    }
                                    return toReturn;
    }

    /**
     * servReq must be "resource,action"; a decision of iAccessNegotiation.grant means Permit and
     * anything else Deny.
     * Returns the Base64 assertion, or null on error or with no SSL private key to sign it.
     */
    public static String accessDecisionToSAML (int decision, String servReq,
                                               String sessionID, String Identity,
                                               long accessDecisionTimeValidity) {

                       try {

                           // The XML security library must be initialised before the assertion can
                           // be signed; once done, later calls skip it.
                           if (Init.isInitialized() == false) {
                               Init.init();
                           }

                           // Fewer than two comma-separated fields makes fields[1] throw, so null
                           // is returned.
                           String[] fields = Pattern.compile("\\,").split(servReq);
                           String ServiceRequest = fields[0];
                           String ServiceAction = fields[1];

                           SAMLAuthorizationDecisionStatement samlADS = new SAMLAuthorizationDecisionStatement();

                           if (decision == iAccessNegotiation.grant) {
                               samlADS.setDecision("Permit");
                           } else {
                               samlADS.setDecision("Deny");
                           }

                           samlADS.setResource(ServiceRequest);
                           SAMLAction samlAc = new SAMLAction();
                           samlAc.setData(ServiceAction);
                           Vector v = new Vector();
                           v.addElement(samlAc);
                           samlADS.setActions(v);

                           SAMLSubject samlSubj = new SAMLSubject();
                           SAMLNameIdentifier samlNId = new SAMLNameIdentifier();
                           samlNId.setName(Identity);
                           // The subject identifier is labelled with the SAML 1.1 X.509
                           // subject-name format, whatever form Identity takes.
                           samlNId.setFormat("urn:oasis:names:tc:SAML:1.1:nameid-format:X509SubjectName");
                           samlSubj.setNameIdentifier(samlNId);
                           samlADS.setSubject(samlSubj);

                           SAMLAssertion samlAs = new SAMLAssertion();
                           // sessionID becomes the assertion ID.
                           samlAs.setId(sessionID);
                           samlAs.setIssuer("IACCESS_AUTHORIZATION_SERVICE");

                           // The assertion is valid from now for accessDecisionTimeValidity
                           // milliseconds; e.g. 60000 gives a one-minute window.
                           long ct = System.currentTimeMillis();
                           samlAs.setNotBefore(new Date(ct));
                           samlAs.setNotOnOrAfter(new Date(ct + accessDecisionTimeValidity));

                           Vector vv = new Vector();
                           vv.addElement(samlADS);
                           samlAs.setStatements(vv);

                           //sign saml
                           if (SSLPrivateKey != null)
                               samlAs.sign("http://www.w3.org/2000/09/xmldsig#rsa-sha1", SSLPrivateKey, null);
                           else {
                               System.err.println("IACCESS: ERROR: No SSL Private Key found to sign a SAML Assertion.");
                               return null;
                           }

                           // The signed assertion's XML text is turned into bytes with the
                           // platform charset and then MIME Base64 encoded, which wraps the output
                           // into lines.
                           return Base64.getMimeEncoder().encodeToString(samlAs.toString().getBytes());
                       }
                       catch (Exception e) {
                              System.err.println("IACCESS: EXCEPTION: CertificateManager.accessDecisionToSAML: " + e.toString());
                              return null;
                       }
    }

}
