package emds.epi.decl.modell;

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
}
