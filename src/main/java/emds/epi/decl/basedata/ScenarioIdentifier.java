/*
 * Wraps a scenario id in a serializable value; the id is fixed at construction and not checked, so
 * it may be null.
 */
package emds.epi.decl.basedata;

import java.io.Serializable;

/**
 * Identifies a deployed scenario by its id.
 */
public class ScenarioIdentifier implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String scenario;

    public ScenarioIdentifier(String scenario) {
        this.scenario = scenario;
    }

    public String getScenario() {
        return scenario;
    }
}
