package emds.mapping.type;

import java.util.ArrayList;
import java.util.List;

/**
 * An element or attribute of a message type's content tree, the root element first; the root
 * holds the rest as its children.
 */
public class RootElementDef {

    private final boolean element;
    private final String localName;
    private final String namespace;
    private final String typeName;
    private final String cardinality;
    private final String description;
    private final List<RootElementDef> children = new ArrayList<RootElementDef>();

    public RootElementDef(boolean element, String localName, String namespace, String typeName, String cardinality,
            String description) {
        this.element = element;
        this.localName = localName;
        this.namespace = namespace;
        this.typeName = typeName;
        this.cardinality = cardinality;
        this.description = description;
    }

    /**
     * @return false for an attribute
     */
    public boolean isElement() {
        return element;
    }

    public String getLocalName() {
        return localName;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getTypeName() {
        return typeName;
    }

    /**
     * @return such as "1", "0..1" or "0..n"
     */
    public String getCardinality() {
        return cardinality;
    }

    public String getDescription() {
        return description;
    }

    /**
     * @return the attributes and child elements, in their order
     */
    public List<RootElementDef> getChildren() {
        return children;
    }
}
