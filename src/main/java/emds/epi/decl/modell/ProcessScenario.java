package emds.epi.decl.modell;

import emds.epi.decl.modell.process.ProcessModell;

import java.util.List;

/**
 * A deployed process scenario.
 */
public interface ProcessScenario extends ProcessScenarioReader {

    String getUnqiueID();

    List<ProcessModell> getProcessModells();

    /**
     * @return whether the scenario holds an element of that type with the reference's alias
     */
    boolean hasAlias(NamedReference<?> reference, Class<?> type);
}
