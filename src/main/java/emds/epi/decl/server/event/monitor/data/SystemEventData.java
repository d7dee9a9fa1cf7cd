/*
 * Holds one stored system event as the monitor lists it: a numeric id, its date, three int
 * ordinals for type, source and action, and a description, all set through setters.
 */
package emds.epi.decl.server.event.monitor.data;

import java.io.Serializable;
import java.util.Date;

/**
 * A stored system event as the monitor lists it; the types are the stored ordinals.
 */
public class SystemEventData implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * As a primitive long the id reads 0 until setID is called; the accessors are spelled getID
     * and setID.
     */
    private long id;
    private Date date;
    /**
     * These are kept as int ordinals, as the event filter selects them, where a negative filter
     * value stands for any rather than for a stored value.
     */
    private int eventType;
    private int eventSource;
    private int eventAction;
    private String description;

    public long getID() {
        return id;
    }

    public void setID(long id) {
        this.id = id;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public int getEventType() {
        return eventType;
    }

    public void setEventType(int eventType) {
        this.eventType = eventType;
    }

    public int getEventSource() {
        return eventSource;
    }

    public void setEventSource(int eventSource) {
        this.eventSource = eventSource;
    }

    public int getEventAction() {
        return eventAction;
    }

    public void setEventAction(int eventAction) {
        this.eventAction = eventAction;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
