/*
 * Serializable holder for a PKCS#12 key store: its raw bytes plus two password strings, one for
 * the store and one for the key.
 */
package emds.epi.decl.server.security.monitor.data;

import java.io.Serializable;

public class PKCS12Data implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The array is kept and returned by reference, not copied.
     */
    private byte[] certData;
    private String passwordKey;
    private String passwordStore;

    public byte[] getCertData() {
        return certData;
    }

    public void setCertData(byte[] certData) {
        this.certData = certData;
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
