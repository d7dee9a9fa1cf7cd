/*
 * Gives roles, groups and credentials their shared identity: a fixed scenario id, a numeric id and
 * an alias, plus a free name and description. Both reference kinds are built anew on each call
 * from the current values, and getType is the runtime class's simple name, such as "Role" or
 * "SecGroup".
 */
package emds.epi.decl.modell.security;

import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ScenarioElement;

import java.io.Serializable;

/**
 * Common part of roles, groups and credentials: scenario, alias, name and description.
 */
public abstract class SecurityElement<T extends ScenarioElement> implements ScenarioElement, Serializable {

    private static final long serialVersionUID = 1L;

    private final String scenarioID;
    /**
     * Package-private and not final, so Credential in this package can reassign id and alias.
     */
    long id;
    String alias;
    private String name;
    private String description;

    protected SecurityElement(String scenarioID, long id, String alias) {
        this.scenarioID = scenarioID;
        this.id = id;
        this.alias = alias;
    }

    public String getProcessScenarioID() {
        return scenarioID;
    }

    public String getType() {
        return getClass().getSimpleName();
    }

    public long getID() {
        return id;
    }

    public Reference<T> getReference() {
        return new Reference<T>(scenarioID, getType(), id, alias);
    }

    public String getAlternateID() {
        return alias;
    }

    public NamedReference<T> getNamedReference() {
        // The named form carries only the scenario and alias, leaving out the type and numeric id.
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
