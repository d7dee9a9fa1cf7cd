package emds.epi.decl.server.baseservices;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.modell.ScenarioInfo;

import java.util.Collection;

/**
 * The store of the deployed scenarios and their elements.
 */
public interface PersistenceService extends Service {

    <T extends ScenarioElement> PersistenceProvider<T> getPersistenceProvider(Class<T> type);

    /**
     * @return the deployed scenario, null when none has the id
     */
    ProcessScenario getProcessScenario(String scenarioId);

    /**
     * @return a reader of the deployed scenario, null when none has the id
     */
    ProcessScenarioReader getProcessScenarioReader(String scenarioId);

    Collection<ScenarioInfo> getScenarios();

    /**
     * Reads the scenario from its archive and stores it, in place of a stored one of the same id,
     * in the runtime context's transaction.
     *
     * @return the stored scenario
     */
    ProcessScenario storeScenario(String fileName, byte[] archive) throws EpiBaseException;

    /**
     * Removes the scenario in the runtime context's transaction.
     */
    void removeScenario(String scenarioId) throws EpiBaseException;

    /**
     * @return the stored archive of the scenario, null when none has the id
     */
    byte[] loadScenarioArchive(String scenarioId) throws EpiBaseException;
}
