package emds.epi.impl.baseservice;

import emds.epi.decl.basedata.ScenarioIdentifier;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.ManagedServiceBase;
import emds.epi.decl.server.baseservices.ScenarioInfoService;
import emds.epi.decl.server.baseservices.data.MonitorScenarioInfo;
import emds.epi.impl.serverstate.DeploymentManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the facts of the scenarios as the deployment hands them to the services: added on deploy
 * and redeploy, removed on undeploy. Until a scenario is deployed it knows none.
 */
public class ScenarioInfoServiceImpl extends ManagedServiceBase implements ScenarioInfoService {

    private final Map<String, MonitorScenarioInfo> scenarios = new ConcurrentHashMap<String, MonitorScenarioInfo>();

    public void loadConfiguration(ConfigurationElement configurationElement) throws Exception {
    }

    public void releaseService() {
        scenarios.clear();
    }

    public MonitorScenarioInfo getScenarioInfo(ScenarioIdentifier scenario) {
        return scenarios.get(scenario.getScenario());
    }

    @Override
    public void onDeploy(ProcessScenario scenario, DeploymentManager deploymentManager) {
        scenarios.put(scenario.getUnqiueID(), new MonitorScenarioInfo(
                BaseNodeData.createScenarioIdentifier(scenario.getUnqiueID()), scenario.getName()));
    }

    @Override
    public void onReDeploy(ProcessScenario scenario, DeploymentManager deploymentManager) {
        onDeploy(scenario, deploymentManager);
    }

    @Override
    public void onUnDeploy(String scenarioId, DeploymentManager deploymentManager) {
        scenarios.remove(scenarioId);
    }
}
