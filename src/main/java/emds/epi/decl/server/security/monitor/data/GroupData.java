/*
 * Serializable monitor-side group holding an identifier, a scenario, a description and the names
 * of its roles. SecurityMonitor.getGroups returns a list of these, and addGroup and updateGroup
 * take one.
 */
package emds.epi.decl.server.security.monitor.data;

import emds.epi.decl.basedata.ScenarioIdentifier;

import java.io.Serializable;
import java.util.List;

public class GroupData implements Serializable {

    private static final long serialVersionUID = 1L;

    private String identifier;
    private ScenarioIdentifier scenario;
    private String description;
    /**
     * Null until it is set; the list is kept and returned by reference.
     */
    private List<String> roles;

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public ScenarioIdentifier getScenario() {
        return scenario;
    }

    public void setScenario(ScenarioIdentifier scenario) {
        this.scenario = scenario;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<String> getRoles() {
        return roles;
    }

    public void setRoles(List<String> roles) {
        this.roles = roles;
    }
}
