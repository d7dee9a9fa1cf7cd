package emds.epi.decl.server.event;

/**
 * An event of the server itself, with a text and optionally the scenario and the error it concerns.
 */
public class SystemEvent extends Event {

    private static final long serialVersionUID = 1L;

    /**
     * Processor group of the system events.
     */
    public static final String TARGET = "SYSTEM";

    private String description;
    private ScenarioContext eventContext;
    private ErrorContext errorContext;

    protected SystemEvent() {
    }

    /**
     * @param action a constant of the source's action enum (EventAction or its own)
     */
    public SystemEvent(EventType type, EventSource source, Enum<?> action, String description,
            ScenarioContext eventContext, ErrorContext errorContext) {
        super(type, source, action);
        this.description = description;
        this.eventContext = eventContext;
        this.errorContext = errorContext;
    }

    @Override
    public String getEventTarget() {
        return TARGET;
    }

    public String getDescription() {
        return description;
    }

    public ScenarioContext getEventContext() {
        return eventContext;
    }

    public ErrorContext getErrorContext() {
        return errorContext;
    }

    @Override
    public String toString() {
        return super.toString() + ": " + description;
    }
}
