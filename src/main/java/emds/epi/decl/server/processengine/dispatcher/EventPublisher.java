package emds.epi.decl.server.processengine.dispatcher;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.communicationengine.ChannelQOSLevel;

/**
 * Takes the events that inbound channels receive to the process engine.
 */
public interface EventPublisher {

	void publishEvent(FiredEvent event, ChannelQOSLevel requiredQOS) throws EpiBaseException;
}
