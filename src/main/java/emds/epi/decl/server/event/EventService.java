package emds.epi.decl.server.event;

import emds.epi.decl.server.baseservices.Service;

/**
 * The event engine ("EventEngine"): dispatches published events to the configured processors.
 */
public interface EventService extends Service {

    EventClient getEventClient();

    /**
     * @return the processor configured under the name, null when there is none
     */
    EventProcessor getEventProcessor(String name);
}
