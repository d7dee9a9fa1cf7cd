/*
 * Plain bean holding a credential's login state; setters assign without checks, so any int is
 * accepted for the counter and the state, and both start at 0 when never set.
 */
package emds.epi.impl.security.persistence;

import java.util.Date;

/**
 * Stored login state of a credential, keyed by the credential's unique name.
 */
public class HibUserState {

    private String identifier;
    /**
     * Null until set; the getter returns the stored Date object itself, so changing that object
     * changes this record.
     */
    private Date lastLogin;
    private int logonTries;
    private int state;

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public Date getLastLogin() {
        return lastLogin;
    }

    public void setLastLogin(Date lastLogin) {
        this.lastLogin = lastLogin;
    }

    public int getLogonTries() {
        return logonTries;
    }

    public void setLogonTries(int logonTries) {
        this.logonTries = logonTries;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }
}
