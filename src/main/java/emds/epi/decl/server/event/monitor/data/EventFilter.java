package emds.epi.decl.server.event.monitor.data;

import java.io.Serializable;
import java.util.Date;

/**
 * Which stored system events to show: of this node only or of all nodes, within dates, and of one
 * action, source and type (a negative ordinal means any).
 */
public class EventFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private final boolean wantGlobal;
    private final Date dateFrom;
    private final Date dateTo;
    private final int eventAction;
    private final int eventSource;
    private final int eventType;

    public EventFilter(boolean wantGlobal, Date dateFrom, Date dateTo, int eventAction, int eventSource,
            int eventType) {
        this.wantGlobal = wantGlobal;
        this.dateFrom = dateFrom;
        this.dateTo = dateTo;
        this.eventAction = eventAction;
        this.eventSource = eventSource;
        this.eventType = eventType;
    }

    public boolean isWantGlobal() {
        return wantGlobal;
    }

    public Date getDateFrom() {
        return dateFrom;
    }

    public Date getDateTo() {
        return dateTo;
    }

    public int getEventAction() {
        return eventAction;
    }

    public int getEventSource() {
        return eventSource;
    }

    public int getEventType() {
        return eventType;
    }
}
