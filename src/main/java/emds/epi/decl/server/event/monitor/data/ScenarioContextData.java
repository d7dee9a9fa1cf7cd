/*
 * Carries the scenario of a stored system event as serializable values: its reference, name and
 * description as text, and two element contexts, the initiator and the processor. Every field
 * starts as null and is set only through its setter, with no check.
 */
package emds.epi.decl.server.event.monitor.data;

import java.io.Serializable;

/**
 * The scenario context of a stored system event.
 */
public class ScenarioContextData implements Serializable {

    private static final long serialVersionUID = 1L;

    private String reference;
    private String name;
    private String description;
    /**
     * Initiator and processor are typed as the base element context, so either may hold a subclass
     * such as a process context with its activity.
     */
    private ElementContextData initiator;
    private ElementContextData processor;

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public ElementContextData getInitiator() {
        return initiator;
    }

    public void setInitiator(ElementContextData initiator) {
        this.initiator = initiator;
    }

    public ElementContextData getProcessor() {
        return processor;
    }

    public void setProcessor(ElementContextData processor) {
        this.processor = processor;
    }
}
