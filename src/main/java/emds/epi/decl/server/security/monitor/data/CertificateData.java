/*
 * Serializable holder for a certificate's raw bytes and its descriptive fields (algorithm, issuer,
 * subject and validity bounds), all kept as plain strings apart from the byte array.
 */
package emds.epi.decl.server.security.monitor.data;

import java.io.Serializable;

public class CertificateData implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The getter and setter hand out and keep the array itself, so a caller's later changes to it
     * show up in this object.
     */
    private byte[] certData;
    private String algorithm;
    private String issuer;
    private String subject;
    /**
     * The validity bounds are strings, not dates, and nothing here fixes their format, so parse
     * them with care.
     */
    private String validFrom;
    private String validTo;

    public byte[] getCertData() {
        return certData;
    }

    public void setCertData(byte[] certData) {
        this.certData = certData;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public void setAlgorithm(String algorithm) {
        this.algorithm = algorithm;
    }

    public String getIssuer() {
        return issuer;
    }

    public void setIssuer(String issuer) {
        this.issuer = issuer;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getValidFrom() {
        return validFrom;
    }

    public void setValidFrom(String validFrom) {
        this.validFrom = validFrom;
    }

    public String getValidTo() {
        return validTo;
    }

    public void setValidTo(String validTo) {
        this.validTo = validTo;
    }
}
