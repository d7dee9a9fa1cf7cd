/*
 * Immutable, serializable pointer to an element by scenario id and alias; its equality, hash and
 * text form all come from the unique name, so it can serve as a map key.
 */
package emds.epi.decl.modell;

import java.io.Serializable;

/**
 * Points at an element by its scenario and alias; its unique name is "scenario:alias".
 */
public class NamedReference<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String scenarioID;
    private final String alias;

    public NamedReference(String scenarioID, String alias) {
        this.scenarioID = scenarioID;
        this.alias = alias;
    }

    public String getScenarioID() {
        return scenarioID;
    }

    public String getAlias() {
        return alias;
    }

    public String getUniqueName() {
        return scenarioID + ":" + alias;
    }

    @Override
    public boolean equals(Object other) {
        // Equality compares joined strings, so scenario "a:b" with alias "c" equals scenario "a"
        // with alias "b:c", since both give "a:b:c".
        return other instanceof NamedReference && getUniqueName().equals(((NamedReference<?>) other).getUniqueName());
    }

    @Override
    public int hashCode() {
        return getUniqueName().hashCode();
    }

    @Override
    public String toString() {
        return getUniqueName();
    }
}
