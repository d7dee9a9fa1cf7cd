/*
 * Plain bean for a credential's stored SSH key; setters only assign and getters return fields as
 * held, without checks.
 */
package emds.epi.impl.security.persistence;

/**
 * Stored SSH private key file of a credential with its encrypted passphrase.
 */
public class SSHCertificateData {

    private String identifier;
    private String scenario;
    /**
     * Key file bytes kept by reference: setCertificate stores the caller's array and
     * getCertificate returns that same array, so later writes to it alter this record.
     */
    private byte[] certificate;
    private String password;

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

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
