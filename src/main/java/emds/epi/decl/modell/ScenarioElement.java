package emds.epi.decl.modell;

/**
 * An element of a process scenario.
 */
public interface ScenarioElement {
}
