package emds.epi.impl.modell;

import emds.epi.decl.modell.process.FlowObject;
import emds.epi.decl.modell.process.ProcessModell;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * {@code <element type="ProcessModell" name=".."><flowObject id=".." name=".."/>...</element>}: a
 * process model with the nodes it shows by name.
 */
public class ProcessModellImpl extends ScenarioElementImpl<ProcessModell> implements ProcessModell {

    private final Element definition;

    public ProcessModellImpl(String processScenarioID, Element definition) {
        super(processScenarioID, definition);
        this.definition = definition;
    }

    public FlowObject getFlowObjectByID(String id) {
        NodeList flowObjects = definition.getElementsByTagName("flowObject");
        for (int i = 0; i < flowObjects.getLength(); i++) {
            Element flowObject = (Element) flowObjects.item(i);
            if (flowObject.getAttribute("id").equals(id)) {
                return () -> flowObject.getAttribute("name");
            }
        }
        return null;
    }

    public List<FlowObject> getFlowObjects() {
        List<FlowObject> result = new ArrayList<FlowObject>();
        NodeList flowObjects = definition.getElementsByTagName("flowObject");
        for (int i = 0; i < flowObjects.getLength(); i++) {
            Element flowObject = (Element) flowObjects.item(i);
            result.add(() -> flowObject.getAttribute("name"));
        }
        return result;
    }
}
