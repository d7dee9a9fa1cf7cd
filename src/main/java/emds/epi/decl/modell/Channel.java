package emds.epi.decl.modell;

import javax.xml.namespace.QName;

/**
 * A channel of a scenario: an adapter of a channel type that connects the scenario to a system.
 */
public interface Channel extends ScenarioElement {

    Reference<Channel> getReference();

    String getChannelTypeName();

    int getNumberOfInstances();

    QName getQualifiedName();

    /**
     * @return the operation the channel offers by default, null when none is set
     */
    Reference<ServiceInterface> getDefaultOperation();
}
