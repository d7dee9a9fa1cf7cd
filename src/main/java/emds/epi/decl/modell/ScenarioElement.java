package emds.epi.decl.modell;

import java.util.List;

/**
 * An element of a process scenario.
 */
public interface ScenarioElement {

    /**
     * @return the element's type name, such as "JarFile"
     */
    String getType();

    /**
     * @return the element's number within its scenario
     */
    long getID();

    String getName();

    String getDescription();

    String getProcessScenarioID();

    Reference<? extends ScenarioElement> getReference();

    /**
     * Adds the references to the elements this one uses to the list; none by default.
     */
    default void getReferenceElements(ProcessScenario scenario, List<Reference<?>> references) {
    }
}
