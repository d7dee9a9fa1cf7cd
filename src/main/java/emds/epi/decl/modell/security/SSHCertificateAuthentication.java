package emds.epi.decl.modell.security;

/**
 * An SSH private key file of the credential with its passphrase, encrypted as TwoWayPassword
 * stores it.
 */
public class SSHCertificateAuthentication extends Authentication {

    private static final long serialVersionUID = 1L;

    private byte[] certificate;
    private String password;

    @Override
    public String getAuthType() {
        return AuthenticationType.SSH_CERTIFICATE.getName();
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
