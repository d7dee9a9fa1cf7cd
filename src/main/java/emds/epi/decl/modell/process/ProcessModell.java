package emds.epi.decl.modell.process;

import emds.epi.decl.modell.ScenarioElement;

import java.util.List;

/**
 * A process model of a scenario; its qualified name is "{scenario id}name".
 */
public interface ProcessModell extends ScenarioElement {

    String getName();

    String getProcessScenarioID();

    /**
     * @return the node with the id, null when the model has none
     */
    FlowObject getFlowObjectByID(String id);

    /**
     * @return the nodes in the model's order
     */
    List<FlowObject> getFlowObjects();
}
