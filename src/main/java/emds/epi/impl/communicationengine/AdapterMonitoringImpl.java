/*
 * Exposes monitoring and control of a scenario's channel adapters. It can list the state of every
 * channel's adapter, read, start, stop or reset one adapter, and switch all inbound or outbound
 * adapters of a scenario on or off. Each public operation first checks a user permission and then
 * opens a "monitor" runtime context. It looks up the CommunicationEngine adapter framework, plus
 * the persistence service when scenario data is needed, does its work and commits. An
 * EpiBaseException rolls the context back and is rethrown, and the context is closed in finally in
 * every case.
 */
package emds.epi.impl.communicationengine;

import emds.epi.decl.basedata.ScenarioIdentifier;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.ChannelDescriptor;
import emds.epi.decl.modell.OrchestraModel;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ReferenceFactory;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.PersistenceService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.communicationengine.AdapterFramework;
import emds.epi.decl.server.communicationengine.AdapterMonitoring;
import emds.epi.decl.server.communicationengine.data.AdapterInfo;
import emds.epi.decl.server.communicationengine.data.AdapterState;
import emds.epi.decl.server.security.SecurityContext;
import emds.epi.impl.baseservice.BaseNodeData;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.RuntimeContextHandle;
import emds.epi.impl.modell.OrchestraModelImpl;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

//$JL-ANNOS$
public class AdapterMonitoringImpl implements AdapterMonitoring {

	/**
	 * Stops the adapters of the channels selected by the direction flags; the Adapter.Deactivate
	 * permission is checked before any context is opened.
	 */
	public void deActivateChannels(ScenarioIdentifier scenarioID,
			boolean inbound, boolean outbound) throws EpiBaseException {
		SecurityContext.checkUserPermission("Adapter.Deactivate");
		changeAdapterState(scenarioID.getScenario(), false, inbound, outbound);
	}

	/**
	 * Counterpart of deActivateChannels, gated by the Adapter.Activate permission instead.
	 */
	public void activateChannels(ScenarioIdentifier scenarioID,
			boolean inbound, boolean outbound) throws EpiBaseException {
		SecurityContext.checkUserPermission("Adapter.Activate");
		changeAdapterState(scenarioID.getScenario(), true, inbound, outbound);
	}

	/**
	 * Walks all channels of the scenario and starts or stops an adapter only when the channel's
	 * direction matches a requested flag; all of this runs in one context, so a failing start or
	 * stop ends the loop, rolls back and leaves later channels untouched.
	 */
	private void changeAdapterState(String scenarioID, boolean wantActivate,
			boolean inbound, boolean outbound) throws EpiBaseException {
		// Created before the try so that finally can close it; a failure here propagates without
		// rollback or close.
		RuntimeContextHandle contextHandler = RuntimeContext.createContext(
				"monitor", false);
		OrchestraModel orcModell = OrchestraModelImpl.getInstance();
		try {
			AdapterFramework adapterFramework = ServiceRegistry
			.getServiceInstance("CommunicationEngine",
					AdapterFramework.class);
			PersistenceService	persistenceService = ServiceRegistry
			.getServiceInstance("PersistenceService",
					PersistenceService.class);
			ProcessScenarioReader scenarioReader = persistenceService.getProcessScenarioReader(scenarioID);
			// get all channels
			List<Reference<Channel>> channels = scenarioReader
					.getElements(Channel.class);
			for (Reference<Channel> channelRef : channels) {
				Channel channel = scenarioReader.load(channelRef);
				// The direction comes from the channel type registered in the orchestra model, not
				// from the loaded channel itself.
				ChannelDescriptor descriptor = orcModell.lookupChannelType(channel.getChannelTypeName());
				boolean needAction = false;
				// Example: inbound=true, outbound=false acts only on ingoing channels; with both
				// flags false the loop changes nothing and the context still commits.
				needAction = (descriptor.isIngoingChannel() && inbound)
						|| (!descriptor.isIngoingChannel() && outbound);
				if (needAction)
				{
					if (wantActivate) {
						adapterFramework.startAdapter(channelRef);
					} else {
						adapterFramework.stopAdapter(channelRef);
					}
				}
			}
			// Reached only after every channel has been handled.
			contextHandler.commit();
		}catch(EpiBaseException e)
		{
			// Only EpiBaseException gets this explicit rollback; other exceptions go straight to
			// finally.
			contextHandler.rollback();
			throw e;
		}
		finally {
			contextHandler.close();
		}
	}

	/**
	 * Returns one AdapterInfo per channel, in the order the reader lists them; a scenario without
	 * channels yields an empty list.
	 */
	public List<AdapterInfo> getAdapterInfo(ScenarioIdentifier scenarioID)
			throws EpiBaseException {
		SecurityContext.checkUserPermission("AdapterMonitor");
		List<AdapterInfo> infoList = new ArrayList<AdapterInfo>();
		RuntimeContextHandle contextHandler = RuntimeContext.createContext(
				"monitor", false);
		try {

			AdapterFramework adapterFramework = ServiceRegistry
					.getServiceInstance("CommunicationEngine",
							AdapterFramework.class);
			PersistenceService	persistenceService = ServiceRegistry
			.getServiceInstance("PersistenceService",
					PersistenceService.class);
			ProcessScenarioReader scenarioReader = persistenceService.getProcessScenarioReader(scenarioID.getScenario());
			OrchestraModel model =  OrchestraModelImpl.getInstance();
			
			List<Reference<Channel>> channels = scenarioReader
					.getElements(Channel.class);
			// Read once, so every info in the list carries the same scenario name.
			String scenarioName = scenarioReader.getName();
			for (Reference<Channel> channelRef : channels) {
				Channel channel = scenarioReader.load(channelRef);
				// A live state from the framework wins; the derived state is asked for only when
				// this returns null.
				AdapterState adapterState = adapterFramework
						.getAdapterState(channelRef);
				if (adapterState == null) {
					adapterState = adapterFramework
							.getDerivedAdapterState(channelRef);
				}
				// When neither state exists, the state code is -1 and the error text is a fixed
				// placeholder; the direction flag comes from a channel type lookup made for each
				// channel.
				AdapterInfo adapterInfo = new AdapterInfo(
						BaseNodeData.getNodeId(),
						scenarioID,
						scenarioName,
						channel.getReference().toString(),
						channel.getName(),
						channel.getDescription(),
						channel.getChannelTypeName(),
						adapterState != null ? adapterState
								.getAdapterState() : -1,
						adapterState != null ? adapterState.getLastError()
								: "no information availabe", model
								.lookupChannelType(channel.getChannelTypeName())
								.isIngoingChannel());
				infoList.add(adapterInfo);
			}
			// The commit happens before the list is returned, so callers only get results from a
			// committed context.
			contextHandler.commit();
			return infoList;
		}catch(EpiBaseException e)
		{
			contextHandler.rollback();
			throw e;
		}
		finally {
			contextHandler.close();
		}
	}

	/**
	 * Only the reference string selects the channel; the result falls back to the derived state
	 * and is null when both lookups return null.
	 */
	public AdapterState getAdapterState(String clusterNode,
			ScenarioIdentifier scenarioID, String reference)
			throws EpiBaseException {
		SecurityContext.checkUserPermission("AdapterMonitor");
		RuntimeContextHandle contextHandler = RuntimeContext.createContext(
				"monitor", false);
		AdapterState adapterState = null;
		try {
			AdapterFramework adapterFramework = ServiceRegistry
					.getServiceInstance("CommunicationEngine",
							AdapterFramework.class);
			// QName.valueOf accepts "{namespace}localPart" or a bare local part, which becomes a
			// channel reference.
			Reference<Channel> refChannel = ReferenceFactory
					.createReferenceFromQName(QName.valueOf(reference),
							Channel.class);
			adapterState = adapterFramework.getAdapterState(refChannel);

			if (adapterState == null) {
				adapterState = adapterFramework
						.getDerivedAdapterState(refChannel);
			}
			contextHandler.commit();
		}catch(EpiBaseException e)
		{
			contextHandler.rollback();
			throw e;
		}
		finally {
			contextHandler.close();
		}
		// Returned after the context is closed; may be null.
		return adapterState;
	}

	/**
	 * Starts the adapter of a single channel named by its reference string.
	 */
	public void startAdapter(String clusterNode, ScenarioIdentifier scenarioID,
			String reference) throws EpiBaseException {
		SecurityContext.checkUserPermission("Adapter.Activate");
		RuntimeContextHandle contextHandler = RuntimeContext.createContext(
				"monitor", false);
		try {
			AdapterFramework adapterFramework = ServiceRegistry
					.getServiceInstance("CommunicationEngine",
							AdapterFramework.class);
			Reference<Channel> refChannel = ReferenceFactory
					.createReferenceFromQName(QName.valueOf(reference),
							Channel.class);
			adapterFramework.startAdapter(refChannel);
			contextHandler.commit();
		}catch(EpiBaseException e)
		{
			contextHandler.rollback();
			throw e;
		}
		finally {
			contextHandler.close();
		}
	}

	/**
	 * Stops the adapter of a single channel named by its reference string.
	 */
	public void stopAdapter(String clusterNode, ScenarioIdentifier scenarioID,
			String reference) throws EpiBaseException {
		SecurityContext.checkUserPermission("Adapter.Deactivate");
		RuntimeContextHandle contextHandler = RuntimeContext.createContext(
				"monitor", false);
		try {
			AdapterFramework adapterFramework = ServiceRegistry
					.getServiceInstance("CommunicationEngine",
							AdapterFramework.class);
			Reference<Channel> refChannel = ReferenceFactory
					.createReferenceFromQName(QName.valueOf(reference),
							Channel.class);
			adapterFramework.stopAdapter(refChannel);
			contextHandler.commit();
		}catch(EpiBaseException e)
		{
			contextHandler.rollback();
			throw e;
		}
		finally {
			contextHandler.close();
		}
	}

	public void loadConfiguration(ConfigurationElement element) throws Exception {
	}

	/**
	 * Resets one adapter's state; it needs AdapterManagement, a different permission from the one
	 * used for start and stop.
	 */
	public void resetAdapterState(String clusterNode,
			ScenarioIdentifier scenarioID, String reference)
			throws EpiBaseException {
		SecurityContext.checkUserPermission("AdapterManagement");
		RuntimeContextHandle contextHandler = RuntimeContext.createContext(
				"monitor", false);
		try {
			AdapterFramework adapterFramework = ServiceRegistry
					.getServiceInstance("CommunicationEngine",
							AdapterFramework.class);
			Reference<Channel> refChannel = ReferenceFactory
					.createReferenceFromQName(QName.valueOf(reference),
							Channel.class);
			adapterFramework.resetAdapterState(refChannel);
			contextHandler.commit();
		}catch(EpiBaseException e)
		{
			contextHandler.rollback();
			throw e;
		}
		finally {
			contextHandler.close();
		}
	}

	public void releaseService() {
	}
}
