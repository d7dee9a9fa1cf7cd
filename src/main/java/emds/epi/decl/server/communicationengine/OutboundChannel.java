/*
 * A channel that the scenario calls with named parameters and that returns named results.
 */
package emds.epi.decl.server.communicationengine;

import emds.epi.decl.exceptions.EpiBaseException;

import java.util.Map;

/**
 * A channel that the scenario calls.
 */
public interface OutboundChannel extends ChannelInstance {

	/**
	 * Both the parameters and the results are maps from name to value; the flag is passed through
	 * to the channel.
	 */
	Map<String, Object> serveMethod(Map<String, Object> parameters, boolean optimizeForMassData) throws EpiBaseException;

	boolean supportsGlobalTransaction();
}
