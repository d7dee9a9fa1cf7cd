/*
 * Calls a method on an outbound channel, identified by an id within the scenario that loaded the
 * calling class. The scenario comes from the caller's class loader. The channel is borrowed
 * exclusively from the adapter framework, serveMethod runs with the given parameters, and the
 * channel is handed back in finally. If borrowing fails, a configuration error is raised whose
 * text names the channel when it can be loaded.
 */
package emds.epi.impl.communicationengine;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ReferenceFactory;
import emds.epi.decl.server.baseservices.PersistenceService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.communicationengine.AdapterFramework;
import emds.epi.decl.server.communicationengine.OutboundChannel;
import emds.epi.impl.archivestore.ScenarioClassLoaderImpl;
import emds.util.LocalizedStringRepository;

import java.util.Map;

public class GenericChannelCall {
	public static Map<String, Object> invoke(Class<?> callerClass, String id, Map<String, Object> inputParams) throws EpiBaseException {
		Reference<Channel> channelRef = null;
				
		AdapterFramework adapterFramework = ServiceRegistry.getServiceInstance("CommunicationEngine", AdapterFramework.class);
	
		OutboundChannel outboundChannel = null;
		
		// identify the channel within the scenario of the calling class
		
		ClassLoader classLoader = callerClass.getClassLoader(); 
		ScenarioClassLoaderImpl archClassLoader = null;
		// Precondition: the caller must come from a ScenarioClassLoaderImpl; otherwise a
		// TechnicalException is thrown before any channel is touched.
		if (classLoader instanceof ScenarioClassLoaderImpl) {
			archClassLoader = (ScenarioClassLoaderImpl)classLoader;
		}
		else {
			throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_obtain_scenario_identifier"), false);
		}
		
		// The reference combines the scenario id, the element kind "Channel" and the id supplied
		// by the caller.
		channelRef = ReferenceFactory.createReferenceFromParameters(archClassLoader.getUniqueScenarioID(), "Channel", id, Channel.class);
		
		try {	
			// The exclusive reference must be handed back; the finally block below does that once
			// the call has run.
			outboundChannel = 	(OutboundChannel) adapterFramework.getExclusiveReference(channelRef);
		} catch (EpiBaseException e) {
			// This generic text stays in use when the channel name cannot be found.
			String errorMessage = "Failed to invoke channel " + channelRef;
			PersistenceService	persistenceService = ServiceRegistry.getServiceInstance("PersistenceService",
					PersistenceService.class);
			// Any failure while loading the channel for the message is ignored, so the borrowing
			// failure remains the reported cause.
			try {
				ProcessScenarioReader scenario = persistenceService.getProcessScenarioReader(channelRef.getProcessScenarioID());
				Channel channel = scenario.load(channelRef);
				if (channel != null) {
					errorMessage = "Failed to invoke channel " + channel.getName() + "; Please start Orchestra Runtime";
				}
			} catch (Exception e1) {
				// ignore
			}
			// The original EpiBaseException is kept as the cause.
			throw new ConfigurationException(errorMessage, e);
		}
		// Because the release is in finally, the lock is freed even when serveMethod throws;
		// mass-data optimisation is always off here.
		try {
			// invoke method on channel
			return outboundChannel.serveMethod(inputParams, false);
		}
		finally {
			// Remove lock on outbound channel
			adapterFramework.releaseChannel(channelRef, outboundChannel);
		}
	}
}
