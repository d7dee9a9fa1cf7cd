package emds.epi.decl.server.event;

import java.io.Serializable;

/**
 * The scenario an event concerns, with the elements that started and that handled the work.
 */
public class ScenarioContext implements Serializable {

    private static final long serialVersionUID = 1L;

    private String reference;
    private String name;
    private String description;
    private ElementContext initiator;
    private ElementContext processor;

    protected ScenarioContext() {
    }

    /**
     * @param reference the scenario's id
     */
    public ScenarioContext(String reference, String name, String description, ElementContext initiator,
            ElementContext processor) {
        this.reference = reference;
        this.name = name;
        this.description = description;
        this.initiator = initiator;
        this.processor = processor;
    }

    public String getReference() {
        return reference;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public ElementContext getInitiator() {
        return initiator;
    }

    public ElementContext getProcessor() {
        return processor;
    }

    /**
     * @return one line: the scenario and the description
     */
    public String getSimpleContext() {
        return "Scenario " + reference + ": " + description;
    }

    /**
     * @return the scenario with its initiator and processor, one per line
     */
    public String getFullDescription() {
        return getSimpleContext() + "\nInitiator: " + initiator + "\nProcessor: " + processor;
    }
}
