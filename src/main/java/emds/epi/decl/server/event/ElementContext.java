/*
 * Immutable, serializable description of one scenario element by name, reference, type and
 * subtype. ScenarioContext uses it for its initiator and processor, and ProcessContext extends it.
 */
package emds.epi.decl.server.event;

import java.io.Serializable;

/**
 * The scenario element an event concerns.
 */
public class ElementContext implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String reference;
    private String type;
    private String subType;

    /**
     * For subclasses; leaves every field null.
     */
    protected ElementContext() {
    }

    public ElementContext(String name, String reference, String type, String subType) {
        this.name = name;
        this.reference = reference;
        this.type = type;
        this.subType = subType;
    }

    public String getName() {
        return name;
    }

    public String getReference() {
        return reference;
    }

    public String getType() {
        return type;
    }

    public String getSubType() {
        return subType;
    }

    @Override
    public String toString() {
        // The type and its space are left out when type is null: type "Process", name "Order" and
        // reference "r1" give "Process Order [r1]", and the same without a type gives "Order
        // [r1]". subType is never printed.
        return (type == null ? "" : type + " ") + name + " [" + reference + "]";
    }
}
