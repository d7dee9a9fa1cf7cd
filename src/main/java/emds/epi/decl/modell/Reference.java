package emds.epi.decl.modell;

import java.io.Serializable;

import javax.xml.namespace.QName;

/**
 * Points at an element of a scenario by the scenario's id, the element's type name and its number.
 * The qualified name is {scenario}type.number, or {scenario}name for a reference made by name
 * with a negative number; it is the reference's value and text form. Cluster commands carry it to
 * the other nodes.
 */
public class Reference<T extends ScenarioElement> implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String processScenarioID;
    private final String typeName;
    private final long id;
    private final String name;

    public Reference(String processScenarioID, String typeName, long id) {
        this(processScenarioID, typeName, id, null);
    }

    public Reference(String processScenarioID, String typeName, long id, String name) {
        this.processScenarioID = processScenarioID;
        this.typeName = typeName;
        this.id = id;
        this.name = name;
    }

    public String getProcessScenarioID() {
        return processScenarioID;
    }

    public String getTypeName() {
        return typeName;
    }

    public QName getQualifiedName() {
        return new QName(processScenarioID, id < 0 && name != null ? name : typeName + "." + id);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Reference && getQualifiedName().equals(((Reference<?>) other).getQualifiedName());
    }

    @Override
    public int hashCode() {
        return getQualifiedName().hashCode();
    }

    @Override
    public String toString() {
        return getQualifiedName().toString();
    }
}
