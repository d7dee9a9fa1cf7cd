/*
 * Holds the activity of a process context of a stored system event as three text fields, beside
 * what the inherited element context carries; each has a plain getter and setter.
 */
package emds.epi.decl.server.event.monitor.data;

/**
 * A process context of a stored system event, with its activity.
 */
public class ProcessContextData extends ElementContextData {

    private static final long serialVersionUID = 1L;

    /**
     * ID, name and type are plain text with no check, so each stays null until its setter is
     * called.
     */
    private String activityID;
    private String activityName;
    private String activityType;

    public String getActivityID() {
        return activityID;
    }

    public void setActivityID(String activityID) {
        this.activityID = activityID;
    }

    public String getActivityName() {
        return activityName;
    }

    public void setActivityName(String activityName) {
        this.activityName = activityName;
    }

    public String getActivityType() {
        return activityType;
    }

    public void setActivityType(String activityType) {
        this.activityType = activityType;
    }
}
