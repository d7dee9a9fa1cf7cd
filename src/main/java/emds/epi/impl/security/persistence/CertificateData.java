/*
 * Mutable holder for a credential's stored certificate bytes with its identifier and scenario; the
 * setter keeps the array reference it is given and the getter returns it, so later changes to that
 * array show through.
 */
package emds.epi.impl.security.persistence;

/**
 * Stored client certificate (DER) of a credential.
 */
public class CertificateData {

    private String identifier;
    private String scenario;
    private byte[] certificate;

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getScenario() {
        return scenario;
    }

    public void setScenario(String scenario) {
        this.scenario = scenario;
    }

    public byte[] getCertificate() {
        return certificate;
    }

    public void setCertificate(byte[] certificate) {
        this.certificate = certificate;
    }
}
