package emds.epi.decl.server.communicationengine;

import emds.epi.decl.exceptions.TechnicalException;

/**
 * Stores the states of the channels of this node, by the channel reference's text.
 */
public interface AdapterStatePersistence {

	/**
	 * Removes the channel's state on every node.
	 */
	void deleteAdapterState(String adapter) throws TechnicalException;

	/**
	 * @return the state on this node, null when none is stored
	 */
	AdapterRuntimeState loadAdapterState(String adapter) throws TechnicalException;

	void storeAdapterState(AdapterRuntimeState adapterState) throws TechnicalException;
}
