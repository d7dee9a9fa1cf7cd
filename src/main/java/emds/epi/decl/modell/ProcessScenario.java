package emds.epi.decl.modell;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.process.ProcessModell;

import java.util.List;

/**
 * A deployed process scenario.
 */
public interface ProcessScenario {

    String getUnqiueID();

    String getName();

    List<ProcessModell> getProcessModells();

    /**
     * @return the references of the scenario's elements of that type
     */
    <T> Iterable<Reference<T>> getElements(Class<T> type) throws EpiBaseException;

    <T> T load(Reference<T> reference) throws EpiBaseException;

    /**
     * @return whether the scenario holds an element of that type with the reference's alias
     */
    boolean hasAlias(NamedReference<?> reference, Class<?> type) throws EpiBaseException;
}
