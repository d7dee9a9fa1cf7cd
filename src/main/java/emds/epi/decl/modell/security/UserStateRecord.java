/*
 * Records one credential's login attempts: which user, when it last tried, how many tries failed
 * since the last success, and whether it is open or locked. Every field is a plain value set by
 * callers; the scenario is read through the user reference rather than stored.
 */
package emds.epi.decl.modell.security;

import emds.epi.decl.modell.NamedReference;

import java.io.Serializable;
import java.util.Date;

/**
 * Login state of a credential: failed tries since the last success, last try, and state (0 open,
 * 1 locked).
 */
public class UserStateRecord implements Serializable {

    private static final long serialVersionUID = 1L;

    private NamedReference<Credential> user;
    private Date lastLogin;
    private int logonTries;
    private int state;

    public NamedReference<Credential> getUser() {
        return user;
    }

    public void setUser(NamedReference<Credential> user) {
        this.user = user;
    }

    public String getScenarioID() {
        // Throws NullPointerException until setUser has been called, since user starts null.
        return user.getScenarioID();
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
