package emds.epi.decl.server.communicationengine;

import emds.epi.decl.server.processengine.dispatcher.EventPublisher;

/**
 * A channel that receives events from outside and publishes them.
 */
public interface InboundChannel extends ChannelInstance {

	void assignEventPublisher(EventPublisher publisher);
}
