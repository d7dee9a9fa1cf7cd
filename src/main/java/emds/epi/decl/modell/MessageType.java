package emds.epi.decl.modell;

import emds.mapping.type.RootElementDef;

import javax.xml.namespace.QName;

/**
 * A message type of a scenario, named by its root element.
 */
public interface MessageType extends ScenarioElement {

    QName getMessageTypeRootName();

    String getMessageTypeTypeName();

    /**
     * @return true when the type is defined in an XML schema of the scenario
     */
    boolean isTypeImported();

    /**
     * @return true when it references an element of that schema, false for a type of it
     */
    boolean isElementImported();

    /**
     * @return the tree of the type's elements and attributes, for a type not taken from a schema
     */
    RootElementDef getContentTree(ProcessScenario scenario);
}
