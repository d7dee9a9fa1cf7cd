package emds.epi.impl.processengine;

import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.process.ProcessModell;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.ManagedServiceBase;
import emds.epi.decl.server.processengine.ProcessEngine;
import emds.epi.impl.serverstate.DeploymentManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.namespace.QName;

/**
 * The process engine's store of process models, by qualified name "{scenario id}name", as the
 * deployment hands the scenarios to the services. Until a scenario is deployed it knows none.
 */
public class ProcessEngineImpl extends ManagedServiceBase implements ProcessEngine {

    private final Map<QName, ProcessModell> models = new ConcurrentHashMap<QName, ProcessModell>();

    public void loadConfiguration(ConfigurationElement configurationElement) throws Exception {
    }

    public void releaseService() {
        models.clear();
    }

    public ProcessModell getProcessModell(QName name) {
        return models.get(name);
    }

    @Override
    public void onDeploy(ProcessScenario scenario, DeploymentManager deploymentManager) {
        for (ProcessModell model : scenario.getProcessModells()) {
            models.put(new QName(scenario.getUnqiueID(), model.getName()), model);
        }
    }

    @Override
    public void onReDeploy(ProcessScenario scenario, DeploymentManager deploymentManager) {
        onUnDeploy(scenario.getUnqiueID(), deploymentManager);
        onDeploy(scenario, deploymentManager);
    }

    @Override
    public void onUnDeploy(String scenarioId, DeploymentManager deploymentManager) {
        models.keySet().removeIf(name -> name.getNamespaceURI().equals(scenarioId));
    }
}
