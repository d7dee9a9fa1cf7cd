/*
 * Publishes a system event from the house keeping source through the event service's client, so
 * strategies can report finished or failed jobs.
 */
package emds.epi.impl.housekeeping;

import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.event.ErrorContext;
import emds.epi.decl.server.event.EventClient;
import emds.epi.decl.server.event.EventService;
import emds.epi.decl.server.event.EventSource;
import emds.epi.decl.server.event.EventType;
import emds.epi.decl.server.event.SystemEvent;
import emds.epi.decl.server.housekeeping.EventActionHouseKeeping;

public abstract class HouseKeepingHelper {

	protected static void publishEvent(EventType eventType, EventActionHouseKeeping action,
			String message, ErrorContext errorContext) {

		// The event service and its client are looked up on every call; nothing is held between
		// publications.
		EventService service = ServiceRegistry.getServiceInstance("EventEngine", EventService.class);
		EventClient eventClient = service.getEventClient();

		eventClient.publishEventEnforced(
				new SystemEvent(eventType, EventSource.HOUSE_KEEPING, action, message, null, errorContext));
	}

}
