/*
 * Static, mutable settings read by CertificateManager: keystore and certificate-directory paths,
 * passwords and flags, all empty or false until assigned; DEFAULT_PASSWORD serves both keystores.
 */
package org.brivebex.CredentialManager;

public class CredentialsConfig {

     public static String SOAKeys = "";
     public static String SOAKeysPassword = "";
     public static String CertificateDB = "";
     public static String CertificateThirdPartyDB = "";
     public static String ProfilesDB = "";

     public static boolean needClientAuth = false;
     public static String principalName = "";
     public static String DEFAULT_PASSWORD = "";
     public static String DEFAULT_KEYS = "";
     public static String DEFAULT_TRUSTSTORE = "";
}
