package emds.epi.decl.server.event;

import emds.epi.decl.exceptions.EpiBaseException;

/**
 * Handles the events of the groups it is configured for.
 */
public interface EventProcessor {

    String getName();

    void processEvent(Event event) throws EpiBaseException;

    /**
     * Frees what the processor holds when the event service stops.
     */
    default void release() {
    }
}
