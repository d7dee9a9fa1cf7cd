package emds.epi.decl.server.communicationengine;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.server.communicationengine.data.AdapterState;
import emds.epi.decl.server.processengine.dispatcher.EventPublisher;

import java.util.Set;

/**
 * The communication engine ("CommunicationEngine"): the pooled instances of the installed channels,
 * their start, stop and state.
 */
public interface AdapterFramework {

	void setEventPublisher(EventPublisher publisher);

	/**
	 * @return the first pooled instance, null when the channel is not installed here
	 */
	ChannelInstance getReference(Reference<Channel> channelRef);

	Set<Reference<Channel>> getRegisteredAdapters();

	void startAdapter(Reference<Channel> channelRef) throws EpiBaseException;

	void stopAdapter(Reference<Channel> channelRef, boolean isShutdown) throws EpiBaseException;

	void stopAdapter(Reference<Channel> channelRef) throws EpiBaseException;

	/**
	 * @return an instance for the caller alone, until {@link #releaseChannel} hands it back
	 */
	ChannelInstance getExclusiveReference(Reference<Channel> channelRef) throws EpiBaseException;

	void releaseChannel(Reference<Channel> channelRef, ChannelInstance channelInstance);

	/**
	 * @return the state with the instances' details, null when the channel is not installed here
	 */
	AdapterState getAdapterState(Reference<Channel> channelRef) throws EpiBaseException;

	/**
	 * @return the state from the stored adapter state alone
	 */
	AdapterState getDerivedAdapterState(Reference<Channel> channelRef) throws EpiBaseException;

	void resetAdapterState(Reference<Channel> channelRef) throws EpiBaseException;
}
