/*
 * An event source's name together with the list of actions its events can carry.
 */
package emds.epi.decl.server.baseservices.data;

import java.io.Serializable;
import java.util.List;

/**
 * An event source with the actions its events can carry.
 */
public class EventSourceInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    /**
     * The list is stored as passed and getActions returns that same list, so changes made by any
     * holder are seen by all.
     */
    private final List<EventSourceAction> actions;

    public EventSourceInfo(String name, List<EventSourceAction> actions) {
        this.name = name;
        this.actions = actions;
    }

    public String getName() {
        return name;
    }

    public List<EventSourceAction> getActions() {
        return actions;
    }
}
