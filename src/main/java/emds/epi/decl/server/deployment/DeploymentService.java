package emds.epi.decl.server.deployment;

import emds.epi.decl.basedata.ScenarioIdentifier;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.Service;
import emds.epi.decl.server.deployment.data.ScenarioImageData;
import emds.epi.decl.server.deployment.data.ScenarioInfoData;
import emds.epi.decl.server.state.ScenarioLifecycleState;

/**
 * Service "DeploymentService": deploys, redeploys and undeploys scenario archives and drives the
 * services' deployment hooks.
 */
public interface DeploymentService extends Service {

    /**
     * @return null when the scenario is not deployed
     */
    ScenarioInfoData getScenarioInfo(ScenarioIdentifier scenario) throws EpiBaseException;

    /**
     * @param versionTag the version whose archive is wanted, null for the deployed one
     * @return the archive, null when that version of the scenario is not deployed
     */
    ScenarioImageData getScenarioFile(ScenarioIdentifier scenario, String versionTag, boolean withDocumentation)
            throws EpiBaseException;

    ScenarioLifeCycleManager getScenarioLifeCycleManager();

    /**
     * @return the state of the deployed scenario on this node, null when it is not deployed
     */
    ScenarioLifecycleState getScenarioLifeCycle(String scenarioId);
}
