/*
 * Serializable monitor-side record of a user's login status in one scenario: user ID, scenario,
 * last login time, number of logon tries and a numeric state code. SecurityMonitor.getUserStates
 * returns a list of these, and resetUserState takes a user ID string rather than a UserState.
 */
package emds.epi.decl.server.security.monitor.data;

import emds.epi.decl.basedata.ScenarioIdentifier;

import java.io.Serializable;
import java.util.Date;

public class UserState implements Serializable {

    private static final long serialVersionUID = 1L;

    private String userID;
    private ScenarioIdentifier scenarioID;
    /**
     * Date is mutable, and it is stored and returned by reference.
     */
    private Date lastLogin;
    private int logonTries;
    /**
     * Both ints are primitives, so an unset state and an unset logonTries each read as 0.
     */
    private int state;

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public ScenarioIdentifier getScenarioID() {
        return scenarioID;
    }

    public void setScenarioID(ScenarioIdentifier scenarioID) {
        this.scenarioID = scenarioID;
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
