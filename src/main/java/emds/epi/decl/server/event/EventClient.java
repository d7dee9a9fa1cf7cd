package emds.epi.decl.server.event;

import emds.epi.decl.exceptions.EpiBaseException;

/**
 * Publishes events to the event service.
 */
public interface EventClient {

    /**
     * Publishes within the caller's runtime context: queued when it commits, dropped when it rolls
     * back; the synchronous processors run at once.
     */
    void publishEvent(Event event) throws EpiBaseException;

    /**
     * Publishes at once, whatever happens to the caller's context; failures are only logged.
     */
    void publishEventEnforced(Event event);
}
