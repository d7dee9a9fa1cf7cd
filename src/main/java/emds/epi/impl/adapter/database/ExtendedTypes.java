package emds.epi.impl.adapter.database;

import emds.mapping.data.NodeIterator;
import emds.mapping.data.StructuredNode;
import emds.util.type.BaseType;

/**
 * The types of structured data: one node, a list of nodes, and nodes read one after the other.
 */
public enum ExtendedTypes implements BaseType {

    NODE("node", StructuredNode.class),
    NODE_SET("nodeset", StructuredNodeSet.class),
    NODE_ITERATOR("nodeiterator", NodeIterator.class);

    private final String typename;
    private final Class<?> javaClass;

    ExtendedTypes(String typename, Class<?> javaClass) {
        this.typename = typename;
        this.javaClass = javaClass;
    }

    public Class<?> getJavaClass() {
        return javaClass;
    }

    public Class<?> getJavaClass2(boolean objectOnly) {
        return javaClass;
    }

    public String getTypename() {
        return typename;
    }

    public boolean isSubtype(BaseType other) {
        return this == other;
    }
}
