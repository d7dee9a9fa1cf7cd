package emds.epi.decl.modell;

import javax.xml.namespace.QName;

/**
 * Points at an element of a scenario by the scenario's id and the element's qualified name.
 */
public interface Reference<T> {

    String getProcessScenarioID();

    QName getQualifiedName();
}
