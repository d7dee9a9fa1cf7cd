/*
 * Serializable transfer object for one authentication entry of a user in a scenario, as exchanged
 * through the monitor service. The authenticationType string sits beside four optional detail
 * holders: password, certificate, PKCS#12 store and SSH key. Nothing in this class ties the type
 * to which holder is filled, so readers must check each holder for null.
 */
package emds.epi.decl.server.security.monitor.data;

import emds.epi.decl.basedata.ScenarioIdentifier;

import java.io.Serializable;

public class AuthenticationData implements Serializable {

    /**
     * Fixed serial version; changing it makes previously serialized instances fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    private String authenticationType;
    private ScenarioIdentifier scenario;
    private String userIdentifier;
    /**
     * The four detail holders start as null, and each setter keeps the reference it is given
     * without copying it.
     */
    private PasswordData passwordData;
    private CertificateData certificateData;
    private PKCS12Data pkcs12Data;
    private SSHCertificateData sshCertificateData;

    public String getAuthenticationType() {
        return authenticationType;
    }

    public void setAuthenticationType(String authenticationType) {
        this.authenticationType = authenticationType;
    }

    public ScenarioIdentifier getScenario() {
        return scenario;
    }

    public void setScenario(ScenarioIdentifier scenario) {
        this.scenario = scenario;
    }

    public String getUserIdentifier() {
        return userIdentifier;
    }

    public void setUserIdentifier(String userIdentifier) {
        this.userIdentifier = userIdentifier;
    }

    public PasswordData getPasswordData() {
        return passwordData;
    }

    public void setPasswordData(PasswordData passwordData) {
        this.passwordData = passwordData;
    }

    public CertificateData getCertificateData() {
        return certificateData;
    }

    public void setCertificateData(CertificateData certificateData) {
        this.certificateData = certificateData;
    }

    public PKCS12Data getPkcs12Data() {
        return pkcs12Data;
    }

    public void setPkcs12Data(PKCS12Data pkcs12Data) {
        this.pkcs12Data = pkcs12Data;
    }

    public SSHCertificateData getSshCertificateData() {
        return sshCertificateData;
    }

    public void setSshCertificateData(SSHCertificateData sshCertificateData) {
        this.sshCertificateData = sshCertificateData;
    }
}
