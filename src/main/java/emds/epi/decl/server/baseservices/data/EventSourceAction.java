package emds.epi.decl.server.baseservices.data;

import java.io.Serializable;

/**
 * One action of an event source, by its name.
 */
public class EventSourceAction implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;

    public EventSourceAction(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
