/*
 * Plain bean for a credential's password login; each setter only assigns and each getter returns
 * the field as held, with no validation.
 */
package emds.epi.impl.security.persistence;

/**
 * Stored password login of a credential: login name and encrypted password.
 */
public class PasswordData {

    private String identifier;
    private String scenario;
    /**
     * Null until set; nothing here ties it to the identifier or checks that it is non-empty.
     */
    private String userName;
    private String password;
    /**
     * False when never set, as for any Java boolean field.
     */
    private boolean useLDAP;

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

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public boolean isUseLDAP() {
        return useLDAP;
    }

    public void setUseLDAP(boolean useLDAP) {
        this.useLDAP = useLDAP;
    }
}
