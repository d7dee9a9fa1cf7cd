/*
 * Plain bean for one stored group: each setter only assigns and each getter returns the field as
 * held, with no validation or defaults.
 */
package emds.epi.impl.security.persistence;

import java.util.List;

/**
 * Stored group, keyed by its unique name; roles are aliases.
 */
public class GroupData {

    private String identifier;
    private String scenario;
    private String description;
    /**
     * Kept by reference: the list passed to setRoles is the one getRoles returns, so later changes
     * to it are visible here.
     */
    private List<String> roles;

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
