/*
 * Runs per-element deployment hooks for the elements of the handled types in each scenario. Every
 * scenario-level hook builds an ordered map from reference to loaded element. For each element it
 * writes an INFO entry to the DeploymentManager and calls the matching per-element hook, which
 * does nothing unless a subclass overrides it. The maps are kept per scenario id so that
 * onReDeploy can compare the stored version against the new one. Hooks that get only an id load
 * the scenario through the PersistenceService and replace the kept map with it.
 */
package emds.epi.decl.server.baseservices;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.impl.serverstate.DeploymentManager;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A managed service that works on the elements of some types of each scenario: the scenario-wide
 * deployment hooks call the per-element hooks for each element of these types of the stored
 * scenario, in the scenario's order. The service keeps the elements it last saw of each scenario,
 * so that a redeployment can tell new, changed and dropped elements apart.
 */
public abstract class StatefulServiceImpl extends ManagedServiceBase {

    /**
     * The array's order sets the order of all hooks: elements are grouped by type in this order,
     * and within a type they follow the scenario's order.
     */
    private final Class<? extends ScenarioElement>[] handledTypes;

    /**
     * Keyed by scenario id, this holds the map from the last deploy, redeploy or id-based hook. An
     * entry is only ever replaced whole or removed; an inner map is not changed after it is
     * stored.
     */
    private final Map<String, Map<Reference<?>, ScenarioElement>> deployed =
            new ConcurrentHashMap<String, Map<Reference<?>, ScenarioElement>>();

    protected StatefulServiceImpl(Class<? extends ScenarioElement>[] handledTypes) {
        this.handledTypes = handledTypes;
    }

    /**
     * @return the name the service is registered under
     */
    public abstract String getName();

    private Map<Reference<?>, ScenarioElement> elementsOf(ProcessScenario scenario) {
        // LinkedHashMap keeps insertion order. For example, with types [A, B], where A has r1 and
        // r2 and B has r3, the hooks see r1, r2, r3. A reference listed under two types keeps its
        // first position and gets the element loaded last.
        Map<Reference<?>, ScenarioElement> elements = new LinkedHashMap<Reference<?>, ScenarioElement>();
        for (Class<? extends ScenarioElement> type : handledTypes) {
            for (Reference<?> reference : scenario.getElements(type)) {
                // Every element is loaded at once, even for hooks that use only the reference.
                elements.put(reference, scenario.load(reference));
            }
        }
        return elements;
    }

    /**
     * @return the elements of the stored scenario, which are kept as the deployed ones
     */
    private Map<Reference<?>, ScenarioElement> elementsOf(String scenarioId) {
        // The scenario is looked up by id in the registry entry "PersistenceService", so the
        // id-based hooks work on the stored version, not on one passed in.
        Map<Reference<?>, ScenarioElement> elements = elementsOf(ServiceRegistry
                .getServiceInstance("PersistenceService", PersistenceService.class).getProcessScenario(scenarioId));
        // Even unInstall, activateScenario and deActivateScenario replace the kept map, so the
        // next onReDeploy compares against this state.
        deployed.put(scenarioId, elements);
        return elements;
    }

    private void report(DeploymentManager deploymentManager, String hook, Reference<?> reference) {
        // The entry text is the hook name, a space and the reference's string form, for example
        // "onActivate " followed by the reference.
        deploymentManager.addEntry(DeploymentManager.INFO, getName(), hook + " " + reference);
    }

    @Override
    public void install(String scenarioId, DeploymentManager deploymentManager) throws EpiBaseException {
        // install is the only id-based hook that hands the per-element hook the loaded element
        // rather than its reference.
        Map<Reference<?>, ScenarioElement> elements = elementsOf(scenarioId);
        for (Map.Entry<Reference<?>, ScenarioElement> element : elements.entrySet()) {
            report(deploymentManager, "onInstall", element.getKey());
            onInstall(element.getValue(), deploymentManager);
        }
    }

    @Override
    public void unInstall(String scenarioId, DeploymentManager deploymentManager) throws EpiBaseException {
        for (Reference<?> reference : elementsOf(scenarioId).keySet()) {
            report(deploymentManager, "onUnInstall", reference);
            onUnInstall(reference, deploymentManager);
        }
    }

    @Override
    public void activateScenario(String scenarioId, DeploymentManager deploymentManager) throws EpiBaseException {
        for (Reference<?> reference : elementsOf(scenarioId).keySet()) {
            report(deploymentManager, "onActivate", reference);
            onActivate(reference, deploymentManager);
        }
    }

    @Override
    public void deActivateScenario(String scenarioId, DeploymentManager deploymentManager) throws EpiBaseException {
        for (Reference<?> reference : elementsOf(scenarioId).keySet()) {
            report(deploymentManager, "onDeActivate", reference);
            onDeActivate(reference, deploymentManager);
        }
    }

    @Override
    public void onDeploy(ProcessScenario scenario, DeploymentManager deploymentManager) throws EpiBaseException {
        Map<Reference<?>, ScenarioElement> elements = elementsOf(scenario);
        // The map is stored before any hook runs. If a hook throws, the loop stops, later elements
        // get no call, and the scenario still counts as deployed with all of its elements.
        deployed.put(scenario.getUnqiueID(), elements);
        for (Reference<?> reference : elements.keySet()) {
            report(deploymentManager, "onDeployScenarioElement", reference);
            onDeployScenarioElement(reference, deploymentManager);
        }
    }

    /**
     * Calls onReDeployScenarioElement for each element kept of the former version, with both
     * versions, onDeployScenarioElement for each new one and onUnDeployScenarioElement for each
     * one dropped.
     */
    @Override
    public void onReDeploy(ProcessScenario scenario, DeploymentManager deploymentManager) throws EpiBaseException {
        Map<Reference<?>, ScenarioElement> elements = elementsOf(scenario);
        // This is a copy, so removing matched entries leaves the stored map unchanged. It stays
        // empty when nothing is kept for the id, and then every element counts as new.
        Map<Reference<?>, ScenarioElement> former = new LinkedHashMap<Reference<?>, ScenarioElement>();
        if (deployed.containsKey(scenario.getUnqiueID())) {
            former.putAll(deployed.get(scenario.getUnqiueID()));
        }
        // The new map replaces the old one before the hooks run, so a failing hook does not bring
        // back the former state.
        deployed.put(scenario.getUnqiueID(), elements);
        for (Map.Entry<Reference<?>, ScenarioElement> element : elements.entrySet()) {
            // Each reference found here is taken out of former, so after the loop former holds
            // only dropped elements. Example: former {r1, r2}, new {r2, r3} gives redeploy for r2
            // with both versions, deploy for r3, then undeploy for r1.
            ScenarioElement previous = former.remove(element.getKey());
            if (previous == null) {
                report(deploymentManager, "onDeployScenarioElement", element.getKey());
                onDeployScenarioElement(element.getKey(), deploymentManager);
            } else {
                report(deploymentManager, "onReDeployScenarioElement", element.getKey());
                onReDeployScenarioElement(element.getValue(), deploymentManager, previous);
            }
        }
        // Dropped elements are undeployed only after all new and kept ones have been handled.
        for (Reference<?> reference : former.keySet()) {
            report(deploymentManager, "onUnDeployScenarioElement", reference);
            onUnDeployScenarioElement(reference, deploymentManager);
        }
    }

    @Override
    public void onUnDeploy(String scenarioId, DeploymentManager deploymentManager) throws EpiBaseException {
        // The elements come from the stored scenario, and storing them here is undone at once by
        // the removal below.
        for (Reference<?> reference : elementsOf(scenarioId).keySet()) {
            report(deploymentManager, "onUnDeployScenarioElement", reference);
            onUnDeployScenarioElement(reference, deploymentManager);
        }
        // Once the entry is gone, a later onReDeploy for this id treats every element as new.
        deployed.remove(scenarioId);
    }

    /**
     * The per-element hooks are empty defaults; a subclass overrides those it needs. An exception
     * thrown from one of them ends the calling loop.
     */
    public void onInstall(ScenarioElement element, DeploymentManager deploymentManager) throws EpiBaseException {
    }

    public void onUnInstall(Reference<? extends ScenarioElement> reference, DeploymentManager deploymentManager)
            throws EpiBaseException {
    }

    public void onActivate(Reference<? extends ScenarioElement> reference, DeploymentManager deploymentManager)
            throws EpiBaseException {
    }

    public void onDeActivate(Reference<? extends ScenarioElement> reference, DeploymentManager deploymentManager)
            throws EpiBaseException {
    }

    /**
     * Stops the element when the server stops; the service calls it itself from shutdown.
     */
    public void onShutdown(Reference<? extends ScenarioElement> reference, DeploymentManager deploymentManager)
            throws EpiBaseException {
    }

    public void onDeployScenarioElement(Reference<? extends ScenarioElement> reference,
            DeploymentManager deploymentManager) throws EpiBaseException {
    }

    public void onUnDeployScenarioElement(Reference<? extends ScenarioElement> reference,
            DeploymentManager deploymentManager) throws EpiBaseException {
    }

    public void onReDeployScenarioElement(ScenarioElement newVersion, DeploymentManager deploymentManager,
            ScenarioElement previousVersion) throws EpiBaseException {
    }
}
