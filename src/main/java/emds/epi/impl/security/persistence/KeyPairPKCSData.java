/*
 * Plain bean for a credential's stored key store; setters only assign and getters return fields as
 * held, with no checks on the bytes or the passwords.
 */
package emds.epi.impl.security.persistence;

/**
 * Stored PKCS#12 key store of a credential with its encrypted passwords.
 */
public class KeyPairPKCSData {

    private String identifier;
    private String scenario;
    /**
     * Raw key store bytes kept by reference: the array given to setPkcsdata is the one getPkcsdata
     * returns, so writes to it alter this record.
     */
    private byte[] pkcsdata;
    private String keyPassword;
    private String storePassword;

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

    public byte[] getPkcsdata() {
        return pkcsdata;
    }

    public void setPkcsdata(byte[] pkcsdata) {
        this.pkcsdata = pkcsdata;
    }

    public String getKeyPassword() {
        return keyPassword;
    }

    public void setKeyPassword(String keyPassword) {
        this.keyPassword = keyPassword;
    }

    public String getStorePassword() {
        return storePassword;
    }

    public void setStorePassword(String storePassword) {
        this.storePassword = storePassword;
    }
}
