/*
 * Holds a PKCS#12 key store as raw bytes, with one password string for the key and one for the
 * store, as a credential's authentication method reported under the PKCS12_KEYPAIR name.
 */
package emds.epi.decl.modell.security;

/**
 * A PKCS#12 key store of the credential with its key and store passwords, both encrypted as
 * TwoWayPassword stores them.
 */
public class PKCS12Authentication extends Authentication {

    private static final long serialVersionUID = 1L;

    /**
     * The setter and getter pass this array through without copying, so later changes by a caller
     * show up here.
     */
    private byte[] certificateData;
    private String passwordKey;
    private String passwordStore;

    @Override
    public String getAuthType() {
        return AuthenticationType.PKCS12_KEYPAIR.getName();
    }

    public byte[] getCertificateData() {
        return certificateData;
    }

    public void setCertificateData(byte[] certificateData) {
        this.certificateData = certificateData;
    }

    public String getPasswordKey() {
        return passwordKey;
    }

    public void setPasswordKey(String passwordKey) {
        this.passwordKey = passwordKey;
    }

    public String getPasswordStore() {
        return passwordStore;
    }

    public void setPasswordStore(String passwordStore) {
        this.passwordStore = passwordStore;
    }
}
