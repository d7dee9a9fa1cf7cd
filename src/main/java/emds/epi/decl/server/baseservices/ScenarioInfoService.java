package emds.epi.decl.server.baseservices;

import emds.epi.decl.basedata.ScenarioIdentifier;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.data.MonitorScenarioInfo;

/**
 * Facts of the deployed scenarios.
 */
public interface ScenarioInfoService extends Service {

    /**
     * @return the scenario's facts, null when no such scenario is deployed
     */
    MonitorScenarioInfo getScenarioInfo(ScenarioIdentifier scenario) throws EpiBaseException;
}
