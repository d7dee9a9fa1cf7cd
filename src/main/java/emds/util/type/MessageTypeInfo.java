package emds.util.type;

/**
 * One row of a message type's description: an element or attribute at its depth in the tree.
 */
public class MessageTypeInfo {

    private final boolean element;
    private final String localName;
    private final String namespace;
    private final String description;
    private final String cardinality;
    private final String typeName;
    private final String ident;

    public MessageTypeInfo(boolean element, String localName, String namespace, String description,
            String cardinality, String typeName, String ident) {
        this.element = element;
        this.localName = localName;
        this.namespace = namespace;
        this.description = description;
        this.cardinality = cardinality;
        this.typeName = typeName;
        this.ident = ident;
    }

    public boolean isElement() {
        return element;
    }

    public String getLocalName() {
        return localName;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getDescription() {
        return description;
    }

    public String getCardinality() {
        return cardinality;
    }

    public String getTypeName() {
        return typeName;
    }

    /**
     * @return the depth in the tree, "0" for the root
     */
    public String getIdent() {
        return ident;
    }
}
