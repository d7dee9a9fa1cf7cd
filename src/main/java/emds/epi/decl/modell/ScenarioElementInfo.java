package emds.epi.decl.modell;

import java.util.Map;

/**
 * The name, reference and properties of a scenario element, without loading it; equal when the
 * references are.
 */
public interface ScenarioElementInfo<T extends ScenarioElement> {

    String getName();

    Reference<T> getReference();

    /**
     * @return the element's properties by name
     */
    Map<String, String> getProperties();
}
