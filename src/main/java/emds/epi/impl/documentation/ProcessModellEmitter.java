/*
 * Builds the graph that documents a process model: one node per flow object, taken in the order
 * the model returns them and labeled with its display text.
 */
package emds.epi.impl.documentation;

import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.modell.process.FlowObject;
import emds.epi.decl.modell.process.ProcessModell;

import soffico.ui.framework.impl.Graph;

/**
 * Documents a process model by the picture of its flow objects, in the model's order.
 */
public class ProcessModellEmitter extends GraphTypeEmitter {

    public ProcessModellEmitter() {

    }

    /**
     * The element must be a ProcessModell or the cast fails; only nodes are added, no edges.
     */
    protected Graph loadGraph(ProcessScenario scenario, ScenarioElement scenarioElement) {
        Graph graph = new Graph();
        for (FlowObject flowObject : ((ProcessModell) scenarioElement).getFlowObjects()) {
            graph.addNode(flowObject.getDisplayText());
        }
        return graph;
    }

    public String getSupportedType() {
        return "ProcessModell";
    }
}
