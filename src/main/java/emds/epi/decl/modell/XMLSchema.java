package emds.epi.decl.modell;

/**
 * An XML schema of a scenario.
 */
public interface XMLSchema extends ScenarioElement {

    byte[] getContentBytes();
}
