package emds.epi.impl.processengine;

import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.process.ProcessModell;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.PersistenceService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.processengine.ProcessEngine;

import javax.xml.namespace.QName;

/**
 * The process engine's view of the process models of the deployed scenarios, by qualified name
 * "{scenario id}name".
 */
public class ProcessEngineImpl implements ProcessEngine {

    public void loadConfiguration(ConfigurationElement configurationElement) throws Exception {
    }

    public void releaseService() {
    }

    public ProcessModell getProcessModell(QName name) {
        ProcessScenario scenario = ServiceRegistry.getServiceInstance("PersistenceService", PersistenceService.class)
                .getProcessScenario(name.getNamespaceURI());
        if (scenario != null) {
            for (ProcessModell model : scenario.getProcessModells()) {
                if (model.getName().equals(name.getLocalPart())) {
                    return model;
                }
            }
        }
        return null;
    }
}
