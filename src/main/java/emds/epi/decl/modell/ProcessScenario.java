package emds.epi.decl.modell;

/**
 * A deployed process scenario.
 */
public interface ProcessScenario extends ProcessScenarioReader {

    String getUnqiueID();
}
