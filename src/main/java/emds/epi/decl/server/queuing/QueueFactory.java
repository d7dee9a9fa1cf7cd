package emds.epi.decl.server.queuing;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.Service;

/**
 * The queue engine ("QueueEngine").
 */
public interface QueueFactory extends Service {

	/**
	 * Stops handing out queued work until {@link #resumeQueue(String)} is called with the token.
	 *
	 * @return the token of this suspension
	 */
	String suspendQueue() throws EpiBaseException;

	/**
	 * Ends the suspension of that token; the queue runs again when no suspension is left.
	 */
	void resumeQueue(String token) throws EpiBaseException;
}
