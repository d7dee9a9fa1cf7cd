/*
 * Serves process models to the engine and accepts external events without running any instance.
 * getProcessModell asks the registered PersistenceService for the scenario whose id is the QName's
 * namespace, then scans that scenario's models for one whose name equals the local part.
 * processExternalEvent only logs the event's sender and payload.
 */
package emds.epi.impl.processengine;

import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.process.ProcessModell;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.PersistenceService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.processengine.ProcessEngine;
import emds.epi.decl.server.processengine.dispatcher.FiredEvent;
import emds.epi.decl.server.queuing.ExternalEvent;

import java.util.Collections;
import java.util.Set;
import java.util.logging.Logger;

import javax.xml.namespace.QName;

/**
 * The process engine's view of the process models of the deployed scenarios, by qualified name
 * "{scenario id}name". Process instances are not run: an external event is logged (logger
 * emds.runtime.processengine) as taken.
 */
public class ProcessEngineImpl implements ProcessEngine {

    public void loadConfiguration(ConfigurationElement configurationElement) throws Exception {
    }

    public void releaseService() {
    }

    public ProcessModell getProcessModell(QName name) {
        // The PersistenceService is fetched from the registry on each lookup rather than kept in a
        // field.
        ProcessScenario scenario = ServiceRegistry.getServiceInstance("PersistenceService", PersistenceService.class)
                .getProcessScenario(name.getNamespaceURI());
        // A missing scenario and a scenario without a matching model both end in null; with
        // duplicate names the first model in the scenario's list is returned.
        if (scenario != null) {
            for (ProcessModell model : scenario.getProcessModells()) {
                if (model.getName().equals(name.getLocalPart())) {
                    return model;
                }
            }
        }
        return null;
    }

    public Set<String> getWorkitemsForAdapterOperstions() {
        // Only the single ExternalEvent.RECIPIENT work item is reported, in an immutable set.
        return Collections.singleton(ExternalEvent.RECIPIENT);
    }

    public void processExternalEvent(FiredEvent event) {
        Logger.getLogger("emds.runtime.processengine").info("Event of " + event.getSender() + " taken: " + event.getPayload());
    }
}
