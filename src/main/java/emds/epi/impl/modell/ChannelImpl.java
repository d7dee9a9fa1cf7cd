package emds.epi.impl.modell;

import emds.epi.decl.modell.Channel;

import javax.xml.namespace.QName;

import org.w3c.dom.Element;

/**
 * {@code <element type="Channel" channelType=".." instances="n"/>}; one instance when not given.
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
        return instances == null ? 1 : Integer.parseInt(instances);
    }

    public QName getQualifiedName() {
        return getReference().getQualifiedName();
    }
}
