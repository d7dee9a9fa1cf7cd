/*
 * The operations the monitor uses on a scenario's channels: list them, start and stop them, read
 * and reset their state, and switch channels on or off by direction. The per-channel calls name a
 * cluster node, the scenario and the channel's reference text.
 */
package emds.epi.decl.server.communicationengine;

import emds.epi.decl.basedata.ScenarioIdentifier;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.Service;
import emds.epi.decl.server.communicationengine.data.AdapterInfo;
import emds.epi.decl.server.communicationengine.data.AdapterState;

import java.util.List;

/**
 * Monitor of the channels ("AdapterMonitoring"); a channel is named by its reference's text.
 */
public interface AdapterMonitoring extends Service {

	/**
	 * The flags choose which channels are affected: inbound ones, outbound ones, or both when both
	 * flags are true.
	 */
	void activateChannels(ScenarioIdentifier scenarioID, boolean inbound, boolean outbound) throws EpiBaseException;

	void deActivateChannels(ScenarioIdentifier scenarioID, boolean inbound, boolean outbound) throws EpiBaseException;

	List<AdapterInfo> getAdapterInfo(ScenarioIdentifier scenarioID) throws EpiBaseException;

	/**
	 * The clusterNode argument selects the node whose view of the channel is read.
	 */
	AdapterState getAdapterState(String clusterNode, ScenarioIdentifier scenarioID, String reference)
			throws EpiBaseException;

	/**
	 * startAdapter, stopAdapter and resetAdapterState take the same three keys as getAdapterState:
	 * node, scenario and channel reference text.
	 */
	void startAdapter(String clusterNode, ScenarioIdentifier scenarioID, String reference) throws EpiBaseException;

	void stopAdapter(String clusterNode, ScenarioIdentifier scenarioID, String reference) throws EpiBaseException;

	void resetAdapterState(String clusterNode, ScenarioIdentifier scenarioID, String reference)
			throws EpiBaseException;
}
