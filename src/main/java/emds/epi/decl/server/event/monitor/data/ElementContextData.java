/*
 * Mutable, serializable bean form of an element context as the system event monitor passes it
 * around. It has the same four fields as ElementContext, each with a getter and a setter, but no
 * constructor arguments and no toString, so it is filled field by field.
 */
package emds.epi.decl.server.event.monitor.data;

import java.io.Serializable;

/**
 * An element context of a stored system event.
 */
public class ElementContextData implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Every field starts null, and nothing checks that any of them is set before use.
     */
    private String name;
    private String reference;
    private String type;
    private String subType;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSubType() {
        return subType;
    }

    public void setSubType(String subType) {
        this.subType = subType;
    }
}
