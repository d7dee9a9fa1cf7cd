package emds.epi.decl.server.baseservices;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.modell.ScenarioElementInfo;

import java.util.List;

/**
 * Reads the deployed elements of one type.
 */
public interface PersistenceProvider<T extends ScenarioElement> {

    /**
     * @return the scenario's elements of the type, null when the scenario is not deployed
     */
    List<T> loadScenarioElements(String scenarioId) throws EpiBaseException;

    /**
     * @return the names and references of the scenario's elements of the type, empty when the
     *         scenario is not deployed
     */
    List<ScenarioElementInfo<T>> listDeployedScenarioElementsWithInfo(String scenarioId) throws EpiBaseException;

    /**
     * @return the element, null when no deployed scenario has it
     */
    T loadElementByID(Reference<? extends ScenarioElement> reference) throws EpiBaseException;

    /**
     * Stores the changed element of the deployed scenario in the runtime context's transaction, in
     * place of its former state; it stays until the scenario is deployed anew or removed.
     *
     * @param hint unused, null
     */
    void storeScenarioElement(String scenarioId, T element, Object hint) throws EpiBaseException;

    /**
     * @return the references of the elements of the type of all deployed scenarios
     */
    List<Reference<T>> listDeployedElements() throws EpiBaseException;

    /**
     * @return the references of the scenario's elements of the type, null when it is not deployed
     */
    List<Reference<T>> listDeployedScenarioElements(String scenarioId) throws EpiBaseException;

    /**
     * @return the element as last stored, also while its scenario is deployed or undeployed
     */
    default T loadLastElementByID(Reference<? extends ScenarioElement> reference) throws EpiBaseException {
        return loadElementByID(reference);
    }
}
