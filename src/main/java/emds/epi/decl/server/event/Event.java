/*
 * Abstract base of server events. It stamps the creation time and stores type, source and action
 * as enum ordinals, and each subclass names its processor group through getEventTarget. toString
 * turns the ordinals back into names through EventType, EventSource and EventInfoHelper, so the
 * order of those enums decides how a stored event reads. clone is the shallow Object copy, so a
 * clone shares its Date with the original.
 */
package emds.epi.decl.server.event;

import java.io.Serializable;
import java.util.Date;

/**
 * Something that happened in the server. Type, source and action are kept as the ordinals of their
 * enums; the target names the group of processors that handle the event.
 */
public abstract class Event implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    private Date date;
    private int eventType;
    private int eventSource;
    private int eventAction;
    private String ownerNode;

    /**
     * Leaves date null and all three ordinals at 0.
     */
    protected Event() {
    }

    protected Event(EventType type, EventSource source, Enum<?> action) {
        this.date = new Date();
        this.eventType = type.ordinal();
        this.eventSource = source.ordinal();
        // Only the ordinal is kept, so the action's name is recovered only when the action comes
        // from the enum that EventInfoHelper.actionsOf gives for this source.
        this.eventAction = action.ordinal();
    }

    public abstract String getEventTarget();

    public Date getDate() {
        return date;
    }

    public int getEventType() {
        return eventType;
    }

    public int getEventSource() {
        return eventSource;
    }

    public int getEventAction() {
        return eventAction;
    }

    public String getOwnerNode() {
        return ownerNode;
    }

    public void setOwnerNode(String ownerNode) {
        this.ownerNode = ownerNode;
    }

    @Override
    public Event clone() {
        try {
            return (Event) super.clone();
        } catch (CloneNotSupportedException e) {
            // Unreachable because Event implements Cloneable; the exception is wrapped as
            // unchecked so that clone needs no throws clause.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        // An ERROR from SECURITY with action ordinal 0 reads "SystemEvent ERROR from SECURITY,
        // action " followed by the first EventActionSecurity name, then the date. An unknown
        // source and action pair prints action null.
        return getClass().getSimpleName() + " " + EventType.values()[eventType] + " from "
                + EventSource.values()[eventSource] + ", action "
                + EventInfoHelper.getInstance().getAction(eventSource, eventAction) + ", at " + date;
    }
}
