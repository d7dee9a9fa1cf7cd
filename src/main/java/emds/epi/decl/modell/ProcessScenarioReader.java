package emds.epi.decl.modell;

import emds.epi.decl.exceptions.EpiBaseException;

import java.util.List;

/**
 * Read access to the elements of a deployed scenario.
 */
public interface ProcessScenarioReader {

    String getName();

    /**
     * @return the element, null when the scenario has none under the reference
     */
    <T extends ScenarioElement> T load(Reference<T> reference);

    /**
     * @return the references of the scenario's elements of the type, in the order of the archive
     */
    <T extends ScenarioElement> List<Reference<T>> getElements(Class<T> type);

    /**
     * Drops the element as held in memory, so that the next load reads its stored state anew.
     */
    void invalidate(Reference<?> reference) throws EpiBaseException;
}
