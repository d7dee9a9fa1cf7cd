package emds.epi.decl.modell;

import java.util.Map;

/**
 * An operation of a scenario: its exchange pattern and its parameters.
 */
public interface ServiceInterface extends ScenarioElement {

    /**
     * @return null when none is set
     */
    ServiceExchangePattern getExchangePattern();

    /**
     * @return the parameters' type names by parameter name, in their order
     */
    Map<String, String> getParameter();
}
