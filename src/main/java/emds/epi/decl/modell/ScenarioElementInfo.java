package emds.epi.decl.modell;

/**
 * The name and reference of a deployed scenario element.
 */
public interface ScenarioElementInfo<T extends ScenarioElement> {

    String getName();

    Reference<? extends ScenarioElement> getReference();
}
