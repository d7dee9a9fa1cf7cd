/*
 * Event of one process instance, routed to the "PROCESS" processor group whatever its type or
 * source. It carries the model's qualified and display names, the version tag, the instance id,
 * two free text fields, the run time and an ErrorObject. The constructor sets every field once and
 * there are no setters. toString adds only the instance id, the model and infoField to Event's
 * text.
 */
package emds.epi.decl.server.event;

import emds.epi.decl.server.processengine.ErrorObject;

/**
 * An event of a process instance, such as its start, end or abort.
 */
public class ProcessEvent extends Event {

    private static final long serialVersionUID = 1L;

    /**
     * Processor group of the process events.
     */
    public static final String TARGET = "PROCESS";

    private String processModell;
    private String processModellName;
    private String versionTag;
    private String processID;
    private String infoField;
    private String additionalInfo;
    private long duration;
    /**
     * Not transient, so the event serializes only if the ErrorObject it holds does.
     */
    private ErrorObject errorObject;

    /**
     * Leaves every reference null and duration at 0, on top of the empty state of Event's
     * no-argument constructor.
     */
    protected ProcessEvent() {
    }

    /**
     * @param processModell the qualified name of the process model as "{scenario}name"
     * @param duration      the run time of the process in milliseconds
     */
    public ProcessEvent(EventType type, EventSource source, Enum<?> action, String processModell,
            String processModellName, String versionTag, String processID, String infoField, String additionalInfo,
            long duration, ErrorObject errorObject) {
        // Stamps the date and stores the three ordinals; the action should come from the source's
        // own action enum so that toString can name it.
        super(type, source, action);
        this.processModell = processModell;
        this.processModellName = processModellName;
        this.versionTag = versionTag;
        this.processID = processID;
        this.infoField = infoField;
        this.additionalInfo = additionalInfo;
        this.duration = duration;
        this.errorObject = errorObject;
    }

    @Override
    public String getEventTarget() {
        // A constant, so every ProcessEvent reaches the same processor group.
        return TARGET;
    }

    public String getProcessModell() {
        return processModell;
    }

    public String getProcessModellName() {
        return processModellName;
    }

    public String getVersionTag() {
        return versionTag;
    }

    public String getProcessID() {
        return processID;
    }

    public String getInfoField() {
        return infoField;
    }

    public String getAdditionalInfo() {
        return additionalInfo;
    }

    public long getDuration() {
        return duration;
    }

    public ErrorObject getErrorObject() {
        return errorObject;
    }

    @Override
    public String toString() {
        // With id "42", model "{shop}Order" and infoField "started", this appends ": process 42 of
        // {shop}Order started". The display name, version, duration and error are not printed.
        return super.toString() + ": process " + processID + " of " + processModell + " " + infoField;
    }
}
