package emds.epi.decl.basedata;

import java.io.Serializable;

/**
 * Names a scenario for the monitors.
 */
public class ScenarioIdentifier implements Serializable {

    private static final long serialVersionUID = 1L;

    private String scenario;

    public ScenarioIdentifier(String scenario) {
        this.scenario = scenario;
    }

    public String getScenario() {
        return scenario;
    }
}
