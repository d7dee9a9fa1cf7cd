/*
 * Serializable result of SecurityMonitor.loginUser, carrying the user ID, user name, scenario ID
 * and the set of role names.
 */
package emds.epi.decl.server.security.monitor.data;

import java.io.Serializable;
import java.util.Set;

public class MonitorUser implements Serializable {

    private static final long serialVersionUID = 1L;

    private String userID;
    private String userName;
    private String scenarioID;
    /**
     * Being a Set, it holds each role name at most once. It is null until set and is stored
     * without copying.
     */
    private Set<String> roles;

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getScenarioID() {
        return scenarioID;
    }

    public void setScenarioID(String scenarioID) {
        this.scenarioID = scenarioID;
    }

    public Set<String> getRoles() {
        return roles;
    }

    public void setRoles(Set<String> roles) {
        this.roles = roles;
    }
}
