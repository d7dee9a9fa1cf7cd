/*
 * Extends an element context with the activity of the process that the event concerns, given by
 * id, name and type. Like its parent, it is immutable and serializable.
 */
package emds.epi.decl.server.event;

/**
 * A process and the activity of it an event concerns.
 */
public class ProcessContext extends ElementContext {

    private static final long serialVersionUID = 1L;

    private String activityID;
    private String activityName;
    private String activityType;

    protected ProcessContext() {
    }

    public ProcessContext(String name, String reference, String type, String subType, String activityID,
            String activityName, String activityType) {
        super(name, reference, type, subType);
        this.activityID = activityID;
        this.activityName = activityName;
        this.activityType = activityType;
    }

    public String getActivityID() {
        return activityID;
    }

    public String getActivityName() {
        return activityName;
    }

    public String getActivityType() {
        return activityType;
    }

    @Override
    public String toString() {
        // With the parent text "Process Order [r1]", activity "Check" and id "a7", this gives
        // "Process Order [r1], activity Check [a7]". activityType is not printed.
        return super.toString() + ", activity " + activityName + " [" + activityID + "]";
    }
}
