package emds.epi.decl.modell.security;

import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.ScenarioElement;

import java.io.Serializable;

/**
 * Common part of roles, groups and credentials: scenario, alias, name and description.
 */
public abstract class SecurityElement<T> implements ScenarioElement, Serializable {

    private static final long serialVersionUID = 1L;

    private final String scenarioID;
    String alias;
    private String name;
    private String description;

    protected SecurityElement(String scenarioID, String alias) {
        this.scenarioID = scenarioID;
        this.alias = alias;
    }

    public String getProcessScenarioID() {
        return scenarioID;
    }

    public String getAlternateID() {
        return alias;
    }

    public NamedReference<T> getNamedReference() {
        return new NamedReference<T>(scenarioID, alias);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
