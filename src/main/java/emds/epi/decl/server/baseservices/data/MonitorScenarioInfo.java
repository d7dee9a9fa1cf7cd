/*
 * An immutable pair of scenario identifier and display name that the monitor shows for a deployed
 * scenario.
 */
package emds.epi.decl.server.baseservices.data;

import emds.epi.decl.basedata.ScenarioIdentifier;

import java.io.Serializable;

/**
 * What the monitor shows of a deployed scenario.
 */
public class MonitorScenarioInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Both fields are final and set only by the constructor.
     */
    private final ScenarioIdentifier scenarioID;
    private final String name;

    public MonitorScenarioInfo(ScenarioIdentifier scenarioID, String name) {
        this.scenarioID = scenarioID;
        this.name = name;
    }

    public ScenarioIdentifier getScenarioID() {
        return scenarioID;
    }

    public String getName() {
        return name;
    }
}
