package emds.epi.decl.modell;

import emds.epi.decl.modell.process.ProcessModell;

import java.util.Collection;
import java.util.List;

/**
 * A deployed process scenario.
 */
public interface ProcessScenario extends ProcessScenarioReader, Iterable<ScenarioElement> {

    String getDescription();

    /**
     * @return an object the archive carries beside its elements, such as the attached
     *         documentation under "DocumentationService" (file name to content); null when none
     */
    Object getTransientObject(String name);

    /**
     * @return null when the scenario has no element under the reference
     */
    ScenarioElementInfo<?> getElementInfo(Reference<?> reference);

    /**
     * @return the elements that reference the element
     */
    Collection<ScenarioElementInfo<?>> getReferrers(Reference<?> reference);

    <T extends ScenarioElement> Iterable<ScenarioElementInfo<T>> getInfos(Class<T> type);

    String getUnqiueID();

    List<ProcessModell> getProcessModells();

    /**
     * @return whether the scenario holds an element of that type with the reference's alias
     */
    boolean hasAlias(NamedReference<?> reference, Class<?> type);
}
