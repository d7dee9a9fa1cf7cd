package emds.epi.decl.modell;

/**
 * What is known of a deployed scenario without loading it.
 */
public interface ScenarioInfo {

    String getScenarioIdentifier();

    String getName();

    String getDescription();

    String getVersion();

    /**
     * @return the user who deployed the scenario
     */
    String getUserID();
}
