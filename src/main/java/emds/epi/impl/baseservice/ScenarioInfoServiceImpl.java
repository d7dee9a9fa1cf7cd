/*
 * Answers scenario questions by looking up the deployed scenario's reader in the
 * PersistenceService on each call. Loading and releasing do nothing, so no state is held between
 * calls.
 */
package emds.epi.impl.baseservice;

import emds.epi.decl.basedata.ScenarioIdentifier;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.PersistenceService;
import emds.epi.decl.server.baseservices.ScenarioInfoService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.baseservices.data.MonitorScenarioInfo;

/**
 * The facts of the deployed scenarios, as the PersistenceService stores them.
 */
public class ScenarioInfoServiceImpl implements ScenarioInfoService {

    public void loadConfiguration(ConfigurationElement configurationElement) throws Exception {
    }

    public void releaseService() {
    }

    public MonitorScenarioInfo getScenarioInfo(ScenarioIdentifier scenario) {
        // A scenario with no reader gives null instead of an info object; otherwise the info
        // carries the identifier passed in and the reader's name.
        ProcessScenarioReader deployed = ServiceRegistry.getServiceInstance("PersistenceService", PersistenceService.class)
                .getProcessScenarioReader(scenario.getScenario());
        return deployed == null ? null : new MonitorScenarioInfo(scenario, deployed.getName());
    }
}
