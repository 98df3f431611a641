/*
 * Turns certificate names into compact "logical" identifiers. The constructors pull the CN value
 * out of a lowercased distinguished name, or the O value for an issuer that has no CN, and
 * makeLogical then rewrites separators to underscores and drops punctuation. One constructor reads
 * an attribute certificate's holder, issuer and first attribute value. The other reads an X.509
 * identity certificate's subject and issuer and sets attribute to null. The results live in three
 * plain string fields with getters and setters.
 */
package org.brivebex.CredentialManager;

import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.x509.X509V2AttributeCertificate;

public class CertificateLogical {

    /**
     * Logical subject name; the certificate constructors leave it null when the subject has no CN.
     */
    private String holder;
    private String issuer;
    /**
     * Logical attribute value, taken only from an attribute certificate; null for an X.509
     * identity certificate.
     */
    private String attribute;

    /**
     * Starts all three fields as empty strings rather than null.
     */
    public CertificateLogical () {
        holder = new String();
        issuer = new String();
        attribute = new String();
    }

    /**
     * Stores the values as given, without passing them through makeLogical.
     */
    public CertificateLogical (String holder, String issuer, String attribute) {
        this.holder = holder;
        this.issuer = issuer;
        this.attribute = attribute;
    }

    /**
     * Order matters: trimming comes first, then runs of whitespace, hyphens, backslashes, slashes
     * and at-signs become underscores, and last the listed punctuation is removed. Case is kept,
     * so the constructors lowercase beforehand. Example: " John-Doe.Jr@x " becomes "John_DoeJr_x".
     * A null argument throws NullPointerException.
     */
    public static String makeLogical(String cn) {
        cn = cn.trim().replaceAll("\\s+", "_");
        cn = cn.replaceAll("\\-", "_");
        cn = cn.replaceAll("\\\\", "_");
        cn = cn.replaceAll("/", "_");
        cn = cn.replaceAll("\\@", "_");
        cn = cn.replaceAll("\\.", "");
        cn = cn.replaceAll("\\,", "");
        cn = cn.replaceAll("\\?", "");
        cn = cn.replaceAll("\\!", "");
        cn = cn.replaceAll("\\\"", "");
        cn = cn.replaceAll("\\'", "");
        cn = cn.replaceAll("\\=", "");
        cn = cn.replaceAll("\\%", "");
        cn = cn.replaceAll("\\$", "");
        return cn;
    }

    public CertificateLogical (X509V2AttributeCertificate certificate) {
        try {

            // Reads the first value of the first attribute as a GeneralName and casts its name to
            // an IA5 string. A certificate without attributes, or with another name type, throws
            // here; the catch below handles it and all three fields stay null.
            DERIA5String attrString = (DERIA5String) (GeneralName.getInstance(certificate.getAttributes()[0].getValues()[0]).getName());

            holder = certificate.getHolder().getEntityNames()[0].getName().toLowerCase();
            // Keeps the text after the first "cn=". If another "=" follows, the CN ends at the
            // last comma before it. Example: "cn=alice smith,o=org,c=br" gives "alice
            // smith,o=org,c=br", then "alice smith,o", then "alice smith", which makeLogical turns
            // into "alice_smith".
            if (holder.indexOf("cn=")>-1) {
                holder = holder.substring(holder.indexOf("cn=") + 3);

                if (holder.indexOf("=") > -1) {
                    holder = holder.substring(0, holder.indexOf("="));
                    holder = holder.substring(0, holder.lastIndexOf(","));
                    holder = makeLogical(holder);
                } else {
                    holder = makeLogical(holder);
                }
            } else {
                // All fields are nulled before throwing, so a caller sees null values rather than
                // leftovers.
                holder = null;
                issuer = null;
                attribute = null;
                throw new Exception("Missing CN field of X500Holder.");
            }

            // Only the first issuer principal is read.
            issuer = certificate.getIssuer().getPrincipals()[0].getName().toLowerCase();
            if (issuer.indexOf("cn=")>-1) {
                issuer = issuer.substring(issuer.indexOf("cn=") + 3);
                if (issuer.indexOf("=") > -1) {
                    issuer = issuer.substring(0, issuer.indexOf("="));
                    issuer = issuer.substring(0, issuer.lastIndexOf(","));
                    issuer = makeLogical(issuer);
                } else {
                    issuer = makeLogical(issuer);
                }
            } else {
                // With no CN the issuer falls back to the organisation value, cut the same way;
                // e.g. "o=acme ca,c=br" gives "acme_ca".
                if (issuer.indexOf("o=")>-1) {
                    issuer = issuer.substring(issuer.indexOf("o=") + 2);
                    if (issuer.indexOf("=") > -1) {
                        issuer = issuer.substring(0, issuer.indexOf("="));
                        issuer = issuer.substring(0, issuer.lastIndexOf(","));
                        issuer = makeLogical(issuer);
                    } else {
                        issuer = makeLogical(issuer);
                    }
                }
                else {
                    holder = null;
                    issuer = null;
                    attribute = null;
                    throw new Exception("Missing CN and O fields of X500Issuer.");
                }
            }
            // Lowercased before normalising, like holder and issuer.
            attribute = makeLogical(attrString.getString().toLowerCase());

        } catch (Exception e) {
             // Failures are only logged. The object is still built and keeps whatever fields were
             // assigned before the exception, so a caller has to check for null fields.
             System.err.println("IACCESS: ERROR: CertificateLogical.CertificateLogical(X509V2AttrCert): " + e);
        }
    }

    /**
     * Same CN and O extraction as the attribute constructor, applied to the subject and issuer
     * X500Principal names after trimming and lowercasing.
     */
    public CertificateLogical (X509Certificate certificate) {
        try {

            holder = certificate.getSubjectX500Principal().getName().trim().toLowerCase();
            if (holder.indexOf("cn=") > -1) {
                holder = holder.substring(holder.indexOf("cn=") + 3);
                if (holder.indexOf("=") > -1) {
                    holder = holder.substring(0, holder.indexOf("="));
                    holder = holder.substring(0, holder.lastIndexOf(","));
                    holder = makeLogical(holder);
                } else {
                    holder = makeLogical(holder);
                }
            } else {
                holder = null;
                issuer = null;
                attribute = null;
                throw new Exception("Missing CN field of X500Holder.");
            }

            issuer = certificate.getIssuerX500Principal().getName().trim().toLowerCase();
            if (issuer.indexOf("cn=")>-1) {
                issuer = issuer.substring(issuer.indexOf("cn=") + 3);
                if (issuer.indexOf("=") > -1) {
                    issuer = issuer.substring(0, issuer.indexOf("="));
                    issuer = issuer.substring(0, issuer.lastIndexOf(","));
                    issuer = makeLogical(issuer);
                } else {
                    issuer = makeLogical(issuer);
                }
            } else {
                if (issuer.indexOf("o=")>-1) {
                    issuer = issuer.substring(issuer.indexOf("o=") + 2);
                    if (issuer.indexOf("=") > -1) {
                        issuer = issuer.substring(0, issuer.indexOf("="));
                        issuer = issuer.substring(0, issuer.lastIndexOf(","));
                        issuer = makeLogical(issuer);
                    } else {
                        issuer = makeLogical(issuer);
                    }
                }
                else {
                    holder = null;
                    issuer = null;
                    attribute = null;
                    throw new Exception("Missing CN and O fields of X500Issuer.");
                }
            }
            // Identity certificates carry no attribute, so CertificateManager keys them as
            // "holder,issuer" only.
            attribute = null;

        } catch (Exception e) {
             System.err.println("IACCESS: ERROR: CertificateLogical.CertificateLogical(X509Certificate): " + e);
        }
    }

    public String getHolder() {
        return holder;
    }

    public void setHolder(String holder) {
        this.holder = holder;
    }

    public String getIssuer() {
        return issuer;
    }

    public void setIssuer(String issuer) {
        this.issuer = issuer;
    }

    public String getAttribute() {
        return attribute;
    }

    public void setAttribute(String attribute) {
        this.attribute = attribute;
    }
}
