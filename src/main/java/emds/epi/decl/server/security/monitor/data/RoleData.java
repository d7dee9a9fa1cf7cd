/*
 * Serializable monitor-side role holding an identifier, a scenario and a description.
 * SecurityMonitor.getRoles returns a list of these, and that interface offers no method that takes
 * a RoleData back.
 */
package emds.epi.decl.server.security.monitor.data;

import emds.epi.decl.basedata.ScenarioIdentifier;

import java.io.Serializable;

public class RoleData implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Plain strings throughout, so nothing here checks that the scenario or identifier exists.
     */
    private String identifier;
    private ScenarioIdentifier scenario;
    private String description;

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
}
