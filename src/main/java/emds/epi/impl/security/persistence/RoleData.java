/*
 * Plain bean for one stored role with three string fields; setters only assign and getters return
 * them as held, so each stays null until set and nothing rejects empty values.
 */
package emds.epi.impl.security.persistence;

/**
 * Stored role, keyed by its unique name.
 */
public class RoleData {

    private String identifier;
    private String scenario;
    private String description;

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
}
