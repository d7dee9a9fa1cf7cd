/*
 * Reads a channel's settings from its scenario definition element: the channel type name, the
 * number of instances and an optional default operation. The qualified name comes from the
 * element's own reference. The default operation is also reported as the channel's only outgoing
 * reference.
 */
package emds.epi.impl.modell;

import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ServiceInterface;

import java.util.List;

import javax.xml.namespace.QName;

import org.w3c.dom.Element;

/**
 * {@code <element type="Channel" channelType=".." instances="n" defaultOperation="id"/>}; one instance
 * when not given; the default operation is the number of a ServiceInterface element.
 */
public class ChannelImpl extends ScenarioElementImpl<Channel> implements Channel {

    public ChannelImpl(String processScenarioID, Element definition) {
        super(processScenarioID, definition);
    }

    public String getChannelTypeName() {
        return attribute("channelType");
    }

    public int getNumberOfInstances() {
        String instances = attribute("instances");
        // If the attribute is missing, the result is 1. A value that is not a number throws
        // NumberFormatException.
        return instances == null ? 1 : Integer.parseInt(instances);
    }

    public QName getQualifiedName() {
        return getReference().getQualifiedName();
    }

    public Reference<ServiceInterface> getDefaultOperation() {
        String operation = attribute("defaultOperation");
        // For example, defaultOperation="7" becomes a reference to ServiceInterface 7 in the same
        // scenario. Without the attribute the result is null.
        return operation == null ? null
                : new Reference<ServiceInterface>(getProcessScenarioID(), "ServiceInterface", Long.parseLong(operation));
    }

    /**
     * Only the default operation is added, and nothing is added when there is none.
     */
    public void getReferenceElements(ProcessScenario scenario, List<Reference<?>> references) {
        Reference<ServiceInterface> operation = getDefaultOperation();
        if (operation != null) {
            references.add(operation);
        }
    }
}
