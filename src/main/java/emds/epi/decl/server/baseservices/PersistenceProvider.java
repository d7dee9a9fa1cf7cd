package emds.epi.decl.server.baseservices;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ScenarioElement;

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
     * @return the element, null when no deployed scenario has it
     */
    T loadElementByID(Reference<? extends ScenarioElement> reference) throws EpiBaseException;

    /**
     * @return the element as last stored, also while its scenario is deployed or undeployed
     */
    default T loadLastElementByID(Reference<? extends ScenarioElement> reference) throws EpiBaseException {
        return loadElementByID(reference);
    }
}
